/*
 * Runs playlist work in the background, one queued request at a time: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it back to a
 * file. onHandleIntent dispatches on the intent action; each step records a PlaylistStatus in a
 * field and in SharedPreferences, so the static helpers can report progress to other components,
 * and outcomes go out as local broadcasts. The static currentPlaylist is shared between requests,
 * so EXPAND and SAVE act on whatever the last successful LOAD, EXPAND or setCurrentPlaylist left
 * there. CANCEL is intercepted in onStartCommand, which flags the loader and expander in flight.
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

public class Audio603825_PlaylistManager extends IntentService {
    /**
     * Also prefixes every broadcast action, and getActionPrefix exposes it so receivers can match
     * those actions.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio603825.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * These extra keys are read from request intents and also reused on outgoing broadcasts
     * (filename, playlist id and status).
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";

    /**
     * Applies only when a LOAD intent has no EXTRA_MAX_AGE; createLoadIntent always passes 0,
     * which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;  // i.e. 1 day

    /**
     * The status is persisted under PREF_STATUS in this file so readStatus can see it without a
     * service instance.
     */
    private static final String PREF_FILE = "com.mivorio.dev528355.app507036.Audio603825.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives each service instance and is visible to the static
     * accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because these are written on the worker thread that runs onHandleIntent and read or
     * changed from onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request; checked after a load and before an expansion.
     */
    private volatile boolean cancelled;

    public Audio603825_PlaylistManager() {
        super("Audio603825_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603825_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L /* no max age */);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. In the
     * cancelled case the status is left as whatever the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Kept in the field, not a local, so onStartCommand and onDestroy can cancel this load
        // while it runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load so the age is measured from when loading began.
                long loadTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = loadTime - loader.timestamp;

                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before loadTime
                    // give an age above maxAge, so STALE and null; a timestamp later than loadTime
                    // gives a negative age and is also STALE; maxAge 0 or less skips the check.
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told before onHandleIntent runs its cancellation check,
                        // so it can hear of a playlist that is then reported as cancelled.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Inform audio service of loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // its subclass and would otherwise land in ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException for a string that is not a constant
                // name; the stored value always comes from setStatus via name().
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise moves
     * SAVING to SAVED plus a saved broadcast, or to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the loader field; onDestroy leaves the loader alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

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

    /**
     * The field must be set before any broadcast, since broadcastError and the NOT_LOADED
     * broadcast copy it into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the persisted status is current before the next
                // step runs on this worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are optional extras; the status extra reflects the last setStatus,
     * which every caller sets first.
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

    /**
     * Reads the persisted status, so it works from any component without binding to this service.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;

        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loading = false;

        PlaylistStatus status = readStatus(context);

        // EXPANDING counts here as well as in isSavingOrExpanding, because an expansion can go on
        // to save.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }

        return loading;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean saving = false;

        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            saving = true;
        }

        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is not flagged cancelled when the service is destroyed; a load or
        // an expansion still is.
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
            String filename;
            Playlist playlist = null;

            if (ACTION_LOAD.equals(action)) {
                // Set before validation so readers see LOADING for the whole request.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);

                // Cancellation wins over the result: even a loaded playlist is reported as
                // CANCELLED_LOADING and currentPlaylist stays unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Inform everyone else that the playlist has been loaded
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success, so a failed load keeps the
                        // previous playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Inform everyone else that the playlist has NOT been loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why, e.g. STALE, NOT_FOUND or ERROR_LOADING as set by
                    // loadPlaylist.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs currentPlaylist; without one it ends as ERROR_EXPANDING with
                // neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;

                if (source != null) {
                    String playlistId = source.id;
                    // The caller must supply all four ids; 0 is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int audioTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int audioDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int audioTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the filename is not empty; a null
                    // filename still passes, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        if (source != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the source id and title, and the lines
                                // below copy the rest of its metadata before adding the resource
                                // tracks.
                                expander = new Playlist.PlaylistExpander(source.id, source.title);

                                if (expander != null) {
                                    String[] audioFiles = resources.getStringArray(audioFilesResId);
                                    String audioTitles[] = resources.getStringArray(audioTitlesResId);
                                    String audioDescriptions[] = resources.getStringArray(audioDescriptionsResId);
                                    String audioTrackTypes[] = resources.getStringArray(audioTrackTypesResId);
                                    expander.description = source.description;
                                    expander.imageUrl = source.imageUrl;
                                    expander.author = source.author;
                                    expander.link = source.link;
                                    playlist = expander.expand(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
                                }
                            }
                        }
                    }

                    // Catches a cancel that arrived from onStartCommand while expand was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        // AudioService hears of the expansion before other components get the
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Inform audio service of expanded playlist
                        AudioService.onPlaylistExpanded(playlist);

                        // Inform everyone else that the playlist has been expanded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means a later SAVE writes the expanded
                            // version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Status then moves on from EXPANDED to SAVING and on to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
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
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the last successful LOAD or EXPAND, or setCurrentPlaylist, left;
                // null ends as ERROR_SAVING.
                playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs as soon as the request arrives, unlike onHandleIntent, which
            // waits for earlier queued work, so cancelling here can reach a load or expansion in
            // progress.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf asks the service to stop, which leads to onDestroy cancelling anything
                // still pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, reaching only the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
