/*
 * Runs playlist loading, expansion and saving as queued requests on an IntentService worker
 * thread, one at a time, and reports each outcome as a local broadcast. Progress is tracked as a
 * PlaylistStatus that is held in a volatile field and also persisted to private SharedPreferences,
 * so static helpers can query it from any component. A static current playlist links the
 * operations: a successful load or expand replaces it, expand uses it as its source, and save
 * writes it out. Cancel requests are handled in onStartCommand, which flags the service and
 * cancels any live loader or expander; onHandleIntent checks those flags once the work returns.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio604070_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.action.CANCEL";
    /**
     * Shared prefix of the action names, handed to other code through getActionPrefix().
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";


    /**
     * Name of the private SharedPreferences file where writeStatus and readStatus keep the status
     * under STATUS_KEY.
     */
    private static final String ACTION_PREFS_NAME = "com.mivorio.dev528355.app507036.Audio604070.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives a single service instance; broadcastLoaded, broadcastExpanded and
     * setCurrentPlaylist write it, while the expand and save requests read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and broadcastNotLoaded copy its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request in onStartCommand; a load checks it after loading, and an expand
     * checks it before building anything.
     */
    private volatile boolean cancelled;

    /**
     * Builds an intent that makes this service load the playlist from the given file,
     * regardless of the file's age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604070_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 turns off the staleness check in loadPlaylist; without this extra,
        // onHandleIntent would use its default of one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Wraps the playlist in a new PlaylistLoader and writes it to the file. Success sets SAVED and
     * broadcasts the filename. A null playlist, a null or empty filename, or an IOException (whose
     * stack trace is printed) falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                if (loader != null) {
                    loader.save(Audio604070_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If we get here something went wrong
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the read playlist only when the load neither failed nor was cancelled and the file
     * is fresh enough; every other path returns null with the status left to explain why. On
     * success it sets FRESH and tells AudioService before the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        // Reload playlist in thread unless we are told to cancel.
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before the load so the time spent loading is not counted as file age.
            long now = System.currentTimeMillis();
            loader.load(Audio604070_PlaylistManager.this, filename);
            // A cancelled open returns null and leaves the status at LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long lastModified = loader.timestamp;
                long modifiedAge = now - lastModified;

                // With a one-day limit (86,400,000 ms) and a file modified two days earlier, the
                // age is 172,800,000 ms and exceeds the limit, so the result is STALE and the file
                // is not read. A timestamp later than now gives a negative age, which is also
                // treated as stale.
                if (maxAgeInMillisecs > 0 && (modifiedAge < 0 || modifiedAge > maxAgeInMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.read(Audio604070_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Every status change goes through here so the field and the persisted copy stay in step;
     * commit() writes synchronously, so the stored value is current before any broadcast that
     * follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Only enum names are ever written, so
     * valueOf gets a name it can match.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String value = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            retStatus = PlaylistStatus.valueOf(value);
        }
        return retStatus;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is read from the field at send time, so every caller sets the status first; the
     * filename and playlist id extras are only added when they are non-null.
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

    public Audio604070_PlaylistManager() {
        // The name given to the worker thread.
        super("Audio604070_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Like the two helpers below, this reads the persisted status, so the answer reflects the last
     * status written even when the service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus retStatus = readStatus(contextWrapper);
        return retStatus == PlaylistStatus.LOADING || retStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus retStatus = readStatus(contextWrapper);
        return retStatus == PlaylistStatus.SAVING || retStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus retStatus = readStatus(contextWrapper);
        return retStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this, and onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Try to cancel loading or saving - don't process what's left
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Skipped while saving, so a save in progress can finish; only a pending or running
            // load is marked cancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind earlier requests.
            if (ACTION_CANCEL.equals(action)) {

                // Attempt to cancel the operation in progress and mark the
                // service as cancelled so queued work is not processed.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop; onDestroy then applies its own cancellation checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is set before the filename is checked, so status readers see the request
                // as soon as the worker picks it up.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Requests built by createLoadIntent pass 0; an intent without this extra gets a
                // one-day limit.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

                // Force a cancelled status if we are shutting down
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist here means the file was stale, missing or failed to load.
                if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                }
                else {
                    broadcastNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once and this local copy is used, so later changes
                // to the static field do not affect this expand.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                String playlistId = sourcePlaylist.id;
                // Each id falls back to 0 when its extra is absent; getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers need to
                // supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test when the flag is set; savePlaylist then
                // rejects it and the status ends as ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the source's id and name; title, description,
                        // subtitle and image URL are copied from the source before the track
                        // arrays are expanded.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.title = sourcePlaylist.title;
                            expander.description = sourcePlaylist.description;
                            expander.subtitle = sourcePlaylist.subtitle;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            // The four resource arrays are passed in the same order they are
                            // loaded in: files, titles, descriptions, track types.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Force a cancelled status if we are shutting down
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // The order matters: EXPANDED is set, AudioService is told, the broadcast
                    // makes this the current playlist, and only then does an optional save run.
                    // That save moves the status on to SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Tell AudioService about the expanded playlist
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        broadcastExpanded(playlist);
                    }
                    // Save the expanded playlist if requested
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; if there is no current playlist it ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // We don't need to do anything here in the onHandleIntent as
                // a cancel will be performed in the onStartCommand method.
            }
        }
    }

    /**
     * Makes the playlist current before sending, so receivers that call getCurrentPlaylist get the
     * new one.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like broadcastLoaded, it updates currentPlaylist before sending, and it adds only the
     * playlist id, with no filename.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }


}
