/*
 * Runs playlist work one intent at a time on a background worker: loading a saved playlist file,
 * expanding the current playlist with track arrays from resources, and saving the current playlist
 * to a file. onStartCommand catches cancel requests on the main thread, and onHandleIntent
 * dispatches every other action to loadPlaylist, the inline expand code or savePlaylist. Results
 * go out as local broadcasts carrying the filename, playlist id or status name. The static
 * currentPlaylist links the steps, because EXPAND and SAVE both start from it, so a LOAD or
 * setCurrentPlaylist must come first. Each status change is also written to SharedPreferences, so
 * the static queries can report progress without a service instance.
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

public class Audio603924_PlaylistManager extends IntentService {

    /**
     * Incoming request actions; LOAD, EXPAND and SAVE are handled in onHandleIntent, and CANCEL in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio603924.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio603924.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio603924.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio603924.PlaylistManager.action.CANCEL";
    /**
     * Result actions, sent only within the app through LocalBroadcastManager with CATEGORY_DEFAULT
     * added.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio603924.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio603924.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio603924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio603924.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev528355.app507036.Audio603924.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; if the extra is absent,
     * DEFAULT_MAX_AGE_MILLISECS is used.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so it lives beyond one service instance for as long as the process does; LOAD and
     * EXPAND replace it on success.
     */
    private static Playlist currentPlaylist;
    private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio603924.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * In-memory copy of the last status; setStatus keeps it and the stored preference value in
     * step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours

    public Audio603924_PlaylistManager() {
        super("Audio603924_PlaylistManager");
    }

    /**
     * May be null until a load or expand succeeds or setCurrentPlaylist assigns a value.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status rather than the field, so the answer is whatever was last written,
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The ACTION_ constants all begin with this prefix; the EXTRA_ constants do not.
     */
    static public String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A max age of 0 skips the staleness check in loadPlaylist, so the file is accepted whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String loadFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio603924_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, loadFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the LocalBroadcastManager instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the loader made by savePlaylist, so it is not
        // marked cancelled; the expander is cancelled either way.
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
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for the CANCEL action here, since onHandleIntent() may be busy
        // and not be able to process the action until it is done.
        final String action = (intent != null ? intent.getAction() : null);

        // The flags set here are read by the worker thread after its current step returns. The
        // CANCEL intent is still passed to super, so it is queued, and onHandleIntent then ignores
        // it.
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Takes the time before loading and compares it with the timestamp the loader reports.
     * Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms before the start, age
     * exceeds the limit, so the status becomes STALE and null is returned. A negative age, meaning
     * a stamp in the future, is also treated as stale. A cancelled load returns null without
     * changing the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long dateTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long age = dateTime - loader.timestamp;
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    // Too old
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // AudioService is notified here, before onHandleIntent decides which broadcast to
                // send.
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
     * A null playlist, a null or empty filename, or an IOException all end below with ERROR_SAVING
     * and an error broadcast. Only a completed save broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Create the PlaylistLoader from the specified playlist.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio603924_PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio603924_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports the status field at the time of sending, so every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio603924_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio603924_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio603924_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio603924_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Status is written to both the field and the preferences, so broadcasts and the static
     * queries agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is the same as MODE_PRIVATE, which saveStatus uses.
        SharedPreferences settings = cw.getSharedPreferences(
                PREFS_NAME, 0);
        if (settings != null && settings.contains(STATUS_KEY)) {
            String s = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text does not name a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor p = prefs.edit();
            if (p != null) {
                p.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on.
                p.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is set before the filename is checked, so isLoadingOrExpanding
                // reports true as soon as the intent starts.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancellation takes precedence over the result, so even a playlist that
                // loaded ends as CANCELLED_LOADING with an error broadcast.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent finish = new Intent();
                        finish.setAction(Audio603924_PlaylistManager.ACTION_PLAYLIST_LOADED);
                        finish.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        finish.putExtra(Audio603924_PlaylistManager.EXTRA_FILENAME, filename);
                        finish.putExtra(Audio603924_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(finish);
                    }
                } else {
                    // The status sent here is the one loadPlaylist left behind, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent finish = new Intent();
                    finish.setAction(Audio603924_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                    finish.addCategory(Intent.CATEGORY_DEFAULT);
                    finish.putExtra(Audio603924_PlaylistManager.EXTRA_STATUS, status.name());
                    finish.putExtra(Audio603924_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(finish);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist source = currentPlaylist;
                // EXPAND needs a current playlist from an earlier load or from setCurrentPlaylist.
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String sourceId = source.id;
                // The four resource IDs default to 0, which is not a valid resource, so callers
                // must supply all of them before getStringArray runs.
                int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because only the empty string is excluded;
                // savePlaylist then reports ERROR_SAVING for it.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new expander starts from the source's id and name and copies its
                        // metadata; the four arrays are passed in parallel, one entry per track.
                        expander = new Playlist.PlaylistExpander(source.id, source.name);
                        if (expander != null) {
                            String[] trackFiles = res.getStringArray(filesRes);
                            String[] trackTitles = res.getStringArray(titlesRes);
                            String[] trackDescs = res.getStringArray(descsRes);
                            String[] trackTypes = res.getStringArray(typesRes);
                            expander.description = source.description;
                            expander.imageUrl = source.imageUrl;
                            expander.author = source.author;
                            expander.album = source.album;
                            playlist = expander.expand(trackFiles, trackTitles, trackDescs, trackTypes).build();
                        }
                    }
                }
                // Cancellation is judged by the expander's own state, which onStartCommand or
                // onDestroy sets through cancel().
                if (expander != null && expander.isCancelled()) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                } else if (playlist != null) {
                    // Order of steps: mark EXPANDED, notify AudioService, replace currentPlaylist,
                    // broadcast the new id, then save if asked, which moves the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent finish = new Intent();
                        finish.setAction(Audio603924_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                        finish.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        finish.putExtra(Audio603924_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(finish);
                    }
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist records
                // ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand() above.
            }
        }
    }

}
