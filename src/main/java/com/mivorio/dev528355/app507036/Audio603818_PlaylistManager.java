/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts and a saved status value. onHandleIntent picks
 * the job from the intent action. A load reads a file through a PlaylistLoader and checks its age.
 * An expand rebuilds the current playlist from four string-array resources through a
 * PlaylistExpander. A save writes a playlist to a file. The static sCurrentPlaylist is shared
 * across requests: a successful load or expand replaces it, and expand and save read it. A cancel
 * is caught in onStartCommand on the main thread and flags whichever loader or expander is
 * running.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling load/expand/save
 * requests on a background thread.
 */
public class Audio603818_PlaylistManager extends IntentService {
    /**
     * Also used as the shared-preferences file name where setStatus stores the status, so
     * readStatus and writeStatus must keep using this same name.
     */
    private static final String PLAYLIST_MANAGER = "com.mivorio.dev528355.app507036.Audio603818.PlaylistManager";
    private static final String ACTION_LOAD = PLAYLIST_MANAGER + ".action.LOAD";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER + ".action.SAVE";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER + ".action.EXPAND";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER + ".action.CANCEL";

    /**
     * Has the same text as PLAYLIST_MANAGER, so every broadcast action below starts with
     * getActionPrefix().
     */
    private static final String PLAYLIST_ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio603818.PlaylistManager";
    private static final String ACTION_PLAYLIST_LOADED = PLAYLIST_ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PLAYLIST_ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PLAYLIST_ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = PLAYLIST_ACTION_PREFIX + ".broadcast.ERROR";

    /**
     * The extra keys leave out the Audio603818 segment, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistExpander mExpander;
    private volatile boolean mCancelled;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
     * name, while other components read the copy held in preferences.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager mBroadcaster;
    /**
     * Static so the loaded or expanded playlist outlives this service instance, which stops once
     * its queue is empty, and is still there for a later expand or save request.
     */
    private static Playlist sCurrentPlaylist;

    public Audio603818_PlaylistManager() {
        super("Audio603818_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylist. The 24-hour
     * default in onHandleIntent therefore applies only to load intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603818_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        long maxAge = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    /**
     * Attempts to load the playlist from the given file.
     *
     * @param filename the name of the file to load from.
     * @return null if the load failed, the playlist was stale or for another reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A new loader is made for each load and kept in mLoader, so a cancel from onStartCommand
        // or onDestroy can reach the load that is running.
        mLoader = new Playlist.PlaylistLoader();

        if (mLoader == null) {
            return null;
        }

        Playlist playlist = null;

        try {
            // The time is taken before the load starts, so a slow load does not make the file look
            // older.
            long now = System.currentTimeMillis();
            mLoader.load(this, filename);

            // When the loader is cancelled, the status is left unchanged, usually LOADING. A
            // failed loader sets ERROR_LOADING.
            if (mLoader.isCancelled() || mLoader.hasFailed()) {
                if (mLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            long saved = mLoader.timestamp;
            // Example: with a saved timestamp 90,000 ms before now and a max age of 60,000, age is
            // 90,000, which exceeds the limit, so the status becomes STALE and null is returned. A
            // negative age, meaning a timestamp later than now, is also treated as stale.
            long age = now - saved;

            // A max age of 0 or less skips the age test, so the file is always read.
            if (maxAgeMillisecs > 0
                    && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                // Only a fresh file is read. The playlist goes to AudioService before this method
                // returns, and that happens before any cancel check in onHandleIntent.
                playlist = mLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first for a
            // missing file to get NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status from preferences rather than from mStatus, so callers outside the service
     * see the last value written by any instance. A stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        String key = "STATUS";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(key)) {
            status = PlaylistStatus.valueOf(settings.getString(key, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given filename. IOExceptions are swallowed;
     * failures are reported through the status and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects the request before the status moves to SAVING. The error broadcast carries
        // ERROR_SAVING and the filename, if there is one.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The saving loader is stored in mLoader. onDestroy leaves it alone while the status is
        // SAVING, but a cancel in onStartCommand still marks it cancelled.
        mLoader = new Playlist.PlaylistLoader(playlist);

        if (mLoader == null) {
            return;
        }

        try {
            mLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the in-memory and saved copies only differ during
     * the preferences write.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        mBroadcaster.sendBroadcast(broadcast);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings =
                getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus on another thread right after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Receivers can tell failures apart by the status name. Filename and playlist id are added
     * only when not null, so a receiver must expect either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * All three checks use the saved status. That value stays as it was last written until the
     * next setStatus, even after this service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // mBroadcaster must exist before any broadcast. onCreate runs before the worker handles
        // the first intent, so it is ready in time.
        super.onCreate();
        // Get a handle to the LocalBroadcastManager.
        mBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled on destroy unless a save is in progress. A running expander is
        // cancelled in every case.
        if (mStatus != PlaylistStatus.SAVING) {
            if (mLoader != null && (mLoader.isRunning() || mLoader.isPending())) {
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (mExpander != null && (mExpander.isRunning() || mExpander.isPending())) {
            mExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here because onStartCommand runs at once on the main thread,
            // whereas onHandleIntent would only see the intent after the current job ends. The
            // intent is still queued by super and reaches the empty CANCEL branch. mCancelled
            // stays true for the rest of this instance.
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;  // Short-circuits any further processing

                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. It applies only
                // when the intent has no max-age extra.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Make sure we weren't cancelled while loading the playlist
                if (mCancelled ||
                        (mLoader != null && mLoader.isCancelled()) ||
                        (mExpander != null && mExpander.isCancelled())) {
                    // A cancel during loadPlaylist overrides whatever status the load set, and no
                    // playlist is stored even if one was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist can mean stale, not found, a failed load, or a cancel the loader
                // reported itself. The status extra tells receivers which one.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, mStatus.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    mBroadcaster.sendBroadcast(broadcast);
                    return;
                }

                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only after a successful, uncancelled load.
                    sCurrentPlaylist = playlist;  // Store it in the local static variable
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    mBroadcaster.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = sCurrentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is captured before expanding, so later error broadcasts name the source
                // playlist even though result may be null.
                final String currentPlaylistId = playlist.id;
                // A missing resource extra gives id 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the extra set to true and a filename that is not empty.
                // savePlaylist still reports an error for a null filename.
                final boolean saveAfterExpand = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist result = null;

                if (mCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources res = getResources();

                    if (res != null) {

                        // Start the expansion of the playlist
                        mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (mExpander != null) {
                            // The four arrays are passed to expand together in this order: files,
                            // titles, descriptions, track types. Description, album, author and
                            // image URL are copied from the source playlist, since the expander is
                            // created with only its id and name.
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);

                            String[] descrs = res.getStringArray(descrResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            mExpander.description = playlist.description;
                            mExpander.album = playlist.album;
                            mExpander.author = playlist.author;
                            mExpander.imageUrl = playlist.imageUrl;
                            result = mExpander.expand(filenames, titles, descrs, trackTypes).build();
                        }
                    }
                }

                // Make sure we weren't cancelled while expanding the playlist
                if (mExpander != null && mExpander.isCancelled()) {
                    // The expander's own flag catches a cancel that arrived after expansion
                    // started. That applies even if a non-null result was built.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (result != null) {
                    // AudioService is told before the expanded broadcast goes out.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (result != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the shared one, so a later SAVE request
                    // writes the expanded version.
                    sCurrentPlaylist = result;  // Store it in the local static variable
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    mBroadcaster.sendBroadcast(broadcast);
                }

                if (saveAfterExpand) {
                    // The save runs in the same request after the expanded broadcast, so receivers
                    // see EXPANDED before SAVED or ERROR.
                    savePlaylist(result, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING if no playlist has been
                // loaded or the filename is empty.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sCurrentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No op
            }
        }
    }
}
