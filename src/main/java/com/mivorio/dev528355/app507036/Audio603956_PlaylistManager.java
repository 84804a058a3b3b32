/*
 * Runs playlist jobs for other components: loading a stored playlist file, expanding the current
 * playlist from string-array resources, and saving the current playlist to a file. As an
 * IntentService it handles queued intents one at a time on a worker thread, dispatching on the
 * intent action in onHandleIntent. Every step records its PlaylistStatus both in a field and in
 * shared preferences, so the static query helpers can report progress without a service instance,
 * and results go out as local broadcasts. The static currentPlaylist hands data from a load to a
 * later expand or save. Cancel intents are acted on in onStartCommand, before queuing, by flagging
 * the running loader or expander.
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

public class Audio603956_PlaylistManager extends IntentService {
    /**
     * Shared preferences file holding the last status name under PREFS_STATUS_KEY, written by
     * setStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio603956.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * PREFIX is what getActionPrefix exposes; the action and broadcast names below start with the
     * same text, while the extra keys use a different namespace.
     */
    private static final String PREFIX = "com.mivorio.dev528355.app507036.Audio603956.PlaylistManager.";
    private static final String ACTION = "com.mivorio.dev528355.app507036.Audio603956.PlaylistManager.action.";
    private static final String BROADCAST = "com.mivorio.dev528355.app507036.Audio603956.PlaylistManager.broadcast.";

    private static final String ACTION_LOAD = ACTION + "LOAD";
    private static final String ACTION_SAVE = ACTION + "SAVE";
    private static final String ACTION_EXPAND = ACTION + "EXPAND";
    private static final String ACTION_CANCEL = ACTION + "CANCEL";

    /**
     * These go out through LocalBroadcastManager, so only receivers registered in this app process
     * get them; each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST + "ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";

    /**
     * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread, so
     * these fields are volatile so that a cancel written by one thread is seen by the other.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static so that it outlives a service instance, which an IntentService stops once its queue
     * is empty; load and expand set it, expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set in onCreate, which runs before any intent is handled; every broadcast in this class goes
     * through it.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcaster;

    public Audio603956_PlaylistManager() {
        super("Audio603956_PlaylistManager");
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Reads the persisted status, so it works with no service running; the value stays as last
     * written until the next setStatus, including after onDestroy.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        // A max age of 0 disables the staleness check.
        long maxAgeMilliSeconds = 0L;
        // Naming the class makes this an explicit intent for starting this service.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio603956_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSeconds);

        return intent;
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled, and passes the age check;
     * otherwise returns null with the outcome in status. The time is taken before load, so slow
     * reading does not add to the age. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms
     * before now gives STALE and null; a timestamp after now gives a negative age, which is also
     * STALE; maxAge 0 skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        Playlist playlist = null;
        PlaylistStatus status = null;
        // A new loader for each load, kept in the field so onDestroy and a cancel in
        // onStartCommand can flag it.
        this.playlistStore = new Playlist.PlaylistLoader();

        if (this.playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                // A cancelled loader that has not failed sets no status here, leaving LOADING for
                // onHandleIntent to replace with CANCELLED_LOADING.
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                    // Check the staleness
                    long ageMilliSeconds = now - this.playlistStore.timestamp;
                    if (maxAgeMilliSeconds > 0 && (ageMilliSeconds < 0 || ageMilliSeconds > maxAgeMilliSeconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the loaded broadcast goes out
                        // from onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            if (status != null) {
                setStatus(status);
            }
        }

        return playlist;
    }

    /**
     * A missing key gives UNKNOWN; since contains is checked first, the getString default is only
     * a fallback. Enum valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS_KEY)) {
            String name = settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
     * broadcast carrying the filename, which may be null. Each call sends exactly one broadcast,
     * saved or error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistLoader(playlist);

            if (this.playlistStore != null) {
                try {
                    this.playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here keeps a successful save from falling through to the error
                    // path below.
                    return; // Saved ok.
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcaster.sendBroadcast(intent);
    }


    /**
     * The status extra comes from this.status, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Keeps the field for this instance and the preferences copy for the static queries in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs(PREFS_STATUS_KEY, status);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus on another thread right after sees
                // the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * While SAVING the loader is left alone so the file write can finish; an expander that is
     * pending or running is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            // Tell the loader to quit if it's not trying to save.
            if (this.playlistStore != null) {
                if (this.playlistStore.isPending() || playlistStore.isRunning()) {
                    // Cancels by setting the loader's state directly, the same way onStartCommand
                    // does.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so isLoadingOrExpanding is true for the whole job,
                // including the empty filename case that follows.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours.
                final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAgeMilliSeconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Any of three cancel signals wins over a loaded playlist. this.cancelled is never
                // cleared, so it stays set for later loads handled by this same instance.
                if (this.cancelled || (this.playlistStore != null && playlistStore.isCancelled()) ||
                        (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null playlist here means STALE, NOT_FOUND, ERROR_LOADING or a cancel that
                    // left no flag; the status extra lets receivers tell them apart.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.localBroadcaster.sendBroadcast(intent2);
                        }
                    } else {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(EXTRA_STATUS, this.status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        this.localBroadcaster.sendBroadcast(intent2);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // Expanding needs a playlist already in currentPlaylist, normally from an earlier
                // load.
                Playlist notExpandedPlaylist = currentPlaylist;
                if (notExpandedPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = notExpandedPlaylist.id;
                // A missing extra leaves 0, which is not a valid resource id, so the
                // getStringArray calls below would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving, but a null one does not, since
                // "".equals(null) is false; a null filename with the flag set reaches savePlaylist
                // and ends as ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, notExpandedPlaylist.id);
                    return;
                } else {
                    // Expand the playlist from the track resources.
                    if (notExpandedPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {

                            // The expander starts from the current playlist's id and name; the
                            // metadata copied below carries author, image, description and link
                            // over to the result.
                            this.playlistExpander = new Playlist.PlaylistExpander(notExpandedPlaylist.id, notExpandedPlaylist.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.author = notExpandedPlaylist.author;
                                this.playlistExpander.imageUrl = notExpandedPlaylist.imageUrl;
                                this.playlistExpander.description = notExpandedPlaylist.description;
                                this.playlistExpander.link = notExpandedPlaylist.link;
                                result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel flagged while expanding wins over any built result, so currentPlaylist
                // keeps the unexpanded playlist.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // We have a playlist
                    if (result != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then currentPlaylist is replaced and the
                        // expanded broadcast goes out, then the optional save runs.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            this.localBroadcaster.sendBroadcast(intent2);
                        }

                        // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                        // EXPANDED does not stay as the last status.
                        if (saveAfterExpanding) {
                            this.savePlaylist(result, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this point, which is the expanded
                // playlist if an expand ran since the load; savePlaylist handles a null playlist
                // or filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist notSavedPlaylist = Audio603956_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(notSavedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread as each intent arrives, even while the worker is busy, which is
     * why a cancel is acted on here rather than waiting in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Stop the service
                stopSelf();
            }
        }
        // The superclass queues every intent, cancel included; a queued cancel reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
