package com.mivorio.dev528355.app507036;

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
 * Runs jobs one at a time on a worker thread. CANCEL is caught in onStartCommand on the main
 * thread so it can reach the job that is running now.
 */
public class Audio604039_PlaylistManager
  extends IntentService
{
  private LocalBroadcastManager broadcaster;
  /**
   * These fields are volatile because the main thread writes them (onStartCommand, onDestroy)
   * while the worker thread reads them.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio604039_PlaylistManager()
  {
    super("Audio604039_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
   * playlist of any age.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev528355.app507036.Audio604039.PlaylistManager.action.LOAD", null, paramContext, Audio604039_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the load is cancelled, fails, is stale, is not found, or hits an IO error.
   * After a cancelled load the status stays unchanged, usually LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The clock is read before loading, so the time the load takes is not counted in the age.
        long l = System.currentTimeMillis();
        loader.load(this, paramString);
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // Example: a timestamp of 1000 read at 86401001 gives an age of 86400001, which is stale
          // under a 86400000 max age.
          long age = l - loader.timestamp;
          // a positive max age rejects playlists that are older or stamped in the future
          if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          // Only a fresh playlist is handed to AudioService.
          localPlaylist = loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev528355.app507036.Audio604039.PlaylistManager.";
  }
  
  private static Playlist loadedPlaylist;
  
  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING. The error broadcast
   * then carries the filename only if it is not null.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    loadedPlaylist = paramPlaylist;
  }
  
  /**
   * The status is kept in memory for broadcasts and in preferences so readStatus can see it from
   * outside this service.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    status = paramPlaylistStatus;
    saveStatusPref("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    broadcaster.sendBroadcast(localIntent);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", paramString);
    broadcaster.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return loadedPlaylist;
  }
  
  /**
   * Returns UNKNOWN when no status has been stored. The stored string must be a PlaylistStatus
   * name, as saveStatusPref writes it.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev528355.app507036.Audio604039.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  private void saveStatusPref(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev528355.app507036.Audio604039.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so a readStatus call after this returns sees the new value.
        localEditor.commit();
      }
    }
  }
  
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
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish. Only a pending or running load is marked cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.mivorio.dev528355.app507036.Audio604039.PlaylistManager.action.LOAD".equals(str))
      {
        setStatus(PlaylistStatus.LOADING);
        String str2 = paramIntent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
        // When the extra is absent the max age is 86400000 ms, which is 24 hours.
        long l = paramIntent.getLongExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str2 != null) && (!"".equals(str2)))
        {
          Playlist localPlaylist = loadPlaylist(str2, l);
          // A cancel that arrives during the load discards the result and reports
          // CANCELLED_LOADING instead.
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (localPlaylist != null)
            {
              if (localPlaylist != null)
              {
                String str1 = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
                Intent localIntent = new Intent();
                localIntent.setAction(str1);
                localIntent.addCategory("android.intent.category.DEFAULT");
                // The static playlist is set before broadcasting, so receivers that call
                // getLoadedPlaylist get this playlist.
                loadedPlaylist = localPlaylist;
                localIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", str2);
                localIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
                broadcaster.sendBroadcast(localIntent);
              }
              return;
            }
            String str1 = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
            Intent localIntent = new Intent();
            localIntent.setAction(str1);
            localIntent.addCategory("android.intent.category.DEFAULT");
            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
            localIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());
            localIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", str2);
            broadcaster.sendBroadcast(localIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str2, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str2, null);
        return;
      }
      if ("com.mivorio.dev528355.app507036.Audio604039.PlaylistManager.action.EXPAND".equals(str))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist = loadedPlaylist;
        if (localPlaylist != null)
        {
          String localPlaylistId = localPlaylist.id;
          int i = 0;
          // All four array ids must be present. 0 is not a valid resource id, so getStringArray
          // fails on it.
          int j = paramIntent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int n = paramIntent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str3 = paramIntent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
          // A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(str3)) && (paramIntent.getBooleanExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            i = 1;
          }
          Playlist localExpanded;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist.id);
            return;
          }
          else if (localPlaylist != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
              if (expander != null)
              {
                String[] files = localResources.getStringArray(j);
                String[] titles = localResources.getStringArray(k);
                String[] descriptions = localResources.getStringArray(m);
                String[] trackTypes = localResources.getStringArray(n);
                Playlist.PlaylistExpander localExpander = expander;
                // Playlist-level fields are copied from the loaded playlist so the expanded
                // playlist keeps them.
                localExpander.folder = localPlaylist.folder;
                localExpander.imageUrl = localPlaylist.imageUrl;
                localExpander.author = localPlaylist.author;
                localExpander.description = localPlaylist.description;
                localExpanded = localExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                localExpanded = null;
              }
            }
            else
            {
              localExpanded = null;
            }
          }
          else
          {
            localExpanded = null;
          }
          // A cancel that arrives during the build takes priority over the built result.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylistId);
            return;
          }
          if (localExpanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localExpanded);
            if (localExpanded != null)
            {
              String str1 = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
              Intent localIntent = new Intent();
              localIntent.setAction(str1);
              localIntent.addCategory("android.intent.category.DEFAULT");
              // Replacing the static playlist lets a later SAVE intent write the expanded
              // playlist.
              loadedPlaylist = localExpanded;
              localIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", localExpanded.id);
              broadcaster.sendBroadcast(localIntent);
            }
            if (i != 0)
            {
              savePlaylist(localExpanded, str3);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, localPlaylistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev528355.app507036.Audio604039.PlaylistManager.action.SAVE".equals(str))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, paramIntent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Nothing happens here. The flag was already set in onStartCommand when this intent arrived.
      if ("com.mivorio.dev528355.app507036.Audio604039.PlaylistManager.action.CANCEL".equals(str))
      {
        // cancelling is done in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // This runs on the main thread as soon as the intent is delivered, so a cancel can stop a load
    // or expansion that is running. The flag is never cleared in this service, so every later job
    // handled by this instance reports cancellation.
    if ((paramIntent != null) && ("com.mivorio.dev528355.app507036.Audio604039.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued for onHandleIntent, which ignores it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
