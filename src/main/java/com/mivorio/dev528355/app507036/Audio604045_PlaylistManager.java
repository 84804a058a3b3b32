/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one intent at a
 * time. onHandleIntent dispatches on the intent action. Each step records a PlaylistStatus both in
 * a volatile field and in a private SharedPreferences file, so the static readStatus and is…
 * helpers can report progress to other components. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. The latest playlist sits in a static field: load and
 * expand write it and expand reads it, so a load or setCurrentPlaylist must come before an expand.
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

public class Audio604045_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus, so broadcastError and the not-loaded broadcast
     * can send it without rereading preferences. It is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
     * cancelled while the worker thread is still using them. savePlaylist also replaces loader
     * with a loader that wraps the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent. It is checked after a load returns and before an expansion
     * starts.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance. Load and expand replace it, and expand and
     * save read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Obtained in onCreate. Every result is sent through it, so broadcasts stay inside the app's
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    /**
     * Creates an IntentService.
     */
    public Audio604045_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio604045_PlaylistManager");
    }


    /**
     * Builds an explicit LOAD intent for this service. The max age of 0L turns off the staleness
     * check, because loadPlaylist only tests ages when maxAgeMillis > 0, and it overrides the
     * 24-hour default that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String uri) {
        Intent intent = new Intent(Audio604045_PlaylistManager.ACTION_LOAD, null, context, Audio604045_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, uri);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an IO error.
     * On cancel no status is set here, so the caller's LOADING stays.
     */
    private Playlist loadPlaylist(String uri, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before load runs, so a cancel intent arriving meanwhile can mark
        // this exact loader CANCELLED.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is read before the load, and age is measured from it. For example, with
                // maxAgeMillis 86,400,000, a timestamp 90,000,000 ms older gives age > max, so the
                // result is STALE and null is returned. A timestamp later than now gives a
                // negative age and also counts as stale.
                long now = System.currentTimeMillis();
                loader.load(this, uri);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long age = now - loader.timestamp;
                        if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            // The content is read only after the age check passes. AudioService
                            // learns of the playlist here, before onHandleIntent broadcasts it.
                            playlist = loader.read(this);
                            setStatus(PlaylistStatus.FRESH);

                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Updates the field first and then persists the value. commit writes synchronously, so once
     * this returns, readStatus in another component sees the new value.
     */
    private void setStatus(PlaylistStatus intStatus) {
        status = intStatus;
        putStatus(COL_STATUS, intStatus);
    }


    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored as the enum constant's name. readStatus parses it back with valueOf,
                // which throws IllegalArgumentException for a name that no constant matches.
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when the key has never been written; otherwise it returns the last committed
     * status from any instance.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(COL_STATUS)) {
            value = PlaylistStatus.valueOf(sharedPreferences.getString(COL_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }


    /**
     * One preferences file, shared by the writer putStatus and the static readers.
     */
    private static final String PREFERENCES_FILENAME = "com.mivorio.dev528355.app507036.Audio604045.PlaylistManager";
    private static final String COL_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio604045.PlaylistManager";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + ".broadcast";
    private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.extra";

    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action" + ".LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action" + ".EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action" + ".SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action" + ".CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";

    // Parameters
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";


    /**
     * The trailing dot makes this a prefix of all four action strings and all five broadcast
     * strings, but not of the extras, which use EXTRA_PREFIX.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }


    /**
     * Returns the playlist set by the last successful load or expansion, or by setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }


    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    /**
     * Each of these checks rereads preferences rather than the instance field, so it works from
     * any context, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier intent is still inside onHandleIntent. The CANCEL intent is still passed to super,
     * which queues it, but onHandleIntent ignores it.
     */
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
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * A loader is left running while SAVING, so destroying the service does not interrupt a save.
     * A pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Force cancellation if it's still loading
            if (loader != null) {
                if ((loader.isPending() || loader.isRunning())) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Force cancellation if it's still expanding
        if (expander != null) {
            if ((expander.isPending() || expander.isRunning())) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default when the extra is missing is 24 h, or 86,400,000 ms.
                // createLoadIntent passes 0 instead, which disables the check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !filename.equals("")) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancellation source counts: the flag set in onStartCommand, a cancelled
                    // loader, or a cancelled expander.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();

                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast, so receivers that call getCurrentPlaylist
                            // get this playlist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();

                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // Reached when the filename extra is null or empty. No load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Missing resource-id extras default to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. With the save flag true,
                    // toSave is then true, and savePlaylist rejects the null name with
                    // ERROR_SAVING.
                    final boolean toSave = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Initialise
                    if (cancelled) {
                        // Cancellation before any work returns early, so no expander is created.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before expand runs, so onStartCommand or
                            // onDestroy can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carries the loaded playlist's metadata over to the expanded one.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;

                                // Need to expand the playlist
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }                        }
                    }

                    // Cancellation is tested before success, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (!(expander != null && expander.isCancelled())) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Update AudioService with the expanded playlist ...
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // ... and broadcast it
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();

                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaces the loaded playlist with the expanded one before
                                // broadcasting, so later SAVE intents and getCurrentPlaylist see
                                // the expanded version.
                                loadedPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // Runs synchronously on the same worker thread after the broadcast.
                            // Status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (toSave) {
                                savePlaylist(expandedPlaylist, filename);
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
                    // No playlist was loaded or set beforehand, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the static field holds at this point. savePlaylist reports
                // ERROR_SAVING if it is null.
                savePlaylist(Audio604045_PlaylistManager.loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is dealt with in onStartCommand()
            }
        }
    }


    /**
     * Sets SAVING itself because the expand path calls it directly. Replacing the loader field
     * means onDestroy sees SAVING and leaves this loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Sent only after save returns without an IOException.
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }

        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Announces a completed save, with only the filename as an extra.
     */
    private void broadcastSaved(String filename) {
        Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(errorIntent);
    }


    /**
     * The status extra comes from the current field, so every caller sets the failing status
     * before calling this. The filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }
}
