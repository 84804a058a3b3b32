/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches by action. Load reads a
 * file through a Playlist.PlaylistLoader and checks its age. Expand builds a new playlist from the
 * current one plus string-array resources using a Playlist.PlaylistExpander. Save writes the
 * current playlist through a loader. Every status change goes through setStatus, which also stores
 * it in SharedPreferences so the static isExpanding-style checks can read it from elsewhere, and
 * cancel requests arrive through onStartCommand on the main thread while the worker may be busy.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio603953_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance and outlives a destroyed service; it is replaced
     * only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing in this class clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value given to setStatus; broadcasts report its name, and
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander currently in use are kept in fields so onStartCommand and onDestroy
     * can cancel them from the main thread while the worker runs them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio603953.PlaylistManager.";
    /**
     * Preference file holding the single "STATUS" key written by saveStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio603953.PlaylistManager";
    static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public Audio603953_PlaylistManager() {
        super("Audio603953_PlaylistManager");
    }

    /**
     * Reads the persisted status so callers without a reference to the service can query it;
     * returns UNKNOWN when no status was ever stored, and valueOf throws IllegalArgumentException
     * if the stored text is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Create an intent that loads a {@link Playlist} from a file.
     *
     * @param context The context.
     * @param filename The name of the file to load the playlist from.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // the age limit is above zero; intents lacking the extra get a one-day limit instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603953_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Send a broadcast message indicating that an operation failed or was cancelled.
     */
    private void broadcastError(String filename, String playlistId) {
        // The status name lets receivers tell a failure from a cancellation; the filename and id
        // extras are added only when known, so receivers must allow for them being absent.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Send a broadcast message indicating that a playlist has been saved.
     */
    private void broadcastSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Return the current open playlist. Once a playlist is loaded, this value will persist until
     * a new playlist is loaded or expanded.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the shared playlist that ACTION_EXPAND reads and ACTION_SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the specified playlist to the filesystem.
     *
     * @param playlist The playlist.
     * @param filename The name of the file to save it in.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, such as ACTION_SAVE before anything was loaded, or a null or empty
        // filename fails immediately with ERROR_SAVING and no file access.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Storing the save loader in the field lets onDestroy see it; onDestroy skips cancelling
        // while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        boolean errorSaving = false;
        try {
            // Any IOException from the write becomes ERROR_SAVING plus an error broadcast; only a
            // write that returns normally reaches SAVED.
            loader.save(this, filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            errorSaving = true;
        }

        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
    }

    /**
     * Save the specified status to permanent storage.
     *
     * @param key The SharedPreferences key.
     * @param status The status.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // commit writes synchronously, so the status is on disk before setStatus returns and a
        // readStatus call made right after sees it.
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Set the current status for this Service and save it.
     *
     * @param status The status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated before persisting, so broadcasts built afterwards in this thread
        // use the new value.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Return true if the playlist manager is currently loading or expanding a playlist.
     *
     * @param context The context.
     *
     * @return true if the playlist manager is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Uses the persisted value, so it reflects the last status stored by any instance, not
        // only a running one.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if the playlist manager is currently expanding a playlist.
     *
     * @param context The context.
     *
     * @return true if the playlist manager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if the playlist manager is currently saving or expanding a playlist.
     *
     * @param context The context.
     *
     * @return true if the playlist manager is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any onHandleIntent call; all result broadcasts go through this local
        // manager and stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone; a load loader still pending or running
        // is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // An expander still pending or running is cancelled so the expand branch reports
        // CANCELLED_EXPANDING if it checks afterwards.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default limit is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms;
                // createLoadIntent always supplies 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist _currentPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel that arrived during loading discards the result even if reading
                // succeeded, overwriting FRESH with CANCELLED_LOADING;
                // AudioService.onPlaylistLoaded has already been called by then.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Status stays FRESH from loadPlaylist; the shared playlist is replaced before the
                // broadcast so receivers calling getCurrentPlaylist get the new one.
                if (_currentPlaylist != null) {

                    if (_currentPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = _currentPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, _currentPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    return;
                }

                // If the file is missing or stale, notify the UI.
                Intent broadcastIntent = new Intent();
                // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot keeps this run on one playlist even if setCurrentPlaylist is
                // called meanwhile.
                final Playlist _currentPlaylist = currentPlaylist;
                if (_currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = _currentPlaylist.id;

                // Missing ids default to 0, and getStringArray throws Resources.NotFoundException
                // for an id that names no array.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving; a null filename passes this test, so with the
                // flag set savePlaylist receives null and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // Checked before the expander is built, so a cancel that arrived earlier costs no
                // resource reads.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, _currentPlaylist.id);
                    return;
                } else if (_currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(
                                _currentPlaylist.id, _currentPlaylist.name);
                        if (expander != null) {
                            String[] libFilenames = res.getStringArray(filesResId);
                            String[] libTitles = res.getStringArray(titlesResId);
                            String[] libDescriptions = res.getStringArray(descriptionsResId);
                            String[] libTrackTypes = res.getStringArray(trackTypesResId);

                            // Add tracks from app library to a playlist and return.
                            expander.description = _currentPlaylist.description;
                            expander.imageUrl = _currentPlaylist.imageUrl;
                            expander.author = _currentPlaylist.author;
                            expander.album = _currentPlaylist.album;
                            expandedPlaylist = expander.expand(libFilenames, libTitles, libDescriptions,
                                    libTrackTypes).build();
                        }
                    }
                }

                // A cancel during expansion discards the expanded playlist, and the current
                // playlist is left unchanged.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, _currentPlaylist.id);
                    return;
                }

                if (expandedPlaylist != null) {
                    // AudioService gets the result while currentPlaylist still holds the
                    // unexpanded playlist; status then moves on to SAVING and SAVED or
                    // ERROR_SAVING if saving follows.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, and it is called before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast so receivers see the expanded playlist
                        // through getCurrentPlaylist.
                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save sends its own PLAYLIST_SAVED or ERROR broadcast after
                    // PLAYLIST_EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    // Reached when the expander returned no playlist or resources were
                    // unavailable; the id from before expansion identifies which playlist failed.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none loaded savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Returns null on stale, failed, cancelled, missing or unreadable files; the status it leaves
     * (STALE, ERROR_LOADING, NOT_FOUND, or LOADING when cancelled) tells them apart for the
     * NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist _currentPlaylist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request, not from when the file was read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here; onHandleIntent's cancellation check then
                // records CANCELLED_LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long age = now - loader.timestamp;
                        // With a limit of 86,400,000 ms and a timestamp 90,000,000 ms before now,
                        // age exceeds the limit and the file is STALE; a timestamp in the future
                        // gives a negative age, which also counts as stale, and a limit of 0 skips
                        // the test.
                        if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                        // The playlist is read only after the age check passes, and AudioService
                        // is told before onHandleIntent decides whether to keep it.
                        _currentPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(_currentPlaylist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException ex) {
                // The file does not exist.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                // Other read errors map to ERROR_LOADING, distinct from NOT_FOUND for a missing
                // file.
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return _currentPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the cancel intent arrives, before it is
            // queued, so it can reach the operation that is running on the worker thread right
            // now.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation for any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it when
        // it comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
