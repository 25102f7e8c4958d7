/*
 * Runs as a foreground service while alive, showing a download-icon notification on the
 * audio_cache channel. Each request looks up the map registered under FILENAME and writes it as
 * JSON to the app file of the same name. It then broadcasts SAVED or ERROR with FILENAME.
 */
package com.dalmero.SADSONGoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to its file, in the foreground
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the same notification id as AudioCacheUpdater.
        startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.SADSONGoffline.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        // With no map registered under the name, nothing is written and ERROR is broadcast, the
        // same as when the write fails.
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent i = new Intent("com.example.SADSONGoffline.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.SADSONGoffline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
