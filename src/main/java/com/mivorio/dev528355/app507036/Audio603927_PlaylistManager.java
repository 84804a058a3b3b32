/*
 * Runs playlist work on the IntentService worker thread. Load intents read a saved playlist
 * through a loader and check its age. Expand intents rebuild the static current playlist from four
 * string-array resources. Save intents write that playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * poll it through the static status helpers. Results go out as local broadcasts carrying a
 * filename, a playlist id or a status name. A cancel intent is caught in onStartCommand on the
 * main thread, which sets flags that the worker checks after loading or expanding.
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

public class Audio603927_PlaylistManager extends IntentService {
  /**
   * Static, so it is shared by every service instance and by callers of getCurrentPlaylist and
   * setCurrentPlaylist. It is the source for expand and save, and it is replaced after a
   * successful load or expand.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcaster;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, so it is volatile.
   * Nothing in this class sets it back to false, so it stays set for the life of this instance.
   */
  private volatile boolean cancelled;
  /**
   * Both this and loader are volatile because onStartCommand and onDestroy cancel them on the main
   * thread while the worker is using them.
   */
  private volatile Playlist.PlaylistExpander expander = null;
  private volatile Playlist.PlaylistLoader loader = null;
  /**
   * Holds the last value passed to setStatus. The error and not-loaded broadcasts send this field,
   * not the stored preference.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio603927_PlaylistManager()
  {
    super("Audio603927_PlaylistManager");
  }
  
  /**
   * The maximum age of 0 makes loadPlaylist accept a saved playlist of any age. An intent built
   * without this extra falls back to the one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.action.LOAD", null, context, Audio603927_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is missing, unreadable or stale, or when the loader is cancelled or
   * reports an error. Every path except the cancelled one records a status.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // The time is taken before the load starts. For example, with a timestamp of 1000, a now
        // of 5000 and a maximum age of 3000, the age is 4000, which exceeds 3000, so the result is
        // STALE. A timestamp in the future gives a negative age, which is also STALE.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // A non-positive maximum age accepts a saved playlist of any age
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // The content is read only after the age check passes, so a stale file is never parsed.
          playlist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is notified here, before onHandleIntent stores the playlist in
          // currentPlaylist.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }
  
  /**
   * commit() writes synchronously, so getStatus sees the new value as soon as setStatus returns.
   */
  private void saveStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Reads the same preferences file and the same "STATUS" key that setStatus writes, and returns
   * UNKNOWN if nothing has been stored yet. Because it takes any ContextWrapper, callers can poll
   * without a reference to the running service.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  /**
   * Action and broadcast names start with this prefix. Extra keys use a different prefix, without
   * the "Audio603927." segment.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty file name skips the write and goes straight to ERROR_SAVING
   * with an error broadcast. An IOException during the write ends up in the same place.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      // SAVING is set before the write so that onDestroy leaves the loader running while the file
      // is being saved.
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Updates both copies of the status. The field feeds the broadcasts, and the preference feeds
   * readStatus and the is… helpers.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    saveStatus("STATUS", playlistStatus);
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", fileName);
    this.broadcaster.sendBroadcast(intent);
  }
  
  /**
   * The status extra comes from this.status, so callers set the failure status first. Every call
   * in this class does so.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * These checks read preferences rather than the field, so they report whatever the last running
   * instance stored.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this manager, so it must be set up before onHandleIntent runs.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // The loader is not cancelled while a save is under way, so a write is not interrupted. Only a
    // pending or running loader or expander is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
        // Intents without this extra accept a saved playlist up to one day old (86400000 ms).
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation can come from three places: the flag set by a cancel intent, a cancelled
          // loader, or a cancelled expander left over from an earlier expand.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
            return;
          }
          // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
          if (loadedPlaylist == null)
          {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", fileName);
            this.broadcaster.sendBroadcast(notLoadedIntent);
            return;
          }
          if (loadedPlaylist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is replaced before the broadcast is sent, so a receiver that calls
            // getCurrentPlaylist sees the new playlist.
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcaster.sendBroadcast(loadedIntent);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Copied to a local variable so the rest of this branch works on one playlist even if
        // setCurrentPlaylist is called meanwhile.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          // Callers must supply all four ids. The default of 0 is not a valid resource id, and
          // Resources.getStringArray throws for it.
          int filesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
          // A save happens only when the flag is true and the file name is not empty. A null file
          // name passes this test, but savePlaylist then rejects it with ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist;
          // Checked before any resources are read, so a cancel intent that arrives before
          // expansion skips the work.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander takes the id and title of the source playlist. The other metadata is
              // copied onto it below, so the expanded playlist keeps the same identity.
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.author = sourcePlaylist.author;
                this.expander.imageUrl = sourcePlaylist.imageUrl;
                this.expander.album = sourcePlaylist.album;
                this.expander.genre = sourcePlaylist.genre;
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A cancel that lands during expansion discards any result and reports
          // CANCELLED_EXPANDING instead.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist, before currentPlaylist is swapped for it.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcaster.sendBroadcast(expandedIntent);
            }
            // The save runs after the expanded broadcast, so the stored status then moves on from
            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, fileName);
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
        // Reached when there is no current playlist to expand, so no playlist id can be reported.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds. A null playlist or a missing file name yields
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancellation has already been applied in onStartCommand, so the queued cancel intent needs
      // no work here.
      if ("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
   * expander while the worker is busy with them. stopSelf ends the service, and onDestroy then
   * repeats the cancellation.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
