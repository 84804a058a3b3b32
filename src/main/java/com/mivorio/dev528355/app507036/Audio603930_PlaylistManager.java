/*
 * Runs playlist load, expand and save requests one at a time on a background worker, started by
 * intents whose actions are built from a shared prefix. Each step records its progress as a
 * PlaylistStatus, both in a field and in private shared preferences, so other components can poll
 * it through the static readers. Results reach listeners as in-process broadcasts, and a
 * successfully loaded or expanded playlist becomes the static current playlist that later expand
 * and save requests read. A cancel request is intercepted in onStartCommand on the calling thread,
 * which flags the running loader or expander that the worker is polling.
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

public class Audio603930_PlaylistManager extends IntentService
{
    /**
     * Mirrors the persisted status for this instance; broadcastError and the not-loaded broadcast
     * copy its name, so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy touch the loader from the main thread while
     * onHandleIntent uses it on the worker thread; the same field also holds the loader used for
     * saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and checked by the load and expand branches.
     */
    private volatile boolean cancelled;
    /**
     * Preferences file that holds the status under STATUS_KEY.
     */
    private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio603930.PlaylistManager";
    private static final String PREFS_NAME_PREFIX = "com.mivorio.dev528355.app507036.Audio603930.PlaylistManager.";
    /**
     * Actions and broadcasts share PREFS_NAME_PREFIX, which getActionPrefix exposes; the extra
     * keys below use a different prefix.
     */
    private static final String ACTION_LOAD = PREFS_NAME_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFS_NAME_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFS_NAME_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFS_NAME_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_KEY = "STATUS";
    private static final String BROADCAST_ERROR = PREFS_NAME_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFS_NAME_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFS_NAME_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Assigned in onCreate, so every broadcast helper relies on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance; it is replaced only after a successful load
     * or expansion.
     */
    private static Playlist currentPlaylist;

    public Audio603930_PlaylistManager()
    {
        // The name is passed to IntentService, which uses it for the worker thread.
        super("Audio603930_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Audio603930_PlaylistManager.ACTION_LOAD,
                                    null,
                                    context,
                                    Audio603930_PlaylistManager.class);

        intent.putExtra(Audio603930_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the saved playlist whatever its age, so this
        // intent never reports STALE.
        intent.putExtra(Audio603930_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    /**
     * Reads the last persisted status, returning UNKNOWN when no status has been stored yet, so it
     * works from any component without a service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio603930_PlaylistManager.PREFS_NAME, MODE_PRIVATE);

        if(prefs != null)
        {
            if(prefs.contains(Audio603930_PlaylistManager.STATUS_KEY))
            {
                String statusName = prefs.getString(Audio603930_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name());

                // A stored name that matches no constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Lets receivers match actions and broadcasts by their common prefix.
     */
    public static String getActionPrefix()
    {
        return PREFS_NAME_PREFIX;
    }

    /**
     * Updates the in-memory status and persists it, keeping the field and the preferences in step.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        saveStatus(Audio603930_PlaylistManager.STATUS_KEY, newStatus);
    }

    private void saveStatus(String name, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(Audio603930_PlaylistManager.PREFS_NAME, MODE_PRIVATE);

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString(name, status.name());

                // commit writes synchronously, so a readStatus call made right after this returns
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Plain static accessors with no locking; the worker thread writes the same field directly.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they report the last
     * status any instance wrote.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The status name tells receivers which error occurred, for example ERROR_LOADING or
     * CANCELLED_EXPANDING; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio603930_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio603930_PlaylistManager.EXTRA_STATUS, status.name());

        if(filename != null)
            broadcastIntent.putExtra(Audio603930_PlaylistManager.EXTRA_FILENAME, filename);

        if(playlistId != null)
            broadcastIntent.putExtra(Audio603930_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only after save completes without an IOException.
     */
    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio603930_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio603930_PlaylistManager.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or the file is missing. On cancel
     * the status is left as it was; on failure it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Stored in the field rather than a local so that a cancel request arriving in
        // onStartCommand can mark this loader cancelled.
        loader = new Playlist.PlaylistLoader();

        if(loader != null)
        {
            try
            {
                // Taken before load so the age is measured from when loading started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if(loader.isCancelled())
                    return playlist;

                if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    return playlist;
                }

                // Example: with the default max age of 86,400,000 ms, a timestamp 1,000 ms before
                // now gives age 1,000 and FRESH; a timestamp after now gives a negative age and
                // STALE unless the max age is zero or less.
                long age = now - loader.timestamp;

                // A max age of zero or less accepts the saved playlist regardless of its age
                if((maxAgeMillisecs <= 0) ||
                    ((age >= 0) &&
                    (age <= maxAgeMillisecs)))
                {
                    playlist = loader.read(this);

                    setStatus(PlaylistStatus.FRESH);

                    // The audio service is notified before onHandleIntent broadcasts the loaded
                    // result.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
            catch(FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND rather than as an error, and the caller
                // then sends the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is cancelled here only when the status is not SAVING, so a save in progress is not
     * flagged; an expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy()
    {
        if(status != PlaylistStatus.SAVING)
        {
            if(loader != null)
            {
                if(loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(expander != null)
        {
            if(expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Saves the given playlist and reports the outcome as SAVED with a saved broadcast, or as
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Starts as an error and is cleared only after save returns, so a null playlist, a null or
        // empty filename, or an IOException all fall through to ERROR_SAVING.
        boolean error = true;

        if(playlist != null)
        {
            if((filename != null) && (!"".equals(filename)))
            {
                setStatus(PlaylistStatus.SAVING);

                // The loader field is reused for saving, wrapping the playlist to be written.
                loader = new Playlist.PlaylistLoader(playlist);

                if(loader != null)
                {
                    try
                    {
                        loader.save(this, filename);

                        setStatus(PlaylistStatus.SAVED);

                        broadcastSaved(filename);

                        error = false;
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        if(error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the worker thread, one intent at a time; each branch sets a working status first and
     * ends in exactly one of its result statuses and broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Audio603930_PlaylistManager.EXTRA_FILENAME);

                // Default of one day, 1000 * 60 * 60 * 24 = 86,400,000 ms, used when the intent
                // carries no max-age extra.
                long defaultAgeMillisecs = 1000 * 60 * 60 * 24;

                final long maxAgeMillisecs = intent.getLongExtra(Audio603930_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, defaultAgeMillisecs);

                // An absent or empty filename fails immediately without touching the loader.
                if((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Any of three cancel signals wins over a loaded result, so a playlist read just
                // before cancelling is discarded and not made current.
                if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                }
                else if(playlist != null)
                {
                    if(playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio603930_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before broadcasting so receivers can fetch it through
                        // getCurrentPlaylist at once.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(Audio603930_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Audio603930_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra tells receivers
                    // which.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio603930_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio603930_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Audio603930_PlaylistManager.EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                // Expansion builds a new playlist from the current one plus four parallel
                // string-array resources.
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist newPlaylist = null;

                Playlist playlist = currentPlaylist;

                // The playlist id is captured here so later error broadcasts can name the playlist
                // being expanded.
                if(playlist != null)
                    playlistId = playlist.id;
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                // Callers must supply all four resource ids; a missing extra defaults to 0, which
                // getStringArray rejects with Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(Audio603930_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Audio603930_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Audio603930_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Audio603930_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Audio603930_PlaylistManager.EXTRA_FILENAME);
                // An empty filename turns off saving after expansion even when the save flag is
                // set.
                boolean saveAfterExpanding =  (("".equals(filename)) ? false : intent.getBooleanExtra(Audio603930_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel that arrived before expansion began stops here without building an
                // expander.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlist.id);

                    return;
                }
                else if(playlist != null)
                {
                    final Resources res = getResources();

                    if(res != null)
                    {
                        // Held in the field so a cancel request can reach it while expand runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if(expander != null)
                        {
                            String[] playlistFiles = res.getStringArray(filesResId);
                            String[] playlistTitles = res.getStringArray(titlesResId);
                            String[] playlistDescriptions = res.getStringArray(descriptionsResId);
                            String[] playlistTrackTypes = res.getStringArray(trackTypesResId);

                            // Only id and title go through the constructor; these metadata fields
                            // are copied over by hand before expanding.
                            expander.description = playlist.description;
                            expander.album = playlist.album;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            newPlaylist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                        }
                    }
                }

                // A cancelled expansion is reported even if expand returned a playlist, which is
                // then discarded.
                if((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                }
                else if(newPlaylist != null)
                {
                    // EXPANDED is recorded and the audio service told before the broadcast, and
                    // the playlist becomes current before any save reads it.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(newPlaylist);

                    if(newPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio603930_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = newPlaylist;

                        broadcastIntent.putExtra(Audio603930_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving moves the status on from EXPANDED through SAVING to SAVED or
                    // ERROR_SAVING.
                    if(saveAfterExpanding)
                        savePlaylist(newPlaylist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Saves the current playlist; with no current playlist or filename, savePlaylist
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(Audio603930_PlaylistManager.EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach the running task
     * instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if(loader != null)
            {
                // The loader state is written directly, with no method call, so a loader used for
                // saving is flagged too.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(expander != null)
            {
                expander.cancel();
            }

            stopSelf();
        }

        // Every intent, cancel included, is still passed to IntentService for queuing; the cancel
        // branch in onHandleIntent then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
