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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand instead. Every status change is also written to SharedPreferences, so the
 * static is... helpers can read it without an instance.
 */
public class Audioplayer_1623330629_bc7055ca73_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread, and each side must see the other's writes.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile             PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * This is static, so it outlives each service instance. EXPAND and SAVE act on whatever an
   * earlier LOAD or EXPAND left here.
   */
  private static Playlist currentPlaylist;

  public static  String getActionPrefix()
  {
    return "com.dalmero.SADSONGoffline.Audioplayer_1623330629_bc7055ca73.PlaylistManager.";
  }

  public Audioplayer_1623330629_bc7055ca73_PlaylistManager()
  {
    super("Audioplayer_1623330629_bc7055ca73_PlaylistManager");
  }

  /**
   * These helpers read the persisted status, so a caller sees only the last committed value, not
   * the in-memory field.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * A max age of 0 turns the age check off. When the extra is absent, onHandleIntent applies a 24
   * h default instead.
   */
  static Intent buildLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(getActionPrefix() + "action.LOAD", null, paramContext, Audioplayer_1623330629_bc7055ca73_PlaylistManager.class);
    localIntent.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null on every failure. A cancelled or failed open returns without changing the status,
   * so it stays LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistFile = new Playlist.PlaylistFile();
    Playlist localObject1 = null;
    if (this.playlistFile != null)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        this.playlistFile.load(this, paramString);
        if ((this.playlistFile.isCancelled()) || (this.playlistFile.hasFailed()))
          return localObject1;
        // For example, with maxAge 86400000 (24 h) and a file written 25 h ago, l2 is 90000000 and
        // the file is STALE.
        long l2 = l1 - this.playlistFile.timestamp;
        // a positive maximum age rejects files that are too old or dated in the future
        if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          return localObject1;
        }
        localObject1 = this.playlistFile.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(localObject1);
        return localObject1;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localObject1;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist, or a null or empty file name, skips writing and ends as ERROR_SAVING.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(paramPlaylist);
      if (this.playlistFile == null)
        return;
      try
      {
        this.playlistFile.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Reached both for invalid arguments and after an IOException from write.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.dalmero.SADSONGoffline.Audioplayer_1623330629_bc7055ca73.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit() writes synchronously, so readStatus in another component sees the new value
        // once this returns.
        localEditor.commit();
      }
    }
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }

  /**
   * A missing key gives UNKNOWN. A stored name that no longer matches a PlaylistStatus constant
   * makes valueOf throw.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus1 = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.dalmero.SADSONGoffline.Audioplayer_1623330629_bc7055ca73.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
    {
      String str = PlaylistStatus.UNKNOWN.name();
      PlaylistStatus localPlaylistStatus2 = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", str));
      localPlaylistStatus1 = localPlaylistStatus2;
    }
    return localPlaylistStatus1;
  }

  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * The status extra carries whatever setStatus stored last. The file name and playlist id are
   * added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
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

  public void onDestroy()
  {
    // A save in progress is left to finish so the file is not cut short. An expander is cancelled
    // whatever the status.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isRunning()) || (this.playlistFile.isPending())))
      this.playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // This runs on the main thread before the intent is queued, so the flags reach a handler that
    // is already running. super still queues CANCEL, and onHandleIntent ignores it.
    if ((paramIntent != null) && ((getActionPrefix() + "action.CANCEL").equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str2 = paramIntent.getStringExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.FILENAME");
        // 86400000 ms is 24 h. It applies only when the extra is missing.
        long l = paramIntent.getLongExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str2 == null) || ("".equals(str2)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str2, null);
          return;
        }
        Playlist localPlaylist = loadPlaylist(str2, l);
        // Cancellation wins even if a playlist was read, though AudioService.onPlaylistLoaded may
        // already have run.
        if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str2, null);
          return;
        }
        if (localPlaylist != null)
        {
          Intent localIntent1 = new Intent();
          localIntent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
          localIntent1.addCategory("android.intent.category.DEFAULT");
          setCurrentPlaylist(localPlaylist);
          localIntent1.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.FILENAME", str2);
          localIntent1.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
          this.broadcastManager.sendBroadcast(localIntent1);
          return;
        }
        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
        // still LOADING after a cancelled or failed open.
        Intent localIntent2 = new Intent();
        localIntent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        localIntent2.addCategory("android.intent.category.DEFAULT");
        localIntent2.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.STATUS", this.status.name());
        localIntent2.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.FILENAME", str2);
        this.broadcastManager.sendBroadcast(localIntent2);
        return;
      }
      if ((getActionPrefix() + "action.EXPAND").equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = getCurrentPlaylist();
        if (localPlaylist1 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The source id is kept so error broadcasts after expansion can still name the playlist.
        String str3 = localPlaylist1.id;
        // All four resource ids must be supplied. The default 0 is not a valid resource id, and
        // getStringArray throws for it.
        int i = paramIntent.getIntExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str4 = paramIntent.getStringExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.FILENAME");
        // A null file name passes this test. savePlaylist then reports ERROR_SAVING.
        boolean bool = (!"".equals(str4)) && (paramIntent.getBooleanExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist localPlaylist3;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist1.id);
          localPlaylist3 = null;
        }
        else if (localPlaylist1 != null)
        {
          Resources localResources = getResources();
          if (localResources == null)
          {
            localPlaylist3 = null;
          }
          else
          {
            this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
            if (this.expander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.PlaylistExpander localExpander = this.expander;
              localExpander.title = localPlaylist1.title;
              localExpander.description = localPlaylist1.description;
              localExpander.author = localPlaylist1.author;
              localExpander.artwork = localPlaylist1.artwork;
              localPlaylist3 = localExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
            else
            {
              localPlaylist3 = null;
            }
          }
        }
        else
        {
          localPlaylist3 = null;
        }
        // Cancellation is checked before the null result so that a cancelled expansion is reported
        // as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str3);
          return;
        }
        if (localPlaylist3 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str3);
          return;
        }
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localPlaylist3);
        if (localPlaylist3 != null)
        {
          Intent localIntent3 = new Intent();
          localIntent3.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
          localIntent3.addCategory("android.intent.category.DEFAULT");
          // The expanded playlist replaces the current one, so a later SAVE writes the expanded
          // version.
          setCurrentPlaylist(localPlaylist3);
          localIntent3.putExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
          this.broadcastManager.sendBroadcast(localIntent3);
        }
        // Saving happens after the EXPANDED broadcast. A failed save leaves the status at
        // ERROR_SAVING, not at an expand error.
        if (bool)
        {
          savePlaylist(localPlaylist3, str4);
        }
        return;
      }
      if ((getActionPrefix() + "action.SAVE").equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        Playlist localPlaylist2 = getCurrentPlaylist();
        String str5 = paramIntent.getStringExtra("com.dalmero.SADSONGoffline.PlaylistManager.extra.FILENAME");
        savePlaylist(localPlaylist2, str5);
        return;
      }
      // CANCEL needs no work here; onStartCommand handles it
      if (!(getActionPrefix() + "action.CANCEL").equals(str1)) return;
    }
  }
}
