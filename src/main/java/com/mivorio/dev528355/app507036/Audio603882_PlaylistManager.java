/*
 * Runs playlist work on a background worker thread: it loads a saved playlist file with an
 * optional age limit, expands the current playlist from four string-array resources, and saves a
 * playlist to a file. Each request moves through a status that is kept in a field and committed to
 * private SharedPreferences, so static helpers such as isExpanding can check progress from any
 * component. Results go out as local broadcasts, and the last playlist that was loaded or expanded
 * is kept in a static field shared with callers. A cancel request is caught in onStartCommand on
 * the main thread, which flags the service and stops the loader and expander.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev528355.app507036.Playlist.PlaylistExpander;
import com.mivorio.dev528355.app507036.Playlist.PlaylistLoader;
import com.mivorio.dev528355.app507036.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, it handles intents one at a time in arrival order, so a SAVE or EXPAND sent
 * after a LOAD sees the playlist that the load stored.
 */
public class Audio603882_PlaylistManager extends IntentService {

    public static final String KEY_PREFIX = "com.mivorio.dev528355.app507036.Audio603882.PlaylistManager.";

    public static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
     * ERROR carries the status name in EXTRA_STATUS, plus the filename or playlist id when one is
     * known.
     */
    public static final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Playlist most recently loaded or expanded by this service, shared with its callers.
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * setStatus keeps it in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save. onStartCommand and onDestroy run on the main thread and may
     * mark it cancelled while the worker is still using it.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL request and never cleared, so once set, every later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";

    /**
     * When this extra is absent, onHandleIntent uses 86400000 ms, which is 24 hours. A value of 0
     * or less turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * A save follows only when EXTRA_FILENAME is not empty. If the filename is missing, that save
     * reports ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";

    /**
     * Resource ids of the string arrays read during EXPAND. Each one defaults to 0 when absent.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public Audio603882_PlaylistManager() {
        super("Audio603882_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent aimed at this service. The caller still has to start the
     * service with it.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603882_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist read from filename, or null, and records why. The status becomes
     * NOT_FOUND for a missing file, ERROR_LOADING for a failed or throwing load, STALE when the
     * file is too old, and FRESH on success. A cancelled load returns null without changing the
     * status, which leaves onHandleIntent to set CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist;

        loader = new PlaylistLoader();

        if (loader == null) {
            playlist = null;
        }
        else {
            try {

                // Record current time, used to work out the age of the playlist file.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }

                }
                else {

                    // Calculate age of playlist file.
                    final long age = now - loader.timestamp;
                    // An age below zero means the file's timestamp lies in the future, and that is
                    // also treated as stale. For example, with the 86400000 default and a file
                    // written 90000000 ms ago, the age exceeds the limit and the result is STALE.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        // Don't delete the file here - just report.
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent updates currentPlaylist and
                        // sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, separate from the ERROR_LOADING
                // used for other I/O failures.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last committed by saveStatus, and works from any component without a
     * service instance. Returns UNKNOWN when nothing has been stored yet. valueOf turns the stored
     * enum name back into its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status;
        status = PlaylistStatus.UNKNOWN;
        // Must name the same preference file as saveStatus, or a status written there would never
        // be seen here.
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev528355.app507036.Audio603882.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Lets callers seed the playlist that a later EXPAND or SAVE request works on. Because the
     * field is static, every instance of the service shares it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success, sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException sets ERROR_SAVING and broadcasts ERROR with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean success;

        if (playlist == null || filename == null || "".equals(filename)) {
            success = false;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is kept in the field so a cancel arriving on the main thread can reach
            // it. onDestroy leaves it alone while the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            else {
                try {
                    loader.save(this, filename);
                    success = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        }

        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory copy first, because broadcastError reads the field, then persists the
     * value for the static checks.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev528355.app507036.Audio603882.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * Callers must set the failure status before calling, since EXTRA_STATUS carries the current
     * value of the status field. The filename and playlistId are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();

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
     * These checks read the persisted status rather than the field. They report the last stored
     * status, not whether the service is actually running.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result;
        result = (readStatus(context) == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        final boolean result;

        result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        final boolean result;

        result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

        return result;

    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled through the loader, but a running or pending
        // expander always is.
        if (status != PlaylistStatus.SAVING) {

            // NB just to make sure that any thread created for use by loader is stopped.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = LoaderState.CANCELLED;
            }
        }

        // NB just to make sure that any thread created for use by expander is stopped.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always passes 0 here, so the 24-hour default applies only to
                // LOAD intents that lack this extra.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                final Playlist playlist;
                if (filename == null || "".equals(filename)) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any cancellation, including a CANCEL flag set on the main thread during the
                    // load, overrides the load's own status. The result is CANCELLED_LOADING and
                    // an ERROR broadcast, even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers that call
                                // getCurrentPlaylist get this playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status that loadPlaylist set, such as STALE or
                            // NOT_FOUND, so receivers can tell why nothing loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Works on the current playlist, which must already have been set by a LOAD or by
                // setCurrentPlaylist. Otherwise the request ends with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final Resources resources;
                    final Playlist expandedPlaylist;
                    final String[] files;
                    final String[] titles;
                    final String[] descriptions;
                    final String[] trackTypes;
                    final String currentPlaylistId;
                    final String saveFileName;
                    final boolean saveFile;

                    currentPlaylistId = unexpandedPlaylist.id;
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and the save that follows then reports
                    // ERROR_SAVING.
                    saveFile = (!"".equals(saveFileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel received before this point ends the request here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        expandedPlaylist = null;
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else {
                        if (unexpandedPlaylist == null) {
                            expandedPlaylist = null;
                        } else {
                            resources = getResources();

                            if (resources == null) {
                                expandedPlaylist = null;
                            } else {
                                // Kept in the field so that a CANCEL or onDestroy can stop it
                                // while expand runs.
                                expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                                if (expander == null) {
                                    expandedPlaylist = null;
                                } else {
                                    // All four arrays are read in full before expanding. A
                                    // resource id of 0, or one that names no string array, makes
                                    // getStringArray throw Resources.NotFoundException.
                                    files = resources.getStringArray(fileResId);
                                    titles = resources.getStringArray(titleResId);
                                    descriptions = resources.getStringArray(descriptionResId);
                                    trackTypes = resources.getStringArray(trackTypeResId);

                                    final PlaylistExpander playlistExpander = expander;
                                    playlistExpander.description = unexpandedPlaylist.description;
                                    playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
                                    playlistExpander.author = unexpandedPlaylist.author;
                                    playlistExpander.album = unexpandedPlaylist.album;

                                    // Expansion and build run on this worker thread. The expander
                                    // has first been given the unexpanded playlist's id, title,
                                    // description, image URL, author and album.
                                    expandedPlaylist = playlistExpander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // A cancel during expansion takes precedence over any result, and no save
                    // follows.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                        else {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so receivers read the expanded
                                // playlist, as AudioService above does.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast. It overwrites the status
                            // with SAVED or ERROR_SAVING and sends its own broadcast.
                            if (saveFile) {
                                savePlaylist(expandedPlaylist, saveFileName);
                            }
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this intent is handled, including one
                // stored by an EXPAND queued earlier.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = Audio603882_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do, handled by onStartCommand() method.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before the intent is queued for
        // onHandleIntent. This lets a CANCEL take effect while earlier work is still running.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (action != null) {
                if (ACTION_CANCEL.equals(action)) {
                    cancelled = true;
                    // NB just to make sure that any thread created for use by loader is stopped.
                    if (loader != null) {
                        loader.state = LoaderState.CANCELLED;
                    }
                    // NB just to make sure that any thread created for use by expander is stopped.
                    if (expander != null) {
                        expander.cancel();
                    }
                    // Stopping the service leads to onDestroy, which repeats the cancellation of
                    // the loader and expander.
                    stopSelf();
                }
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
