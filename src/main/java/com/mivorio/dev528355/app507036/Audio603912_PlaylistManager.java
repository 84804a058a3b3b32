/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Requests come in as
 * intents, and results go out as local broadcasts. The current playlist sits in a static field
 * shared by all three actions, so EXPAND and SAVE work on whatever LOAD or setCurrentPlaylist
 * stored last. Every step records a status both in memory and in shared preferences, so the static
 * helpers can report progress to other components without a service instance. CANCEL is caught in
 * onStartCommand on the main thread, where it sets flags that the worker checks between steps.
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
 * IntentService handles queued intents one at a time in onHandleIntent on a single worker thread,
 * so LOAD, EXPAND and SAVE never overlap within one instance.
 */
public class Audio603912_PlaylistManager extends IntentService {
    /**
     * Key under which the status enum's name is persisted and read back by readStatus.
     */
    public static final String STATUS_KEY = "STATUS";
    /**
     * The four resource-ID extras name string arrays read during EXPAND; when an extra is absent
     * it defaults to 0.
     */
    public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String FILENAME_EXTRA = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist.
     */
    public static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String STATUS_EXTRA = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    public static final String LOAD_ACTION = "com.mivorio.dev528355.app507036.Audio603912.PlaylistManager.action.LOAD";
    public static final String EXPAND_ACTION = "com.mivorio.dev528355.app507036.Audio603912.PlaylistManager.action.EXPAND";
    public static final String SAVE_ACTION = "com.mivorio.dev528355.app507036.Audio603912.PlaylistManager.action.SAVE";
    public static final String CANCEL_ACTION = "com.mivorio.dev528355.app507036.Audio603912.PlaylistManager.action.CANCEL";
    public static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev528355.app507036.Audio603912.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev528355.app507036.Audio603912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev528355.app507036.Audio603912.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev528355.app507036.Audio603912.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = "com.mivorio.dev528355.app507036.Audio603912.PlaylistManager.broadcast.ERROR";
    /**
     * Static, so every handler and the static accessors see the same playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, in onStartCommand; the LOAD and EXPAND branches check it after their
     * long-running steps.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast put its
     * name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio603912_PlaylistManager() {
        super("Audio603912_PlaylistManager");
    }

    /**
     * Sets a max age of 0, so loads started through this intent skip the staleness check instead
     * of using the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent returnValue = new Intent(LOAD_ACTION, null, context,
                Audio603912_PlaylistManager.class);
        returnValue.putExtra(FILENAME_EXTRA, filename);
        returnValue.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return returnValue;
    }

    /**
     * Returns null on cancel, loader failure, stale data, a missing file or an IO error, and sets
     * a matching status in every case except cancel. For example, with maxAgeMillisecs 86,400,000
     * and a stored timestamp 90,000,000 ms old, age is greater than the maximum, so the status
     * becomes STALE and nothing is read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist returnValue = null;
        if (playlistStore == null) {
            return returnValue;
        }
        try {
            // Taken before load, so the age is measured from the moment loading started.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            // On cancel, the status stays LOADING and onHandleIntent's cancel check sets
            // CANCELLED_LOADING.
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return returnValue;
            }
            long age = now - playlistStore.timestamp;
            // A negative age, meaning the timestamp lies in the future, also counts as stale.
            if (maxAgeMillisecs > 0
                    && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return returnValue;
            }
            // The contents are read only after the age check passes, and AudioService hears about
            // the playlist before onHandleIntent makes it current and broadcasts.
            returnValue = playlistStore.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(returnValue);
            return returnValue;
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return returnValue;
    }

    /**
     * Reads the persisted status so callers without a service instance can query it; gives UNKNOWN
     * when nothing is stored. Enum valueOf throws IllegalArgumentException if the stored string is
     * not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences("com.mivorio.dev528355.app507036.Audio603912.PlaylistManager", MODE_PRIVATE);
        if (preferences != null &&
                preferences.contains(STATUS_KEY)) {
            returnValue =
                    PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return returnValue;
    }

    /**
     * The action and broadcast constants begin with this prefix; the extra names do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app507036.Audio603912.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or missing filename, or no playlist, ends in ERROR_SAVING and an error
        // broadcast without touching the store.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the store is replaced, so onDestroy will not cancel a save that is
        // in progress.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            // On success, the status becomes SAVED and a saved broadcast carries the filename.
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated before the status is persisted, so a broadcastError that follows
     * reports the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so readStatus in other components sees the value as soon as
     * setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev528355.app507036.Audio603912.PlaylistManager", MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the time of the call, so callers set the failure status before
        // broadcasting.
        intent.putExtra(STATUS_EXTRA, status.name());
        // The filename and playlist-ID extras are optional; receivers must allow for either being
        // absent.
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This predicate and the two below compare the persisted status, so they reflect the last
     * setStatus from any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts depend on this manager, which exists once Android has run onCreate before
        // delivering any intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished loader is cancelled unless a save is running, which lets a save finish; an
        // unfinished expander is always cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The action string chooses one of four branches; unknown actions do nothing.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // defaults to one day
            long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                    24 * 3600 * 1000);
            // An empty or missing filename fails at once, with ERROR_LOADING and an error
            // broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked even when a playlist came back, so a cancelled load never becomes current.
            if (cancelled ||
                    (playlistStore != null && playlistStore.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A loaded playlist replaces the current one before receivers are told its ID.
            if (playlist != null) {
                Audio603912_PlaylistManager.setCurrentPlaylist(playlist);
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(FILENAME_EXTRA, filename);
                broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers get STALE, NOT_FOUND or ERROR_LOADING here.
                broadcast.putExtra(STATUS_EXTRA, status.name());
                broadcast.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            return;
        }
        if (EXPAND_ACTION.equals(action)) {
            // EXPANDING is persisted first, so isExpanding and the combined predicates report true
            // during expansion.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist initialPlaylist =
                    Audio603912_PlaylistManager.getCurrentPlaylist();
            // Expansion needs a current playlist from an earlier LOAD or from setCurrentPlaylist.
            if (initialPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = initialPlaylist.id;
            Playlist playlist = null;
            int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // An empty filename disables saving; a null filename passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding =
                    !("".equals(filename)) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, initialPlaylist.id);
                return;
            } else if (initialPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the current playlist's ID and name and copies its
                    // metadata; tracks come from the four resource arrays.
                    playlistExpander =
                            new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.title = initialPlaylist.title;
                        playlistExpander.author = initialPlaylist.author;
                        playlistExpander.description = initialPlaylist.description;
                        playlistExpander.imageUrl = initialPlaylist.imageUrl;
                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation during expand wins over any result, so a partly built playlist is
            // discarded.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before it is made current.
                AudioService.onPlaylistExpanded(playlist);
                Audio603912_PlaylistManager.setCurrentPlaylist(playlist);
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
                // Saving goes through savePlaylist, so the status moves from EXPANDED to SAVING
                // and then to SAVED or ERROR_SAVING, and a second broadcast follows the expanded
                // one.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if (SAVE_ACTION.equals(action)) {
            // Saves the current playlist; with none set, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audio603912_PlaylistManager.getCurrentPlaylist(),
                    intent.getStringExtra(FILENAME_EXTRA));
            return;
        }
        // Cancellation is handled in onStartCommand, so when the queued intent reaches the worker
        // nothing is left to do.
        if (CANCEL_ACTION.equals(action)) {
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a worker that is busy with an earlier intent. It marks the loader and expander cancelled
        // and stops the service; the intent is still passed to super for queueing.
        if (intent != null &&
                CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
