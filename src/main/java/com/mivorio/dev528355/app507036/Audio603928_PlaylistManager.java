/*
 * Runs playlist loading, expanding and saving on the worker thread of an IntentService, and
 * reports each outcome twice: as a PlaylistStatus kept in SharedPreferences and as a local
 * broadcast. onHandleIntent picks the work by action. Load goes through loadPlaylist and a
 * Playlist.PlaylistLoader. Expand builds a new Playlist from string-array resources with a
 * Playlist.PlaylistExpander, starting from the static loadedPlaylist. Save writes loadedPlaylist
 * through savePlaylist. setStatus updates the status field and commits it under the key "STATUS",
 * which readStatus and the isX helpers read back. A cancel intent is handled in onStartCommand on
 * the main thread, which sets flags that the worker checks after each step.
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

public class Audio603928_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand, so once set it stays true for this service
     * instance, and each later load or expand handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; sendError and the not-loaded broadcast copy its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    // Actions
    static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL_LOAD_OR_EXPAND = "com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.action.CANCEL";

    // Extras used for input
    static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read as a long; when the extra is absent the load branch uses 86400000 ms (one day), and 0
     * turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extras used for output
    static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";

    // Intents used for outgoing broadcasts
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.broadcast.ERROR";

    static final String SHARED_PREFS_NAME = "com.mivorio.dev528355.app507036.Audio603928.PlaylistManager";


    /**
     * Static, so it outlives a single service instance and is what getCurrentPlaylist returns;
     * load and expand replace it only on success.
     */
    private static Playlist loadedPlaylist;

    public Audio603928_PlaylistManager() {
        super("Audio603928_PlaylistManager");
    }

    /**
     * Puts 0 in the max-age extra, which skips the staleness check, whereas a load intent without
     * that extra gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio603928_PlaylistManager.ACTION_LOAD_PLAYLIST,
                null, context, Audio603928_PlaylistManager.class);
        intent.putExtra(Audio603928_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio603928_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the data is
     * fresh enough; otherwise it returns null and the status gives the reason (STALE, NOT_FOUND,
     * ERROR_LOADING), or the status stays LOADING on cancellation. The loader is stored in the
     * field so onStartCommand can cancel it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before loading, so the time spent loading does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // If the loader reports an error without throwing, status becomes ERROR_LOADING,
                // and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // For example, with a max age of 86400000 and a timestamp 90000000 ms before
                    // now, age exceeds the limit and the result is STALE; a timestamp in the
                    // future gives a negative age and is also treated as stale.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return newPlaylist;
                    }

                    newPlaylist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the new playlist before onHandleIntent stores it in
                    // loadedPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(newPlaylist);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ignored) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Reads the persisted value rather than the field, so any component with a context can query
     * it; it returns UNKNOWN when nothing was stored, and valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The action and broadcast strings above all begin with this prefix; the extras do not.
     */
    public static String getActionPrefix() {
        return SHARED_PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
     * broadcast, as does an IOException from save. Only a completed save reaches SAVED and the
     * saved broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus from another thread sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Reports whatever status is current, so every caller sets the status first; null arguments
     * are left out of the intent.
     */
    private void sendError(String filename, String playlistId) {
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
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is not cancelled while SAVING, so an in-progress save can finish; a pending or
     * running expander is always cancelled.
     */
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
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always supplies 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Also counts an expander left cancelled by an earlier expand in this
                    // instance, so such a load reports CANCELLED_LOADING even if it succeeded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                        return;
                    }

                    if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            String playlistId = newPlaylist.id;
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            Audio603928_PlaylistManager.loadedPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING as set by
                        // loadPlaylist, which tells receivers why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot, so a load finishing during the expansion does not change which
                // playlist is expanded.
                Playlist oldPlaylist = loadedPlaylist;
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    // An id left at its default 0 is not a valid resource, so getStringArray below
                    // throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag set and a filename other than the empty string; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // The new playlist keeps the old id and title, and the lines below
                            // copy over the remaining metadata before the tracks are expanded.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = oldPlaylist.description;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.author = oldPlaylist.author;
                                expander.link = oldPlaylist.link;

                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expansion, so a cancel that arrives mid-expand discards the
                    // result instead of publishing it.
                    if (expander != null) {
                        if (expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            sendError(null, oldPlaylist.id);
                            return;
                        }
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the new playlist, before loadedPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, so receivers see the expanded playlist
                            // through getCurrentPlaylist.
                            Audio603928_PlaylistManager.loadedPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    // Reached when nothing has been loaded yet, so there is no playlist id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                // Set before the checks in savePlaylist, so even an invalid request is briefly
                // visible as SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlistToSave = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave,filename);

            } else if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread even while the worker is busy in onHandleIntent, which is why
     * cancellation happens here rather than in the queue. The cancel intent is still passed to
     * super, which queues it, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which repeats the cancellation for a
                // pending or running loader or expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
