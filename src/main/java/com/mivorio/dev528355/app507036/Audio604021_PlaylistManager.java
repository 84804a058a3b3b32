/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist with tracks from string-array resources, saving it to a
 * file, and cancelling. Every job moves a status through setStatus, which keeps it in a volatile
 * field and in private shared preferences, so static helpers such as isExpanding can read it
 * without a service instance. Results go out as local broadcasts (loaded, not loaded, expanded,
 * saved, error) carrying the status name, file name or playlist id. The static sharedPlaylist
 * links the steps: a load sets it, an expand reads and replaces it, and a save writes it out.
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

public class Audio604021_PlaylistManager extends IntentService
{
    /**
     * Prefixes both the incoming action strings and the outgoing broadcast actions;
     * getActionPrefix exposes it so receivers can match on it.
     */
    private static final String ACTION_BASE = "com.mivorio.dev528355.app507036.Audio604021.PlaylistManager.";
    private static final String EXTRA_BASE = "com.mivorio.dev528355.app507036.PlaylistManager.";

    // Actions
    static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loadPlaylist returns null; its EXTRA_STATUS tells receivers whether the file was
     * missing, stale or unreadable.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

    // Extras
    static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

    // Saved data
    private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio604021.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; it mirrors the value last written to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and checked by the worker
     * between steps.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives a single service instance; setCurrentPlaylist and
     * getCurrentPlaylist read and write the same slot.
     */
    private static Playlist sharedPlaylist;
    /**
     * Holding the running loader and expander in fields lets onStartCommand and onDestroy reach
     * and cancel a job that the worker thread is still running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio604021_PlaylistManager()
    {
        // The name given to the superclass names the worker thread.
        super("Audio604021_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName)
    {
        // A max age of 0 makes loadPlaylist skip the freshness check, so any readable file loads.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604021_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when the file is cancelled, stopped, stale, missing or fails to read. Cancelled
     * leaves the status as it was; the other cases set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist newPlaylist = null;

        Context context;
        context = this;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before load runs, so the time spent loading is not counted
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(context, fileName);
                // onHandleIntent later turns a cancel, which leaves the status unchanged here,
                // into CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                {   // cancelled or stopped
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    if (maxAgeMillis > 0)
                    {
                        // Example: max age 86400000 (24 h) and a timestamp 7200000 ms before now
                        // give age 7200000, inside the limit, so the file is read. A timestamp
                        // ahead of the clock gives a negative age and is counted stale.
                        long ageMillis = now - loader.timestamp;
                        if (ageMillis < 0 || ageMillis > maxAgeMillis)
                        {   // The playlist is too old
                            setStatus(PlaylistStatus.STALE);
                        }
                        else
                        {   // The playlist is fresh
                            newPlaylist = loader.read(context);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent sends the loaded
                            // broadcast.
                            AudioService.onPlaylistLoaded(newPlaylist);
                        }
                    }
                    else
                    {   // max age not checked
                        newPlaylist = loader.read(context);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Kept apart from ERROR_LOADING so the not-loaded broadcast can tell a missing
                // file from a failed read.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet. The stored text must be a PlaylistStatus
     * constant name, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences;
        sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains(STATUS))
            {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name skips the write and falls through to ERROR_SAVING
     * with an error broadcast; an IOException from save ends the same way. Only a completed save
     * sets SAVED and sends the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        boolean success = false;
        if (playlist == null || fileName == null || "".equals(fileName))
        {
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the field while status is SAVING makes onDestroy leave
            // it running so the write can finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            else
            {
                try
                {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                    broadcastPlaylistSaved(fileName);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if (!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns the static readers on any thread see the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent;
        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio604021_PlaylistManager.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, so it reports the last stored value even when no job is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        // Same private preferences file and key that readStatus reads.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this manager; onCreate runs before any intent reaches
        // onStartCommand or onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Only the loader is spared while saving; an expander is cancelled either way.
        if (status != PlaylistStatus.SAVING)
        {   // Cancel the loader unless the playlist is being saved
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set before the file name is checked, so isLoadingOrExpanding reports true from
                // the start of the job.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24 h default (86400000 ms) applies only when the extra is absent;
                // createLoadIntent passes 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist;
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // loadPlaylist returns null on a cancel without setting a status, so any of
                    // these three flags turns the result into CANCELLED_LOADING and an error
                    // broadcast instead of a not-loaded one.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                if (playlist == null)
                {
                    Intent intent2;
                    intent2 = new Intent();
                    intent2.setAction(Audio604021_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(Audio604021_PlaylistManager.EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intent2);
                }
                else
                {
                    if (playlist != null)
                    {
                        Intent intent2;
                        intent2 = new Intent();
                        intent2.setAction(Audio604021_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before broadcasting so a receiver
                        // calling getCurrentPlaylist gets the new one.
                        sharedPlaylist = playlist;
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(intent2);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so the job works on one playlist even if the static slot
                // changes meanwhile.
                Playlist currentPlaylist = sharedPlaylist;
                if (currentPlaylist != null)
                {
                    String currentPlaylistId = currentPlaylist.id;
                    // Absent resource ids default to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" with the extra true gives false. A null filename does
                    // not disable saving; savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (currentPlaylist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // The expanded playlist keeps the current id and title, and the
                                // lines below copy the remaining metadata onto it.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (expander != null)
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = currentPlaylist.description;
                                    expander.imageUrl = currentPlaylist.imageUrl;
                                    expander.author = currentPlaylist.author;
                                    expander.album = currentPlaylist.album;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during expand wins over a built playlist: the status becomes
                    // CANCELLED_EXPANDING and nothing is handed on.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist;
                            // sharedPlaylist is replaced with the expanded one just below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null)
                            {
                                Intent intent2;
                                intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = playlist;
                                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(intent2);
                            }
                            // Saving runs after the expanded broadcast, moving the status from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand; the error broadcast
                    // carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever playlist was last loaded, expanded or set through
                // setCurrentPlaylist.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
        // the running job instead of waiting behind it. The cancel intent is still queued by
        // super.onStartCommand, and onHandleIntent does nothing with it.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status name is always attached; the file name and playlist id only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent;
        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(Audio604021_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a load, an expand or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return sharedPlaylist;
    }
}
