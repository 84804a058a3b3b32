/*
 * A background IntentService that loads, expands and saves one shared playlist. It handles one
 * request intent at a time on its worker thread and reports each result as a local broadcast. Load
 * reads a named file through a Playlist.PlaylistLoader, rejects it if it is too old, and stores it
 * in the static currentPlaylist. Expand rebuilds currentPlaylist from four string-array resources
 * through a PlaylistExpander and can then save it; save writes currentPlaylist to a file. Each
 * stage records a PlaylistStatus in a field and in private SharedPreferences, so other components
 * can poll it through readStatus and the is... helpers.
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

public class Audio603871_PlaylistManager extends IntentService {

  /**
   * Actions and broadcasts share this prefix.
   */
  public static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio603871.PlaylistManager.";

  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  // Extras use a prefix without the "Audio603871" part
  private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.";

  /**
   * These two extras are public so broadcast receivers can read the file name and playlist id back
   * out.
   */
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  /**
   * Only createLoadIntent sets this extra; when it is absent, onHandleIntent falls back to
   * CACHE_DURATION_MILLISECS.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  /**
   * Resource-id extras are read with a default of 0 when absent.
   */
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio603871.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  /**
   * This is 24 hours in milliseconds, the default maximum age of a loaded playlist file.
   */
  private static final long CACHE_DURATION_MILLISECS = 86400000L;

  /**
   * The field is static, so the playlist outlives a single service instance. It is shared by the
   * load, expand and save handlers and by other classes through the accessors.
   */
  private static Playlist currentPlaylist;

  /**
   * The field is volatile because onStartCommand writes it on the main thread while onHandleIntent
   * reads it on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Each load, save or expand replaces these, so a cancel request reaches only the most recent
   * loader or expander.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  private LocalBroadcastManager broadcastManager;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio603871_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
    // accepted.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  // /////////////////////////////////////////////////////////
  // Status
  // /////////////////////////////////////////////////////////
  private void setStatus(PlaylistStatus status) {
    // The field feeds the EXTRA_STATUS of broadcasts; the preference lets other components read
    // the status without a broadcast.
    this.status = status;
    putStatus(KEY_STATUS, status);
  }

  private void putStatus(String key, PlaylistStatus newStatus) {
    // Save interesting events
    SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(key, newStatus.name());
        // commit writes synchronously, so the stored status is visible to readers before the next
        // step runs.
        prefsEditor.commit();
      }
    }
  }

  /**
   * If no status has been written, the method returns UNKNOWN. valueOf throws
   * IllegalArgumentException if the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(KEY_STATUS)) {
      theStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return theStatus;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus theStatus = readStatus(context);
    return theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus theStatus = readStatus(context);
    return theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING;
  }

  // ///////////////////////////////////////////////////////////////////////
  // Broadcasts
  // ///////////////////////////////////////////////////////////////////////
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name lets receivers tell which stage ended the request, for example ERROR_LOADING
    // versus CANCELLED_LOADING.
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    // Local broadcasts reach only receivers registered in this process.
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  // ///////////////////////////////////////////////////////////////////////
  // Service
  // ///////////////////////////////////////////////////////////////////////
  public Audio603871_PlaylistManager() {
    super("Audio603871_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast depends on this being set, so broadcasts can only be sent after onCreate has
    // run.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued. Handling cancel here
    // lets it reach a loader or expander while onHandleIntent is still busy with an earlier
    // intent. The cancel intent is still passed to super and later hits the empty branch.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        // stopSelf stops the service, which leads to onDestroy.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {

    // A loader is not cancelled while the status is SAVING, so a save in progress is not marked
    // cancelled. Loads and expansions still running are cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null)
        && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // Set status
      setStatus(PlaylistStatus.LOADING);

      // Load configs
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          CACHE_DURATION_MILLISECS);

      // A null or empty file name ends the request with ERROR_LOADING before any loading is tried.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      Playlist playlist = loadPlaylist(filename, maxAgeMillis);

      // This runs after loading returns, because a cancel from onStartCommand may arrive mid-load.
      if (cancelled || (loader != null && loader.isCancelled())
          || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      if (playlist != null) {
        // Broadcast the current completion status
        if (playlist != null) {
          Intent broadcastInten = new Intent();
          broadcastInten.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastInten.addCategory(Intent.CATEGORY_DEFAULT);

          // currentPlaylist is replaced only when a load succeeds.
          currentPlaylist = playlist;

          // Notify listeners
          broadcastInten.putExtra(EXTRA_FILENAME, filename);
          broadcastInten.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastInten);
        }
      } else {
        // We didn't get a playlist
        Intent broadcastInten = new Intent();
        broadcastInten.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastInten.addCategory(Intent.CATEGORY_DEFAULT);

        // The status carried here tells receivers why nothing loaded: STALE, NOT_FOUND or
        // ERROR_LOADING.
        broadcastInten.putExtra(EXTRA_STATUS, this.status.name());
        broadcastInten.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastInten);
      }
    }
    else if (ACTION_EXPAND.equals(action)) {
      Playlist playlist = null;

      // Set status
      setStatus(PlaylistStatus.EXPANDING);

      // Get configs
      Playlist source = currentPlaylist;

      if (source == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      final String id = source.id;

      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saving after expansion needs both the flag and a non-empty file name. A null file name
      // passes this test, but savePlaylist then reports ERROR_SAVING.
      final boolean saveAfterExpanding = (!"".equals(filename))
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        return;
      } else if (source != null) {
        Resources res = getResources();

        if (res != null) {
          // Create and expansion and expand
          this.expander = new Playlist.PlaylistExpander(source.id, source.title);
          if (this.expander != null) {
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);

            // The source metadata is copied so the expanded playlist keeps its image, author,
            // description and album.
            expander.imageUrl = source.imageUrl;
            expander.author = source.author;
            expander.description = source.description;
            expander.album = source.album;

            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }

      // Stop if the expansion was cancelled
      if ((this.expander != null) && this.expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, id);
        return;
      }

      if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);

        AudioService.onPlaylistExpanded(playlist);

        if (playlist != null) {
          // Broadcast the current completion status
          Intent broadcastInten = new Intent();
          broadcastInten.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastInten.addCategory(Intent.CATEGORY_DEFAULT);

          // The expanded playlist replaces the source, so a later ACTION_SAVE writes the expanded
          // version.
          currentPlaylist = playlist;

          broadcastInten.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastInten);
        }

        // The save runs in the same worker turn, so the status moves from EXPANDED to SAVING and
        // then to SAVED or ERROR_SAVING.
        if (saveAfterExpanding) {
          // Should already be expanded
          savePlaylist(playlist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, id);
        return;
      }
    }
    else if (ACTION_SAVE.equals(action)) {
      // Set status
      setStatus(PlaylistStatus.SAVING);

      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The current shared playlist is saved; if it is null, savePlaylist reports ERROR_SAVING.
      Playlist source = currentPlaylist;

      savePlaylist(source, filename);
    }
    else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand
    }
  }

  /**
   * A null playlist or an empty file name, or an IOException from the loader, ends in ERROR_SAVING
   * and an error broadcast carrying the file name. Success sets SAVED and broadcasts it. The
   * loader is stored in the field so onDestroy can see it; onDestroy spares it while the status is
   * SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean exitOut = false;
    if (playlist == null || filename == null || "".equals(filename)) {
      exitOut = true;
    } else {
      // Set status
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          exitOut = true;
        }
      } else {
        return;
      }
    }
    if (exitOut) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The method returns null on cancel, failure, staleness, a missing file or an I/O error, with
   * the status recording why. A plain cancel leaves the status at LOADING, and onHandleIntent then
   * replaces it with CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return null;
    }
    Playlist playlist = null;
    try {
      // The clock is read before load, so the time spent loading does not add to the file's age.
      long lastLoadTime = System.currentTimeMillis();
      loader.load(this, filename);

      // If not succeeded, bail and return null
      if (loader.isCancelled() || loader.hasFailed()) {
        if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }
      // Example: with the default maximum of 86400000 and a file timestamp 90000000 ms before the
      // load, age is 90000000, which is more than the maximum, so the result is STALE. A negative
      // age, meaning a timestamp in the future, is also stale.
      final long age = lastLoadTime - loader.timestamp;
      if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }

      // Contents are read only after the freshness check passes.
      playlist = loader.read(this);

      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

}
