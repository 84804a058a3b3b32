/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once in onStartCommand. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so static helpers such as
 * isLoadingOrExpanding can check progress from other components. The latest loaded or expanded
 * playlist sits in a static field that getCurrentPlaylist and setCurrentPlaylist also reach.
 * Expand and save both work from that field, so a playlist must be loaded or set before either
 * runs. Results go out as local broadcasts carrying the file name, the playlist ID or the status,
 * and AudioService is told about each loaded or expanded playlist before the broadcast.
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

public class Audio604118_PlaylistManager extends IntentService {

    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
     * broadcast read it, so the status has to be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field, not a local, so onStartCommand and onDestroy can cancel a load or save that
     * is running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives this service instance. A later EXPAND or SAVE request, or a
     * caller of getCurrentPlaylist, reads whatever was stored here last.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL request and never cleared, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    public Audio604118_PlaylistManager() {
        super("Audio604118_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file name. Passing it to startService queues it behind
     * any request already being handled.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio604118_PlaylistManager.class);
        i.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, playlistFileName);
        // A zero max age means the loaded playlist is never treated as stale
        i.putExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }

    /**
     * Name of the private preferences file that holds the persisted status under the STATUS key.
     */
    private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio604118.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_MANAGER_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preference key for the persisted status. The value is the enum constant's name(), which
     * readStatus turns back with valueOf.
     */
    static final String STATUS = "STATUS";

    /**
     * Returns null when the file is missing or stale, on an I/O error, or when the loader was
     * cancelled or failed. On cancel the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSecs) {
        // Gets the result from the loader in two steps. load reads the stored timestamp and state,
        // then read builds the Playlist only when the age check passes.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        // Attempt to load the playlist from the given file
        if (loader != null) {
            try {
                // The time is taken before load runs, so the age is measured from when the request
                // began. With a max age of 86400000 and a stored timestamp 90000000 ms older than
                // now, lastAge is 90000000, which exceeds the max age, so the status becomes
                // STALE. A timestamp later than now gives a negative age and also counts as STALE.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastAge = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0 && (lastAge < 0 || lastAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);    // The stored playlist is too old to be used
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // loadedPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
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
     * Returns UNKNOWN when nothing has been stored yet. The value is whatever status was committed
     * last, and it stays in preferences after the service stops. valueOf throws
     * IllegalArgumentException for a string that names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS) != false) {
            String statusString = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Every ACTION_ and BROADCAST_ string in this class begins with this prefix, so callers can
     * use it to match this service's actions.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests and getCurrentPlaylist use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null playlist, or a null or empty file name, skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && playlistFileName != null && (!"".equals(playlistFileName))) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one that wraps the playlist. While the status is
            // SAVING, onDestroy leaves it alone so a save is not cut short.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this,playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFileName);
                // Returning here keeps a successful save from reaching the ERROR_SAVING step
                // below. An IOException falls through to it instead.
                return;
            } catch (IOException e) {
                 e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        // Writes the status to the field and to preferences, so the worker thread and other
        // components see the same value.
        status = playlistStatus;
        putStatus(STATUS, playlistStatus);
    }

    private void broadcastSaved(String playlistFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new status.
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status the caller set just before, such as ERROR_SAVING or
        // CANCELLED_EXPANDING, so receivers can tell which step failed.
        broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
        if (playlistFileName != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * The status comes from preferences, not from a running instance, so it reflects the last
     * committed state even when no request is active.
     */
    static boolean isExpanding(ContextWrapper context) {
        // The status is read from the shared preferences written by the service
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // The status is read from the shared preferences written by the service
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also reads the persisted status. SAVING is set by both SAVE requests and saves done after an
     * expansion.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Cancels a pending or running load when the service is destroyed. A save in progress is
        // left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
                // Defaults to a maximum age of one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 86400000L);
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);    // Can't load without a filename
                    broadcastError(playlistFileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistFileName, maxAgeMilliSecs);
                // Cancellation is checked after loadPlaylist returns, because a CANCEL request can
                // arrive while the loader runs. A cancelled load gets an error broadcast, not a
                // not-loaded one.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                } else if (playlist != null) {
                    // Send a broadcast about the loaded playlist, or a not-loaded broadcast on failure
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        Audio604118_PlaylistManager.loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, playlistFileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared playlist. If nothing has been loaded or
                // set, the request ends with ERROR_EXPANDING.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The playlist being processed is identified by its ID
                String playlistId = sourcePlaylist.id;
                // Each ID defaults to 0 when the extra is missing. getStringArray throws
                // Resources.NotFoundException for an ID with no string array, so every resource
                // extra must name a real array.
                int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
                String playlistFileName = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
                // A null file name passes the empty-string test. With the flag set, savePlaylist
                // then reports ERROR_SAVING instead of saving.
                boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // Expand the playlist, as long as it wasn't cancelled in the interim...
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander copies the source playlist's id, name, author, image,
                        // description and album. The tracks come from the four resource arrays.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypesSchemesPrefixes = resources.getStringArray(trackTypesResId);
                            expander.author = sourcePlaylist.author;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.description = sourcePlaylist.description;
                            expander.album = sourcePlaylist.album;
                            playlist = expander.expand(files, titles, descriptions, trackTypesSchemesPrefixes).build();
                        }
                    }
                }
                // The expander can be cancelled from onStartCommand while expand runs, so this
                // check comes before any success handling.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // Send a broadcast about the expanded playlist, or an error broadcast on failure
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, whose ID the broadcast
                    // carries.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a following SAVE
                        // request writes the expanded version.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // A save here moves the status on to SAVING and then to SAVED or ERROR_SAVING,
                    // so EXPANDED does not remain the final persisted status.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, playlistFileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING
                // when no playlist has been loaded.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker thread is still busy with an earlier request.
        if (intent != null ) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                      // Marking the loader state directly is what load and the check in
                      // onHandleIntent detect as a cancelled load.
                      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy. The CANCEL intent
                // is still passed to super below and later reaches onHandleIntent, which does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
