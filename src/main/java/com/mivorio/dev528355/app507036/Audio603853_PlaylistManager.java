/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying the file name, the playlist id or a
 * status name. Each step records a PlaylistStatus both in the status field and in private
 * SharedPreferences under STATUS_KEY, so readStatus and the isXxx helpers can query progress from
 * any ContextWrapper without binding to the service. The static currentPlaylist is the shared
 * handoff: a successful load or expand replaces it, and expand and save read it, so a playlist has
 * to be loaded before an expand or save request can succeed. Cancel requests are acted on in
 * onStartCommand on the main thread, which sets the volatile cancelled flag and cancels the live
 * loader and expander; the worker checks these after its steps.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audio603853_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader or saver currently at work, replaced on each load and save; onStartCommand and
     * onDestroy read it from the main thread while the worker writes it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Static, so it is shared by every instance of the service in the process and by the static
     * getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a cancel request on the main thread; the worker reads it after a load and before an
     * expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistExpander expander;

    private static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio603853.PlaylistManager.action.LOAD";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, used as the max age when a load intent carries no
     * EXTRA_MAX_AGE.
     */
    private static final int DURATION_THRESHOLD = 1000 * 60 * 60 * 24;//1 day in milliseconds

    /**
     * Name of the preferences file that both writeStatus and readStatus use, so the status can be
     * read from outside the service.
     */
    static final String PREFS = "com.mivorio.dev528355.app507036.Audio603853.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";



    /**
     * Creates an intent that loads the given playlist file without checking
     * its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit intent aimed at this service; a max age of 0 makes loadPlaylist accept a
        // playlist whatever its timestamp.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603853_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public Audio603853_PlaylistManager() {
        super("Audio603853_PlaylistManager");
    }

    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev528355.app507036.Audio603853.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio603853.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio603853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio603853.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here; every broadcast helper below sends through it.
        broadcaster=LocalBroadcastManager.getInstance(this);
    }
    /**
     * Returns UNKNOWN when the preferences or the key are absent; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs!=null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the committed status rather than the field, so it works from any component holding a
     * ContextWrapper.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus==PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus==PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the leading part of the action and broadcast action strings defined in this class.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app507036.Audio603853.PlaylistManager.";
    }

    private static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio603853.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio603853.PlaylistManager.action.SAVE";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio603853.PlaylistManager.action.CANCEL";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * Returns a playlist only when the file loads and its age passes the check. Example with
     * maxAge 86,400,000: now 100,000,000 and timestamp 20,000,000 give age 80,000,000, which
     * passes, so the status becomes FRESH; a timestamp of 10,000,000 gives age 90,000,000, so the
     * status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Captured before load, so the age is measured from the start of the request.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled read returns null and leaves the status at LOADING. One that fails
                // without throwing returns null with the status ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long ageMillis = now - playlistFile.timestamp;
                    // a max age of zero or less accepts a playlist of any age
                    if (maxAge <= 0 || !(ageMillis < 0 || ageMillis > maxAge)) {
                        // This is the only branch that yields a non-null playlist and notifies
                        // AudioService.
                        result = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the following
                // broadcast is sent and readers elsewhere can see it.
                editor.commit();
            }
        }
    }

    /**
     * The status name is always attached; the file name and playlist id are attached only when
     * non-null.
     */
    private void broadcastError(final String filename, String playlistId) {
        Intent intent;
        intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String saveFileName) {
        // A null playlist or a null or empty file name skips the write and goes straight to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && saveFileName != null && !"".equals(saveFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile with a saver while the status is SAVING lets onDestroy leave
            // a write in progress alone.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile==null) return;
            try {
                playlistFile.save(this, saveFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(saveFileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveFileName, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null);
        }
    }

    private void broadcastSaved(String saveFileName) {
        Intent intent;
        intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, saveFileName);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Intent broadcastIntent;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the one-day threshold; createLoadIntent passes 0
                // instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DURATION_THRESHOLD);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist result = loadPlaylist(filename, maxAge);
                // Any cancel signal outranks a result, so a playlist read before the cancellation
                // is not stored in currentPlaylist or broadcast as loaded.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (result != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting, so receivers calling getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = result;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    // Reached when loadPlaylist returned null, so the status extra tells receivers
                    // why.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static, so a setCurrentPlaylist call from another thread cannot
                // swap the playlist partway through the expansion.
                final Playlist playlist = currentPlaylist;
                String playlistId;
                Playlist result = null;
                String saveFileName;
                boolean saveAfterExpanding = false;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four resource ids come from the intent and are read as string arrays,
                    // then passed to expand in files, titles, descriptions, track types order.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    if (!"".equals(saveFileName)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    // Checked before any resources are read, so an expand cancelled while it
                    // waited in the queue does no work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the source playlist's metadata onto the expander so the
                                // built playlist keeps it.
                                expander.description = playlist.description;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.imageUrl = playlist.imageUrl;
                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Checked before the result, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, before currentPlaylist is replaced
                    // below.
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs on the same worker thread after the expanded broadcast and moves
                    // the status on to SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(result, saveFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist also sets SAVING; a null currentPlaylist is reported there as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, saveFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio603853.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled by setting its state directly, but not
        // while the status is SAVING, so a file write is never interrupted this way.
        if (status!=PlaylistStatus.SAVING && playlistFile!=null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander!=null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader and
        // expander while the worker is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile!=null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander!=null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Queues the intent for onHandleIntent, cancel intents included; there they match
        // ACTION_CANCEL and do nothing further.
        return super.onStartCommand(intent, flags, startId);
    }
}
