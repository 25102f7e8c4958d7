/*
 * Loads, expands and saves playlists on IntentService's single worker thread, one queued intent at
 * a time. Each step records its progress as a PlaylistStatus, held both in a field and in private
 * SharedPreferences, so the static helpers can read it from any context without a service
 * reference. Results go out as local broadcasts with filename, playlist id or status extras. A
 * loaded or expanded playlist becomes the static current playlist that a later EXPAND or SAVE
 * works on. CANCEL is handled on the main thread by setting volatile flags that the worker checks
 * between steps.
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

public class Audioplayer_1623330629_bc7055ca73_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * Replaced by each load or save. It is read from the main thread by onStartCommand and onDestroy
   * so they can cancel it, hence volatile.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never cleared here, so it stays set for the rest of this
   * service instance's life.
   */
  private volatile boolean cancelled;
  private volatile             PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives any one service instance and is shared by every caller in the process.
   */
  private static Playlist currentPlaylist;

  /**
   * Actions and broadcasts are this prefix plus a suffix; for example, LOAD is the prefix followed
   * by "action.LOAD".
   */
  public static  String getActionPrefix()
  {
    return "com.dalmero.SADSONGoffline.Audioplayer_1623330629_bc7055ca73.PlaylistManager.";
  }

  public Audioplayer_1623330629_bc7055ca73_PlaylistManager()
  {
    super("Audioplayer_1623330629_bc7055ca73_PlaylistManager");
  }

  /**
   * These helpers read the persisted status rather than a field, so they work without a running
   * service instance.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * A max age of 0 makes loadPlaylist skip its age check. A LOAD intent without this extra instead
   * gets the 86400000 ms default in onHandleIntent.
   */
  static Intent buildLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1623330629_bc7055ca73_PlaylistManager.class);
    intent.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null on cancellation, failure, staleness, a missing file or an I/O error. Only the
   * non-null path sets FRESH and notifies AudioService. The current time is read before loading,
   * so time spent loading does not add to the file's age.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.playlistFile = new Playlist.PlaylistFile();
    Playlist playlist = null;
    try
    {
      long now = System.currentTimeMillis();
      this.playlistFile.load(this, filename);
      // Status is left unchanged here; onHandleIntent checks the cancel flags afterwards and picks
      // the outcome.
      if ((this.playlistFile.isCancelled()) || (this.playlistFile.hasFailed()))
        return playlist;
      // For example, with maxAge 86400000 (24 h) and a file written 25 h ago, age is 90000000 and
      // the file is STALE.
      long age = now - this.playlistFile.timestamp;
      // a positive maximum age rejects files that are too old or dated in the future
      if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      playlist = this.playlistFile.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * A null playlist, or a null or empty filename, skips the save and falls through to
   * ERROR_SAVING. An IOException during the save reaches the same error path.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      try
      {
        this.playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so the stored status is already updated when the next step or
   * broadcast happens.
   */
  private void saveStatus(String name, PlaylistStatus newStatus)
  {
    SharedPreferences prefs = getSharedPreferences("com.dalmero.SADSONGoffline.Audioplayer_1623330629_bc7055ca73.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(name, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Keeps the field and the stored copy in step. broadcastError reads the field for its STATUS
   * extra, so status must be set before that call.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  /**
   * A missing key yields UNKNOWN, for example before any intent has run.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.dalmero.SADSONGoffline.Audioplayer_1623330629_bc7055ca73.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
    {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A running save is not cancelled here; a pending or running load, or an expansion, is.
   */
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isRunning()) || (this.playlistFile.isPending())))
      this.playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * This runs on the main thread while onHandleIntent may be busy on the worker, so CANCEL can
   * interrupt the current job. The intent is still passed to super, which queues it, and
   * onHandleIntent then ignores it.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Dispatches on the action string; an unknown action or a null intent does nothing.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.FILENAME");
        // Without the extra, files older than 24 hours are treated as stale.
        long maxAgeMillis = intent.getLongExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Checked even when a playlist was returned, so a CANCEL that arrived during the load wins
        // over the result.
        if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Success replaces the current playlist before the broadcast, so receivers can fetch it
        // with getCurrentPlaylist.
        if (playlist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          setCurrentPlaylist(playlist);
          broadcast.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.FILENAME", filename);
          broadcast.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(broadcast);
          return;
        }
        // The STATUS extra says why nothing loaded, such as STALE, NOT_FOUND or ERROR_LOADING.
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.STATUS", this.status.name());
        broadcast.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      }
      if ((getActionPrefix() + "action.EXPAND").equals(action))
      {
        // EXPAND works on whatever playlist an earlier LOAD or EXPAND stored as current.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = currentPlaylist.id;
        // Each extra names a string-array resource; a missing extra gives id 0.
        int filesResId = intent.getIntExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.FILENAME");
        // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist newPlaylist;
        // An earlier CANCEL stops the expansion before any resources are read.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          newPlaylist = null;
        }
        else
        {
          Resources resources = getResources();
          if (resources == null)
          {
            newPlaylist = null;
          }
          else
          {
            // The expander keeps the current playlist's id and name. Title, description, author
            // and artwork are copied from it before expand runs.
            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.title = currentPlaylist.title;
            this.expander.description = currentPlaylist.description;
            this.expander.author = currentPlaylist.author;
            this.expander.artwork = currentPlaylist.artwork;
            // The four arrays are passed in the same order they were read: files, titles,
            // descriptions, track types.
            newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
        // A CANCEL during expand takes priority over a null or non-null result.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (newPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // AudioService is told about the new playlist before the broadcast, and the current
        // playlist is swapped before receivers react.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(newPlaylist);
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(newPlaylist);
        broadcast.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
        this.broadcastManager.sendBroadcast(broadcast);
        // Saving runs last, so the status moves on from EXPANDED to SAVING and then to SAVED or
        // ERROR_SAVING.
        if (saveAfterExpanding)
        {
          savePlaylist(newPlaylist, filename);
        }
        return;
      }
      if ((getActionPrefix() + "action.SAVE").equals(action))
      {
        // Saves the current playlist under the given filename; savePlaylist handles a null
        // playlist or filename.
        setStatus(PlaylistStatus.SAVING);
        Playlist currentPlaylist = getCurrentPlaylist();
        String filename = intent.getStringExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
        return;
      }
      // CANCEL needs no work here; onStartCommand handles it
    }
  }
}
