/*
 * Runs playlist work as an IntentService: load, expand and save requests are handled one at a time
 * on its worker thread, and each ends in a local broadcast. Loading reads a saved playlist if it
 * is young enough. Expanding builds a fuller playlist from the loaded one plus four string-array
 * resources, and can save the result. A static playlist field carries each result from one request
 * to the next: load and expand replace it, and expand and save read it. Every status change is
 * also written to private SharedPreferences, so the static is/read helpers work without a running
 * service. Cancel intents act in onStartCommand on the main thread, reaching the loader and
 * expander fields while the worker thread uses them.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio603957_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread in setStatus and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel intent sets this, and nothing resets it, so later load or expand intents on
     * the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field so onStartCommand and onDestroy can cancel an expansion in progress from the
     * main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the loader from the latest load or save, so a cancel or onDestroy can stop it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so a playlist published by one request stays available to later requests and to
     * getCurrentPlaylist even after this instance is gone.
     */
    private static Playlist loadedPlaylist;

    public Audio603957_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio603957_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist oldLoadedPlaylist = null;
        String filename;
        String playlistId;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 hours (24*60*60*1000 = 86,400,000 ms); createLoadIntent passes
                // 0 instead, which loadPlaylist treats as no limit.
                long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A missing or empty filename fails at once without touching storage.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    oldLoadedPlaylist = loadPlaylist(filename, maxAgeInMilliSecs);
                    // A cancel may arrive during the load in any of three ways, and this check
                    // overrides whatever status loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // Null covers stale, not-found and failed loads alike; the stored status
                        // travels in the broadcast so receivers can tell them apart.
                        if (oldLoadedPlaylist == null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcIntent.putExtra(EXTRA_STATUS, status.name());
                            bcIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(bcIntent);
                        }
                        else {
                            if (oldLoadedPlaylist != null) {
                                Intent bcIntent = new Intent();
                                bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on success, so a failed
                                // load leaves the previous one in place.
                                loadedPlaylist = oldLoadedPlaylist;
                                bcIntent.putExtra(EXTRA_FILENAME, filename);
                                bcIntent.putExtra(EXTRA_PLAYLIST_ID, oldLoadedPlaylist.id);
                                broadcastManager.sendBroadcast(bcIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist;
                // Expansion starts from whatever an earlier load, expand or setCurrentPlaylist
                // left in the shared field; with none, it fails with no filename or id.
                oldLoadedPlaylist = loadedPlaylist;
                if (oldLoadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = oldLoadedPlaylist.id;
                    // A missing extra gives 0, so callers must supply all four string-array
                    // resource ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename. A null filename passes this test,
                    // and savePlaylist later turns it into ERROR_SAVING.
                    boolean saveAfterExpand = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before anything is built, so a cancel flagged earlier skips the
                    // expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldLoadedPlaylist.id);
                        return;
                    } else if (oldLoadedPlaylist == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) expandedPlaylist = null;
                        else {
                            // Stored in the field before expand runs, so a cancel intent on the
                            // main thread can stop it midway.
                            expander = new Playlist.PlaylistExpander(oldLoadedPlaylist.id,
                                    oldLoadedPlaylist.title);
                            if (expander == null) expandedPlaylist = null;
                            else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the loaded playlist so the expanded one
                                // keeps it, while the four arrays supply the track details.
                                expander.description = oldLoadedPlaylist.description;
                                expander.link = oldLoadedPlaylist.link;
                                expander.author = oldLoadedPlaylist.author;
                                expander.imageUrl = oldLoadedPlaylist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is tested before the null check, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the new playlist before the shared field is
                        // replaced and receivers are told.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bcIntent);
                        }
                        // savePlaylist sets SAVING, then SAVED or ERROR_SAVING, so after an
                        // expand-and-save the stored status is a save status, not EXPANDED.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the shared field holds; if nothing is loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Dealt with in onStartCommand so it takes effect while another intent is still being handled.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // The loader is cancelled by setting its state directly, while the expander is
                // cancelled through its own method.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, since every result and error goes out through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the saving loader (see savePlaylist), so only the SAVING
        // status tells a save apart from a load here.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // stop loading asap (except for saving)
        if (expander != null && (expander.isPending() || expander.isRunning())) // stop expanding asap
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Checks its inputs, then saves through a new loader wrapping the playlist, ending with SAVED
     * and a saved broadcast or ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent bcIntent;
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field, so onDestroy sees it and, while the status is
            // SAVING, leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                bcIntent = new Intent();
                bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bcIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns the playlist only if it loaded without cancellation or failure and is within the age
     * limit. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled
     * load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        // Kept in the field so a cancel intent or onDestroy can reach this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so age is measured from when the request
                // started.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long loadedTimeMillis = loader.timestamp;
                    // Example: with a 86,400,000 ms limit, a playlist saved 90,000,000 ms before
                    // the start is STALE. A negative age, meaning a timestamp after the start, is
                    // also STALE unless the limit is zero or less.
                    long storedTimeMillis = currentTimeMillis - loadedTimeMillis;
                    // A max age of zero or less accepts a saved playlist of any age
                    if (maxAgeInMilliSecs <= 0 || (storedTimeMillis >= 0 && storedTimeMillis <= maxAgeInMilliSecs)) {
                        // The playlist is read only after the age check passes, so stale data is
                        // never read.
                        Playlist playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // no saved playlist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Every status change goes through here, keeping the field and the stored copy in step for
     * readStatus callers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes before returning, so the status is stored by the time the next
                // step or broadcast happens.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which failure happened; filename and id are
     * added only when present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bcIntent);
    }

    public static String getActionPrefix() {
        // Actions and broadcasts share this prefix, so callers can use it to match this service's
        // intents.
        return ACTION_PREFIX;
    }

    /**
     * Extras use their own prefix, separate from the one for actions and broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.extra.";
    private static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio603957.PlaylistManager.";
    /**
     * Names the preferences file, which this class uses only for the KEY_STATUS entry.
     */
    private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio603957.PlaylistManager";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent naming this class, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603957_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // i.e. don't give up at 24 hours old.
        return intent;
    }

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // With no stored value the result is UNKNOWN; valueOf throws IllegalArgumentException if
        // the stored name matches no PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the stored status, not the field, so they work without a running
        // service; a stored value stays until the next setStatus.
        PlaylistStatus statusWord = readStatus(contextWrapper);
        return statusWord == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusWord = readStatus(contextWrapper);
        return statusWord == PlaylistStatus.LOADING || statusWord == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusWord = readStatus(contextWrapper);
        return statusWord == PlaylistStatus.SAVING || statusWord == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        // Returns the shared playlist that the last successful load or expand, or
        // setCurrentPlaylist, left behind.
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        // Replaces the playlist that later expand and save requests will use.
        loadedPlaylist = newPlaylist;
    }

    /**
     * The single preferences key under which setStatus stores the status name.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Sent with the filename and playlist id once a load succeeds and the shared playlist is
     * replaced.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
}
