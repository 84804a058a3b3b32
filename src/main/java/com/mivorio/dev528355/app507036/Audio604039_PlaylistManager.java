/*
 * Runs playlist jobs in the background, one at a time: loading a playlist from a file, expanding
 * the current playlist with tracks from string-array resources, saving it, and cancelling whatever
 * is in progress. Every step is recorded with setStatus, which writes both the volatile field and
 * a SharedPreferences entry, so other components can poll progress through the static readStatus
 * helpers. Results and failures go out as local broadcasts. The static loadedPlaylist links the
 * jobs: LOAD fills it, EXPAND replaces it, and SAVE writes it out, so EXPAND and SAVE only do
 * anything useful after a playlist has been loaded or set.
 */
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

public class Audio604039_PlaylistManager
  extends IntentService
{
  /**
   * Set in onCreate and used by every broadcast helper, so no broadcast can be sent before
   * onCreate has run.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, which is why it is
   * volatile; nothing shown resets it, so later LOAD or EXPAND jobs on the same instance also take
   * the cancelled paths.
   */
  private volatile boolean cancelled;
  /**
   * Replaced for each job and kept in a field so that onStartCommand and onDestroy, on the main
   * thread, can cancel the job now running.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Holds the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast
   * report this value, so it must be set before they are called.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio604039_PlaylistManager()
  {
    super("Audio604039_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which applies only a positive
   * limit; without this extra, onHandleIntent falls back to 86400000 ms, which is one day.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604039.PlaylistManager.action.LOAD", null, context, Audio604039_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the load is cancelled, fails, is stale, is not found, or hits an IO error.
   * After a cancelled load the status stays unchanged, usually LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus failedStatus;
      try
      {
        // The time is taken before the load starts, so the age is measured from the start of the
        // job and not from when reading finishes.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // For example, a timestamp 1000 ms before now with a max age of 500 gives an age of
          // 1000, which is over the limit, so the result is STALE; a timestamp 200 ms ahead gives
          // -200, which is also STALE.
          long age = now - loader.timestamp;
          // a positive max age rejects playlists that are older or stamped in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // AudioService is told about the playlist here, before onHandleIntent sends
          // PLAYLIST_LOADED or checks for cancellation.
          playlist = loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // A cancelled loader matches neither branch, so the status is left unchanged and null is
        // returned.
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failedStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failedStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Only the catch blocks reach this line, because every path through the try returns.
      setStatus(failedStatus);
    }
    return playlist;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev528355.app507036.Audio604039.PlaylistManager.";
  }
  
  /**
   * Static, so the playlist outlives each intent and each service instance in the process; LOAD,
   * EXPAND and setCurrentPlaylist write it, and SAVE and EXPAND read it.
   */
  private static Playlist loadedPlaylist;
  
  /**
   * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING; an IOException
   * from save falls through to the same error path and broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, filename);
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
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  /**
   * commit writes synchronously, so readStatus in another component sees the new value as soon as
   * this method returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    saveStatusPref("STATUS", newStatus);
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return loadedPlaylist;
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored yet; the stored value always comes from name(),
   * so valueOf gets a constant it can match.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev528355.app507036.Audio604039.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  private void saveStatusPref(String key, PlaylistStatus newStatus)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app507036.Audio604039.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, newStatus.name());
        editor.commit();
      }
    }
  }
  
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
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before onHandleIntent runs, because every result path there sends a broadcast.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // The loader is left alone while SAVING, so destroying the service does not flag an unfinished
    // save as cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev528355.app507036.Audio604039.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before anything else, so isLoadingOrExpanding reports true for the
        // whole job.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after loading has finished; the expander checked here may be
          // left over from an earlier EXPAND job on this instance.
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                // The playlist is stored before the broadcast goes out, so receivers that call
                // getCurrentPlaylist get the new playlist.
                loadedPlaylist = playlist;
                broadcast.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(broadcast);
              }
              return;
            }
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcast);
            return;
          }
          // loadPlaylist may already have set FRESH and notified AudioService; this status
          // replaces FRESH, but that notification is not undone.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Reached when the filename extra is missing or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.mivorio.dev528355.app507036.Audio604039.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Without a current playlist the job ends at the ERROR_EXPANDING broadcast below, which
        // carries no ids.
        Playlist playlist = loadedPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          int saveAfterExpanding = 0;
          // All four ids must name string-array resources; the default of 0 names no resource at
          // all.
          int filesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
          // A missing filename passes this check because it is null and not ""; savePlaylist then
          // rejects it and reports ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = 1;
          }
          Playlist expanded;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Stored in the field before expanding starts, so a CANCEL that arrives while
              // expanding can reach it.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.folder = playlist.folder;
                expander.imageUrl = playlist.imageUrl;
                expander.author = playlist.author;
                expander.description = playlist.description;
                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // Checked even when a playlist was built, so a cancel during expansion throws the result
          // away.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            // With saving requested, the status then moves on to SAVING and then to SAVED or
            // ERROR_SAVING, so the EXPANDED value is only there briefly.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              loadedPlaylist = expanded;
              broadcast.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              broadcaster.sendBroadcast(broadcast);
            }
            if (saveAfterExpanding != 0)
            {
              savePlaylist(expanded, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev528355.app507036.Audio604039.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again on its valid path; setting it here as well covers the
        // cases it rejects before reaching that point.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.mivorio.dev528355.app507036.Audio604039.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is done in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here on the main thread because onHandleIntent takes queued intents one at
    // a time and would only see it after the current job had finished.
    if ((intent != null) && ("com.mivorio.dev528355.app507036.Audio604039.PlaylistManager.action.CANCEL".equals(intent.getAction())))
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
    // CANCEL is still passed on and queued as usual, and onHandleIntent ignores it when it gets
    // there.
    return super.onStartCommand(intent, flags, startId);
  }
}
