/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through a local broadcast. onHandleIntent dispatches on the intent action: LOAD goes through
 * loadPlaylist, EXPAND builds a larger playlist from four string-array resources on top of the
 * current one, and SAVE writes the current playlist through savePlaylist. Each status change
 * passes through setStatus, which keeps it in a field and in a private preferences file so that
 * the static readStatus helpers can report it to other components. The static currentPlaylist is
 * shared state: the success broadcasts set it before sending, and EXPAND and SAVE read it.
 * ACTION_CANCEL is handled on the main thread in onStartCommand by setting flags that the worker
 * checks after loading or expanding.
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

public class Audio603811_PlaylistManager extends IntentService {

    /**
     * Preferences file that both readStatus and putStatusPref open, so the stored status is
     * visible across components and service instances.
     */
    static final String PREFS_FILE_NAME = "com.mivorio.dev528355.app507036.Audio603811.PlaylistManager";

    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with this app's local
     * manager receive them.
     */
    static final String BC_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BC_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BC_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BC_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BC_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Used both as a request extra and as an extra in the outgoing broadcasts.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    /**
     * When absent, the one-day default applies; a value of 0 or less turns off the staleness check
     * in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Ids of string-array resources read during EXPAND; a missing extra gives 0, so callers must
     * supply all four.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Carries status.name() as it stands when the error or not-loaded broadcast is built.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";

    private static final String PREF_STATUS = "STATUS";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    /**
     * Written on the main thread by onStartCommand and read by the worker thread in
     * onHandleIntent; volatile makes the write visible across the two.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; the broadcasts report it and onDestroy uses it
     * to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reused for both loading and saving; each load or save replaces it with a new instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with other classes in the
     * package.
     */
    private static Playlist currentPlaylist;
    
    /**
     * @return prefix for playlist manager related intent actions.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app507036.Audio603811.PlaylistManager.";
    }

    /**
     * @return the current playlist, or null if no playlist currently loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Returns UNKNOWN when the key was never written; otherwise it parses the name that setStatus
     * stored through putStatusPref.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    public Audio603811_PlaylistManager() {
        super("Audio603811_PlaylistManager");
    }

    /**
     * Max age 0 skips the staleness check, so the file loads whatever its timestamp is.
     */
    static Intent createLoadIntent(Context context, String pathname) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603811_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, pathname);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The send methods use this manager; the framework runs onCreate before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop a load or expansion that is still in progress; a running save is left alone
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel can reach a loader or
        // expander that the worker thread is still running. The cancel intent is still queued by
        // super, but onHandleIntent has no branch for it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: without the extra, maxAgeMillisecs is 86400000, so a file older than
                // one day is reported as STALE.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns, so a cancel wins even over a playlist
                    // that loaded; a cancelled expander left from an earlier EXPAND also counts
                    // here.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        sendSuccessfulLoadedBroadcast(filename, playlist);
                    } else {
                        // The not-loaded broadcast carries the status loadPlaylist left, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        sendLoadFailedBroadcast(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;

                    Playlist expandedPlaylist = null;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and then ends in ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any work, so a cancel that arrived earlier stops the
                    // expansion early.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title; its
                            // other metadata is copied next so the expanded playlist keeps it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.album = playlist.album;
                                expander.imageUrl = playlist.imageUrl;

                                Playlist.PlaylistExpander p = expander.expand(files, titles, descriptions, trackTypes);
                                expandedPlaylist = p.build();
                            }
                        }
                    }
                    // A cancel that arrives while expand runs marks the expander cancelled and the
                    // result is dropped, even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order: the status is stored, AudioService is told, then the broadcast
                        // sets currentPlaylist; the optional save is passed expandedPlaylist
                        // directly.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        sendSuccessfulExpandedBroadcast(expandedPlaylist);
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // EXPAND needs a playlist already loaded; without one there is no id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set first so that onDestroy does not cancel the loader while it
                // writes; savePlaylist itself rejects a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when open reports a cancel or
     * an error. Exceptions and an error reported by open map to NOT_FOUND or ERROR_LOADING. A
     * cancel reported by open leaves the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        PlaylistStatus status;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so age is measured from the request. Example:
                // now 100000, timestamp 40000, max 50000 gives age 60000, which exceeds the max,
                // so the result is STALE.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel without a failure sets no new status, so it stays LOADING and null is
                // returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long filetime = loader.timestamp;
                    final long age = now - filetime;
                    // a file older than maxAgeMillis (or dated in the future) is reported as stale
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The playlist is read only once the timestamp has passed the age check.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            // SAVING is set again because the EXPAND path calls this method directly.
            setStatus(PlaylistStatus.SAVING);
            boolean ok = true;
            // Replaces the field loader with one wrapping the playlist, so onDestroy and a cancel
            // now see the saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    ok = false;
                }
            }
            // ok becomes false only when save throws; success already set SAVED and sent its
            // broadcast.
            if (!ok) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }
    
    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus that runs right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }
    
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preference so that broadcasts built on this thread report
        // the same status.
        this.status = status;
        putStatusPref(PREF_STATUS, status);
    }
    
    private void sendSuccessfulLoadedBroadcast(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BC_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending so that receivers calling getCurrentPlaylist
            // find the new playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendLoadFailedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BC_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSuccessfulExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BC_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one, so a later SAVE intent writes the
            // expanded version.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BC_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BC_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the status; filename and playlist id are added only when
        // the caller knows them.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
