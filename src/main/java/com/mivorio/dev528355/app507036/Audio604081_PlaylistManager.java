/*
 * A background service that loads, expands and saves one shared playlist, handling one request
 * intent at a time on a worker thread. Callers send intents whose action picks a branch in
 * onHandleIntent, which calls loadPlaylist, the inline expand code or savePlaylist and reports
 * results as local broadcasts. Each step goes through setStatus, which stores a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static readStatus and is*
 * helpers can query progress from any ContextWrapper. The last loaded or expanded playlist sits in
 * a static field shared through getCurrentPlaylist and setCurrentPlaylist. Cancel intents take
 * effect in onStartCommand on the main thread, before the queued work reaches them.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio604081_PlaylistManager extends IntentService {

	/**
	 * Actions and extras use different prefixes: only the action prefix contains the
	 * "Audio604081." segment, so keys must be built from these constants, not from one shared
	 * prefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio604081.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.";
	
    // Intent actions 
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Request actions dispatched by onHandleIntent; CANCEL is also acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX +"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX +"action.CANCEL";

    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
     * app process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX +"broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX +"broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX +"broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Error broadcasts carry EXTRA_STATUS naming the failed PlaylistStatus, plus the filename or
     * playlist id when one is known.
     */
    private static final String ACTION_ERROR = ACTION_PREFIX +"broadcast.ERROR";

    // Intent extras
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    /**
     * Maximum playlist age in milliseconds; a value of 0 or less turns off the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of string arrays used by ACTION_EXPAND; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when EXTRA_FILENAME is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance and is shared with the static accessors; it is
     * replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * the worker thread is still using them.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the status; setStatus writes the same value to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on a cancel intent and read by the load and expand branches; this
     * class never sets it back to false.
     */
    private volatile boolean cancelRequested;
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio604081_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Audio604081_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that makes this service load a playlist of items from a file.
     * If the service is already performing a task this action will be queued.
     * @param context The calling context.
     * @param fileAssetLocation The file asset that contains the playlist
     */
    static Intent createLoadIntent(Context context, String fileAssetLocation) {
        // Explicit intent that targets this service class, carrying ACTION_LOAD.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604081_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileAssetLocation);
        // Always load from asset location first
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only if the load finished without cancel or failure and is within
     * maxAgeMillis, otherwise null. Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or is
     * left unchanged after a cancelled load.
     */
    private Playlist loadPlaylist(final String fileAssetLocation, final long maxAgeMillis) {
        // A new loader for each call replaces the previous one, so a cancel in onStartCommand or
        // onDestroy reaches only the latest load.
        playlistLoader = new PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            PlaylistStatus loadErrorStatus = null;
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request to the loader's timestamp.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileAssetLocation);

                // Only succeed if loading completed
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Cancelled or failed: nothing to return
                    if (playlistLoader.hasFailed()) {
                        loadErrorStatus = PlaylistStatus.ERROR_LOADING;
                    }
                } else {
                    long ageMillis = now - playlistLoader.timestamp;
                    // Example: now 10,000, timestamp 4,000 gives an age of 6,000, and with
                    // maxAgeMillis 5,000 the result is STALE and nothing is read. A negative age
                    // (timestamp ahead of now) also counts as stale, but only while the check is
                    // on; createLoadIntent passes 0, so those loads never go stale.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only after the freshness check passes, and
                        // AudioService is told before onHandleIntent checks for cancellation.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Inform all services that the playlist has been loaded
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and must be caught first to
                // report NOT_FOUND instead of ERROR_LOADING.
                loadErrorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadErrorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // A cancelled load sets no error status, so the status stays LOADING as set by
            // onHandleIntent.
            if (loadErrorStatus != null) {
                setStatus(loadErrorStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the same preferences file and key that saveStatusPreference writes, so it works
     * without a running service. A missing key yields UNKNOWN; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev528355.app507036.Audio604081.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusStr = preferences.getString("STATUS", currentStatus.name());
            currentStatus = PlaylistStatus.valueOf(statusStr);
        }

        return currentStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the playlist that later ACTION_EXPAND and ACTION_SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty name; otherwise it falls through to
     * ERROR_SAVING. For example, a null name skips the save and sends an error broadcast without
     * EXTRA_FILENAME.
     */
    private void savePlaylist(final Playlist playlist, final String fileAssetName) {
        // If a playlist is held by PlaylistManager and a filename has been provided
        if (playlist != null && fileAssetName != null && !"".equals(fileAssetName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader; because status is SAVING here, onDestroy leaves this loader
            // running.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                boolean savedPlaylist = false;
                try {
                    playlistLoader.save(this, fileAssetName);
                    savedPlaylist = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (savedPlaylist) {
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileAssetName);
                    // Returning here skips the error path below.
                    return;
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileAssetName, null);
    }

    /**
     * Writing both the field and preferences keeps the worker and the static readers in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Also save this status in SharePreferences for retrieval
        // later from an activity
        saveStatusPreference("STATUS", status);

    }

    private void broadcastPlaylistSaved(String fileAssetName) {
        // Respond that we have been saved
        Intent respIntent = new Intent();
        respIntent.setAction(ACTION_PLAYLIST_SAVED);
        respIntent.addCategory(Intent.CATEGORY_DEFAULT);
        respIntent.putExtra(EXTRA_FILENAME, fileAssetName);
        broadcastManager.sendBroadcast(respIntent);
    }

    /**
     * commit() writes on the calling worker thread and returns after the write, so a readStatus
     * call made afterwards sees the new value.
     */
    private void saveStatusPreference(String preferenceName, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev528355.app507036.Audio604081.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(preferenceName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status field is read when the intent is built, so callers must call setStatus first.
     */
    private void broadcastError(String fileAssetName, String playlistId) {
        Intent respIntent = new Intent();
        respIntent.setAction(ACTION_ERROR);
        respIntent.addCategory(Intent.CATEGORY_DEFAULT);
        respIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileAssetName != null) {
            respIntent.putExtra(EXTRA_FILENAME, fileAssetName);
        }
        if (playlistId != null) {
            respIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(respIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, it uses the stored preference, not the field, so it reflects the
     * last status written even after the service is destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean result = status == PlaylistStatus.EXPANDING;

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before delivering any intent, so the manager exists before
        // the first broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're not currently saving, cancel any operations
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileAssetLocation = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day, 86,400,000 ms, used when the extra is absent;
                // createLoadIntent always sets 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

                // A null or empty name fails before any loader is created.
                if (fileAssetLocation == null || "".equals(fileAssetLocation)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileAssetLocation, null);
                    return;
                } else {
                    Playlist newPlaylist = loadPlaylist(fileAssetLocation, maxAgeMillis);
                    // If not cancelled
                    if (!cancelRequested && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // Null means loadPlaylist stopped early; the stored status says why.
                        if (newPlaylist != null) {
                            // Respond that we have been loaded
                            if (newPlaylist != null) {
                                Intent respIntent = new Intent();
                                respIntent.setAction(ACTION_PLAYLIST_LOADED);
                                respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on success, so readers keep the
                                // previous playlist until then.
                                currentPlaylist = newPlaylist;
                                respIntent.putExtra(EXTRA_FILENAME, fileAssetLocation);
                                respIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(respIntent);
                            }
                        } else {

                            Intent respIntent = new Intent();
                            respIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Says why nothing was returned: STALE, NOT_FOUND or ERROR_LOADING.
                            respIntent.putExtra(EXTRA_STATUS, status.name());
                            respIntent.putExtra(EXTRA_FILENAME, fileAssetLocation);
                            broadcastManager.sendBroadcast(respIntent);
                        }
                    } else {
                        // Overrides whatever loadPlaylist set, even FRESH, although
                        // AudioService.onPlaylistLoaded may already have been called inside
                        // loadPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileAssetLocation,null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // If a current playlist exists
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.id;
                    // With a missing extra the id is 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving can be requested
                    // with no name; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;

                    // The cancel flag is checked only once, before expansion starts; later cancels
                    // reach the work through playlistExpander.cancel().
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {

                        // Expand playlist providing resources with strings that represent
                        // the tracks to expand to
                        Resources resources = getResources();
                        if (resources != null) {

                            // A new expander for each request becomes the target of cancellation
                            // in onStartCommand and onDestroy.
                            playlistExpander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

                            if (playlistExpander != null) {
                                String[] filesToExpand = resources.getStringArray(filesResId);
                                String[] titlesToDisplay = resources.getStringArray(titlesResId);
                                String[] descriptionsToDisplay = resources.getStringArray(descriptionsResId);
                                String[] trackTypeToDisplay = resources.getStringArray(trackTypesResId);

                                // Inherit from existing playlist
                                playlistExpander.author = originalPlaylist.author;
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.title = originalPlaylist.title;
                                playlistExpander.imageUrl = originalPlaylist.imageUrl;

                                // expand returns an expander whose build() produces the new
                                // playlist.
                                PlaylistExpander manualExpander =
                                        playlistExpander.expand(filesToExpand, titlesToDisplay, descriptionsToDisplay, trackTypeToDisplay);

                                newPlaylist = manualExpander.build();
                            }
                        }
                    }

                    // If not cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (newPlaylist != null) {
                            // Order: EXPANDED, notify AudioService, broadcast, then an optional
                            // save that moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Inform all services that the playlist has been expanded
                            AudioService.onPlaylistExpanded(newPlaylist);

                            // Respond that we have been expanded
                            if (newPlaylist != null) {
                                Intent respIntent = new Intent();
                                respIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                respIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(respIntent);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            // Reached when no playlist was built and no cancel was seen, for
                            // example when getResources returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself and checks the playlist and filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, so a cancel takes effect while a long job is still
            // running on the worker, instead of waiting in the queue behind it. stopSelf() then
            // leads to onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelRequested = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // super queues every intent, cancel ones included, and onHandleIntent does nothing for
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
