/*
 * Loads a playlist file, expands the current playlist from string-array resources, and saves it,
 * reporting each outcome as a local broadcast. onHandleIntent runs on the IntentService worker
 * thread and dispatches on the intent action. Every step records a PlaylistStatus both in the
 * volatile field and in private shared preferences, so other components can query progress through
 * readStatus and the is… helpers. The static currentPlaylist holds the last loaded or expanded
 * playlist, and expand and save both act on it. Cancellation arrives through onStartCommand on the
 * main thread, so it can flag the running loader or expander while onHandleIntent is still busy.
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

public class Audio604054_PlaylistManager extends IntentService {
    /**
     * Also prefixes the broadcast actions, and getActionPrefix exposes it to other classes.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio604054.PlaylistManager.";

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.";

    /**
     * Name of the preferences file holding the persisted status; readStatus opens it from any
     * ContextWrapper, not only from this service.
     */
    private static final String STATUS_PREF_NAME = "com.mivorio.dev528355.app507036.Audio604054.PlaylistManager";

    private static final String STATUS_PREF_KEY = "STATUS";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Replaced on each load or save. These fields are volatile because onStartCommand and
     * onDestroy run on the main thread and cancel them while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * The broadcast helpers copy this value's name into EXTRA_STATUS, so setStatus must run before
     * broadcastError or broadcastPlaylistNotLoadedError is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, by ACTION_CANCEL in onStartCommand; the load and expand branches
     * check it.
     */
    private volatile boolean cancelled = false;

    /**
     * Static so it outlives this service instance; the broadcast helpers and setCurrentPlaylist
     * write it, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
     * that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604054_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
     * loader leaves status at its earlier value, which is LOADING when called from
     * onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Captured before load, so the time spent loading does not add to the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // A positive max age rejects files that are too old or dated in the future
                    long ageMillis = now - playlistFile.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 25 hours old, ageMillis is
                    // 90000000, which exceeds maxAge, so the result is STALE and null. With maxAge
                    // 0 this check is skipped.
                    if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before anything is broadcast; currentPlaylist is not
                    // set here but later, in broadcastPlaylistLoaded.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistFile.hasFailed()) {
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
     * Gives UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
     * for a string that is not a constant name; writeStatusPref only stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            // The default is never used, because contains was checked just above.
            String val = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(val);
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename falls through to ERROR_SAVING. Success returns
     * early after SAVED and its broadcast, and an IOException also ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError leaves out the filename extra when filename is null.
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the persisted value stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatusPref(STATUS_PREF_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREF_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows it is sent.
                prefsEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is always present; the filename and id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component can call
     * them without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING ||
                s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING ||
                s == PlaylistStatus.EXPANDING;
    }

    public Audio604054_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio604054_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader is not cancelled; the expander is cancelled whatever
        // the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
                playlistBuilder.cancel();
        }

        super.onDestroy();
        return;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so an empty filename moves
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns, so it overrides a
                    // successfully read playlist, even though AudioService may already have been
                    // told about it.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoadedError(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist appExpandedPlaylist = getCurrentPlaylist();
                if (appExpandedPlaylist != null) {
                    final String playlistId = appExpandedPlaylist.id;
                    // A missing extra yields 0, which getStringArray rejects, so callers must
                    // supply all four array ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; if saving is requested, savePlaylist then
                    // rejects the null filename and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist playlist;
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, appExpandedPlaylist.id);
                        return;
                    } else if (appExpandedPlaylist != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            playlistBuilder = new Playlist.PlaylistExpander(appExpandedPlaylist.id,
                                    appExpandedPlaylist.title);
                            if (playlistBuilder != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The title, author, image, album and genre are carried over from
                                // the current playlist so the expanded one keeps them.
                                final Playlist.PlaylistExpander builder = playlistBuilder;
                                builder.author = appExpandedPlaylist.author;
                                builder.imageUrl = appExpandedPlaylist.imageUrl;
                                builder.album = appExpandedPlaylist.album;
                                builder.genre = appExpandedPlaylist.genre;
                                playlist = builder.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }

                    } else {
                        playlist = null;
                    }

                    // The expander's cancellation is checked after build, so a built playlist is
                    // discarded if cancel arrived during expansion.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // currentPlaylist is replaced by the expanded one inside
                        // broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // Saving runs on the same worker thread after the expanded broadcast, so
                        // the status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with no current playlist it reports ERROR_SAVING
                // instead.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
        return;
    }

    /**
     * Carries the status that loadPlaylist left behind, for example STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoadedError(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before sending, so receivers that call getCurrentPlaylist get the new
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
