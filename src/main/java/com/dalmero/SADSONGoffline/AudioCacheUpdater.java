/*
 * Runs as a foreground service and handles only SET_DOWNLOADED requests. For each one it marks the
 * item under KEY as cached and DOWNLOADED, with the file name taken from PATH, in the cache named
 * AUDIO_CACHE_FILENAME. It then writes that whole cache back to its file. The registered map is
 * used when there is one; otherwise the file is read, or a new empty map starts when the file is
 * missing. The result broadcast, SAVED or ERROR, carries all of the request's extras.
 */
package com.dalmero.SADSONGoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the file of the cache it was made for, in the foreground
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.example.SADSONGoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String cacheName = intent.getStringExtra("com.example.SADSONGoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.SADSONGoffline.extra.KEY");
        String path = intent.getStringExtra("com.example.SADSONGoffline.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(cacheName);
            AudioCacheMap cache = AudioCacheService.getCache(cacheName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.readFrom(file, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the record goes into a new map with the
                    // default capacity. Other read failures fall to the outer catch and give
                    // ERROR.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the bare name is stored; getFilePath later joins it with the map's cache
            // folder.
            cache.setFileName(key, AudioCacheService.fileNameOf(path));
            cache.setCached(key, true);
            // Status is set last, so a status listener on a registered map sees the name and
            // cached flag already in place.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Writes every item in the map, so for a registered map any other pending changes are
            // saved too.
            cache.writeTo(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent i = new Intent("com.example.SADSONGoffline.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoes KEY, PATH and the cache name back to receivers.
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
