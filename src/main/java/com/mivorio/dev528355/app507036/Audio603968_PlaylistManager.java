/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a playlist file and accepts it only
 * if it is young enough. An expand builds a fuller playlist from the current one plus string-array
 * resources, and can save it afterwards. The static current playlist is the hand-off between these
 * steps: a load sets it, and expand and save read it. Status is kept both in a field and in
 * SharedPreferences, so static helpers can query it from outside the service, while cancel
 * requests reach the worker through volatile fields.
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
 * Handles loading and manipulation of a Playlist asynchronously.
 */
public class Audio603968_PlaylistManager extends IntentService {

    /**
     * Holds only the STATUS entry, written by saveStatus and read by readStatus; status is shared
     * through here rather than through the service instance.
     */
    private static final String SHARED_PREF_NAME = "com.mivorio.dev528355.app507036.Audio603968.PlaylistManager";

    private final static String PREFIX = "com.mivorio.dev528355.app507036.Audio603968.PlaylistManager.";
    /**
     * Extras use this prefix, which differs from PREFIX, so getActionPrefix does not cover extra
     * keys.
     */
    private final static String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.";
    private static final String STATUS_KEY = "STATUS";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String EVENT_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EVENT_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String EVENT_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String EVENT_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String EVENT_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Evaluated in int arithmetic as 86,400,000, which fits in an int before widening to long; it
     * applies only when a load intent carries no max-age extra.
     */
    public static final long DEFAULT_CACHE_MAX_AGE_MILLISECS = 24 * 3600 * 1000; // 24 hours

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
     * is only ever set to true, so every later LOAD or EXPAND handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save and kept after it finishes, so onStartCommand and onDestroy
     * can mark the most recent one cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it is shared with callers through the accessors below and outlives any single
     * service instance within the process.
     */
    private static Playlist currentPlaylist;

    public Audio603968_PlaylistManager() {
        super("Audio603968_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio603968_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;

    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio603968_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        // Status is read from preferences rather than the field, so these checks work without a
        // reference to the running service; with no stored entry the result is UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // The stored text goes back through valueOf, so it must be the exact name of a
                // PlaylistStatus constant.
                ps = PlaylistStatus.valueOf(statusName);
            }
        }
        return ps;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it is sent.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Callers set the status before broadcasting, because the broadcast helpers copy the field's
     * current name into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, this.status);
    }

    /**
     * Null arguments are left out of the intent, so receivers must allow the filename or playlist
     * id extra to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(EVENT_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(EVENT_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private Playlist loadPlaylist(String filename, long maxAgePlaylist) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long startTime = System.currentTimeMillis();
                // Cancellation and failure are reported through the loader's state rather than by
                // exception, so both are checked after load returns.
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled()) {
                    // If the loader is cancelled, the status stays LOADING and null is returned. If
                    // it failed, the status becomes ERROR_LOADING.
                    if (!playlistLoader.hasFailed()) {
                        // Age is measured from the moment before loading began. Example: start
                        // 100,000,000 and timestamp 20,000,000 give 80,000,000 ms, within the
                        // 86,400,000 default, so the result is FRESH. A timestamp after the start
                        // gives a negative age, which counts as STALE unless maxAge is 0 or less.
                        long playlistAge = startTime - playlistLoader.timestamp;
                        if (maxAgePlaylist <= 0 || (playlistAge >= 0 && playlistAge <= maxAgePlaylist)) {
                            // playlist has not expired, so load it
                            playlist = playlistLoader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            // A stale file is not read, so the caller receives null and sends
                            // EVENT_PLAYLIST_NOT_LOADED with status STALE.
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is told apart from other I/O errors so receivers can see
                // NOT_FOUND in the status extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or absent filename, or no playlist, is rejected before any loader is created,
        // and the status becomes ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Assigning the save loader to the shared field lets onDestroy see it, and onDestroy
            // leaves it running while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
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

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the status is SAVING, the loader is not marked cancelled here, so a save can run to
        // its end.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    // Cancellation sets the loader state directly; the worker notices it through
                    // isCancelled once load returns.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass, so it is also queued and later
        // reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // request, including the empty-filename error path.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgePlaylist = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_CACHE_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAgePlaylist);
                }
                // Cancellation takes precedence over the result, so a cancelled request reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(EVENT_PLAYLIST_NOT_LOADED);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, which tells receivers why nothing loaded.
                    errorIntent.putExtra(EXTRA_STATUS, status.name());
                    errorIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(errorIntent);
                } else if (playlist != null) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(EVENT_PLAYLIST_LOADED);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so a receiver calling
                    // getCurrentPlaylist sees the new one.
                    currentPlaylist = playlist;
                    errorIntent.putExtra(EXTRA_FILENAME, filename);
                    errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(errorIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the current playlist, so a successful LOAD must
                // come first or the request fails with ERROR_EXPANDING.
                Playlist source = currentPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                String filename = null;
                boolean saveAfter = false;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistId = source.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving afterwards, but an absent one (null) does
                    // not; in that case savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfter);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        if (source != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(
                                        source.id, source.name);
                                if (playlistExpander != null) {
                                    String[] paths = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descListRaw = resources.getStringArray(descResId);
                                    String[] trackTypesRaw = resources.getStringArray(trackTypesResId);
                                    // The constructor takes only id and name, so the remaining
                                    // metadata is copied from the source so that the expanded
                                    // playlist keeps it.
                                    playlistExpander.description = source.description;
                                    playlistExpander.imageUrl = source.imageUrl;
                                    playlistExpander.author = source.author;
                                    playlistExpander.album = source.album;
                                    expanded = playlistExpander.expand(paths, titles, descListRaw, trackTypesRaw).build();
                                }
                            }
                        }
                    }
                }
                // The expander is checked rather than the cancelled flag, because a cancel can
                // arrive while expand is running.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then the current playlist is swapped and
                    // EXPANDED is broadcast; any save comes last, so its SAVED or error broadcast
                    // always follows EVENT_PLAYLIST_EXPANDED.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(EVENT_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfter) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here as well as inside savePlaylist, so isSavingOrExpanding is
                // already true before the filename is checked.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent is handled, which is the
                // expanded one if an earlier EXPAND succeeded.
                Playlist source = currentPlaylist;
                savePlaylist(source, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing
            }
        }
    }
}
