package com.dalmero.SADSONGoffline;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Prepares a MediaPlayer for an audio file off the main thread, and reports to its listener on
 * the main thread
 */
final class AudioLoader {
    interface ResultListener {
        void onResult(LoadResult result);

        void onStatus(String message, int code);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    AudioLoader(Context context) {
        this.context = context;
    }

    /**
     * Load the item's file. On failure onStatus comes first, with -1 when the file can't be
     * opened or -3 when it can't be played, then onResult without a player.
     */
    void load(AudioItem item, ResultListener listener) {
        new Thread(() -> {
            MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(item.path);
            } catch (IOException | RuntimeException e) {
                fail(player, item, listener, R.string.unable_to_open, -1);
                return;
            }
            try {
                player.prepare();
            } catch (IOException | RuntimeException e) {
                fail(player, item, listener, R.string.unable_to_play, -3);
                return;
            }
            handler.post(() -> listener.onResult(new LoadResult(player)));
        }).start();
    }

    /**
     * Release the player and report the failure with the message of the resource
     */
    private void fail(MediaPlayer player, AudioItem item, ResultListener listener, int resId, int code) {
        player.release();
        String message = context.getString(resId, item.path);
        handler.post(() -> {
            listener.onStatus(message, code);
            listener.onResult(new LoadResult(null));
        });
    }
}
