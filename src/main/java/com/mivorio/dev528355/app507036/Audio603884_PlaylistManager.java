/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) one at
 * a time on the IntentService worker thread, and reports each outcome through local broadcasts.
 * Each step writes a PlaylistStatus both to a volatile field and to SharedPreferences, so the
 * static is...() helpers can query progress even when no instance is alive. The finished playlist
 * goes into a static field shared through getCurrentPlaylist and setCurrentPlaylist, and is set
 * before the success broadcast goes out. Cancel requests are handled in onStartCommand on the main
 * thread; they set flags and loader or expander state that the worker checks between steps.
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

public class Audio603884_PlaylistManager extends IntentService {

    /**
     * Every action name shares this prefix. readStatus and saveStatus drop its trailing dot to
     * name the SharedPreferences file, so changing the prefix also moves where the status is
     * stored.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app507036" + ".Audio603884.PlaylistManager.";
    }

    /**
     * Outcome broadcasts are sent through LocalBroadcastManager, so only receivers in this process
     * get them.
     */
    static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * These are the request actions matched in onHandleIntent. ACTION_CANCEL only has an effect in
     * onStartCommand, where it is not queued behind a running job.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * When this extra is absent, DEFAULT_CACHE_TIME_MILLISECS is used. Zero or less turns off the
     * age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These are resource IDs of string arrays used by expand. An absent extra reads as 0, which is
     * not a valid resource ID, so getStringArray throws Resources.NotFoundException.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036" + ".PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036" + ".PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * This only takes effect when the filename extra is not the empty string. A null filename
     * still passes that test, and savePlaylist then reports ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036" + ".PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036" + ".PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036" + ".PlaylistManager.extra.STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. Casting the first factor to long keeps the whole
     * product in long arithmetic.
     */
    private static final long DEFAULT_CACHE_TIME_MILLISECS = (long) 24 * 60 * 60 * 1000; // One day

    /**
     * This is volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each job replaces these. The main thread cancels whichever instance is current at that
     * moment.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Once set, nothing in this class clears it, so every later expand or load handled by the same
     * instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    /**
     * This is assigned in onCreate. Every broadcast helper needs it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * It is static, so the playlist outlives the service instance that produced it and stays
     * readable after the service stops.
     */
    private static Playlist currentPlaylist;

    /**
     * These checks read the persisted preference, not the instance field, so they report the last
     * saved status even when the service is not running.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * This returns UNKNOWN when no status was ever saved. valueOf throws IllegalArgumentException
     * if the stored string no longer names a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public Audio603884_PlaylistManager() {
        super("Audio603884_PlaylistManager");
    }

    /**
     * A max age of 0 accepts the saved file however old it is. Without this extra, onHandleIntent
     * would apply the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result;

        result = new Intent(ACTION_LOAD, null, context, Audio603884_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return result;
    }

    /**
     * Loads and returns a playlist from a file.
     *
     * @param filename              Name of the playlist file.
     * @param maxAgeInMilliseconds  Maximum age (in milliseconds) of the saved playlist. Zero or
     *                              less means no maximum age.
     * @return  A Playlist instance or null if the playlist could not be loaded or is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started rather than from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader is cancelled or fails without throwing, the result stays null. A
                // cancel leaves the status as the caller set it; a failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Worked example: with maxAge 86,400,000 and loader.timestamp 90,000,000 ms
                    // before now, age exceeds maxAge, the status becomes STALE and null is
                    // returned. A negative age is also rejected unless there is no maximum.
                    long age = now - loader.timestamp;
                    if (maxAgeInMilliseconds <= 0 || (age >= 0 && age <= maxAgeInMilliseconds)) {
                        // The contents are read only after the age check passes. AudioService is
                        // told before onHandleIntent publishes currentPlaylist and broadcasts.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every status change goes through here, which keeps the field and the persisted preference in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, which only blocks the worker thread, since status
                // changes happen during intent handling.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This ties broadcasts to this service's context. It must run before any job sends a
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is writing a file rather than loading one, so it is not marked
        // cancelled and the save can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Stop loading playlist.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Stop expanding playlist.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_EXPAND.equals(action)) {
                // The status is persisted first, so isExpanding and isLoadingOrExpanding report
                // true for the whole job.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistID = "";
                // The static playlist is read once, so a concurrent setCurrentPlaylist call does
                // not change which playlist this job expands.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    playlistID = basePlaylist.id;
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrives before expansion starts skips the resource reads
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);

                                // The base playlist's metadata is copied onto the expander before
                                // expand, so the built playlist keeps the description, author,
                                // album and image.
                                expander.description = basePlaylist.description;
                                expander.author = basePlaylist.author;
                                expander.album = basePlaylist.album;
                                expander.imageUrl = basePlaylist.imageUrl;

                                playlist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked before the result. If build still returned a
                    // playlist, it is discarded and currentPlaylist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before sendBroadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so the final persisted
                        // status is SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            // Also save playlist to a file.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // There is no base playlist to expand, so the error broadcast carries neither
                    // a filename nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This falls back to one day when the extra is missing. createLoadIntent always
                // sets it to 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_CACHE_TIME_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // && binds tighter than ||, so each null check guards only its own isCancelled
                    // call. An expander left over from an earlier expand in this instance also
                    // counts.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with expand, currentPlaylist is published before the broadcast is
                            // sent.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, for example STALE or
                        // NOT_FOUND, so receivers can react differently to an old file and a
                        // missing one.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves the shared static playlist. If none has been set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any missing input sets ERROR_SAVING and broadcasts an error carrying the filename, which
        // may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field. From here, onDestroy sees status SAVING and
            // leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // Save the playlist to the given file.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status extra is read at send time, so every caller sets the status before calling this.
     * Null filename or ID extras are omitted.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The saved broadcast carries only the filename, not a playlist ID.
     */
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * This runs on the main thread for every start, before IntentService queues the intent, so a
     * cancel can reach a job already running. The cancel intent is still queued by super and does
     * nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
                // stopSelf ends the service, and onDestroy then repeats the cancellation for any
                // loader or expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
