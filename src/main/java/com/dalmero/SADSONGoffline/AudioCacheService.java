package com.dalmero.SADSONGoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service to keep a cache of downloaded audio files
 */
public class AudioCacheService
        extends Service
        implements AudioCacheApi
{
    /**
     * Preferences file holding the not-found markers, keyed "notfound_" plus the cache file name.
     */
    private static final String PREFS_NAME = "AudioCacheService";


    /**
     * Create a registry of cache data for each cache file, so we can sort out loading and merging.
     */
    private static Map<String, AudioCacheMap>  cacheMaps = null;

    /**
     * Register a cache, or unregister it if no cache data is given.
     *
     * @param fileName name of cache file to register
     * @param cache cache data
     */
    public static void registerCache(@Nullable String fileName,
                                     @Nullable AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            // The registry is created on first registration, so getCache returns null until then.
            // ConcurrentHashMap rejects null keys and values, and the checks here keep both out.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            // A null cache unregisters the name. Registering again under the same name
            // replaces the earlier entry.
            if (cache != null) {
                cacheMaps.put(fileName, cache);
            }
            else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Lookup registered cache data for a cache file
     *
     * @param fileName name of cache file
     * @return cache data, or null if non-existent
     */
    @Nullable
    public static AudioCacheMap getCache(@Nullable String fileName) {
        AudioCacheMap cache = null;

        // Null, empty and unknown names all return null.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null)
                cache = cacheMaps.get(fileName);
        }

        return cache;
    }

    /**
     * Remember that a cache file is not found on disk
     *
     * @param context application context
     * @param fileName name of cache file
     */
    private static void markNotFound(@NonNull Context context,
                                     @Nullable String fileName)
    {
        // The marker is written asynchronously by apply(). Nothing in this class clears it once
        // set.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Default maximum size of cache
     * @return default cache capacity
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Start foreground download notification
     *
     * @param n foreground-service notification
     */
    private void startForegroundNotification(Notification n) {
        // Every call adds one active download. decrementActive leaves the foreground state only
        // when the count returns to zero, so each counted download needs exactly one matching
        // decrement. Progress updates are posted under the same id and replace this notification.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * broadcast receiver to listen for messages from {@link FileDownloader}
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Downloads started under another cache name carry that name here.
            String cacheName = intent.getStringExtra("com.example.SADSONGoffline.extra.AUDIO_CACHE_FILENAME");
            // A broadcast for another cache is still applied when the current cache knows the same
            // URI.
            boolean isCurrentCache = cacheName != null && cacheName.equals(currentCacheName);

            // downloading
            if ("com.example.SADSONGoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.SADSONGoffline.extra.FROM_URI");
                // The URI is marked pending even when the download was started under another
                // cache, so its later end decrements the counter.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.SADSONGoffline.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // mark as pending
                    addPendingDownload(fromUri);

                    // rebroadcast
                    Intent i = new Intent();
                    i.setAction("com.example.SADSONGoffline.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    i.putExtra("com.example.SADSONGoffline.extra.FROM_URI", fromUri);
                    i.putExtra("com.example.SADSONGoffline.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(i);
                }
            }

            // downloaded
            if ("com.example.SADSONGoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.SADSONGoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.SADSONGoffline.extra.TO_PATH");
                        // The cached flag is set before the status, so anything reading the
                        // DOWNLOADED status finds the item already cached.
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // play file automatically
                        if (intent.getBooleanExtra("com.example.SADSONGoffline.extra.AUTOPLAY", false)) {
                            // A cancelled PendingIntent is ignored, so the completed download is
                            // still recorded and broadcast.
                            PendingIntent playbackIntent = intent.getParcelableExtra("com.example.SADSONGoffline.extra.AUTOPLAY_INTENT");
                            try {
                                if (playbackIntent != null) playbackIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ignore
                            }
                        }

                        // downloads of another cache that are not pending were never counted as active
                        boolean externalApp = !isCurrentCache && !isPending(fromUri);
                        // This is computed before removePendingDownload, because after removal
                        // isPending would always be false and every download of another cache
                        // would look external.
                        removePendingDownload(fromUri);

                        // broadcast
                        broadcastDownloaded(fromUri, toPath);
                        // Downloads that were never counted are skipped here. decrementActive
                        // would clamp at zero, but it would also end the foreground state early.
                        if (!externalApp) decrementActive();
                    }

                    // Both branches can run for one broadcast. A URI of another cache that the
                    // current cache also knows updates the in-memory map, and also starts the
                    // updater to write the result into that other cache's file.
                    if (!isCurrentCache) {
                        // in this case we need to save the cache later
                        String toPath = intent.getStringExtra("com.example.SADSONGoffline.extra.TO_PATH");
                        // All three strings are required, otherwise nothing is written to the
                        // other cache.
                        if (cacheName != null && !cacheName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty())
                        {
                            Intent i = new Intent("com.example.SADSONGoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // All incoming extras are copied first, and then the three keyed
                            // extras below override any that share a name.
                            i.putExtras(intent.getExtras());

                            i.putExtra("com.example.SADSONGoffline.extra.AUDIO_CACHE_FILENAME", cacheName);
                            i.putExtra("com.example.SADSONGoffline.extra.KEY", fromUri);
                            i.putExtra("com.example.SADSONGoffline.extra.PATH", toPath);
                            // ContextCompat starts it as a foreground service from API 26 and as a
                            // plain service below, so the updater can run while the app is in the
                            // background.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }

            // progress
            if ("com.example.SADSONGoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.SADSONGoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.hasItem(fromUri))) {
                    long current = intent.getLongExtra("com.example.SADSONGoffline.extra.PROGRESS_BYTES", 0L);
                    long max     = intent.getLongExtra("com.example.SADSONGoffline.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.example.SADSONGoffline.extra.TO_PATH");
                    // Only the file part of the path is shown, and a null path shows empty text.
                    String filePath = (toPath != null) ? fileNameOf(toPath) : "";

                    // The shared builder is reused, so fields set here persist into later
                    // notifications until overwritten. The long byte counts are narrowed to int.
                    Notification n = getNotificationBuilder()
                            .setContentText(filePath)
                            .setProgress((int)max, (int)current, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }

            // download cancelled
            if ("com.example.SADSONGoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.SADSONGoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.hasItem(fromUri))) {
                    // The status is set for any matching URI, but the counter drops only for
                    // downloads of the current cache or pending ones.
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // no longer pending
                    if (isCurrentCache || isPending(fromUri)) {
                        // Removal and decrement go together, so each counted download decrements
                        // once.
                        removePendingDownload(fromUri);
                        decrementActive();
                    }
                }
            }

            // download error
            if ("com.example.SADSONGoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.SADSONGoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.hasItem(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

                    // broadcast
                    String message = intent.getStringExtra("com.example.SADSONGoffline.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded with the item's key. Otherwise a
                    // generic error with an empty FILE extra is sent.
                    if (message != null && message.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.example.SADSONGoffline.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.example.SADSONGoffline.extra.ERROR_MESSAGE", message);
                        i.putExtra("com.example.SADSONGoffline.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(i);
                    }
                    else {
                        broadcastError();
                    }
                    if (isCurrentCache || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActive();
                    }
                }
            }
        }
    }

    /**
     * broadcast receiver to listen for messages from {@link AudioCacheSaver}
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // cache saved
            if ("com.example.SADSONGoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.SADSONGoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime is set only on success, so after a cancel or error
                    // hasChangedSinceSave stays true and a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    // broadcast
                    Intent i = new Intent();
                    i.setAction("com.example.SADSONGoffline.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.example.SADSONGoffline.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(i);

                    // A queued load starts once the save ends, whether it succeeded, was cancelled
                    // or failed.
                    savingFileName = "";
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        startLoading(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            }

            // cache save canceled
            if ("com.example.SADSONGoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.SADSONGoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        startLoading(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            }

            // cache save error
            if ("com.example.SADSONGoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.SADSONGoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        startLoading(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            }
        }
    }

    /**
     * Save cache to disk
     *
     * @param fileName cache filename
     * @param cache cache data
     */
    private void startSaver(@Nullable String fileName,
                            @Nullable AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // avoid save thrash
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Registering first makes the data reachable through getCache under this name
                // while the save runs.
                registerCache(fileName, cache);
                intent.putExtra("com.example.SADSONGoffline.extra.FILENAME", fileName);
                // The name is recorded before the saver starts, so repeated requests for the same
                // file are dropped until the saver reports SAVED, CANCELLED or ERROR.
                savingFileName = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Save cache to disk
     *
     * @param fileName cache filename
     */
    private void saveCache(@Nullable String fileName) {
        // This always writes the current cache's data under the given name, so callers must pass
        // the name that data belongs to.
        startSaver(fileName, currentCache);
    }

    /**
     * broadcast receiver to listen to messages from {@link AudioCacheLoader}
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // cache loaded
            if ("com.example.SADSONGoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.SADSONGoffline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // In merge mode the loaded file is folded into the current cache rather than
                    // switched to. lastChangeTime is bumped so the merged data is saved later.
                    if (intent.getBooleanExtra("com.example.SADSONGoffline.extra.MERGE_AND_DELETE", false)) {
                        if (mergeLoadedCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentCacheName)) {
                        // With merge enabled, if the registry now holds a different map under this
                        // name, the in-memory map is merged into it and replaces it. That keeps
                        // the changes made while the load ran. If the registry still holds the
                        // same map, nothing is merged. A LOADED for a name that is no longer
                        // current is ignored.
                        setCurrentCache(fileName, true);
                        if (fileName.equals(pendingCacheName)) {
                            pendingCacheName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Merge loads never set loadingFileName, so only this branch clears it.
                        loadingFileName = "";
                    }
                }
            }

            // cache load canceled
            if ("com.example.SADSONGoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.SADSONGoffline.extra.FILENAME");
                // Only the tracked load reports cancellation. Merge loads never set
                // loadingFileName, so their cancellations pass silently.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            // cache file not found
            if ("com.example.SADSONGoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.SADSONGoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.SADSONGoffline.extra.MERGE_AND_DELETE", false);

                // A missing merge source is remembered so later merges skip it, and no error is
                // broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            // cache load error
            if ("com.example.SADSONGoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.SADSONGoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.SADSONGoffline.extra.MERGE_AND_DELETE", false);

                // Errors in merge loads are not reported.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * broadcast receiver to listen to messages from {@link AudioCacheUpdater}
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // cache updated
            if ("com.example.SADSONGoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.SADSONGoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.SADSONGoffline.extra.PATH");

                    // play file automatically
                    if (intent.getBooleanExtra("com.example.SADSONGoffline.extra.AUTOPLAY", false)) {
                        PendingIntent playbackIntent = intent.getParcelableExtra("com.example.SADSONGoffline.extra.AUTOPLAY_INTENT");
                        try {
                            if (playbackIntent != null) playbackIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // ignore
                        }
                    }

                    // finish a pending download
                    if (AudioCacheService.this.isPending(key)) {
                        // The key is removed before decrementActive, which may save and leave the
                        // foreground state.
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.decrementActive();
                    }
                    else {
                        // Keys that are not pending are still broadcast as downloaded, but the
                        // counter is not touched.
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }

            // cache update cancelled
            if ("com.example.SADSONGoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.SADSONGoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Only pending keys are decremented.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.decrementActive();
                    }
                }
            }

            // cache update error
            if ("com.example.SADSONGoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.SADSONGoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.decrementActive();
                    }
                }
            }
        }
    }

    // fields -------------------------------------------------------------------------------------

    /** cache data */
    private AudioCacheMap currentCache = null;

    /** cache listener */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                // Successful deletes are broadcast, and failures become an error message naming
                // the path.
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /** status listener */
    private AudioCacheApi.StatusListener statusListener = null;

    /** status listener of the cache */
    private AudioCacheApi.StatusListener serviceStatusListener = new AudioCacheApi.StatusListener() {
        // Every status change bumps lastChangeTime, so saveIfChanged and ONLY_IF_CHANGED saves
        // pick it up. The status travels as the enum constant's name.
        @Override
        public void setStatus(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            // broadcast
            Intent i = new Intent();
            i.setAction("com.example.SADSONGoffline.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.example.SADSONGoffline.extra.STATUS", status.name());
            i.putExtra("com.example.SADSONGoffline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(i);

            // forward to listeners
            if (statusListener != null) {
                statusListener.setStatus(key, status);
            }
        }
    };

    /** name of the current cache */
    private String currentCacheName = "";

    /** cache to load after save is completed */
    private String pendingCacheName = "";

    /** timestamp change was last made to the cache */
    private long lastChangeTime = 0L;

    /** timestamp cache (including changes) was saved */
    private long lastSaveTime = 0L;

    /** local broadcast manager */
    LocalBroadcastManager   localBroadcastManager = null;

    /** receive messages from {@link FileDownloader} */
    private FileDownloaderReceiver      downloaderReceiver = null;

    /** receive messages from {@link AudioCacheSaver} */
    private AudioCacheSaverReceiver     saverReceiver = null;

    /** receive messages from {@link AudioCacheLoader} */
    private AudioCacheLoaderReceiver    loaderReceiver = null;

    /** receive messages from {@link AudioCacheUpdater} */
    private AudioCacheUpdaterReceiver   updaterReceiver = null;

    /** building foreground download notifications */
    private NotificationCompat.Builder notificationBuilder;

    /** show notification of the current download */
    private NotificationManager notificationManager;

    /** current cache file name of cache being saved to disk */
    private String savingFileName = null;

    /** current cache file name of cache being loaded from disk */
    private String loadingFileName = null;

    /** all pending download keys */
    private Set<String> pendingDownloads = null;

    /** number of active downloads */
    private int activeDownloads = 0;

    // methods ------------------------------------------------------------------------------------

    /**
     * Get notification builder.
     *
     * @return notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is built once and reused. Its channel id must match the channel created in
        // onCreate on API 26 and later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Get file part of path
     *
     * @param path a file path
     * @return name of file at path
     */
    static String fileNameOf(@Nullable String path) {
        // The name is taken after the last '/'. A backslash is tried only when there is no '/'.
        // For example, "/a/b/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", "song.mp3" is
        // returned unchanged, "/a/" gives "" and null gives "".
        String name = "";

        if (path != null) {
            name = path;
            int sep = path.lastIndexOf('/');
            if (sep < 0) {
                sep = path.lastIndexOf('\\');
            }
            if (sep >= 0) {
                name = path.substring(sep + 1);
            }
        }

        return name;
    }

    /**
     * Mark an item as pending
     *
     * @param key key to download
     */
    private void addPendingDownload(@NonNull String key) {
        // The set is created lazily and reset to null when it empties, so null means nothing is
        // pending. Adding a key twice keeps one entry, and one removal clears it.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(key);
    }

    /**
     * Clear pending download
     *
     * @param key key to download
     */
    private void removePendingDownload(@NonNull String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Determine whether an item is pending
     *
     * @param key key to lookup
     * @return true if pending
     */
    boolean isPending(@Nullable String key) {
        // A null key or no set yields false.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Reduce active download count
     */
    private void decrementActive() {
        // The count is clamped at zero, so extra decrements for downloads that were never counted
        // cannot push it negative. Reaching zero saves any changes and removes the notification.
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Save cache only if it has changed
     */
    private void saveIfChanged() {
        // This saves under the current name and data, and does nothing when no change came after
        // the last successful save.
        if (hasChangedSinceSave()) {
            startSaver(currentCacheName, currentCache);
        }
    }

    /**
     * Inspect cache activity. If change was made since last save, return true.
     */
    private boolean hasChangedSinceSave() {
        // Equal timestamps count as unchanged. A change and a save in the same millisecond, both
        // at 1000, give false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Merge cache loaded from disk and delete it
     *
     * @param cacheName name of cache to merge
     * @return true if cache was merged successfully
     */
    private boolean mergeLoadedCache(@Nullable String cacheName) {
        boolean merged = false;

        // The current cache is never merged into itself.
        if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(currentCacheName)) {
            // check cached representations first
            AudioCacheMap diskMap = AudioCacheService.getCache(cacheName);
            // The merge runs only when the loaded data is registered under cacheName. Otherwise it
            // returns false and the loader receiver broadcasts nothing.
            if (diskMap != null) {
                // setup listener
                diskMap.deleteListener = cacheListener;
                diskMap.statusListener = serviceStatusListener;

                // merge in-memory cache data to disk cached data
                if (diskMap != currentCache && currentCache != null)
                    diskMap.merge(currentCache);

                // The merged map becomes the current cache and is registered under the current
                // name, not the disk file's name.
                currentCache = diskMap;
                registerCache(currentCacheName, currentCache);

                // delete file on disk cache
                File file = getFileStreamPath(cacheName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // ignore
                        }
                    }).execute(path);
                }

                // disk cache is no longer needed
                markNotFound(this, cacheName);
                registerCache(cacheName, null);
                merged = true;
            }
        }

        return merged;
    }

    // implementation of {@link AudioCacheApi}

    /**
     * @return path to current cache
     */
    public String getCachePath() {
        // "" is returned when there is no current cache.
        if (currentCache != null) return currentCache.getCachePath();
        else return "";
    }

    /**
     * Set the active audio cache file.
     * If a previous cached file was set, it will be saved first.
     *
     * @param cacheName cache file name, used for caches/preferences in context
     */
    public void setActiveCache(String cacheName) {
        // An empty name is ignored.
        if (cacheName.length() > 0) {
            if (currentCache != null) {
                // Switching to the same name does nothing.
                if (cacheName.equals(currentCacheName)) return;
                // When no name is set yet, the unnamed in-memory data is merged into whatever is
                // registered for the new name, instead of being saved under an empty name.
                if (currentCacheName == null || currentCacheName.length() <= 0) {
                    setCurrentCache(cacheName, true);
                    return;
                }

                // save existing cache
                registerCache(currentCacheName, currentCache);
                saveCache(currentCacheName);
            }

            setCurrentCache(cacheName, false);
        }
    }

    /**
     * Configure the current cache data
     *
     * @param cacheName cache file name, used for caches/preferences in context
     * @param mergeCaches true to merge across caches
     */
    private void setCurrentCache(@NonNull String cacheName,
                                 boolean mergeCaches) {
        // A registry hit means the data is already loaded or being loaded. A miss registers a
        // placeholder under the name and starts a disk load: the in-memory data when merging,
        // else an empty map. The LOADED broadcast for that load is handled in
        // AudioCacheLoaderReceiver.
        AudioCacheMap loadedMap = AudioCacheService.getCache(cacheName);

        // first time? load from disk...
        if (loadedMap == null) {
            if (!mergeCaches || currentCache == null)
                currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);
            currentCache.statusListener = serviceStatusListener;
            AudioCacheService.registerCache(cacheName, currentCache);
            startLoading(cacheName);
        }
        // cache already loaded
        else {
            loadedMap.deleteListener = cacheListener;
            loadedMap.statusListener = serviceStatusListener;

            // merge in-memory cache data to disk cached data
            if (mergeCaches && currentCache != null && loadedMap != currentCache)
                loadedMap.merge(currentCache);
            currentCache = loadedMap;
        }
        // The name is assigned after startLoading. The LOADED broadcast is delivered later through
        // the local broadcast handler, so the receiver compares against the new name.
        currentCacheName = cacheName;
    }

    /**
     * Load cache data from disk
     *
     * @param cacheName cache file name, used for caches/preferences in context
     */
    void startLoading(@Nullable String cacheName) {
        // avoid redundant load
        if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(loadingFileName))
        {
            // loadingFileName blocks a second load of the same name until LOADED, CANCELLED,
            // FILE_NOT_FOUND or ERROR clears it.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.SADSONGoffline.extra.FILENAME", cacheName);
            loadingFileName = cacheName;
            startService(intent);

            if (cacheName.equals(pendingCacheName)) {
                pendingCacheName = "";
            }
        }
    }

    /**
     * Merge a cache from disk, and remove it from disk.
     *
     * @param cacheName cache file name, used for caches/preferences in context
     */
    public void mergeAndDeleteCache(String cacheName) {
        // Names already marked not-found are skipped without a load. Merge loads leave
        // loadingFileName untouched, so they never block or clear a regular load.
        if (cacheName.length() > 0) {
            // check to see if nothing to do
            boolean cacheMissing = false;
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                cacheMissing = prefs.getBoolean("notfound_" + cacheName, false);
            }

            // attempt to load
            if (!cacheMissing && !cacheName.equals(currentCacheName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.SADSONGoffline.extra.FILENAME", cacheName);
                intent.putExtra("com.example.SADSONGoffline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Set audio cache item progress and status
     *
     * @param key item key
     * @param progress item progress
     * @param status item status
     */
    public void setItemWithProgress(String key, int progress, CacheItem.Status status) {
        // With no current cache, these setters do nothing.
        if (currentCache != null)
            currentCache.setProgressAndStatus(key, progress, status);
    }

    /**
     * Set audio cache item progress
     *
     * @param key item key
     * @param total item progress
     */
    public void setProgress2(String key, int total) {
        if (currentCache != null)
            currentCache.setProgress(key, total);
    }

    /**
     * Set audio cache item status
     *
     * @param key item key
     * @param status item status
     */
    @Override
    public void setStatus(String key, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setStatus(key, status);
    }

    /**
     * Set audio cache item flag
     *
     * @param key item key
     * @param flag item flag
     */
    @Override
    public void setItemFlag(String key, boolean flag) {
        if (currentCache != null)
            currentCache.setCached(key, flag);
    }

    /**
     * Get an audio item from the cache
     *
     * @param key audio key
     * @return audio item, or empty item if not in the cache
     */
    @NonNull
    @Override
    public CacheItem getItem(@Nullable String key) {
        // With no current cache, an empty item is returned.
        if (currentCache != null)
            return currentCache.getItem(key);
        else
            return CacheItem.empty();
    }

    /**
     * Check for the existence of a key in the audio list
     *
     * @param key audio key
     * @return true if the key is known
     */
    @Override
    public boolean hasItem(@Nullable String key) {
        if (currentCache != null)
            return currentCache.hasItem(key);
        else
            return false;
    }

    /**
     * Check for the cached status of an item
     *
     * @param key audio key
     * @return true if the item is cached on local disk
     */
    @Override
    public boolean isCached(@Nullable String key) {
        if (currentCache != null)
            return currentCache.isCached(key);
        else
            return false;
    }

    /**
     * Get the file path associated with a item
     *
     * @param key audio key
     * @return path to key on local disk
     */
    @NonNull
    @Override
    public String getFilePath(@Nullable String key) {
        if (currentCache != null)
            return currentCache.getFilePath(key);
        else
            return "";
    }

    /**
     * Get the item name associated with a file
     *
     * @param path audio key
     * @return item name
     */
    @Nullable
    @Override
    public String getItemName(@Nullable String path) {
        // With no current cache, "" is returned.
        if (currentCache != null)
            return currentCache.getItemName(path);
        else
            return "";
    }

    /**
     * Broadcast download request
     *
     * @param fromUri file to download
     * @return true if the request has been accepted
     */
    public boolean startDownload(String fromUri,
                                 boolean overwrite,
                                 boolean playAfterDownload,
                                 PendingIntent playbackIntent)
    {
        // whether the request was accepted
        boolean started = false;

        // add a generic notification while downloading
        if (isPending(fromUri)) {
            // already downloading
            return true;
        }
        else {
            Notification n = getNotificationBuilder()
                    .setContentText("")
                    .build();
            startForegroundNotification(n);
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            boolean needsDownload = true;

            // check if file is already downloaded
            if (!overwrite && currentCache.isCached(fromUri)) {
                String fileName = currentCache.getFilePath(fromUri);
                File file = new File(fileName);

                // already cached on local disk?
                if (file.exists()) {
                    needsDownload = false;

                    // update status
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);

                    // send "already cached" broadcast
                    broadcastAlreadyInCache(fromUri, fileName);
                    started = true;
                }
            }

            // check network availability
            if (NetworkUtils.isNetworkAvailable()) {
                if (needsDownload) {
                    // update status
                    currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

                    // create cache directory
                    File folder = new File(currentCache.getCachePath());
                    folder.mkdirs();

                    // save download location
                    String fileName = currentCache.createFileName(fromUri);
                    currentCache.setFileName(fromUri, fileName);

                    // start download
                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.example.SADSONGoffline.extra.FROM_URI", fromUri);
                    i.putExtra("com.example.SADSONGoffline.extra.TO_PATH", currentCache.getFilePath(fromUri));
                    i.putExtra("com.example.SADSONGoffline.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.example.SADSONGoffline.extra.AUTOPLAY", playAfterDownload);
                    // The cache name travels with the request so the receiver can tell whether the
                    // result belongs to the current cache after a switch.
                    i.putExtra("com.example.SADSONGoffline.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                    i.putExtra("com.example.SADSONGoffline.extra.TIMESTAMP", System.currentTimeMillis());

                    if (playbackIntent != null) {
                        i.putExtra("com.example.SADSONGoffline.extra.AUTOPLAY_INTENT", playbackIntent);
                    }

                    // The downloader is always asked not to overwrite.
                    i.putExtra("com.example.SADSONGoffline.extra.OVERWRITE", false);

                    // eliminate HTML...
                    ArrayList<String> unwanted = new ArrayList<>();
                    unwanted.add("text/html");
                    i.putStringArrayListExtra("com.example.SADSONGoffline.extra.UNACCEPTABLE_MIME_TYPES", unwanted);

                    startService(i);
                    // The key is marked pending after the request. The DOWNLOADING broadcast adds
                    // it again, which leaves one entry.
                    addPendingDownload(fromUri);
                    started = true;
                }
            }
        }
        // Nothing to download (already cached, no network or no cache): the count and the
        // notification started above are released again.
        if (!isPending(fromUri)) decrementActive();
        return started;
    }

    /**
     * Download an item from the item list
     *
     * @param fromUri file to download
     * @return true if valid source, but may not actually start download due to network availability
     */
    public boolean downloadFile(String fromUri) {
        // Neither overwrite nor autoplay is requested.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Delete an item from the cache
     *
     * @param fromUri file to delete
     * @return true if the delete is in progress
     */
    public boolean deleteCache(String fromUri) {
        // Deletion needs a current cache, a non-empty URI and network, and applies only to cached
        // items. A cached item with an empty path still returns true without any change.
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isNetworkAvailable()) {
            if (currentCache.isCached(fromUri))
            {
                String path = currentCache.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    // This runs when the asynchronous delete finishes, leaving the
                                    // item READY and no longer cached.
                                    currentCache.setCached(fromUri, false);
                                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                }
                                else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // mark item not cached
                        currentCache.setCached(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Cancel an item from downloading
     *
     * @param fromUri file to cancel
     */
    public void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(fromUri);
            // Only QUEUED or DOWNLOADING items are cancelled. The outcome arrives later as a
            // CANCELLED broadcast from the downloader.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.example.SADSONGoffline.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.SADSONGoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.SADSONGoffline.extra.TIMESTAMP", System.currentTimeMillis());
                // The cache name lets the receiver match the cancellation after a cache switch.
                intent.putExtra("com.example.SADSONGoffline.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                startService(intent);
            }
        }
    }

    // broadcasts

    /**
     * Fire 'downloaded' event broadcast.
     *
     * @param key item's file was downloaded to
     * @param path file path the file was saved to
     */
    void broadcastDownloaded(@Nullable String key, @Nullable String path) {
        Intent i = new Intent();
        i.setAction("com.example.SADSONGoffline.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.SADSONGoffline.extra.FROM_URI", key);
        i.putExtra("com.example.SADSONGoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Fire 'already in cache' event broadcast.
     *
     * @param key item's file was downloaded to
     * @param path file path the file was saved to
     */
    private void broadcastAlreadyInCache(@Nullable String key, @Nullable String path) {
        Intent i = new Intent();
        i.setAction("com.example.SADSONGoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.SADSONGoffline.extra.FROM_URI", key);
        i.putExtra("com.example.SADSONGoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Fire 'deleted' event broadcast.
     *
     * @param key key
     * @param path path delete from
     */
    void broadcastDeleted(@Nullable String key, @Nullable String path)
    {
        Intent i = new Intent();
        i.setAction("com.example.SADSONGoffline.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.SADSONGoffline.extra.FROM_URI", key);
        i.putExtra("com.example.SADSONGoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Fire 'cache loaded' event broadcast.
     * @param cacheName name of cache that was loaded
     */
    void broadcastLoaded(@NonNull String cacheName)
    {
        Intent i = new Intent();
        i.setAction("com.example.SADSONGoffline.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.SADSONGoffline.extra.FILENAME", cacheName);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Fire 'cache cancelled' event broadcast.
     * @param cacheName name of cache whose operation was cancelled
     */
    void broadcastCancelled(@NonNull String cacheName)
    {
        Intent i = new Intent();
        i.setAction("com.example.SADSONGoffline.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.SADSONGoffline.extra.FILENAME", cacheName);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Fire 'error' broadcast.
     */
    void broadcastError()
    {
        // An empty FILE extra marks an error not tied to any item.
        Intent i = new Intent();
        i.setAction("com.example.SADSONGoffline.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // update for UI
        i.putExtra("com.example.SADSONGoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Fire 'error' broadcast.
     * @param key ID for transaction that caused the error
     * @param message error message
     */
    void broadcastErrorMessage(@NonNull String key, @NonNull String message)
    {
        // This carries both the message and the key of the item that failed.
        Intent i = new Intent();
        i.setAction("com.example.SADSONGoffline.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // update for UI
        i.putExtra("com.example.SADSONGoffline.extra.ERROR_MESSAGE", message);
        i.putExtra("com.example.SADSONGoffline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(i);
    }

    // overrides
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again. onRebind is not
     * overridden, so the inherited one runs.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // don't call parent implementation, ensure onRebind() is never called
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26. Low importance posts without sound, and secret
        // visibility hides the notification on the lock screen.
        if (Build.VERSION.SDK_INT >= 26) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is treated like null, and a fresh map of the default size replaces
        // it.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);
        }
        currentCache.statusListener = serviceStatusListener;

        // register receiver to listen to messages from {@link FileDownloader}
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.SADSONGoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.SADSONGoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.SADSONGoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.SADSONGoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.SADSONGoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // register receiver to listen to messages from {@link AudioCacheSaver}
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.SADSONGoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.SADSONGoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.SADSONGoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // The tracked save and load names start as "" from here on.
            savingFileName = "";
        }

        // register receiver to listen to messages from {@link AudioCacheLoader}
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.SADSONGoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.SADSONGoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.SADSONGoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.SADSONGoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        // register receiver to listen to messages from {@link AudioCacheUpdater}
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.SADSONGoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.SADSONGoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.SADSONGoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.example.SADSONGoffline.AudioCache.action.START")) {
            // nothing to do
        }

        // save the cache
        else if (action.equals("com.example.SADSONGoffline.AudioCache.action.SAVE_CACHE")) {
            // cache name
            String cacheName = intent.getStringExtra("com.example.SADSONGoffline.extra.FILENAME");
            // An empty or missing name falls back to the current cache name.
            if ((cacheName == null || cacheName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                cacheName = currentCacheName;
            }

            // save always or only if changed?
            boolean saveAlways = !intent.getBooleanExtra("com.example.SADSONGoffline.extra.ONLY_IF_CHANGED", false);
            if (saveAlways || hasChangedSinceSave()) {
                saveCache(cacheName);
            }
        }

        else if (action.equals("com.example.SADSONGoffline.AudioCache.action.LOAD_CACHE")) {
            // cache name
            String cacheName = intent.getStringExtra("com.example.SADSONGoffline.extra.FILENAME");
            if ((cacheName == null || cacheName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                cacheName = currentCacheName;
            }
            startLoading(cacheName);
        }

        else if (action.equals("com.example.SADSONGoffline.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }

        // start a download
        else if (action.equals("com.example.SADSONGoffline.AudioCache.action.DOWNLOAD")) {
            String fromUri      = intent.getStringExtra("com.example.SADSONGoffline.extra.FROM_URI");
            boolean overwrite   = intent.getBooleanExtra("com.example.SADSONGoffline.extra.OVERWRITE", false);
            boolean autoplay    = intent.getBooleanExtra("com.example.SADSONGoffline.extra.AUTOPLAY", false);
            PendingIntent playbackIntent = intent.getParcelableExtra("com.example.SADSONGoffline.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, playbackIntent);
        }

        // delete cached data
        else if (action.equals("com.example.SADSONGoffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.SADSONGoffline.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // The service is not recreated after being killed unless new start requests arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so no broadcast can change the
        // cache or the counters while the service tears down. The saver's SAVED reply is therefore
        // never handled here.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // This is cleared before saveIfChanged below, so an earlier save of the same file that
            // never reported back does not block the final save in startSaver.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save modifications (e.g. cancellations of pending downloads)
        saveIfChanged();

        if (currentCache != null) {
            // The listeners are detached because the map may still be held in the static registry
            // after this service is gone, and would otherwise keep calling into it. The same holds
            // for every other registered map.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        currentCache = null;
        super.onDestroy();
    }
}
