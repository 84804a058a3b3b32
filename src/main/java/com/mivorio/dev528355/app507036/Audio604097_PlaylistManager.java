/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker, driven
 * by LOAD, EXPAND and SAVE intents, while a CANCEL intent is acted on as soon as it arrives. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static readStatus helpers can report progress to other components. A successfully loaded or
 * expanded playlist is kept in a static field that later EXPAND and SAVE requests read, and each
 * outcome is announced through LocalBroadcastManager. Receivers get only the file name, playlist
 * id and status, and fetch the playlist itself through getCurrentPlaylist.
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

public class Audio604097_PlaylistManager extends IntentService {
    /**
     * Returned by getActionPrefix.
     */
    public static final String PREFS_KEY_PREFIX = "com.mivorio.dev528355.app507036.Audio604097.PlaylistManager.";

    /**
     * LOAD, EXPAND and SAVE are queued and handled by onHandleIntent; CANCEL is acted on in
     * onStartCommand so it does not wait behind a running job.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio604097.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio604097.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio604097.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio604097.PlaylistManager.action.CANCEL";

    /**
     * All broadcasts are sent locally with CATEGORY_DEFAULT; NOT_LOADED and ERROR carry the status
     * name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev528355.app507036.Audio604097.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev528355.app507036.Audio604097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev528355.app507036.Audio604097.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev528355.app507036.Audio604097.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev528355.app507036.Audio604097.PlaylistManager.broadcast.ERROR";

    /**
     * These keys are read from incoming intents, and FILENAME, PLAYLIST_ID and STATUS are also
     * reused as keys on outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Key inside the preferences file that both readStatus and saveStatus open by the same name.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Shared by every instance and by callers of getCurrentPlaylist/setCurrentPlaylist; it is
     * replaced after a successful load or expand, and SAVE writes whatever it holds.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Without the max-age extra, onHandleIntent falls back to one day, so this factory sets 0
     * explicitly to turn the age check off.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio604097_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);

        /* A max age of 0 means the playlist is never considered stale. */
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context
     * without a running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                contextWrapper.getSharedPreferences("com.mivorio.dev528355.app507036.Audio604097.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFS_STATUS))
                status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, before any intent reaches onHandleIntent or a broadcast helper.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio604097_PlaylistManager() {
        super("Audio604097_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public static String getActionPrefix() {
        return PREFS_KEY_PREFIX;
    }

    /**
     * A CANCEL intent is still passed to super and queued, but onHandleIntent has no branch for
     * it, so it does nothing there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // The loader is cancelled by writing its state directly, the expander through
                // cancel(); both are polled by the worker-side code.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the saving loader (see savePlaylist), so it is left
        // running to let the write finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any checks so isLoadingOrExpanding reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback is 1000 * 60 * 60 * 24 = 86,400,000 ms; a value of 0 or less
                // disables the age check in loadPlaylist.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // A null name gives an error broadcast with no FILENAME extra, since
                // broadcastError skips null values.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);

                    return;
                }

                // This local shadows the static field, which is why the static one is assigned
                // through the class name below.
                Playlist loadedPlaylist =
                        loadPlaylist(playlistFileName, maxAgeMillisecs);

                // Report cancellation instead of the result.
                if (cancelled || (loader != null && loader.isCancelled() == true) ||
                        (expander != null && expander.isCancelled() == true))
                {
                    // This overwrites the FRESH or STALE status loadPlaylist set, and a playlist
                    // already passed to AudioService is not stored in the static field.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);

                    return;
                }

                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        Audio604097_PlaylistManager.loadedPlaylist = loadedPlaylist;

                        loadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        // Only the id is broadcast; receivers read the playlist itself through
                        // getCurrentPlaylist.
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    // A null result still has a status: STALE, NOT_FOUND or ERROR_LOADING from
                    // loadPlaylist.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);

                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the static playlist, so it needs a prior successful LOAD or a
                // call to setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist loadedPlaylist = Audio604097_PlaylistManager.loadedPlaylist;

                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Both arguments are null, so the error broadcast carries only the status.
                    broadcastError(null, null);

                    return;
                }

                String playlistId = loadedPlaylist.id;

                // A missing extra leaves the id at 0, which is not a valid resource id, so
                // getStringArray would throw; callers must supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off; a null name still reads the flag, and
                // savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(fileName) ?
                        false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any expansion work starts; a cancel arriving later is caught
                // through expander.isCancelled().
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);

                    return;
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs so CANCEL or onDestroy can reach
                        // it on the main thread mid-expansion.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (expander != null) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the loaded playlist so the expanded playlist
                            // keeps it.
                            expander.author = loadedPlaylist.author;
                            expander.imageUrl = loadedPlaylist.imageUrl;
                            expander.description = loadedPlaylist.description;
                            expander.link = loadedPlaylist.link;
                            // The four arrays are passed to expand side by side, followed by
                            // build.
                            expandedPlaylist = expander.expand(fileNames, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // Report cancellation instead of the result.
                if( expander != null && expander.isCancelled() == true )
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist. The shared
                    // field is replaced just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio604097_PlaylistManager.loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Runs after the expanded broadcast; savePlaylist then moves status from
                    // EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, fileName);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves the static playlist; if none is loaded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Returns the playlist only when it is fresh, leaving status FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, or LOADING when the loader was cancelled without failing.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so time spent loading does not count towards the
                // playlist's age.
                long currentTime = System.currentTimeMillis();

                loader.load(this, playlistFileName);

                if (loader.isCancelled() == false && loader.hasFailed() == false) {
                    long ageMillisecs = currentTime - loader.timestamp;
                    // Example: with a one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms
                    // old is STALE; a timestamp in the future gives a negative age and is also
                    // STALE unless the limit is 0 or less.
                    if (maxAgeMillisecs <= 0 ||
                            (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
                    {
                        loadedPlaylist = loader.read(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it can receive a playlist the service then reports as
                        // cancelled.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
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

        return loadedPlaylist;
    }

    /**
     * Wraps the playlist in a new loader for writing, then reports either a saved broadcast or an
     * error carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        boolean savedPlaylist = false;

        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field is what lets onDestroy see the SAVING status and leave
            // this write alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFileName);

                    setStatus(PlaylistStatus.SAVED);
                    savedPlaylist = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (savedPlaylist)
            broadcastPlaylistSaved(playlistFileName);
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * Keeps the in-memory status used by broadcasts and the persisted one used by readStatus in
     * step.
     */
    private void setStatus(PlaylistStatus newValue) {
        status = newValue;

        saveStatus(PREFS_STATUS, newValue);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app507036.Audio604097.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns; its result is not checked.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The current status tells receivers which step failed, for example ERROR_SAVING against
     * CANCELLED_EXPANDING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(errorIntent);
    }
}
