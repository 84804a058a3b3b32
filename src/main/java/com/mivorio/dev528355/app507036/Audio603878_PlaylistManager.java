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
 * Background service that manages loading, expanding and saving
 * Playlists.
 */
public class Audio603878_PlaylistManager extends IntentService {

    private static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.broadcast.ERROR";

    private static final String PREFERENCES_NAME = "com.mivorio.dev528355.app507036.Audio603878.PlaylistManager";

    /**
     * 24 h × 3,600,000 ms = 86,400,000 ms. Used only when a LOAD intent lacks the max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The member Playlist is shared among instances of the various activities
     * and services.
     */
    private static Playlist sharedPlaylist;

    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent for loading a playlist with the given filename,
     * without any limit on its age.
     * @param context The context to use.
     * @param filename The filename to load.
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603878_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist, which only tests ages when the limit is above
        // 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a prefix used to generate keys for preferences related to this
     * service or for any broadcasts that the service may issue.
     * @return A preferences prefix.
     */
    public static String getActionPrefix() {
        // Same string as PREFERENCES_NAME plus a trailing dot.
        return "com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.";
    }

    /**
     * Sets the current playlist. Use this with caution! This is normally done
     * by the service itself.
     * @param playlist The playlist to set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Gets the current playlist. This may be null.
     * @return The current playlist, if any.
     */
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Returns true if and only if the service happens to be expanding a playlist.
     * @param context The context used to access the preferences where status is stored.
     * @return True if and only if the service is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if and only if the service happens to be loading or expanding
     * a playlist.
     * @param context The context used to access the preferences where status is stored.
     * @return True if and only if the service is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if and only if the service happens to be saving or expanding
     * a playlist.
     * @param context The context used to access the preferences where status is stored.
     * @return True if and only if the service is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the playlist status from preferences.
     * @param context The context to use.
     * @return The current status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences savedState = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (savedState != null) {
            if (savedState.contains("STATUS")) {
                // The key must match the one setStatus writes. valueOf throws
                // IllegalArgumentException if the stored string names no PlaylistStatus constant.
                status = PlaylistStatus.valueOf(savedState.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public Audio603878_PlaylistManager() {
        super("Audio603878_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy; the loader is only marked cancelled
        // while status is not SAVING.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null)
            return;
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A missing or empty filename fails before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after load, so a cancel that arrives during load discards the result and
            // leaves sharedPlaylist unchanged.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            Intent broadcast;
            if (playlist != null) {
                broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                sharedPlaylist = playlist;
                broadcast.putExtra(Audio603878_PlaylistManager.EXTRA_FILENAME, filename);
                broadcast.putExtra(Audio603878_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                // The status extra says why: STALE, NOT_FOUND or ERROR_LOADING.
                broadcast = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Audio603878_PlaylistManager.EXTRA_STATUS, status.name());
                broadcast.putExtra(Audio603878_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist;
            String playlistId;
            // Expanding works on the current shared playlist; without one there is nothing to
            // expand.
            if (sharedPlaylist != null) {
                playlistId = sharedPlaylist.id;
            } else {
                playlistId = null;
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // 0 is never a valid resource id, so getStringArray throws Resources.NotFoundException
            // unless the sender supplies all four ids.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // An empty filename turns saving off; a null one with save set reaches savePlaylist,
            // which reports ERROR_SAVING.
            if ("".equals(filename)) {
                save = false;
            }
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (sharedPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander is seeded with the shared playlist's id, name, folder, base
                    // URL, media type and sort order.
                    expander = new Playlist.PlaylistExpander(sharedPlaylist.id, sharedPlaylist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.folder = sharedPlaylist.folder;
                        expander.description = sharedPlaylist.description;
                        expander.imageUrl = sharedPlaylist.imageUrl;
                        expander.author = sharedPlaylist.author;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }
            // Checked even after a successful build, so a cancel during expansion drops the
            // result.
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);

                Intent broadcast;
                if (playlist != null) {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only here is the shared playlist replaced by the expanded one.
                    sharedPlaylist = playlist;
                    broadcast.putExtra(Audio603878_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                if (save) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is shared when this intent runs; none yields ERROR_SAVING.
            savePlaylist(sharedPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is acted on here, on the main thread, because onHandleIntent runs queued
            // intents one at a time on a worker thread and would reach CANCEL only after the
            // running job. The flags set here are what the worker checks.
            if (ACTION_CANCEL.equals(action)) {
                // Never reset, so it stays set for the rest of this service instance.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id stops the service even with intents still queued;
                // onDestroy then cancels any busy expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Status lives both in the field, for this instance, and in preferences, where readStatus
        // lets other components see it.
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio603878_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, so callers must call setStatus before this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the status is stored before the following
                // broadcast and readStatus in a receiver sees it.
                editor.commit();
            }
        }
    }

    /**
     * Attempts to load the Playlist with the given filename.
     * @param filename The filename to load the playlist from.
     * @param maxAgeMillisecs The maximum allowable age of the saved playlist,
     * or 0 for no limit.
     * @return The playlist, or null if the playlist cannot be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so time spent loading does not add to the age.
                long scanMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel returns without setting a status, and onHandleIntent reports it as
                // CANCELLED_LOADING; a failure is reported as NOT_LOADED with ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: limit 86,400,000 and loadedAt 90,000,000 ms before the scan gives age
                // 90,000,000, so STALE. A negative age, loadedAt later than now, is stale too.
                long ageMillisecs = scanMillisecs - loader.timestamp;
                if (maxAgeMillisecs > 0
                        && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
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
     * Saves the current playlist with the given filename.
     * @param playlist The playlist to save.
     * @param filename The filename to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again because the expand path calls this while status is EXPANDED; SAVING makes
        // onDestroy leave the loader running.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so onDestroy and a cancel act on this saving loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

}
