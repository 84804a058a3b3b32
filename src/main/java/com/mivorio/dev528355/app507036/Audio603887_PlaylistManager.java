/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * answers cancel requests at once on the main thread. Callers send intents whose actions and
 * extras are built from the constants below, and receive results as local broadcasts. A load
 * result or an expanded playlist is kept in a static field that later expand and save requests
 * read. Each status change is stored both in a volatile field and in private shared preferences,
 * so static helpers can read progress from outside the service. The loader and expander fields are
 * shared between threads so that a cancel or destroy can stop work that is still running.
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

public class Audio603887_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com\u002emivorio\u002edev528355\u002eapp507036\u002eAudio603887\u002ePlaylistManager\u002e";

    /**
     * Name of the private preferences file where putStatus writes the status under the key
     * "STATUS" and readStatus reads it back.
     */
    private static final String PREFS_NAME = "com\u002emivorio\u002edev528355\u002eapp507036\u002eAudio603887\u002ePlaylistManager";

    /**
     * Prefix shared by every extra key; it is a different string from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com\u002emivorio\u002edev528355\u002eapp507036\u002ePlaylistManager\u002eextra\u002e";

    /** Action to load playlist from a file. */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action\u002eLOAD";

    /** Action to expand the loaded playlist with tracks from string-array resources. */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action\u002eEXPAND";

    /** Action to save playlist to a file. */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action\u002eSAVE";

    /** Action to cancel current operation. */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action\u002eCANCEL";

    /** Extra specifying the name of the playlist file. */
    public static final String EXTRA_KEY_FILENAME = EXTRA_PREFIX + "FILENAME";

    /** Extra specifying the maximum age of a playlist. */
    public static final String EXTRA_KEY_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /** Extras holding the string-array resource ids of the track files, titles,
     * descriptions and track types used when expanding a playlist.
     */
    public static final String EXTRA_KEY_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_KEY_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_KEY_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /** Extra flag: save the playlist to the given file after expanding it. */
    public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** Extra specifying process status. */
    public static final String EXTRA_KEY_STATUS = EXTRA_PREFIX + "STATUS";

    /** Extra name for identifying a playlist. */
    public static final String EXTRA_KEY_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Broadcast actions sit under ACTION_PREFIX, so every broadcast name also starts with the
     * value getActionPrefix returns.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast\u002e";

    /** Action broadcast after playlist was loaded successfully. */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /** Action broadcast after playlist failed to load. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /** Action broadcast after playlist was successfully expanded. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /** Action broadcast after playlist was saved successfully. */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /** Action broadcast after error. */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so the playlist outlives a single service instance. Load and expand write it, as
     * does setCurrentPlaylist; expand and save read it. A failed load leaves it unchanged.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onHandleIntent replaces it on the worker thread while onStartCommand and
     * onDestroy read it on the main thread to cancel it. After a save it holds the loader that did
     * the save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only by a cancel intent in onStartCommand; the load and expand handlers check
     * it.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is delivered, so every broadcast method
     * can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status. broadcastError and the not-loaded broadcast copy it into
     * their status extra, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio603887_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio603887_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603887_PlaylistManager.class);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, which accepts any age
        // when maxAgeMillis <= 0. Without this extra the handler would use its one-day default.
        intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or the file is missing or
     * unreadable. On cancel the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist _playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before the load starts, so the age is measured from
                // when the request ran.
                long _now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long _age = _now - loader.timestamp;
                    // With maxAgeMillis 86400000 and a file timestamp two hours earlier, the age
                    // is 7200000 and falls in range, so the playlist is read. A timestamp later
                    // than now gives a negative age, which counts as STALE unless the check is
                    // turned off.
                    if ((maxAgeMillis <= 0L) || ((_age >= 0L) && (_age <= maxAgeMillis))) {
                        _playlist = loader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before the caller checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(_playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException _e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException _e) {
                _e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return _playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus _status = PlaylistStatus.UNKNOWN;
        SharedPreferences _prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((_prefs != null) && _prefs.contains("STATUS")) {
            // Returns UNKNOWN when no status was ever stored. Stored values come only from
            // putStatus, which writes an enum name, so valueOf can parse them.
            _status = PlaylistStatus.valueOf(_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return _status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that later expand and save requests work on.
        Audio603887_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            // SAVING is set before the loader is replaced, so onDestroy, which skips cancelling
            // during SAVING, leaves this save to finish.
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                updateStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                // Returning here keeps a successful save off the error path below.
                return;
            } catch (IOException _e) {
                _e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void updateStatus(PlaylistStatus newStatus) {
        // The field serves threads in this process; the preferences serve static readers such as
        // isExpanding.
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcast);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences _prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (_prefs != null) {
            android.content.SharedPreferences.Editor _editor = _prefs.edit();
            if (_editor != null) {
                _editor.putString(key, status.name());
                // commit writes the preferences before it returns, so a readStatus right after
                // updateStatus sees the new value.
                _editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call updateStatus before broadcastError
        // for the extra to name the right failure.
        broadcast.putExtra(EXTRA_KEY_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_KEY_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        // These helpers read the stored status rather than the field, so any component with a
        // context can poll progress without a service instance.
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus _status = readStatus(ctx);
        return (_status == PlaylistStatus.LOADING) || (_status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus _status = readStatus(ctx);
        return (_status == PlaylistStatus.SAVING) || (_status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers registered in this app process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a pending load unless a save is in progress.
        if (!(status == PlaylistStatus.SAVING)) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // The loader is stopped by setting its state directly, while the expander is
                    // stopped through cancel().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // The expander is cancelled even during a save, since the save path never uses it.
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one queued intent at a time, so load,
        // expand and save never overlap each other.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any checks, so isLoadingOrExpanding reports true for
                // the whole request, including the quick failure path.
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 86400000L);
                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // A cancel from any of three sources wins even when a playlist was read. The
                    // result is not broadcast or kept, and CANCELLED_LOADING overwrites the FRESH
                    // status set during the load.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_KEY_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_KEY_STATUS, status.name());
                        broadcast.putExtra(EXTRA_KEY_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached when the file name extra is missing or empty.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expanding always starts from the current playlist, so a load or
                // setCurrentPlaylist must come first.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // The four resource ids must name string arrays; a missing extra yields 0.
                    final int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_KEY_FILENAME);
                    // An empty file name turns off saving. A missing name gives null, which passes
                    // this check; savePlaylist then rejects it and reports ERROR_SAVING after the
                    // expand succeeded.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel already received stops the request before any resources are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copying the source metadata lets the expanded playlist keep the
                                // author, genre, album and image of the playlist it was built
                                // from.
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expander.album = playlist.album;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander is checked again after expand returns, because onStartCommand
                    // or onDestroy can cancel it from the main thread while it runs.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the expanded playlist replaces the
                        // current one and is broadcast. Only then is it saved, so a save moves the
                        // status on from EXPANDED to SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither a file name nor a playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // Saves whatever playlist is current; when none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once instead of waiting behind the running request.
        final String action = intent != null ? intent.getAction() : null;
        if ((action != null) && (ACTION_CANCEL.equals(action))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super below, so it is queued and later reaches
            // onHandleIntent, which does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
