/*
 * An IntentService that loads a playlist from a named file, expands the current playlist from four
 * string-array resources, and saves a playlist back to a file. Each request runs on the worker
 * thread, one at a time. Every status change goes through setStatus, which updates the in-memory
 * field and writes SharedPreferences, so the static readStatus helpers can report progress to
 * other components. The static currentPlaylist is shared across the whole process. Successful load
 * and expand broadcasts set it, and expand and save read it. A cancel request is caught in
 * onStartCommand on the main thread and sets flags that the running worker checks.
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
 * This service loads, expands and saves a playlist in the background. Its current status is kept
 * in SharedPreferences so it can be read while an operation is still in progress, and results
 * are sent out as local broadcasts.
 */
public class Audio603902_PlaylistManager extends IntentService {

    // Identifies the app prefs relating to this service
    private static final String prefsName = "com.mivorio.dev528355.app507036.Audio603902.PlaylistManager";

    // Action names for calling
    private static final String ACTION_LOAD =     "com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =   "com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =     "com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.action.SAVE";
    /**
     * Cancel is acted on in onStartCommand, not in onHandleIntent, so it takes effect while
     * another request is still running.
     */
    private static final String ACTION_CANCEL =   "com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.action.CANCEL";

    // Action names for callbacks
    private static final String BROADCAST_ERROR =         "com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PL_LOADED =     "com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PL_NL =         "com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PL_EXPANDED =   "com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PL_SAVED =      "com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Extra data for calling
    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Value is milliseconds. 0 turns off the staleness check; if the extra is absent,
     * onHandleIntent uses 86400000, which is 24 hours.
     */
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extra data for callbacks
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";

    // Preference key under which the status is stored
    private static final String DATA_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread. It
     * mirrors the last value written to preferences, and the broadcasts report it as their status
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and cancelled from the main thread in onStartCommand and
     * onDestroy. savePlaylist reuses it for the save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set only by a cancel intent and never reset to false in this class, so it stays set for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it survives this service instance being destroyed once its queue is empty and can
     * be read through the static accessors.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Every action and broadcast name above starts with this string, so receivers can match them
     * by prefix. The extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.";
    }

    /**
     * A max age of 0 skips the age test in loadPlaylist, so a saved playlist is read whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio603902_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE, 0L);
        return i;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored text is mapped back with valueOf,
     * which throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(DATA_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(DATA_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio603902_PlaylistManager() {
        super("Audio603902_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast method runs; onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save in progress, so it is left alone. The
        // expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system can deliver a null intent; it is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so readers see the load is in progress before any file
                // access.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist pl = loadPlaylist(filename, maxAgeMS);
                    // A cancel may arrive during the load. The flag, the loader state and the
                    // expander state are each checked, and any one of them marks the load as
                    // cancelled even if a playlist was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl == null)
                        broadcastPlaylistNotLoaded(filename);
                    else
                        broadcastPlaylistLoaded(pl, filename); // ...and sets the current playlist variable
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final Playlist pl = getCurrentPlaylist();
                // Captured before expanding, so an error broadcast can name the playlist even when
                // expansion gives no result.
                final String failedPlaylistID = pl != null ? pl.id : null;
                if (pl != null) {
                    // Each id must name a string-array resource. 0 is used when an extra is
                    // missing, and getStringArray(0) throws Resources.NotFoundException.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descripId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty filename and the flag. A null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this request started stops it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The expander takes the id and name, and the lines below copy the
                            // remaining metadata from the current playlist.
                            playlistBuilder = new Playlist.PlaylistExpander(pl.id,pl.name);
                            if (playlistBuilder != null) {
                                final String[] files =          res.getStringArray(filesId);
                                final String[] titles =         res.getStringArray(titlesId);
                                final String[] descrip =        res.getStringArray(descripId);
                                final String[] types =          res.getStringArray(typesId);
                                playlistBuilder.description = pl.description;
                                playlistBuilder.imageUrl = pl.imageUrl;
                                playlistBuilder.author = pl.author;
                                playlistBuilder.album = pl.album;
                                playlist = playlistBuilder.expand(files,titles,descrip,types).build();
                            }
                        }
                    }
                    // Cancellation takes priority over any result the expander returned.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, failedPlaylistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; the broadcast that follows also replaces the
                        // current playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                            broadcastPlaylistExpanded(playlist);
                        // Will still attempt save if specified in the extra data
                        if (save)
                            savePlaylist(playlist, filename);
                    } else {
                        // Expansion gave no playlist, for example because getResources returned
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pl.id);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                // Asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and it reaches onHandleIntent where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file loads, the load is not cancelled and the data is
     * fresh. Otherwise it returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist newPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader  != null) {
            try {
                // Taken before the load starts, so age is measured from when the request began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this,filename);
                // A cancel without a failure leaves status at LOADING and returns null;
                // onHandleIntent then records CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Cancelled or failed: nothing is loaded. A failure is stored as ERROR_LOADING
                    if (playlistLoader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: now 1000000 and timestamp 900000 give an age of 100000, which is
                    // under 86400000, so the playlist is read. A timestamp later than now gives a
                    // negative age, which is treated as stale.
                    final long age = now - playlistLoader.timestamp;
                    if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        newPlaylist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService sees the playlist before the loaded broadcast sets it as
                        // current.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Every failure path, whether a null playlist, an empty or null filename, or an IOException,
     * ends with ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveOK = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field with the save loader is why onDestroy skips cancelling it
            // while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this,filename);
                    saveOK = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saveOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are updated together, so broadcasts and other components report
     * the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(DATA_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String failedPlaylistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field at send time, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (failedPlaylistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, failedPlaylistID);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PL_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PL_NL);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PL_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers that call getCurrentPlaylist get the new playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PL_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the current playlist with the expanded one before receivers are notified.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

}
