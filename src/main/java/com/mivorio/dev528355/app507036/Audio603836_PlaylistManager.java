/*
 * Runs playlist work in the background: it loads a playlist from a file, expands it with tracks
 * from string-array resources, or saves it to a file, and reports each outcome through local
 * broadcasts. Requests are handled one at a time on the IntentService worker thread. The latest
 * playlist is kept in a static field that LOAD and EXPAND replace and SAVE writes out. Each status
 * change goes both to a volatile field and to private SharedPreferences, so the static helpers can
 * report progress without a service instance. Cancel requests arrive in onStartCommand on the main
 * thread, which flags the current loader and expander.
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

public class Audio603836_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers in the package through getCurrentPlaylist and
     * setCurrentPlaylist; EXPAND reads it as its source and SAVE writes it when no other playlist
     * is given.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because the worker thread in onHandleIntent and the main thread in onDestroy and
     * onStartCommand both touch these fields; the worker sets them and the main thread reads or
     * cancels them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request in onStartCommand and never reset, so it affects every later
     * request handled by this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio603836.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio603836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio603836.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio603836.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev528355.app507036.Audio603836.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio603836.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio603836.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio603836.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio603836.PlaylistManager.action.CANCEL";

    /**
     * Matches the start of the ACTION_ and BROADCAST_ strings only; the EXTRA_ keys use a shorter
     * prefix without the Audio603836 part.
     */
    public static String getActionPrefix() {
		return "com.mivorio.dev528355.app507036.Audio603836.PlaylistManager.";
    }

	public Audio603836_PlaylistManager() {
		super("Audio603836_PlaylistManager");
	}

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so the answer reflects the last
     * status written by any instance, even after that instance was destroyed.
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
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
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

    @Override
	protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
        // overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the age limit defaults to 86400000 ms, which is 24
                // hours; createLoadIntent always sends 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel request can arrive from the main thread while loadPlaylist is
                    // running, so the flag and both workers are checked after it returns; a
                    // cancelled load is reported as an error, not as NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent intentLoaded = new Intent();
                                intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see the new one.
                                Audio603836_PlaylistManager.sharedPlaylist = playlist;
                                intentLoaded.putExtra(
                                        EXTRA_FILENAME, filename);
                                intentLoaded.putExtra(
                                    EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentLoaded);
                            }
                        } else {
                            final Intent intentLoaded = new Intent();
                            intentLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status that loadPlaylist set, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, so receivers can tell why no playlist was
                            // produced.
                            intentLoaded.putExtra(
                                    EXTRA_STATUS, status.name());
                            intentLoaded.putExtra(
                                    EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentLoaded);
                        }
                    }
                } else {
                    // A null or empty filename is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the shared playlist, so a LOAD or
                // setCurrentPlaylist call must come first; with no playlist the request ends in
                // ERROR_EXPANDING with no id.
                final Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    Playlist newPlaylist = null;
                    // The id is captured first so the error broadcasts below can still name the
                    // playlist after expander or newPlaylist change.
                    final String playlistId = playlist.id;
                    // Each of the four ids names a string array, and the arrays are passed to
                    // expand in the same order; all four default to 0 when the extra is missing.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tracktypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes this test, because only the empty string is
                    // excluded; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean needSaveAfterExpanding =
                            !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled || playlist == null) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources resources = this.getResources();
                        if (resources != null
                                && playlist != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files =
                                        resources.getStringArray(filesResId);

                                String[] titles =
                                        resources.getStringArray(titlesResId);

                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);

                                String[] tracktypes =
                                        resources.getStringArray(tracktypesResId);

                                // The new playlist takes its id and title from the constructor and
                                // its descriptive fields from the source, so only the track list
                                // is rebuilt.
                                expander.description =
                                    playlist.description;
                                expander.album =
                                    playlist.album;
                                expander.author =
                                    playlist.author;
                                expander.imageUrl =
                                    playlist.imageUrl;

                                newPlaylist =
                                    expander.expand(files, titles, descriptions, tracktypes)
                                            .build();
                            }
                        }
                    }
                    // When the expander was cancelled mid-expand, whatever it built is dropped and
                    // the request ends as CANCELLED_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast goes out and before the
                            // shared playlist is replaced.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if (newPlaylist != null) {
                                final Intent intentExpanded = new Intent();
                                intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio603836_PlaylistManager.sharedPlaylist = newPlaylist;
                                intentExpanded.putExtra(
                                    EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(intentExpanded);
                            }

                            // Saving reuses this worker turn, so the status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            if (needSaveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the file in two steps: load fills the loader's state and timestamp, then read builds
     * the playlist, but only when the data is young enough. It returns null for stale, missing,
     * failed or cancelled loads and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // The clock is read before load, so the age is measured from when loading began, not
            // from when it ended.
            long timeNow =
                    0;
            try {
                timeNow = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = timeNow - loader.timestamp;
                    // A playlist is stale when its age is negative (a timestamp later than now) or
                    // longer than the limit. Example: now 10000, timestamp 4000, limit 5000 gives
                    // age 6000, so STALE; a limit of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of a fresh playlist here, before onHandleIntent
                        // stores it in the shared field and broadcasts it.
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
     * Reaches ERROR_SAVING when the playlist is null, the filename is null or empty, or the write
     * throws; only a completed save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null &&
                !(filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel request or onDestroy during the save acts on
            // this save loader; onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change is written to the field and to disk, so readStatus sees it right away.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        // Uses the same preferences name and "STATUS" key as readStatus; if either side changes,
        // the static status helpers lose track.
        final SharedPreferences pref = this.getSharedPreferences("com.mivorio.dev528355.app507036.Audio603836.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the worker sends the
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the current status name; filename and playlist id are
        // added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio603836_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so loads started this way accept a file of
        // any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev528355.app507036.Audio603836.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null
                && pref.contains("STATUS")) {
            // The stored string must be the name of a PlaylistStatus constant, or valueOf throws;
            // no key at all gives UNKNOWN.
            result = PlaylistStatus.valueOf(
                    pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy; the cancel intent is still queued by super and does nothing in
        // onHandleIntent.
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
                // Stopping the service leads to onDestroy, which cancels again any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
