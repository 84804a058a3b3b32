/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: a load
 * intent reads a playlist file through Playlist.PlaylistLoader, checks its age, hands it to
 * AudioService and caches it in the static loadedPlaylist field. An expand intent builds a new
 * playlist from that cached one plus four string-array resources, and can save the result. A save
 * intent writes the cached playlist to a file. Each step records a PlaylistStatus both in the
 * volatile status field and in SharedPreferences, so other components can poll it through
 * readStatus and the is... helpers, and results go out as local broadcasts. Cancel intents are
 * intercepted in onStartCommand on the main thread and set flags that the worker checks, and the
 * static cache makes load, expand and save depend on running in that order.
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

//
// Background service that loads, expands and saves playlists.
//
public class Audio604061_PlaylistManager extends IntentService {

    // Volatile attributes -> shared between threads 
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true by onStartCommand when a cancel intent arrives and read by the worker thread
     * between steps; volatile so the worker sees the main thread's write.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by loadPlaylist and again by savePlaylist, so it refers to whichever of the two ran
     * last; cancel handling and onDestroy set its state to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created fresh for each expand request; onStartCommand and onDestroy may call cancel() on it
     * from the main thread while expand runs on the worker.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate; every broadcast helper dereferences it, which the service lifecycle
     * allows because onCreate runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    // Cached playlist
    private static Playlist loadedPlaylist;

    /**
     * Action and broadcast names all start with the string returned by getActionPrefix; the extras
     * below use a prefix without the Audio604061 segment, so that prefix does not match them.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio604061.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio604061.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio604061.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio604061.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio604061.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio604061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio604061.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio604061.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev528355.app507036.Audio604061.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86400000 ms, one day; used only when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Status is persisted here so components that never bind to the service can still read it
     * through readStatus.
     */
    private static final String PREFS_FILE = "com.mivorio.dev528355.app507036.Audio604061.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    public Audio604061_PlaylistManager() {
        // Names the worker thread that IntentService creates to run onHandleIntent.
        super("Audio604061_PlaylistManager");
    }

    /**
     * Runs on the worker thread; a new intent is not handled until the previous call returns, so a
     * load queued before an expand finishes first.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Note temporal dependency within XXXX_PlaylistManager classes.
        // Loading has to happen first, then 
        //      expanding, then saving

        if (intent != null) {

            // A null or unknown action matches no branch and the intent is ignored.
            final String action = intent.getAction();

            // Load playlist
            if (ACTION_LOAD.equals(action)) {

                // Reflect 'busy' status
                setStatus(PlaylistStatus.LOADING);

                // Cache filename
                final String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Any value of zero or less turns off the age check in loadPlaylist;
                // createLoadIntent sends 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist loaded = null;

                // Rejected before touching the loader, so status goes straight from LOADING to
                // ERROR_LOADING.
                if (loadFilename == null || "".equals(loadFilename)) {
                    // Can't load!
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFilename, null);
                    return;
                }

                // Load playlist
                loaded = loadPlaylist(loadFilename, maxAge);

                // Any of three signals counts as cancelled: the service flag, the loader's own
                // state, or an expander that was cancelled earlier in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Loading cancelled - playlist not loaded
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(loadFilename, null);
                    return;
                }

                // A null result here carries the status loadPlaylist left behind, such as
                // NOT_FOUND, STALE or ERROR_LOADING, in the not-loaded broadcast so receivers can
                // tell why.
                if (loaded == null) {
                    // Can't load!
                    broadcastNotLoaded(loadFilename);
                    return;
                }

                // Broadcast loaded playlist
                broadcastLoaded(loaded, loadFilename);
            }
            // Expand (in memory only) loaded Playlist
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                boolean saveAfterExpanding = false;
                // Local copy that shadows the static field for the rest of this branch; later
                // writes to the static cache by broadcastExpanded do not change it.
                Playlist loadedPlaylist = Audio604061_PlaylistManager.loadedPlaylist;
                Playlist expanded = null;

                // Happens when no load has succeeded and setCurrentPlaylist has not been called in
                // this process.
                if (loadedPlaylist == null) {
                    // Nothing loaded to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Essentially a temporal dependency on load, so cache known playlistId
                String loadedPlaylistId = loadedPlaylist.id;

                // Properly unpack intent!
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Missing resource ids default to 0, which is not a valid resource, so
                // getStringArray would throw Resources.NotFoundException; callers must supply all
                // four ids.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String expandSaveFilename = intent.getStringExtra(EXTRA_FILENAME);

                // Save after expanding only if requested and the filename isn't empty
                if (!"".equals(expandSaveFilename)) {
                    // A missing filename is null, which passes this check; if saving is requested,
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                }
                // Make sure the loaded playlist is available
                else if (loadedPlaylist != null) {

                    //  Get resources (to access text for resource parameters passed in)
                    Resources resources = getResources();
                    if (resources != null) {

                        // Create expander
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (expander != null) {
                            // Expand playlist
                            String[] sourceNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander constructor takes only id and name, so the remaining
                            // metadata is copied over before expanding.
                            expander.description = loadedPlaylist.description;
                            expander.imageUrl = loadedPlaylist.imageUrl;
                            expander.author = loadedPlaylist.author;
                            expander.album = loadedPlaylist.album;

                            // The four arrays are passed together; expand may return early if
                            // cancel() is called on the main thread while it runs.
                            expanded = expander.expand(sourceNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Catches a cancel that landed during expand, even when build() still returned a
                // playlist, so a partial result is not published.
                if (expander != null && expander.isCancelled()) {
                    // Expanding cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                }


                if (expanded != null) {
                    // Status is set before AudioService is told and the broadcast goes out, so a
                    // receiver that reads the status sees EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist, before broadcastExpanded swaps the
                    // static cache for the expanded one.
                    AudioService.onPlaylistExpanded(expanded);

                    // Broadcast expanded playlist
                    broadcastExpanded(expanded);

                    // Save expanded playlist if requested
                    if (saveAfterExpanding) {
                        // Save playlist
                        savePlaylist(expanded, expandSaveFilename);
                        // savePlaylist sets its own SAVED or ERROR_SAVING status and sends its own
                        // broadcast.
                        return;
                    }
                } else {
                    // Can't expand!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Reached when resources are unavailable or expansion produced no playlist.
                    broadcastError(null, loadedPlaylistId);
                    return;
                }

            }
            // Save playlist to JSON
            else if (ACTION_SAVE.equals(action)) {

                // Reflect 'busy' status
                setStatus(PlaylistStatus.SAVING);

                // Save the cached (loaded or expanded) playlist
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // See onStartCommand()
            }
        }

    }

    // Handles cancel requests immediately, before queued intents are processed
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null) {

            if (ACTION_CANCEL.equals(intent.getAction())) {

                // Set cancel helper variable
                cancelled = true;

                // Cancel loading
                if (loader != null) {
                    // The loader is cancelled by setting its state, which loadPlaylist and
                    // onHandleIntent then read through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Cancel expanding
                if (expander != null) {
                    expander.cancel();
                }

                // Kill service
                stopSelf();
            }
        }

        // The cancel intent is still queued and later reaches onHandleIntent, where its branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels any loading still in progress (unless a save is under way)
     * and any expanding still in progress.
     */
    @Override
    public void onDestroy() {
        // The loader field also holds the saver during a save, so it is left alone while saving to
        // avoid stopping a write part-way through.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        // Lets IntentService shut down its worker after the flags are set.
        super.onDestroy();

    }

    /**
     * Creates the intent that starts this service loading the given playlist file.
     */
    static Intent createLoadIntent(Context context, String loadFilename) {
        // Explicit intent aimed at this service class, so only this service receives it.
        Intent loadPlaylistIntent
                = new Intent(ACTION_LOAD, null, context, Audio604061_PlaylistManager.class);

        loadPlaylistIntent.putExtra(EXTRA_FILENAME, loadFilename);
        // Zero disables the staleness check, so a file of any age is accepted.
        loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadPlaylistIntent;
    }

    /**
     * Returns null on every failure, with status set to explain it, except on cancel, where status
     * stays LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String loadFilename, long maxAgeMillis) {

        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading does not count toward the
                // playlist's age.
                final long t0 = System.currentTimeMillis();

                loader.load(this, loadFilename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or aborted
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loadedPlaylist;
                }

                // Get age of playlist
                final long age = t0 - loader.timestamp;

                // With maxAge 86400000 and a file timestamp 90000000 ms before t0, age is
                // 90000000, which exceeds the limit, so the result is STALE; a timestamp later
                // than t0 gives a negative age and is also treated as stale.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }

                // Get loaded playlist
                loadedPlaylist = loader.read(this);
                // Status becomes FRESH before AudioService receives the playlist.
                setStatus(PlaylistStatus.FRESH);

                // Cache loaded playlist
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException fnfx) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; works from any component because it reads
     * the shared preferences file, not this instance.
     */
    static PlaylistStatus readStatus(ContextWrapper componentContext) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences playlistManagerPrefs
                = componentContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        if (playlistManagerPrefs != null && playlistManagerPrefs.contains(STATUS_KEY)) {
            String statusString
                    = playlistManagerPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());

            // Enum.valueOf throws IllegalArgumentException if the stored text does not name a
            // PlaylistStatus constant.
            playlistStatus = PlaylistStatus.valueOf(statusString);
        }

        return playlistStatus;
    }

    static public String getActionPrefix() {
        // Shared by all action and broadcast names above, so receivers can match on it.
        return "com.mivorio.dev528355.app507036.Audio604061.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        // Seeds the static cache directly, so a later expand or save can run without a load
        // intent.
        Audio604061_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String saveFilename) {

        // A null playlist covers a save requested before any load or expand filled the cache.
        if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }

        // Set saving status
        setStatus(PlaylistStatus.SAVING);

        // Create loader for the playlist
        loader = new Playlist.PlaylistLoader(playlist);
        // Saving reuses the loader type, wrapping the playlist to be written.
        if (loader != null) {
            try {
                // Save playlist - may take a while
                loader.save(this, saveFilename);

                // Set status
                setStatus(PlaylistStatus.SAVED);

                // Broadcast saved to JSON
                broadcastPlaylistSaved(saveFilename);
                // Returns early so the error status and broadcast below run only after a failed
                // save.
                return;

            } catch (IOException io) {
                // Handle loader errors
                io.printStackTrace();
            }
        }

        // Error if we got here without success, saving!
        setStatus(PlaylistStatus.ERROR_SAVING);

        // Sends the filename without a playlist id.
        broadcastError(saveFilename, null);

    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Field and preferences are updated together, so readers in this process and in other
        // components see the same value.
        writeStatus(STATUS_KEY, this.status);
    }

    private void broadcastPlaylistSaved(String saveFilename) {
        Intent playlistLoadedIntent = new Intent();

        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        playlistLoadedIntent.putExtra(EXTRA_FILENAME, saveFilename);

        // Receivers get only the filename, not the playlist.
        broadcastManager.sendBroadcast(playlistLoadedIntent);
    }

    private void writeStatus(String playlistManagerKey, PlaylistStatus newStatus) {

        SharedPreferences playlistManagerPrefs
                = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        if (playlistManagerPrefs != null) {

            SharedPreferences.Editor playlistManagerPrefsEditor = playlistManagerPrefs.edit();

            if (playlistManagerPrefsEditor != null) {
                playlistManagerPrefsEditor.putString(playlistManagerKey, newStatus.name());
                // commit writes synchronously; all callers run on the worker thread, so the main
                // thread is not blocked.
                playlistManagerPrefsEditor.commit();
            }
        }
    }

    /**
     * Receivers learn the cause from the status extra, which assumes setStatus was called with an
     * error or cancel state just before.
     */
    private void broadcastError(String source, String playlistId) {

        Intent playlistManagerErrorIntent = new Intent();
        playlistManagerErrorIntent.setAction(BROADCAST_ERROR);
        playlistManagerErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Assume error status current!
        playlistManagerErrorIntent.putExtra(EXTRA_STATUS, this.status.name());

        // Broadcast source filename
        if (source != null) {
            playlistManagerErrorIntent.putExtra(EXTRA_FILENAME, source);
        }

        if (playlistId != null) {
            // Broadcast playlistId
            playlistManagerErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Filename and playlist id are only added when known, so receivers must handle either
        // being absent.
        broadcastManager.sendBroadcast(playlistManagerErrorIntent);
    }

    private void broadcastExpanded(Playlist expanded) {
        if (expanded != null) {

            // Notify handlers
            Intent expandedIntent = new Intent();

            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaces the static cache, so a following save intent writes the expanded playlist
            // rather than the loaded one.
            loadedPlaylist = expanded;

            // Only the id is sent; receivers fetch the playlist through getCurrentPlaylist.
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(expandedIntent);

        }
    }

    private void broadcastLoaded(Playlist loaded, String loadFilename) {
        if (loaded != null) {

            // Notify activities
            Intent loadedIntent = new Intent();

            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Caches the playlist before the broadcast is sent, so a receiver calling
            // getCurrentPlaylist already gets it.
            loadedPlaylist = loaded;

            loadedIntent.putExtra(EXTRA_FILENAME, loadFilename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
            broadcastManager.sendBroadcast(loadedIntent);

        }
    }

    private void broadcastNotLoaded(String fileName) {

        // Notify handlers
        Intent notLoadedIntent = new Intent();

        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status loadPlaylist left behind, explaining why nothing was loaded.
        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    /**
     * Holds whatever was last loaded, expanded or set, and is shared by every service instance in
     * the process.
     */
    static Playlist getCurrentPlaylist() {
        // Null until a playlist has been loaded
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper componentContext) {
        // Reads the persisted status, so it reflects the last value written, even by a service
        // instance that has since been destroyed.
        return (readStatus(componentContext) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper componentContext) {
        PlaylistStatus loadingStatus = readStatus(componentContext);
        // True during either of the two steps that fill the playlist cache.
        return (loadingStatus == PlaylistStatus.LOADING
                || loadingStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper componentContext) {
        PlaylistStatus loadingStatus = readStatus(componentContext);
        // Used to tell whether the cache or its file is being changed.
        return (loadingStatus == PlaylistStatus.SAVING
                || loadingStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before onHandleIntent runs, because every branch
        // broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

}
