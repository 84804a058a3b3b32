/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The working playlist lives in a static field: load and expand replace it, and save writes it
 * out. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so the static query helpers can report progress from any context. Results go out as
 * local broadcasts whose extras carry the filename, the playlist id or the failing status. A
 * CANCEL intent is handled in onStartCommand on the main thread, where it sets a flag and cancels
 * the live loader and expander before the worker checks them.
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

public class Audio603934_PlaylistManager extends IntentService {
  /**
   * Shared by all instances and by the static accessors; a successful load or expand replaces it,
   * and SAVE and EXPAND read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Holds the last value written by setStatus; broadcastError and the not-loaded response read it
   * for their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and read and cancel the
   * loader or expander that the worker thread created.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent; the LOAD and EXPAND paths check it and report a cancellation instead
   * of a result.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  public Audio603934_PlaylistManager() {
    super("Audio603934_PlaylistManager");
  }

  /**
   * Builds a LOAD intent for this service; with its max age of 0, the loaded playlist is never
   * reported STALE, however old its timestamp.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.action.LOAD",
        null, context, Audio603934_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 disables the staleness check
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

    return intent;
  }

  /**
   * Returns a playlist only when the load completes and is fresh enough. Otherwise it returns null
   * with status STALE, NOT_FOUND or ERROR_LOADING, or with LOADING left unchanged when the loader
   * was cancelled.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // The time is taken before loading, so the age below is measured from when the request
        // started, not from when load returned.
        long now = System.currentTimeMillis();

        loader.load(this, filename);

        // Only continue if the loader was neither cancelled nor failed
        if (!(loader.isCancelled() || loader.hasFailed())) {
          // Check age
          long age = now - loader.timestamp;

          // Example: with a max age of 3,600,000 ms and a loader timestamp 7,200,000 ms before
          // now, the age exceeds the limit and the result is STALE; a timestamp later than now
          // gives a negative age and is also STALE.
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // read is called only after the age check passes, so a stale load yields no playlist.
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);

            // Let the audio service know about the loaded playlist
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Returns UNKNOWN when no status was ever written; valueOf relies on the stored string being an
   * enum constant name, which putStatus ensures by writing val.name().
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences pref =
        context.getSharedPreferences("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager", Context.MODE_PRIVATE);

    if (pref != null && pref.contains("STATUS")) {
      status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  public static String getActionPrefix() {
    return "com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.";
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saving needs a non-null playlist and a non-empty filename. If either is missing, or the save
   * throws IOException, control reaches the end and reports ERROR_SAVING with an error broadcast
   * carrying the filename, which may be null.
   */
  private void savePlaylist(final Playlist currentPlaylist, final String filename) {
    if (currentPlaylist != null && filename != null && "".equals(filename) == false) {
      setStatus(PlaylistStatus.SAVING);
      // The loader is replaced with one wrapping the playlist; because the status is SAVING,
      // onDestroy will not cancel it.
      loader = new Playlist.PlaylistLoader(currentPlaylist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }


  /**
   * Records the new status and persists it in the shared preferences.
   *
   * @param newStatus The new status.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);

    this.broadcastManager.sendBroadcast(intent);

  }

  /**
   * commit writes synchronously, so once setStatus returns, readStatus from another context sees
   * the new value.
   */
  private void putStatus(final String key, final PlaylistStatus val) {
    SharedPreferences pref =
        getSharedPreferences("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager", Context.MODE_PRIVATE);

    if (pref != null) {
      SharedPreferences.Editor prefEditor = pref.edit();

      if (prefEditor != null) {
        prefEditor.putString(key, val.name());
        prefEditor.commit();
      }
    }
  }

  /**
   * Callers set the status first because the STATUS extra is read from the field at send time; the
   * filename and playlist id are added only when they are non-null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());

    if (filename != null) {
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    this.broadcastManager.sendBroadcast(intent);

  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status rather than the field, so they work without a
   * reference to the running service.
   */
  static boolean isExpanding(final ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }


  static boolean isSavingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }


  @Override
  public void onCreate() {
    super.onCreate();

    // The manager must exist before onHandleIntent runs, since every broadcast goes through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel the loader if in progress and not saving
    if (this.status != PlaylistStatus.SAVING && loader != null &&
        (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    // Cancel the expander if in progress
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.action.LOAD".equals(action)) {

        // Because LOADING is set first, a cancelled load leaves the status at LOADING until the
        // branch below records CANCELLED_LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
        // Without the extra, the max age defaults to 1000 * 60 * 60 * 24 = 86,400,000 ms, one day;
        // intents from createLoadIntent supply 0 instead.
        final long maxAgeMillisecs = intent.getLongExtra(
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

        // Only broadcast the result if nothing was cancelled
        if (!cancelled && !(loader != null && loader.isCancelled() == true) &&
            !(expander != null && expander.isCancelled() == true)) {
          if (playlist != null) {
            if (playlist != null) {
              Intent response = new Intent();
              response.setAction("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.broadcast.PLAYLIST_LOADED");
              response.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is replaced before the broadcast goes out, so receivers can
              // fetch the same object through getCurrentPlaylist.
              currentPlaylist = playlist;

              response.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
              response.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID",
                  currentPlaylist.id);

              this.broadcastManager.sendBroadcast(response);
            }
          } else {
            // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            Intent response = new Intent();
            response.setAction("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            response.addCategory(Intent.CATEGORY_DEFAULT);
            response.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS",
                status.name());
            response.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
            // Broadcast not loaded result
            this.broadcastManager.sendBroadcast(response);
          }
        } else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.action.EXPAND".equals(action)) {
        // EXPAND works on whatever playlist is current; if there is none, the outer else reports
        // ERROR_EXPANDING with neither a filename nor an id.
        setStatus(PlaylistStatus.EXPANDING);

        final Playlist playlist = currentPlaylist;

        if (playlist != null) {
          final String playlistId = playlist.id;
          // Each extra is a string-array resource id and defaults to 0 when absent; the four
          // arrays are fetched below and handed to the expander together.
          final int filesArrayId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesArrayId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsArrayId =
              intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesArrayId =
              intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test, so saving then depends only on the flag
          // and savePlaylist ends in ERROR_SAVING; an empty filename turns saving off.
          final boolean saveAfterExpanding =
              !"".equals(filename) &&
              intent.getBooleanExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          Playlist expandedPlaylist = null;

          if (!cancelled) {
            if (playlist != null) {
              Resources res = getResources();

              if (res != null) {
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                if (expander != null) {
                  String[] files = res.getStringArray(filesArrayId);
                  String[] titles = res.getStringArray(titlesArrayId);
                  String[] descriptions = res.getStringArray(descriptionsArrayId);
                  String[] trackTypes = res.getStringArray(trackTypesArrayId);

                  // Before expanding, the expander copies the source playlist's description,
                  // album, author and image; its id and title came through the constructor.
                  Playlist.PlaylistExpander currentExpander = expander;
                  currentExpander.description = playlist.description;
                  currentExpander.album = playlist.album;
                  currentExpander.author = playlist.author;
                  currentExpander.imageUrl = playlist.imageUrl;

                  expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }

          // A cancel that arrives while expand runs is caught here, after expand returns, and
          // takes precedence over any result.
          if (expander != null && expander.isCancelled() == true) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Let the audio service know that the playlist was expanded
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
              Intent response = new Intent();
              response.setAction("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              response.addCategory(Intent.CATEGORY_DEFAULT);

              // The expanded playlist becomes the current one, so a later SAVE or EXPAND works on
              // it.
              currentPlaylist = expandedPlaylist;

              response.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID",
                  expandedPlaylist.id);

              broadcastManager.sendBroadcast(response);
            }

            // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED before SAVING,
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again on valid input, or ERROR_SAVING when the playlist or
        // filename is missing.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,
          intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME"));
      } else if ("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      // This runs on the main thread before the intent is queued, so the cancellation reaches a
      // load or expand already running on the worker thread.
      if ("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;

        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        // Stopping the service also leads to onDestroy, which repeats the cancellation checks on
        // the loader and expander.
        stopSelf();
      }
    }

    // The CANCEL intent is still passed to the superclass, which queues it for onHandleIntent,
    // where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
