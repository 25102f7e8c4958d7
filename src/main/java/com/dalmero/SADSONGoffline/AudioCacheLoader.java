/*
 * Runs on the IntentService worker thread. It reads the JSON cache file named by the FILENAME
 * extra from the app's private files and registers the resulting map with AudioCacheService under
 * that same name. It then sends a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or
 * ERROR, carrying FILENAME and the request's MERGE_AND_DELETE flag.
 */
package com.dalmero.SADSONGoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.SADSONGoffline.extra.FILENAME");
        // Stays ERROR for any IOException other than a missing file, including unreadable JSON,
        // which readFrom wraps as an IOException.
        String result = "ERROR";
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.readFrom(
                    getFileStreamPath(fileName), AudioCacheService.defaultCacheSize()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, since FileNotFoundException is its
            // subclass and Java rejects the reverse order.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent i = new Intent("com.example.SADSONGoffline.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.SADSONGoffline.extra.FILENAME", fileName);
        // Passed through unchanged for the receiver, false when the request lacked it.
        i.putExtra("com.example.SADSONGoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.SADSONGoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
