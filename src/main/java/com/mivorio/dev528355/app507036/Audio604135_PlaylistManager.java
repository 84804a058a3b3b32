/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread. Each
 * step's PlaylistStatus is stored in private SharedPreferences, so other components can poll it
 * through readStatus and the is* helpers, and each outcome is announced as a local broadcast. A
 * LOAD reads a file through a PlaylistLoader and keeps the result in the static loadedPlaylist. A
 * later EXPAND builds a fuller playlist from that stored one plus four string-array resources, and
 * can chain a save, while SAVE writes the stored playlist to a file. CANCEL is caught in
 * onStartCommand on the main thread, which sets flags and loader or expander state that the worker
 * checks after its current work returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio604135_PlaylistManager extends IntentService {

    /**
     * Holds the most recent loader made by a load or save. onStartCommand and onDestroy can mark
     * it cancelled from the main thread while the worker is still using it, which is why it is
     * volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset in this class. Once set, every later LOAD with a
     * filename ends in CANCELLED_LOADING, and every later EXPAND with a stored playlist stops
     * early with CANCELLED_EXPANDING, for as long as this service instance lives.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the latest status, kept in step with the stored copy by setStatus.
     * broadcastError and the not-loaded broadcast read it as their reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives each service instance. EXPAND and SAVE read it, and a
     * successful LOAD or EXPAND replaces it.
     */
    private static Playlist loadedPlaylist;

    public Audio604135_PlaylistManager() {
        super("Audio604135_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit. The
     * DAY_IN_MILLIS default in onHandleIntent therefore applies only to LOAD intents built
     * elsewhere without this extra.
     */
    static Intent createLoadIntent(Context context, String filePathSuffix) {
        Intent playlistLoaderIntent = new Intent("com.mivorio.dev528355.app507036.Audio604135.PlaylistManager.action.LOAD", null, context, Audio604135_PlaylistManager.class);
        playlistLoaderIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filePathSuffix);
        playlistLoaderIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return playlistLoaderIntent;
    }

    /**
     * Returns null on cancel, failure, stale data or an exception. A cancelled loader that throws
     * nothing leaves the status unchanged, which is LOADING when called from onHandleIntent.
     */
    private Playlist loadPlaylist(String filePathSuffix, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Example: with loader.timestamp 1000, updatedTime 5000 and maxAgeMillis 3000, the
                // age is 4000, which is over the limit, so the status becomes STALE and null is
                // returned.
                long updatedTime = System.currentTimeMillis();
                loader.load(this, filePathSuffix);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadAgeMillis = updatedTime - loader.timestamp;
                    // A zero or negative max age accepts any age. Otherwise the age must lie in
                    // 0..maxAge, so a timestamp later than updatedTime gives a negative age and is
                    // treated as stale.
                    if (maxAgeMillis <= 0 || (loadAgeMillis >= 0 && loadAgeMillis <= maxAgeMillis)) {
                        // The playlist is read only after the age check passes, and AudioService
                        // receives it before onHandleIntent stores and broadcasts it.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
     * Reads the status that writeStatus stored, or UNKNOWN if none has been stored yet. Because
     * this reads preferences and not the field, callers do not need a running service instance.
     * valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev528355.app507036.Audio604135.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            newStatus = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return newStatus;
    }

    public static String getActionPrefix() { return "com.mivorio.dev528355.app507036.Audio604135.PlaylistManager."; }

    static void setCurrentPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    /**
     * Saves through a new PlaylistLoader that wraps the playlist. A null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING plus an error broadcast carrying the
     * filename, which may be null. Success sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filenameToUse) {
        boolean savedFailed = false;
        if (playlist != null && filenameToUse != null && !"".equals(filenameToUse)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader means a CANCEL that arrives now marks this save loader.
            // onDestroy, however, leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filenameToUse);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filenameToUse);
                } catch (IOException e) {
                    e.printStackTrace();
                    savedFailed = true;
                }
            }
        } else {
            savedFailed = true;
        }
        if (savedFailed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToUse, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy match. commit writes
     * synchronously, so the stored value is updated before this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app507036.Audio604135.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app507036.Audio604135.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast takes the current status as its reason, so callers set the status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app507036.Audio604135.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) { intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename); }
        if (playlistId != null) { intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a request is between its LOADING or EXPANDING write and its final status. A
     * status left at LOADING or EXPANDING by a request that never finished keeps this true.
     */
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
        super.onCreate();
        // The broadcast manager is set up here because every broadcast method uses it, and
        // onHandleIntent runs only after onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for a save is left to finish. Otherwise a running or pending loader is
        // marked cancelled, and an active expander is cancelled whatever the status.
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
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio604135.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the filename is checked, so a request with no filename
                // still passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
                final long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", android.text.format.DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after loadPlaylist returns, so it takes priority
                    // even when a playlist was read. The local loadedPlaylist shadows the static
                    // field, which is set only in the success branch below.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev528355.app507036.Audio604135.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(loadedPlaylist);
                            broadcastIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
                            // Receivers get only the id. The playlist object itself is reached
                            // through getCurrentPlaylist once setCurrentPlaylist has run above.
                            broadcastIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev528355.app507036.Audio604135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev528355.app507036.Audio604135.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from the playlist that an earlier LOAD or EXPAND stored. Without
                // one it ends in ERROR_EXPANDING with neither an id nor a filename in the
                // broadcast.
                Playlist modelPlaylist = loadedPlaylist;
                boolean saveAfterExpanding = false;
                if (modelPlaylist != null) {
                    Playlist playlist = null;
                    final String playlistId = modelPlaylist.id;
                    // Missing resource extras default to 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException for that array.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFilename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
                    // A save is chained only when the flag is set and the filename is not empty. A
                    // null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(playlistFilename) && intent.getBooleanExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, modelPlaylist.id);
                        return;
                    } else if (modelPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the stored playlist's id and name and
                            // copies its title, folder, description and album. It then expands the
                            // four resource arrays, and build produces the new playlist.
                            expander = new Playlist.PlaylistExpander(modelPlaylist.id, modelPlaylist.name);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = modelPlaylist.title;
                                expander.folder = modelPlaylist.folder;
                                expander.description = modelPlaylist.description;
                                expander.album = modelPlaylist.album;
                                playlist = expander.expand(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // If the expander was cancelled while running, the result is
                    // CANCELLED_EXPANDING even when expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, which is also stored
                            // and broadcast.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction("com.mivorio.dev528355.app507036.Audio604135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the stored playlist, so a later SAVE or EXPAND works
                                // from the expanded version.
                                setCurrentPlaylist(playlist);
                                resultIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                            // The chained save runs on the same worker call and overwrites
                            // EXPANDED with SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, playlistFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev528355.app507036.Audio604135.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the static field holds. If no playlist has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.mivorio.dev528355.app507036.Audio604135.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here, on the main thread, because onHandleIntent would only reach
            // it after the request now running on the worker has finished.
            if ("com.mivorio.dev528355.app507036.Audio604135.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy
                // cancelling any active loader or expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }
}
