/*
 * Loads, expands and saves a playlist on an IntentService worker thread, chosen by the action of
 * each queued intent, and reports every outcome through app-local broadcasts. Each step records
 * its progress through setStatus, which updates the volatile field and also persists it to
 * SharedPreferences, so the static readStatus helpers can query progress without a service
 * instance. The static current playlist is shared state: load and expand broadcasts make their
 * result current, and expand and save read it, so one of those, or setCurrentPlaylist, must run
 * first. Cancel intents are handled on the main thread in onStartCommand by flagging the loader,
 * the expander and mCancelled, which the worker checks after loading and before and after
 * expanding.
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

public class Audio603834_PlaylistManager extends IntentService {

    /**
     * IntentService Actions
     */
    public static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio603834.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio603834.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio603834.PlaylistManager.action.SAVE";
    /**
     * Handled in onStartCommand as soon as it arrives, not when the worker thread reaches it in
     * the queue; onHandleIntent ignores it.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio603834.PlaylistManager.action.CANCEL";

    /**
     * PlaylistManager Intent Broadcasts actions
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio603834.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Private, so receivers elsewhere cannot reference these constants; getActionPrefix returns
     * the shared leading part of every action and broadcast string.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio603834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio603834.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio603834.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev528355.app507036.Audio603834.PlaylistManager.broadcast.ERROR";

    // Extras for the load action
    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 turns the age check off; when the extra is absent onHandleIntent uses 86400000,
     * which is 24 * 60 * 60 * 1000 ms.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extras for the expand action
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only read when the filename extra is not the empty string; the save then uses that filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extras sent with the broadcasts
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    /**
     * Carries the id of the loaded or expanded playlist, or the id of the base playlist when an
     * expand fails or is cancelled.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";

    // The last loaded or expanded playlist
    private static Playlist mCurrentPlaylist;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
     * method can use it.
     */
    private LocalBroadcastManager mBroadcastManager;

    // The status of the playlist manager
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read or change these objects.
     */
    private volatile Playlist.PlaylistLoader mPlaylistLoader;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;

    /**
     * Set only by ACTION_CANCEL and never cleared in this class, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean mCancelled;

    public Audio603834_PlaylistManager() {
        // The name passed to IntentService is given to its worker thread.
        super("Audio603834_PlaylistManager");
    }

    /**
     * Creates an explicit intent that makes this service load the playlist
     * stored in the given file, regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent naming this class, so it reaches this service directly.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603834_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the staleness check, because loadPlaylist compares the age only when the
        // maximum is greater than 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handle action ACTION_LOAD in the provided background thread with the provided
     * parameters. Returns Playlist loaded from filename.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can mark this
        // loader cancelled while load runs.
        mPlaylistLoader = new Playlist.PlaylistLoader();
        if(mPlaylistLoader != null) {
            try {
                // Taken before load so the file's timestamp is measured against the moment loading
                // started.
                long now = System.currentTimeMillis();
                mPlaylistLoader.load(this, filename);
                // If the open is cancelled or fails, the playlist stays null. A cancel leaves the
                // status LOADING and a failure sets ERROR_LOADING.
                if(!mPlaylistLoader.isCancelled() &&  !mPlaylistLoader.hasFailed()) {
                    // Example: maxAge 86400000 and a timestamp 90000000 ms before now gives age
                    // 90000000, which is too old, so the status becomes STALE and the playlist
                    // stays null. A negative age, a timestamp later than now, is treated as stale
                    // too.
                    long age = now - mPlaylistLoader.timestamp;
                    if(maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE); // last one is too old
                    } else {
                        playlist = mPlaylistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist only on this fresh path;
                        // mCurrentPlaylist is set later, in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if(mPlaylistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file ends as NOT_FOUND rather than ERROR_LOADING, and onHandleIntent
                // then sends the not-loaded broadcast carrying that status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Reads the persisted status of the Playlist Manager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has ever been persisted.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.mivorio.dev528355.app507036.Audio603834.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for any string that is not a constant name;
            // persistStatus writes only name() values.
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which
        // lack the Audio603834 segment.
        return "com.mivorio.dev528355.app507036.Audio" + "603834" + ".PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Feeds ACTION_EXPAND, which uses this playlist as its base, and ACTION_SAVE, which writes
        // it out.
        mCurrentPlaylist = playlist;
    }

    /**
     * Handle action ACTION_SAVE in the provided background thread with the provided
     * parameters.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist, or a null or empty filename, ends as ERROR_SAVING with an error
        // broadcast; the filename extra is omitted there when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field like the loading loader; onDestroy leaves it uncancelled while
            // the status is SAVING.
            mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
            if (mPlaylistLoader == null) {
                return; // Invalid, we are done
            }
            try {
                mPlaylistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The saved broadcast follows only a save that threw no IOException.
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets status of Playlist Manager
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's own broadcasts; the persisted copy serves the static
        // readers.
        mStatus = status;
        // Called on the worker thread; commit writes synchronously, so readStatus sees the new
        // value as soon as this returns.
        persistStatus("STATUS", status);
    }

    /**
     * Makes the playlist current and broadcasts that it was loaded in response to ACTION_LOAD
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent status = new Intent();
        status.setAction(BROADCAST_PLAYLIST_LOADED);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before sending, so a receiver that calls getCurrentPlaylist sees this playlist.
        mCurrentPlaylist = playlist;
        status.putExtra(EXTRA_FILENAME, filename);
        status.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        mBroadcastManager.sendBroadcast(status);
    }

    /**
     * Broadcasts Playlist could not be loaded in response to ACTION_LOAD
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent status = new Intent();
        status.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the reason from EXTRA_STATUS: STALE, NOT_FOUND or ERROR_LOADING.
        status.putExtra(EXTRA_STATUS, mStatus.name());
        status.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(status);
    }

    /**
     * Broadcasts in response to ACTION_EXPAND when expanding was successful
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent status = new Intent();
        status.setAction(BROADCAST_PLAYLIST_EXPANDED);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the base playlist, so a later ACTION_SAVE writes the expanded one.
        mCurrentPlaylist = playlist;
        status.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        mBroadcastManager.sendBroadcast(status);
    }

    /**
     * Broadcasts in response to ACTION_SAVE when saving was successful
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent status = new Intent();
        status.setAction(BROADCAST_PLAYLIST_SAVED);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(status);
    }

    /**
     * Broadcasts in response to just about anything error related or cancellation
     */
    private void broadcastError(String filename, String playlistId) {
        Intent status = new Intent();
        status.setAction(BROADCAST_ERROR);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the cause from this status: ERROR_LOADING, CANCELLED_LOADING,
        // ERROR_EXPANDING, CANCELLED_EXPANDING or ERROR_SAVING.
        status.putExtra(EXTRA_STATUS, mStatus.name());
        if(filename != null) {
            status.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            status.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(status);
    }

    /**
     * Persists a status of Playlist Manager
     */
    private void persistStatus(String key, PlaylistStatus status) {
        // Must use the same preferences name as readStatus, or the static queries would never see
        // these writes.
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev528355.app507036.Audio603834.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    /**
     * Returns whether the persisted status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than mStatus, so callers need only a context, not this
        // service instance.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the persisted status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Lets callers check the persisted status for a load or expand still in progress.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the persisted status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Lets callers check the persisted status for a save or expand still in progress.
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Cancel any pending loading or expanding, but let saving finish
    @Override
    public void onDestroy() {
        // A loader in use for saving is left alone, so only loading is cancelled here.
        if(mStatus != PlaylistStatus.SAVING) {
            if(mPlaylistLoader != null && (mPlaylistLoader.isRunning() ||
                    mPlaylistLoader.isPending())) {
                mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, including during the save that follows an
        // expand.
        if(mPlaylistExpander != null && (mPlaylistExpander.isRunning() ||
                mPlaylistExpander.isPending())) {
            mPlaylistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than one day counts as stale;
                // createLoadIntent passes 0 to skip the check.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation wins over the result, even when loading produced a playlist.
                    if (mCancelled || (mPlaylistLoader != null && mPlaylistLoader.isCancelled())
                            || (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Covers stale, not found, failed and cancelled-inside-load cases;
                        // receivers read the reason from EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(filename);
                    } else {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding builds on whatever playlist is current; with none, the expand fails at
                // once.
                Playlist builtInPlaylist = getCurrentPlaylist();
                if (builtInPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String originalPlaylistId = builtInPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionessResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if ("".equals(filename) == false) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist playlist = null;
                    // Checked before any resource arrays are read, so a pending cancel skips all
                    // expansion work.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, builtInPlaylist.id);
                        return;
                    } else if (builtInPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the base playlist's id and title, and
                            // the lines below copy the author, description, album and image URL
                            // across.
                            mPlaylistExpander = new Playlist.PlaylistExpander(builtInPlaylist.id, builtInPlaylist.title);
                            if (mPlaylistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionessResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Expand the preloaded playlist
                                mPlaylistExpander.author = builtInPlaylist.author;
                                mPlaylistExpander.description = builtInPlaylist.description;
                                mPlaylistExpander.album = builtInPlaylist.album;
                                mPlaylistExpander.imageUrl = builtInPlaylist.imageUrl;
                                playlist = mPlaylistExpander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel seen after expansion wins over any built playlist, and receivers
                    // get the base playlist's id.
                    if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, and receivers get the
                        // expanded playlist's id.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so the status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current playlist, which may be the result of an earlier load or
                // expand.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Flags are set on the main thread while the worker may be busy; the worker checks
                // them after load returns and around expansion.
                mCancelled = true;
                if (mPlaylistLoader != null) {
                    mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels whatever is still running
                // or pending.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
 }
