/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome both as a local broadcast and as a PlaylistStatus written to shared
 * preferences. onHandleIntent dispatches on the intent action. Load reads a file through
 * Playlist.PlaylistLoader. Expand builds a new playlist from four string-array resources with
 * Playlist.PlaylistExpander, using the current playlist as master. Save writes the current
 * playlist. A loaded or expanded playlist becomes the static currentPlaylist, while cancel
 * requests are caught in onStartCommand on the main thread and flag the live loader or expander.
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
 * An {@link IntentService} subclass for managing playlists.
 */
public class Audio604001_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, which getActionPrefix hands to
     * other code.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio604001.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Private and acted on only in onStartCommand; no intent factory for it exists in this class.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio604001.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value persisted by setStatus; broadcastError and onDestroy read this field
     * rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this object
     * cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never reset in this class, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast method can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The string passed to super names the worker thread.
     */
    public Audio604001_PlaylistManager() {
        super("Audio604001_PlaylistManager");
    }

    /**
     * Creates an intent to load the specified playlist. Calling startService(Intent) with the
	 * resulting Intent makes the service load the playlist on a worker thread.
	 * The intent carries a max age of 0, so the loaded playlist is never
	 * treated as stale.
	 *
	 * @see IntentService
	 * @see #ACTION_LOAD
	 * @see #loadPlaylist(String, long)
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Names this service class explicitly, so the intent reaches only this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604001_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        // 0L replaces the one-day default, so the age test in loadPlaylist, which needs a positive
        // limit, is skipped.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Loads the specified playlist. This method returns the loaded Playlist
     * object, or null if it wasn't found, was older than maxAgeMillisecs, or
     * there was an error. The outcome is recorded with
     * {@link #setStatus(PlaylistStatus)}.
     * <p>
     * {@link PlaylistStatus#FRESH} will be set when a fresh playlist was
     * successfully loaded.
     * <p>
     * {@link PlaylistStatus#STALE} will be set if the playlist has been found,
     * but it's too old. The age is only checked when maxAgeMillisecs is positive.
     * <p>
     * {@link PlaylistStatus#NOT_FOUND} will be set if the playlist file
     * wasn't found.
     * <p>
     * {@link PlaylistStatus#ERROR_LOADING} will be set if some other error
     * occurred while loading the playlist.
     * <p>
     * This method does not change {@link #currentPlaylist}.
     *
     * @see #ACTION_LOAD
     * @see #getCurrentPlaylist()
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A new loader for each call, stored in the field so onStartCommand and onDestroy can
        // cancel this particular load.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began, not from when it ended.
                long loadStart = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled, playlist stays null and the status is left as the
                // caller set it. A failure without an exception sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: loadStart 100,000,000 and timestamp 10,000,000 give age 90,000,000,
                    // which exceeds the default 86,400,000, so the status is STALE. A timestamp
                    // later than loadStart gives a negative age and is also treated as stale.
                    long age = loadStart - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only after it passes the age test, so a stale
                        // playlist is never read.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent makes it
                        // the current playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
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

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field and the preferences together, so the value sent in broadcasts matches what
     * readStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        // commit writes synchronously, so the new status is stored before the worker thread goes
        // on to the next step.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Stored values are enum names written by
     * putStatus, so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * These helpers read the persisted status rather than a service field, so any Context can
     * query progress without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status extra is taken from the field, so callers set the status before calling this. A
     * null filename or playlist id is left out of the intent.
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

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers these broadcasts only to receivers inside this app
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while a save is in progress. The expander is cancelled
        // whatever the status, and only if it is still pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load. On the empty-filename path it is replaced at once by ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the one-day default. createLoadIntent always
                // passes 0, which turns the age test off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The expander checked here is whichever one an earlier expand left in the
                    // field of this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only when a fresh playlist was read.
                                // Stale, missing or failed loads leave the previous playlist in
                                // place.
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The master is read once into a local, so the whole expansion uses the same
                // playlist even if currentPlaylist is replaced meanwhile.
                Playlist masterPlaylist = currentPlaylist;
                if (masterPlaylist != null) {
                    Playlist playlist = null;
                    String masterId = masterPlaylist.id;
                    // Each id defaults to 0 when its extra is missing. Resources.getStringArray
                    // throws Resources.NotFoundException for an id with no array.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test,
                    // because "".equals(null) is false, and savePlaylist then records
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // If cancellation came before the build, no expander is created and the result
                    // is CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterPlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so a cancel request can reach it. Name, genre,
                            // description and image URL are copied from the master, so the
                            // expanded playlist keeps them.
                            expander = new Playlist.PlaylistExpander(masterPlaylist.id, masterPlaylist.name);
                            if (expander != null) {
                                String[] fileArray = res.getStringArray(filesResId);
                                String[] titleArray = res.getStringArray(titlesResId);
                                String[] descriptionArray = res.getStringArray(descriptionsResId);
                                String[] trackTypeArray = res.getStringArray(trackTypesResId);
                                expander.name = masterPlaylist.name;
                                expander.genre = masterPlaylist.genre;
                                expander.description = masterPlaylist.description;
                                expander.imageUrl = masterPlaylist.imageUrl;
                                // The four arrays are passed in a fixed order: files, titles,
                                // descriptions, track types.
                                playlist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                            }
                        }
                    }
                    // An expander cancelled during expand is reported as cancelled, even if a
                    // playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the expanded playlist, before
                            // currentPlaylist is switched to it.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                            // The save runs after the expanded broadcast. The status goes
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING, so a save status
                            // is what stays stored.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, masterId);
                        }
                    }
                } else {
                    // With no current playlist there is no master to expand, so the broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist gives
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread, because onHandleIntent receives an intent
        // only after all earlier queued intents have finished.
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
                // Requests the service stop, which leads to onDestroy. The cancel intent is still
                // queued by super.onStartCommand, but onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING before any loader
     * is created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
            // SAVING is set again because the expand path arrives here with the status still
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);
	        // The wrapping loader replaces the field, so onDestroy's SAVING guard keeps this save
	        // from being marked cancelled.
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null) {
	        } else {
	            try {
	                loader.save(this, filename);
	                setStatus(PlaylistStatus.SAVED);
	                broadcastPlaylistSaved(filename);
	            } catch (IOException e) {
                    e.printStackTrace();
	                setStatus(PlaylistStatus.ERROR_SAVING);
	                broadcastError(filename, null);
	            }
	        }
    	}
    }

}
