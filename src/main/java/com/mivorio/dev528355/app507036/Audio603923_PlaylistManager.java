/*
 * Runs playlist load, expand and save jobs as a background service and reports each outcome to the
 * app through local broadcasts. A job starts when an Intent naming one of the ACTION_ constants
 * arrives, and onHandleIntent handles these one at a time on the worker thread. Each step writes a
 * PlaylistStatus both to a field and to SharedPreferences, so the static helpers can read it
 * without a service instance. The loaded or expanded playlist is kept in a static field, which a
 * later expand or save reads. A cancel request is handled at once in onStartCommand: it sets flags
 * and cancels the loader and expander that the worker thread checks.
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

/**
 * Each queued Intent is handled in turn on the worker thread, and this instance is destroyed when
 * its queue runs empty. That is why the playlist that later jobs need is kept in a static field.
 */
public class Audio603923_PlaylistManager extends IntentService {
    // prefix for actions and broadcasts
    public static String getActionPrefix () {
        return "com.mivorio.dev528355.app507036.Audio603923.PlaylistManager.";
    }
    // load a playlist
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    // save a playlist
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    // expand a playlist
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    // cancel current tasks
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /** the filename to load from or save to */
    public static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    /** the maximum age of the file to be loaded (if older, then nothing is returned) */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** the playlist ID */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    /** name of the PlaylistStatus value */
    public static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    /** string array resource ID for the track files */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    /** string array resource ID for the track titles */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    /** string array resource ID for the track descriptions */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** string array resource ID for the track types */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** whether to save the playlist after expanding */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // broadcast when a playlist was loaded
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    // broadcast when no playlist was loaded (due to an error, or playlist is invalid/expired)
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    // broadcast for a general error
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    // broadcast to say a playlist was saved
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Static so that a playlist loaded by one service instance is still there for an expand or
     * save handled by a later instance. Set after a successful load or expansion, or directly
     * through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent and checked by the worker between steps of load and expand jobs.
     */
    private volatile boolean cancelRequested;

    private LocalBroadcastManager broadcastManager;

    public Audio603923_PlaylistManager() {
        // The name passed to the superclass is used to name the worker thread.
        super("Audio603923_PlaylistManager");
    }

    /**
     * Creates an Intent preconfigured to trigger loading of a playlist
     * @param context The context to use when instantiating the Intent
     * @param filename The filename of the playlist
     * @return A ready-to-send Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist. An Intent that lacks the
        // extra instead gets the one-day default in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio603923_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeds and the file is fresh enough. On success it
     * sets FRESH and passes the playlist to AudioService before returning. Every other path
     * returns null and, except after a cancel, records why in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus newStatus;
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    return null;
                }
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Age is measured from the moment the load began, not from when it ended. Example:
                // with maxAge 86400000 (one day) and a file timestamp 90000000 ms before start,
                // age exceeds maxAge and the playlist is STALE. A timestamp later than start gives
                // a negative age and also counts as STALE.
                long age = start - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // Stale playlist -- discard it
                    newStatus = PlaylistStatus.STALE;
                } else {
                    Playlist result = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                    return result;
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own status, NOT_FOUND. Other IO failures are reported as
                // ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Skipped on the early null returns above; on a cancelled load status stays at whatever
            // was set before this call.
            setStatus(newStatus);
        }
        return null;
    }

    /**
     * Reads the status that saveStatusPref wrote, from the same preferences file and key. It
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
                .getSharedPreferences("com.mivorio.dev528355.app507036.Audio603923.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            String statusName = "STATUS";
            if (prefs.contains(statusName)) {
                result = PlaylistStatus.valueOf(prefs.getString(statusName,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast. A successful save returns early after the SAVED broadcast, and an IOException
     * falls through to the same error path.
     */
    private void savePlaylist(Playlist toSave, String filename) {
        if (toSave != null && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(toSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field serves this instance, for broadcasts and onDestroy. The preference serves the
     * static query helpers in other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the caller goes on to
     * broadcast.
     */
    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app507036.Audio603923.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so receivers can tell which failure or
     * cancellation happened. Filename and playlist ID are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks whether a playlist expansion operation is in progress
     * @param context The context used to access data
     * @return <code>true</code> if the playlist is being expanded, <code>false</code> otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context).equals(PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the stored status, which keeps its last value after the service has
     * stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager. It is created here because onCreate runs
        // before any intent is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel the loader while saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result is used, so a cancelled job reports
                // CANCELLED_LOADING even if loadPlaylist returned a playlist. The expander check
                // also covers an expander left over from an earlier expand job.
                if (cancelRequested || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status field already holds the reason set by loadPlaylist, such as STALE,
                // NOT_FOUND or ERROR_LOADING, and it goes out with the broadcast.
                if (newPlaylist == null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                }
                if (newPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist replaces the shared one before the broadcast, so
                    // receivers that react by sending an expand or save intent get this playlist.
                    currentPlaylist = newPlaylist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared playlist, so a load must succeed first.
                // Otherwise the job fails with ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Any resource ID extra that is missing defaults to 0.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty-string test, so if the flag is set,
                // savePlaylist gets null and reports ERROR_SAVING.
                boolean saveAfter = (!"".equals(savedFilename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist result = null;

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                // The new playlist keeps the ID and name given to the constructor,
                                // and these four fields copied from the current playlist. Its
                                // tracks come from the four parallel string arrays.
                                expander.folder = playlist.folder;
                                expander.description = playlist.description;
                                expander.source = playlist.source;
                                expander.imageUrl = playlist.imageUrl;
                                result = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                }

                // Cancellation is checked before the result, so a playlist built by a cancelled
                // expander is thrown away rather than published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // The save runs after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(result, savedFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared playlist, so a save intent has no effect until a load or expand
                // has set one.
                savePlaylist(currentPlaylist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sent after a successful expansion. It carries the new playlist's ID but no filename.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
}
