/*
 * Runs playlist loading, expanding and saving as queued background requests, and reports each
 * outcome through local broadcasts and a status saved to private preferences. Each start intent
 * carries an action and extras. onHandleIntent picks the work by action (loadPlaylist,
 * savePlaylist or the inline expansion), then sends a loaded, not-loaded, expanded, saved or error
 * broadcast. A loaded or expanded playlist is kept in a static field that every instance shares
 * and that getCurrentPlaylist reads, so expanding and saving depend on an earlier load. Cancel
 * requests are caught in onStartCommand, which sets flags that the queued work checks after its
 * loader or expander returns.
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


public class Audio604049_PlaylistManager extends IntentService {

    // Action parameters
    public static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.action.LOAD";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Default staleness limit: 24 * 60 * 60 * 1000 = 86,400,000 ms, used when a load request
     * leaves out EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000l;
    public static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.action.SAVE";
    /**
     * Builds a playlist from four parallel string-array resources, whose ids come in the *_RES_ID
     * extras, starting from the current playlist's metadata.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    /**
     * Honoured only when EXTRA_FILENAME is given; the expanded playlist is then saved under that
     * name.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";

    // Preferences
    public static final String PREFIX = "com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.";
    public static final String STATUS = "STATUS";

    // Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Workers
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Control flags
    private volatile boolean cancelled;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Broadcasts
    public static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = "com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.broadcast.ERROR";

    // Current Playlist
    private static Playlist currentPlaylist;

    public Audio604049_PlaylistManager() {
        super("Audio604049_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked only after loading returns, so a cancel during the load
                // lets it finish and then drops its result.
                final Playlist playlist = loadPlaylist(filename, maxAge);
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // status now holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    // The playlist wasn't loaded for some reason
                    Intent bi = new Intent();
                    bi.setAction(Audio604049_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra(EXTRA_STATUS, status.name());
                    bi.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bi);
                } else {
                    broadcastPlaylistLoaded(filename, playlist);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Each id defaults to 0 when absent, and 0 names no resource, so callers must pass
                // all four arrays.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Read once into a local so the expansion works on one playlist throughout;
                // playlistId keeps the source id for the error broadcasts below.
                final Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;

                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before it runs so a cancel from
                            // onStartCommand can reach it; it takes the source playlist's id, name
                            // and metadata, and the four arrays supply the tracks.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String files[] =  res.getStringArray(filesId);
                                String titles[] =  res.getStringArray(titlesId);
                                String descriptions[] =  res.getStringArray(descriptionsId);
                                String types[] =  res.getStringArray(trackTypesId);

                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;

                                expanded = (playlistExpander.expand(files, titles, descriptions, types)).build();
                            }
                        }
                    }
                }
                // A cancel during expand() is only seen here, after it returns, and overrides any
                // result it built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Order matters: status first, then the audio service, then the broadcast, which
                // makes the expanded playlist current, and only then the optional save, which
                // moves status on to SAVING, SAVED or ERROR_SAVING.
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(playlist, expanded);
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none loaded, or no filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // The actual cancelling happens in onStartCommand; a queued cancel intent has
                // nothing left to do here.
                return;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader holds the save, so it is not marked cancelled; otherwise a
        // running or pending load is cancelled, as is any active expansion.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private void broadcastPlaylistLoaded(String filename, Playlist p) {
        if (p != null) {
            Intent intent = new Intent();
            intent.setAction(Audio604049_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so listeners that call getCurrentPlaylist get this playlist.
            currentPlaylist = p;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist, Playlist expanded) {
        if (playlist != null && expanded != null) {
            Intent intent = new Intent();
            intent.setAction(Audio604049_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the status name so receivers can tell which stage failed; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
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

    /**
     * Reads the stored status, so any component with a context can query it, not only this
     * service. A stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = ctx.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS)) {
                result = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Updates the field and the preferences together so broadcasts and readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus callers see the new status once this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when it is fresh; otherwise returns null and leaves the reason in
     * status. Example: with maxAge 86,400,000 and a loader timestamp 90,000,000 ms before stamp,
     * age exceeds maxAge, status becomes STALE and nothing is read.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before load, so age is measured from the moment loading began.
                long stamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = stamp - playlistLoader.timestamp;
                    // A maxAge of 0 or less turns the check off; a negative age, meaning the
                    // file's timestamp is later than stamp, counts as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told only on a fresh read, before the caller sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

       return result;
    }

    /**
     * A new loader wraps the playlist for writing and replaces playlistLoader. On success, status
     * becomes SAVED and a saved broadcast is sent; a null playlist, a null or empty filename, or
     * an IOException ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Requests a load with max age 0, which turns off the staleness check, so the file is read
     * however old it is.
     */
    static Intent createLoadIntent(final Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio604049_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        boolean result = false;

        PlaylistStatus status = readStatus(ctx);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        boolean result = false;

        PlaylistStatus status = readStatus(ctx);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        boolean result = false;

        PlaylistStatus status = readStatus(ctx);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * Returns the playlist set by the last successful load or expansion, or by setCurrentPlaylist;
     * it stays null until one of these happens.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio604049_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns PREFIX with its trailing dot, unlike the preferences file name.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

}
