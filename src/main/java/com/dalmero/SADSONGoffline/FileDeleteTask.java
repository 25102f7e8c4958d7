package com.dalmero.SADSONGoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, and answers on it
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
