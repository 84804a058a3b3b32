/*
 * Handles playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus in a volatile field
 * and also in private SharedPreferences under "STATUS", so other components can poll it through
 * readStatus and the isX helpers. The last loaded or expanded playlist is kept in a static field
 * that expand and save read, so a load or setCurrentPlaylist must come before either. Results go
 * out as local broadcasts carrying the status name, filename or playlist id, and loaded or
 * expanded playlists are also handed to AudioService. Cancel requests are acted on in
 * onStartCommand on the main thread by flagging the loader and expander, which the worker thread
 * checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * The service loads, expands and saves playlists, keeps track of their status,
 * and notifies the UI through local broadcasts so the UI can refresh itself.
 */
public class Audio604100_PlaylistManager extends IntentService {
    /**
     * Keys shared by request intents and outgoing broadcasts; EXTRA_FILENAME and
     * EXTRA_MAX_AGE_MILLISECS are read by LOAD, and broadcasts reuse EXTRA_FILENAME,
     * EXTRA_PLAYLIST_ID and EXTRA_STATUS.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Each of these four extras names a string-array resource read by EXPAND; an absent extra
     * yields id 0, and getStringArray(0) throws Resources.NotFoundException.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    /**
     * All four action strings start with PLAYLIST_MANGER plus a dot, which is exactly what
     * getActionPrefix returns.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio604100.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio604100.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio604100.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio604100.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_MANGER = "com.mivorio.dev528355.app507036.Audio604100.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance within the process; it is set by a
     * successful, uncancelled load or expand, or through setCurrentPlaylist, and read by EXPAND
     * and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, so every broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;
    private static final String BROADCAST_ACTION = "com.mivorio.dev528355.app507036.Audio604100.PlaylistManager.broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION + ".ERROR";

    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing here clears this flag, so once a cancel arrives, any load or expand request this
     * instance handles afterwards reports as cancelled.
     */
    private volatile boolean cancelled;

    public Audio604100_PlaylistManager() {
        super("Audio604100_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent built
     * without this extra gets a 24-hour limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604100_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename The file to read the playlist from.
     * @param maxAgeMillis The age, in milliseconds, beyond which the playlist is considered stale; 0 for no limit.
     * @return The loaded playlist, or null if it could not be loaded or is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before load runs so that the time spent reading is not counted towards the
                // playlist's age.
                long nowMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // A cancelled read leaves playlist null and the status as the caller set it,
                // normally LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age exceeds the limit and the result is STALE with null returned; a
                    // timestamp in the future gives a negative age and is also stale.
                    long playlistAge = nowMillis - playlistFile.timestamp;
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        // The playlist is out of date.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // The playlist is read out only after the age check passes, and AudioService
                    // hears of it only on this fresh path.
                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANGER + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Saves a playlist to disk.
     *
     * @param playlist The playlist object to save.
     * @param filename The filename to save the playlist object to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps a successful save from falling through to the error path
                // below; an IOException does fall through.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the status extra of this instance's broadcasts, and the preference lets
     * other components read the status through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences(PLAYLIST_MANGER, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is already current when the
                // broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANGER, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            String playlistStatusName = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
        }
        return playlistStatus;
    }

    /**
     * These checks read the stored preference, which persists across service instances, so they
     * report the last status written rather than whether a worker is running now.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status name is always attached so receivers can tell which failure occurred; the
     * filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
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

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING so that an in-progress save is not interrupted,
        // while a running or pending load is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect at once and can stop a request
        // the worker thread is already handling, instead of waiting in the queue behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // This will cause the IntentService to shutdown.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one request will be processed at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is computed as a long, 86,400,000 ms or 24 hours, and applies only
                // when the extra is absent.
                final long cacheMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, cacheMaxAgeMillis);
                    // Only report the result if loading was not cancelled.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // A null playlist here may mean STALE, NOT_FOUND or ERROR_LOADING, and the
                        // broadcast carries whichever status loadPlaylist set.
                        if (playlist == null) {
                            // Notify the UI that we can't load the playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            // Notify the UI that we have loaded the playlist
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only after a successful load, so
                                // a failed or stale load keeps the previous one available to
                                // EXPAND and SAVE.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        }
                    } else {
                        // Reached after loadPlaylist has already set its own status, so this
                        // overwrites that status with CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is captured once so this request keeps working on the same
                // base even if another component replaces it.
                Playlist basePlaylist = currentPlaylist;
                String basePlaylistId = null;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    basePlaylistId = basePlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is set and the filename is not empty;
                    // a null filename still passes this check, but savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (!cancelled) {
                        // Don't load the data if the service was cancelled already.
                        if (basePlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander starts from the base playlist's id and title and
                                // copies its author, description, album and image URL before the
                                // resource arrays are expanded and built.
                                this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                                if (this.expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] tracks = res.getStringArray(trackTypesResId);
                                    expander.author = basePlaylist.author;
                                    expander.description = basePlaylist.description;
                                    expander.album = basePlaylist.album;
                                    expander.imageUrl = basePlaylist.imageUrl;
                                    expanded = this.expander.expand(files, titles, descriptions, tracks).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    }
                    // Cancellation is checked after expand returns and wins over any result, so a
                    // playlist built before the cancel landed is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is given the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        // Notify the UI that we have expanded the playlist
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the shared current playlist, so a
                            // later SAVE writes it rather than the base.
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The save comes after the expanded broadcast, so receivers hear of the
                        // expansion even if the save then fails.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE always writes whatever playlist is current; if none has been loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
}
