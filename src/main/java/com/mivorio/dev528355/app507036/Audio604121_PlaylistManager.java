/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts. LOAD reads a file through a
 * Playlist.PlaylistLoader and turns it down when it is older than a maximum age. EXPAND builds a
 * fuller playlist from the in-memory current playlist plus four string-array resources, and can
 * then save it. SAVE writes the current playlist to a file. The loaded or expanded playlist is
 * kept in a static field that other classes read through getCurrentPlaylist, and each step records
 * a PlaylistStatus both in a field and in private shared preferences so other components can poll
 * it. A CANCEL intent takes effect in onStartCommand on the main thread, so it can stop a loader
 * or expander while the worker is still busy.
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

public class Audio604121_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the last status, shared between this service
     * and the static status readers below.
     */
    static final String PLAYLIST_PREFS_NAME = "com.mivorio.dev528355.app507036.Audio604121.PlaylistManager";
    static final String PLAYLIST_PREFS_KEY_STATUS = "STATUS";

    /**
     * Actions and broadcasts share one prefix, so a receiver filters on the full string built
     * here.
     */
    static final String PLAYLIST_ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    static final String PLAYLIST_ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String PLAYLIST_ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String PLAYLIST_ACTION_SAVE = getActionPrefix() + "action.SAVE";

    static final String PLAYLIST_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    static final String PLAYLIST_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Extras use a prefix without the "Audio604121." part
    static final String PLAYLIST_EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.";
    static final String PLAYLIST_EXTRA_MAX_AGE = PLAYLIST_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String PLAYLIST_EXTRA_FILENAME = PLAYLIST_EXTRA_PREFIX + "extra.FILENAME";
    static final String PLAYLIST_EXTRA_STATUS = PLAYLIST_EXTRA_PREFIX + "extra.STATUS";
    static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String PLAYLIST_EXTRA_FILES_RES_ID = PLAYLIST_EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String PLAYLIST_EXTRA_TITLES_RES_ID = PLAYLIST_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String PLAYLIST_EXTRA_PLAYLIST_ID = PLAYLIST_EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance and is visible to any class in the
     * process through the getter and setter.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio604121_PlaylistManager() {
        super("Audio604121_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app507036.Audio604121.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is in the middle of a save is left alone, so destroying the service does
        // not mark a write as cancelled.
        if ( status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()) ) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ( expander != null && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, which is what lets CANCEL
        // reach a loader or expander that onHandleIntent is still running.
        if ( intent != null ) {
            String action = intent.getAction();

            if ( PLAYLIST_ACTION_CANCEL.equals(action) ) {
                cancelled = true;

                if ( playlistFile != null ) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if ( expander != null ) {
                    expander.cancel();
                }

                // The CANCEL intent is still passed to super below and queued, and onHandleIntent
                // treats it as a no-op.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( PLAYLIST_ACTION_LOAD.equals(action) ) {
                // Update status
                setStatus(PlaylistStatus.LOADING);

                // Get parameters
                final String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours; a value of 0 or less turns off the age
                // check in loadPlaylist.
                final long maxAge = intent.getLongExtra(PLAYLIST_EXTRA_MAX_AGE, 86400000L);

                // A missing or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast carries no filename extra when it is null.
                if ( filename == null || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist
                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Any cancellation, whether by the flag, the loader or the expander, overrides the
                // load result, so even a playlist that was read is dropped and reported as
                // CANCELLED_LOADING.
                if ( cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled() ) {
                    // User cancelled loading of the file. Nothing more to do
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Status is left as FRESH, set inside loadPlaylist, when the LOADED broadcast goes
                // out.
                if ( playlist != null ) {
                    if ( playlist != null ) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(PLAYLIST_BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Store the playlist in memory to be retrieved later
                        currentPlaylist = playlist;

                        // Add extra information to the intent
                        resultIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
                        resultIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlist.id);

                        // Broadcast the intent
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    // The status extra tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Add extra information to the intent
                    resultIntent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
                    resultIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);

                    // Broadcast the intent
                    broadcastManager.sendBroadcast(resultIntent);
                }
            } else if ( PLAYLIST_ACTION_EXPAND.equals(action) ) {
                // Update status
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works only on a playlist that was loaded, expanded or set earlier in
                // this process.
                final Playlist original = getCurrentPlaylist();
                if ( original == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so later error broadcasts can name the playlist.
                String id = original.id;

                // Get parameters
                final int filesResId = intent.getIntExtra(PLAYLIST_EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(PLAYLIST_EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
                // Saving is requested only when the flag is set and the filename is not empty; a
                // null filename passes this test, but savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                if ( cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else if ( original != null ) {
                    final Resources resources = getResources();
                    if ( resources != null ) {
                        // Setup the expander and configure it to suit the
                        // current playlist
                        expander = new Playlist.PlaylistExpander(original.id, original.title);
                        if ( expander != null ) {

                            // Get the arrays from resources
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy the playlist file details to the expander
                            expander.description      = original.description;
                            expander.imageUrl    = original.imageUrl;
                            expander.author    = original.author;
                            expander.album     = original.album;

                            // Expand the playlist with track details from the
                            // arrays
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after expand returns, so a cancellation during expansion discards
                // whatever playlist was built.
                if ( expander != null && expander.isCancelled() ) {
                    // User cancelled expanding of the playlist. Nothing more to do
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if ( playlist != null ) {
                    // EXPANDED is set before the broadcast; if a save follows, status then moves
                    // on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist, before currentPlaylist is replaced below.
                    AudioService.onPlaylistExpanded(playlist);

                    if ( playlist != null ) {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(PLAYLIST_BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Store the playlist in memory to be retrieved later
                        currentPlaylist = playlist;

                        // Add extra information to the intent
                        resultIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlist.id);

                        // Broadcast the intent
                        broadcastManager.sendBroadcast(resultIntent);
                    }

                    // Determine if the playlist should be saved
                    if ( saveAfterExpanding ) {
                        // Save the playlist to the file
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if ( PLAYLIST_ACTION_SAVE.equals(action) ) {
                // savePlaylist sets SAVING again; with no current playlist or no filename it ends
                // in ERROR_SAVING plus an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                // Get parameters
                final String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);

                // Save the playlist
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ( PLAYLIST_ACTION_CANCEL.equals(action) ) {
                // Cancellation of a playlist operation is handled in onStartCommand()
            }
        }
    }

    /**
     * The status extra comes from the field, so each caller must call setStatus before
     * broadcasting for receivers to see the right reason.
     */
    private void broadcastError(String filename, String id) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(PLAYLIST_BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extra information to the intent
        resultIntent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
        if ( filename != null ) {
            resultIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
        }
        if ( id != null ) {
            resultIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, id);
        }

        // Broadcast the intent
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(PLAYLIST_BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set extra information
        resultIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);

        // Broadcast the intent
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * The field feeds this instance's broadcasts, and the preference lets other components read
     * the status through readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Save the status to shared preferences
        status = newStatus;
        saveStatusPreference(PLAYLIST_PREFS_KEY_STATUS, newStatus);
    }

    /**
     * Returns null when the load is cancelled or fails, the file is missing or unreadable, or it
     * is too old. In each case except a cancel, the status records the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Keep the loader so that it can be cancelled
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if ( playlistFile != null ) {
            try {
                // Initiate the load
                long timeNow = System.currentTimeMillis();
                // timeNow is taken before the load, so the age is measured from when the request
                // started.
                playlistFile.load(this, filename);

                // Cancelled or error?
                if ( playlistFile.isCancelled() || playlistFile.hasFailed() ) {
                    // A cancel returns null and leaves status as LOADING; onHandleIntent then sets
                    // CANCELLED_LOADING.
                    if ( playlistFile.hasFailed() ) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // For example, with maxAge 86400000 and a timestamp 25 hours old, fileAge is
                // 90000000 and the file is STALE; a timestamp in the future gives a negative age
                // and is also STALE.
                long fileAge = timeNow - playlistFile.timestamp;
                // With maxAgeMillis of 0, as createLoadIntent sends, the whole condition is false
                // and a file of any age is read.
                if ( maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis) ) {
                    // File is too old
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Read the playlist
                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent stores it
                    // as current and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch(FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;

    }

    /**
     * Writes through a new loader that wraps the playlist; it replaces playlistFile, and with
     * status SAVING onDestroy will not cancel it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if ( playlistFile == null ) {
                return;
            }
            try {
                // On success the method returns here; invalid input or an IOException falls
                // through to the error steps at the end.
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Get here to error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read only the persisted status, so they work from any ContextWrapper without a
     * reference to the running service.
     */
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

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // When the key is absent, for example before any request has run, the result stays
        // UNKNOWN.
        SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if ( settings != null && settings.contains(PLAYLIST_PREFS_KEY_STATUS) ) {
            status = PlaylistStatus.valueOf(settings.getString(PLAYLIST_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously, so the status is stored before the worker goes on to its next
     * step or broadcast; its boolean result is not checked.
     */
    private void saveStatusPreference(String key, PlaylistStatus value) {

        SharedPreferences settings = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }

    }

    /**
     * The explicit component targets this service, and a max age of 0 makes the load accept the
     * file no matter how old it is.
     */
    static Intent createLoadIntent(Context contextPackage, String filename) {
        final Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, contextPackage, Audio604121_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE, 0L);
        return intent;
    }
}
