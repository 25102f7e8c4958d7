/*
 * Runs playlist loading, saving and expansion on an IntentService worker thread and reports each
 * outcome as a local broadcast. Callers send ACTION_LOAD, ACTION_SAVE or ACTION_EXPAND intents,
 * and onHandleIntent sends each one to loadPlaylist, savePlaylist or the inline expand path. Every
 * step records a PlaylistStatus through setStatus into a private preferences file, so the static
 * getStatus helpers can read progress from any context. The shared playlist lives in a static
 * field that the loaded and expanded broadcasts set before sending. ACTION_CANCEL is acted on in
 * onStartCommand on the main thread, where it marks the running store or expander cancelled so
 * onHandleIntent reports a cancellation.
 */
package com.dalmero.SADSONGoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1623330657_7e6b9834bc_PlaylistManager extends IntentService {
    private final static String ACTION_PREFIX = "com.dalmero.SADSONGoffline.Audioplayer_1623330657_7e6b9834bc.PlaylistManager.";
    private final static String EXTRA_PREFIX = "com.dalmero.SADSONGoffline.PlaylistManager.extra.";
    /**
     * Preferences file name: the action prefix with its trailing dot dropped, so the file ends in
     * "PlaylistManager". It holds the single "STATUS" key.
     */
    private final static String STATUS_PREFERENCE_FILE = ACTION_PREFIX.replace(".PlaylistManager.", ".PlaylistManager");

    // Intent actions
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Intent extras
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // Intent broadcasts
    public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Set in onCreate. Local broadcasts reach only receivers registered in this process.
     */
    private LocalBroadcastManager broadcastManager;

    // In-progress information
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    // Other instance state
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Static state
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values are always written with
     * name(), so valueOf gets a constant name back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
            STATUS_PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when maxAgeMillis > 0. A load intent built without this extra is checked against one day
     * instead.
     */
    static Intent createLoadIntent(final Context context,
                                                    final String filename) {
        Intent intent = new Intent(
            ACTION_LOAD,
            null,
            context,
            Audioplayer_1623330657_7e6b9834bc_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L /* disables the age check */);
        return intent;
    }

    public Audioplayer_1623330657_7e6b9834bc_PlaylistManager() {
        super("Audioplayer_1623330657_7e6b9834bc_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Does not mark the store cancelled while status is SAVING, so a save that is under way can
     * finish writing.
     */
    @Override
    public void onDestroy() {
        // If saving is already in progress, let it finish
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
            (playlistStore.isLoading() || playlistStore.isSaving())) {
            // Since we're scheduled to be destroyed, make sure to signal loads/saves to stop
            playlistStore.state = Playlist.PlaylistFile.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can take effect while an
     * earlier load or expand is still busy on the worker thread. The cancel intent is still passed
     * to super and reaches onHandleIntent later as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // if loading, expanding or saving, cancel
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistFile.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L /* one day */);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMs);
                    // The cancellation checks come before the result check, so a load cancelled
                    // midway reports CANCELLED_LOADING even if it produced a playlist.
                    if (cancelled ||
                        (playlistStore != null && playlistStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (newPlaylist != null) {
                        sendPlaylistLoadedBroadcast(filename, newPlaylist);
                    } else {
                        // Reached when loadPlaylist returned null without a cancel. EXTRA_STATUS
                        // then tells receivers the reason, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        sendPlaylistNotLoadedBroadcast(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // The four ids must name string-array resources, because each is passed to
                    // getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. If the save flag is also set,
                    // savePlaylist then rejects the null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;
                    // A cancel that arrived before this intent ran skips expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                currentPlaylist.id, currentPlaylist.name);
                            String[] files =  resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Passes the current playlist's metadata, settings, properties and
                            // extras by reference, so the expanded playlist keeps them.
                            expander.metadata = currentPlaylist.metadata;
                            expander.settings = currentPlaylist.settings;
                            expander.properties = currentPlaylist.properties;
                            expander.extras = currentPlaylist.extras;

                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // The cancellation check comes first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even when build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast.
                        // sendPlaylistExpandedBroadcast then replaces currentPlaylist, and only
                        // after that is the save done, from newPlaylist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        sendPlaylistExpandedBroadcast(newPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing current playlist or filename leads to ERROR_SAVING and an error
                // broadcast inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // if loading, expanding or saving, cancel (handled above, in onStartCommand)
            }
        }
    }

    /**
     * Returns null for every outcome except a fresh load. The new store is assigned to the field
     * before loading so a cancel can reach it. The time is taken before load, so age is measured
     * from the start of the call. Example: with maxAgeMillis 86400000 and a file timestamp
     * 90000000 ms old, the age is greater than the maximum, so status becomes STALE and null is
     * returned. A future timestamp gives a negative age, which is also treated as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist newPlaylist = null;
        playlistStore = new Playlist.PlaylistFile();
        try {
            final long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                long age = now - playlistStore.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    newPlaylist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    /**
     * Rejects a null playlist, a null filename or an empty filename with ERROR_SAVING. Otherwise
     * it writes through a new store held in the field, so onDestroy and cancel can see it.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistFile(playlist);
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                // Drop down to next setStatus
            }

            // Status is still SAVING here only when save threw an IOException, so this check turns
            // that case into ERROR_SAVING and an error broadcast.
            if (status != PlaylistStatus.SAVED) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    /**
     * Each change is persisted right away, so getStatus called from other components sees the
     * latest state.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String name, PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences(
            STATUS_PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, newStatus.name());
                // commit writes synchronously. That is acceptable here because this runs on the
                // worker thread, and the status is on disk before the matching broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * playlist must not be null because its id is read. currentPlaylist is set before sending so
     * receivers can fetch it immediately.
     */
    private void sendPlaylistLoadedBroadcast(final String filename,
                                             final Playlist playlist) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers fetch the playlist itself via getCurrentPlaylist()
        currentPlaylist = playlist;
        bcastIntent.putExtra(EXTRA_FILENAME, filename);
        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    private void sendPlaylistNotLoadedBroadcast(String filename) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        bcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    private void sendPlaylistSavedBroadcast(final String filename) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers fetch the playlist itself via getCurrentPlaylist()
        currentPlaylist = playlist;
        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * Carries the current status name so receivers can tell which kind of failure or cancellation
     * happened. The filename and playlist id are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcastIntent);
    }
}
