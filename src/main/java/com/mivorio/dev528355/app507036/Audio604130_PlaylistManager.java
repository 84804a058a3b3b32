/*
 * Runs playlist load, expand and save jobs as an IntentService: onHandleIntent handles each queued
 * intent one at a time on a worker thread, while onStartCommand acts on cancel requests on the
 * main thread as soon as they arrive. Each job records its progress through setStatus, which keeps
 * a volatile field and also persists the enum name in SharedPreferences, so the static
 * is...Expanding checks can read it from any ContextWrapper without a service instance. Results go
 * out as local broadcasts carrying filename, playlist id or status extras. The static
 * currentPlaylist passes playlists between jobs: a successful load or expand replaces it, and
 * expand and save work on whatever it holds.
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

public class Audio604130_PlaylistManager extends IntentService {

    /**
     * Sends a maximum age of 0, which makes loadPlaylist skip the staleness check, so a file of
     * any age is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, context, Audio604130_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio604130.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio604130.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio604130.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio604130.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio604130.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev528355.app507036.Audio604130.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio604130.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio604130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio604130.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String STATUS_PREF = "STATUS";
    /**
     * Static, so it outlives a single service instance; ACTION_EXPAND and ACTION_SAVE read it, and
     * a successful load or expand, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * The expander, loader, cancelled and status fields are volatile because onStartCommand and
     * onDestroy use them on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ACTION_CANCEL sets this and nothing in this class resets it, so once it is set, every
     * later load or expand handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * broadcastError and the not-loaded broadcast copy this value's name into EXTRA_STATUS, so it
     * must be set before those broadcasts go out.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio604130_PlaylistManager() {
        super("Audio604130_PlaylistManager");
    }

    /**
     * Returns the parsed playlist only when the loader finished without cancel or failure and the
     * file passes the age check. Every other path returns null and leaves the reason in status
     * (STALE, NOT_FOUND or ERROR_LOADING), except a cancelled load, which leaves LOADING for
     * onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Sampled before load runs, so the time a slow load takes is not added to the
                // measured age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp two hours old, age is
                    // 7,200,000 and the file is read as FRESH. At 25 hours old, or with a
                    // timestamp later than currentTime so that age is negative, it is STALE and
                    // not read. A maxAgeMillis of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent stores the playlist
                        // in currentPlaylist and broadcasts it.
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
     * Returns UNKNOWN when the key was never written. The stored string must be a PlaylistStatus
     * constant name, because valueOf throws IllegalArgumentException for any other value.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusPref;
        statusPref = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one in writeStatusPref, or readers only ever see
        // UNKNOWN.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev528355.app507036.Audio604130.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREF)) {
            statusPref = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return statusPref;
    }

    /**
     * Matches the ACTION_ and BROADCAST_ constants; the EXTRA_ keys use a shorter prefix without
     * the Audio604130 segment, so they do not start with this string.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app507036.Audio604130.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save each end in
     * ERROR_SAVING and an error broadcast. Success moves the status from SAVING to SAVED, then
     * sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            // The status is set before broadcastError because that method copies the current
            // status into EXTRA_STATUS, so the receiver sees ERROR_SAVING.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit blocks until the write finishes, so readStatus sees the new value as soon as this
        // returns.
        writeStatusPref(STATUS_PREF, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String statusKey, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev528355.app507036.Audio604130.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * A null filename or playlistId is left out of the intent, while EXTRA_STATUS is always
     * included.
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
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active loader is cancelled on destruction except while status is SAVING, so a save in
        // progress keeps its loader; an expander that is still pending or running is always
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * ACTION_CANCEL also reaches this method but does nothing here, because onStartCommand has
     * already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so a rejected request passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
                // is absent; createLoadIntent always sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // The expander test also catches a cancelled expander left over from an earlier
                // ACTION_EXPAND on this instance.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // EXTRA_STATUS carries whatever status loadPlaylist left, for example STALE or
                    // NOT_FOUND.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist in the static field; if there is none, the
                // request ends in ERROR_EXPANDING with no ids.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource ID defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an ID that does not resolve, so callers must
                    // pass all four array IDs.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after expansion; a null filename does not
                    // turn it off here, and savePlaylist then reports ERROR_SAVING after the
                    // EXPANDED broadcast.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // This flag is checked only once, before expansion starts; a cancel that
                    // arrives during expand shows up through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] fileArr = resources.getStringArray(filesResID);
                                String[] titleArr = resources.getStringArray(titlesResID);
                                String[] descArr = resources.getStringArray(descriptionsResID);
                                String[] trackTypeArr = resources.getStringArray(trackTypesResID);
                                // These fields are copied from the source playlist so that the
                                // built playlist keeps its author, genre, album and image URL.
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expander.album = playlist.album;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.expand(fileArr, titleArr, descArr, trackTypeArr).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The order is: status EXPANDED, AudioService notified, currentPlaylist
                        // replaced and broadcast, then the optional save, which moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; if there is no current playlist or no filename,
                // it reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id stops the service outright; onDestroy then checks
                // the loader and expander again and cancels any that are still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
