/*
 * Runs playlist work on an IntentService worker thread. A load intent reads a playlist file and
 * checks its age, an expand intent builds a larger playlist from the current one plus string-array
 * resources, and a save intent writes the current playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * query progress through the static readStatus helpers without binding to the service. Results go
 * out as local broadcasts. The current playlist lives in a static field shared between intents, so
 * expand and save act on whatever the last load, expand or setCurrentPlaylist left there.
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

public class Audio604090_PlaylistManager extends IntentService {
    /**
     * The prefix ends with a dot, and readStatus and saveStatus drop that last character to name
     * the SharedPreferences file, so changing this prefix also changes where status is stored.
     */
    private static final String INTENT_ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio604090" + ".PlaylistManager.";
    private static final String BROADCAST_PREFIX = INTENT_ACTION_PREFIX + "broadcast.";

    static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

    private static final String STATUS_KEY = "STATUS";
    static final String STATUS_EXTRA = "com.mivorio.dev528355.app507036" + ".PlaylistManager.extra.STATUS";
    static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev528355.app507036" + ".PlaylistManager.extra.PLAYLIST_ID";
    static final String FILENAME_EXTRA = "com.mivorio.dev528355.app507036" + ".PlaylistManager.extra.FILENAME";
    static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev528355.app507036" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String FILES_RES_ID_EXTRA = "com.mivorio.dev528355.app507036" + ".PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev528355.app507036" + ".PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev528355.app507036" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev528355.app507036" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev528355.app507036" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance in the process; a new instance started for a
     * later intent still sees the playlist set by an earlier one.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes this on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a cancel intent and never cleared here, so for the rest of this instance's life
     * every later load and expand intent ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each load and each save; cancellation works by writing this loader's state from
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio604090_PlaylistManager() {
        super("Audio604090_PlaylistManager");
        // Starts as UNKNOWN in memory only; the stored preference keeps the previous instance's
        // value until the first updateStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns a playlist only if the load was not cancelled, did not fail, and passed the age
     * check; otherwise returns null with status set by this method or left as is. When maxAge is zero
     * or less, age is not checked. Example: maxAge = 86400000 and a file timestamp 90000000 ms before
     * start gives STALE. A timestamp later than the start gives a negative age, which is also
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load runs, so the age is measured from when loading began, not from
                // after a slow read.
                long startMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled without failing sets no status here; the caller's
                // cancellation check then reports it.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = startMillis - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only after the age check passes, so a stale file
                        // yields null with status STALE.
                        pl = loader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Reports failure through status and an ERROR broadcast rather than by throwing; on success it
     * broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist covers a save requested before any load or expand has set the current
        // playlist.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel arriving during the save targets this loader,
        // while onDestroy leaves it alone because status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads from preferences rather than the instance field, so it works from any context, even
     * when the service is not running; an absent key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                INTENT_ACTION_PREFIX.substring(0, INTENT_ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            // The stored text must match a constant name exactly; valueOf throws
            // IllegalArgumentException for any other value.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio604090_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    private void updateStatus(PlaylistStatus s) {
        status = s;
        saveStatus(STATUS_KEY, s);
    }

    private void saveStatus(String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(
                INTENT_ACTION_PREFIX.substring(0, INTENT_ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit writes synchronously on the worker thread, so the status is on disk
                // before the next step or broadcast follows.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast carries the current status field, so callers must call updateStatus first for
     * the error to name the right cause.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (id != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // IntentService overrides

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast method uses it;
        // broadcasts stay within this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so readers briefly see it even
                // for an intent with no filename.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(FILENAME_EXTRA);
                final long maxAge = intent.getLongExtra(
                        MAX_AGE_MILLISECS_EXTRA, 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist pl = loadPlaylist(filename, maxAge);
                // Any of three signals counts as cancelled, including the expander left from an
                // earlier expand intent on this instance.
                if (cancelled
                        || ((loader != null) && loader
                        .isCancelled())
                        || ((expander != null) && expander
                        .isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (pl != null) {
                    Intent broadcastIntent = null;
                    if (pl != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PREFIX
                                        + "PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist changes only on a successful load; a failed or
                        // stale load keeps the previous one.
                        currentPlaylist = pl;
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
                                pl.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PREFIX
                            + "PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded, which is STALE, NOT_FOUND or
                    // ERROR_LOADING as set in loadPlaylist.
                    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist, which a load, a previous expand or
                // setCurrentPlaylist must have set.
                Playlist p = currentPlaylist;
                if (p == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist pl = null;
                String playlistId = p.id;
                // All four resource ids default to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply every array.
                final int filesResId = intent.getIntExtra(
                        FILES_RES_ID_EXTRA, 0);
                final int titlesResId = intent
                        .getIntExtra(TITLES_RES_ID_EXTRA, 0);
                final int descriptionsResId = intent.getIntExtra(
                        DESCRIPTIONS_RES_ID_EXTRA, 0);
                final int trackTypesResId = intent.getIntExtra(
                        TRACK_TYPES_RES_ID_EXTRA, 0);

                final String filename = intent
                        .getStringExtra(FILENAME_EXTRA);
                // Only an empty filename blocks saving; with a null filename and the flag true,
                // saveAfterExpanding is true and savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(
                        SAVE_AFTER_EXPANDING_EXTRA, false);

                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes the id and title from the current playlist, and
                        // author, image URL, album and genre are set on it before expand runs.
                        expander = new Playlist.PlaylistExpander(p.id,
                                p.title);
                        if (expander != null) {
                            final String[] files = res
                                    .getStringArray(filesResId);
                            final String[] titles = res
                                    .getStringArray(titlesResId);
                            final String[] descriptions = res
                                    .getStringArray(descriptionsResId);
                            final String[] trackTypes = res
                                    .getStringArray(trackTypesResId);
                            expander.author = p.author;
                            expander.imageUrl = p.imageUrl;
                            expander.album = p.album;
                            expander.genre = p.genre;
                            pl = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Cancellation is checked after expand returns, so a cancel during expansion wins
                // even when a playlist was built.
                if ((expander != null) && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (pl != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded pl, which also becomes
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(pl);
                        Intent broadcastIntent = null;
                        if (pl != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PREFIX
                                            + "PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist means a later save intent writes the
                            // expanded version.
                            currentPlaylist = pl;
                            broadcastIntent.putExtra(
                                    PLAYLIST_ID_EXTRA, pl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs inside this same intent, so status moves from EXPANDED
                            // to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(pl, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or a null or empty
                // filename ends as ERROR_SAVING with an ERROR broadcast.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra(FILENAME_EXTRA);
                savePlaylist(currentPlaylist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless status is SAVING, so a write in
        // progress is left to finish.
        if ((status != PlaylistStatus.SAVING) && // Don't cancel saves
                (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null)
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, unlike
        // onHandleIntent, which waits for earlier intents, so only here can a cancel reach work
        // already running.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to end, and onDestroy then cancels anything still pending
            // or running.
            stopSelf();
        }
        // The cancel intent is still queued by super, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c, Audio604090_PlaylistManager.class);
        i.putExtra(FILENAME_EXTRA, filename);
        // A zero max age disables the age check, so loads started with this intent never report
        // STALE.
        i.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return i;
    }

    /**
     * The returned prefix keeps its trailing dot, so callers append names directly after it.
     */
    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX;
    }

}
