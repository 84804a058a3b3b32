package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An {@link IntentService} subclass for handling asynchronous loading and
 * saving of the Playlist on a background service thread.
 * <p/>
 * PlaylistManager serialises multiple requests for playlist operations that are processed
 * in order on the background thread's queue.
 */
public class Audio604083_PlaylistManager extends IntentService {
    /**
     * Only the action and broadcast names start with this prefix. The EXTRA_ names leave out
     * "Audio604083.", so a prefix match never catches an extra key.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.";
    static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.action.CANCEL";
    static final String BCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BCAST_ERROR = "com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio604083.PlaylistManager";
    static final String STATUS_PREF = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a Cancel request and never cleared, so every later load or expand in this
     * service instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance and is shared with any code that calls
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio604083_PlaylistManager() {
        super("Audio604083_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the playlist from the given file. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audio604083_PlaylistManager.ACTION_LOAD, null, context, Audio604083_PlaylistManager.class);
        intent.putExtra(Audio604083_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audio604083_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);   // 0 turns off the age check
        return intent;
    }

    /**
     * Obtains the local broadcast manager used to report results.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any playlist loading or expanding when the service is destroyed.
     * If Save is in progress this is allowed to complete.
     */
    @Override
    public void onDestroy() {
        // The loader field is reused for writing in savePlaylist, so it is left alone while
        // saving. The expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Intercepts a Cancel request: marks the manager as cancelled, cancels any running
     * load or expansion and stops the service. The intent is then passed on to the
     * superclass method.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a Cancel takes
        // effect at once instead of waiting behind the running task.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // The Cancel intent is still passed on, but onHandleIntent has no branch for it, so it
        // does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the following asynchronous requests on the background service thread.
     * <p/>
     * ACTION_LOAD Preconditions: a non-empty filename parameter is supplied. Loads the playlist
     * from that file and broadcasts whether it was loaded.
     * <p/>
     * ACTION_EXPAND Preconditions: a current playlist exists. Adds the tracks from the given
     * string array resources, broadcasts the expanded playlist and optionally saves it.
     * If Cancel was requested, a "cancelled" status is broadcast instead.
     * <p/>
     * ACTION_SAVE Saves the current playlist to the given file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation so that readStatus callers see LOADING even when the
                // filename is then rejected.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is 86,400,000 ms, which is 24 hours.
                // createLoadIntent always passes 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Cancellation is checked after the load finishes, so a cancelled request
                    // reports CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                                    (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null)
                                broadcastPlaylistLoaded(fileName, playlist);
                        } else {
                            // The broadcast carries the status that loadPlaylist recorded:
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            broadcastPlaylistNotLoaded(fileName);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio604083_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Keeps the playlist as it was before expansion, because playlist is reassigned to
                // the expanded copy below.
                final Playlist sourcePlaylist = playlist;
                // Captured now so the error broadcasts below still carry the id after playlist has
                // been set to null.
                String playlistId = playlist.id;

                // resource ids default to 0 and saving after expanding defaults to off
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty name turns saving off here. A null name still lets saveAfter be
                // true, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfter = "".equals(saveFileName) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else {
                    if (playlist == null) {
                        playlist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {
                            // Stored in the field so that a Cancel or onDestroy on the main thread
                            // can reach it during addTracks.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if(expander != null) {
                                // All four ids must name existing string arrays. The default of 0
                                // is never a valid resource id, and getStringArray throws
                                // Resources.NotFoundException, which is not caught here.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the playback settings so the expanded playlist keeps the
                                // shuffle, repeat, auto-play and position of the current one.
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        }
                    }
                }
                // Checked first, so a cancel that arrives during addTracks overrides a
                // successfully built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist. This call happens before
                    // broadcastPlaylistExpanded replaces currentPlaylist.
                    AudioService.onPlaylistExpanded(playlist);
                    // broadcast the expanded playlist
                    if (playlist != null)
                        broadcastPlaylistExpanded(playlist);
                    // now save
                    if (saveAfter)
                        savePlaylist(playlist, saveFileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                Playlist playlist = Audio604083_PlaylistManager.getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
        }
    }

    /**
     * Loads the playlist from the given file, unless the file is older than maxAge
     * (a maxAge of 0 or less accepts a file of any age). The outcome is recorded as the status.
     *
     * @param fileName name of the playlist file
     * @param maxAge   maximum age of the file in milliseconds
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String fileName, final long maxAge) {
        Playlist playlist = null;

        // Assigned to the field so that a cancel from the main thread can mark this loader.
        if (null == (loader = new Playlist.PlaylistLoader())) {
            return null;
        } else {
            try {
                final long curTimeMillis = System.currentTimeMillis();

                loader.load(this, fileName);
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                else if (loader.isCancelled())
                    playlist = null;
                else {
                    final long fileTimeMillis = loader.timestamp;
                    final long ageMillis = curTimeMillis - fileTimeMillis;

                    // A negative age means the file timestamp lies in the future, and it counts as
                    // stale unless maxAge is 0 or less. Example: with a maxAge of 86,400,000 ms, a
                    // file 25 hours old is STALE.
                    if (maxAge <= 0 || (ageMillis >= 0 && ageMillis <= maxAge)) { // file is recent enough, so read it
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (java.io.FileNotFoundException e) {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     *
     * @param playlist the playlist to save
     * @param fileName name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, which is why onDestroy skips cancelling the loader while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
                catch (java.io.IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The status is persisted so other components can read it through readStatus. commit writes
     * synchronously on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(STATUS_PREF, status);
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPreferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((statusPreferences != null) && statusPreferences.contains(Audio604083_PlaylistManager.STATUS_PREF)) {
            String statusName = statusPreferences.getString(Audio604083_PlaylistManager.STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. Only writeStatusPref stores values under this key.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Makes the loaded playlist the current one and broadcasts that it was loaded.
     *
     * @param fileName name of the file it was loaded from
     * @param playlist the loaded playlist
     */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers calling getCurrentPlaylist see the new playlist.
        // LocalBroadcastManager delivers asynchronously on the main thread.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the kind of error apart by this status, so setStatus must always run
        // before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(final String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
