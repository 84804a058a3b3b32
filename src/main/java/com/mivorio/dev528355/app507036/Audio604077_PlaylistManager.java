/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is written to private shared preferences, and results go out as local
 * broadcasts. A successful load or expand stores its playlist in the static currentPlaylist, which
 * expand and save then use as input, so one of those must succeed before expand or save has
 * anything to work on. Cancel requests arrive in onStartCommand on the main thread and reach the
 * running job through volatile fields, while other components poll progress through readStatus and
 * the is… helpers.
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

public class Audio604077_PlaylistManager extends IntentService {
    /**
     * Action strings route intents inside onHandleIntent and onStartCommand; the broadcast actions
     * and extras below are package-visible so receivers can match them.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio604077.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio604077.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio604077.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio604077.PlaylistManager.action.CANCEL";
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio604077.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio604077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio604077.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio604077.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.mivorio.dev528355.app507036.Audio604077.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Returned by getActionPrefix; the shown code uses it for nothing else.
     */
    private static final String KEY_PREFIX = "com.mivorio.dev528355.app507036.Audio604077.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.mivorio.dev528355.app507036.Audio604077.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
	/**
	 * Shared by every instance and by the static accessors, so a playlist loaded by one service
	 * run stays available to later expand or save runs.
	 */
	private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last status passed to setStatus, read by broadcastError, the
     * not-loaded broadcast and onDestroy without touching preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
     * cancelled while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and not cleared anywhere in this class, so later intents
     * handled by the same instance also see it as true.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio604077_PlaylistManager() {
        super("Audio604077_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio604077_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist skip the age check, so a load started this way
        // accepts a file of any age.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return i;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancel
     * leaves the status as it was (LOADING when called from onHandleIntent).
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // The clock is read before load, so age is measured from when loading began. With a
        // timestamp 2 hours old and the one-day default, age 7,200,000 is at most 86,400,000, so
        // the playlist is FRESH. A timestamp in the future gives a negative age and the result is
        // STALE.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The playlist is handed to AudioService only on the FRESH path. Stale,
                        // failed or cancelled loads return null without calling it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, which it extends, so a
                // missing file is reported as NOT_FOUND and not as a general load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by writeStatus, so callers in other components can check progress
     * without binding to the service. If nothing has been stored yet, it gives UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && (settings.contains(STATUS_KEY))) {
            // The stored value is an enum name written by writeStatus and is turned back into the
            // constant with valueOf.
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return KEY_PREFIX;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Don't save if playlist is not set, or if name is not set.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, and onDestroy checks the SAVING status before
            // cancelling it so a save in progress is allowed to finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The early return keeps a successful save from reaching the error status and
                // broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This point is reached on bad input or after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The volatile field and the preferences entry are always updated together, so in-process
     * readers and readStatus callers see the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before the worker
                // moves to the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * These three helpers rely only on the persisted status. A crash mid-operation can leave
     * LOADING, EXPANDING or SAVING stored until the next setStatus call.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    private void broadcastError(final String filename, final String playlistId) {
        // Broadcast an error along with the current status.
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the failure kind from this status name, for example CANCELLED_LOADING,
        // ERROR_EXPANDING or ERROR_SAVING.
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

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so every broadcast helper can use it. onHandleIntent only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is never interrupted on teardown. A load is stopped by setting the loader state
        // directly, and the expander is stopped through its cancel method.
        if ( status != PlaylistStatus.SAVING) {
            // Just let the save finish.
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                // Cancel an ongoing load.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            // Cancel an ongoing expansion.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so a bad request moves
                // briefly from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // Don't load if filename is not set.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority over the load result. This covers the instance
                    // flag, the loader state set by a cancel request, and any expander left from
                    // an earlier expand.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        // Cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast that a playlist was loaded.
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The new playlist replaces the shared current one before the
                            // broadcast, so a receiver that calls getCurrentPlaylist gets the
                            // newly loaded playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Broadcast that the playlist was not loaded.
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion takes its input from the shared playlist, so a prior load or expand
                // must have set it. Otherwise the request ends as ERROR_EXPANDING with no filename
                // or id.
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String inputPlaylistId = inputPlaylist.id;
                // Resource ids default to 0 when the extras are missing. The four arrays are
                // passed to expand together, matched by position.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist then rejects it, so asking to
                // save without a filename ends in ERROR_SAVING after a successful expansion.
                final boolean saveAfterExpanding = ((!"".equals(outputFilename))
                        && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                playlist = null;
                // A cancel that arrived before this point stops the job before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else if (inputPlaylist != null) {

                    Resources res = this.getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                        if (expander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Author, image, album and genre are copied from the input playlist;
                            // the expander constructor only takes its id and name.
                            expander.author = inputPlaylist.author;
                            expander.imageUrl = inputPlaylist.imageUrl;
                            expander.album = inputPlaylist.album;
                            expander.genre = inputPlaylist.genre;
                            playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expand returns because a cancel from onStartCommand or onDestroy
                // can land while the expansion is running.
                if ((expander != null) && expander.isCancelled()) {
                    // Cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the broadcast, and the shared playlist is
                    // replaced before receivers see the new id.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread right after the expanded
                        // broadcast, so receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or
                        // the save error.
                        savePlaylist(playlist, outputFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. Setting it here first means
                // isSavingOrExpanding is already true while the input is checked.
                setStatus(PlaylistStatus.SAVING);
                Playlist inputPlaylist = currentPlaylist;
                final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(inputPlaylist, outputFilename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander still running.
                // The cancel intent itself is still passed to super and later ignored by
                // onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
