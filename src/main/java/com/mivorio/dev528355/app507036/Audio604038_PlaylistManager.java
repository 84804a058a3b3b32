package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each
 * step's status is written to private shared preferences so the static readers below can see it
 * from other components. Results go out as local broadcasts.
 */
public class Audio604038_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio604038.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.";
    private static final String STATUS_PREFS_TAG = "com.mivorio.dev528355.app507036.Audio604038.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is the LOAD age limit when the intent carries no
     * MAX_AGE_MILLISECS extra.
     */
    private static final long ONE_DAY_IN_MILLISECS = 1000L * 60L * 60L * 24L;

    // Keep the current playlist in a static property so it can be accessed
    // by other parts of the application.
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled = false;

    /**
     * A static helper method to create the Intent to load a playlist.
     * The playlist is accepted regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio604038_PlaylistManager.class);
        intent.setAction(ACTION_PREFIX + "action.LOAD");
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        // Zero means no age limit. Without this extra, the LOAD handler would fall back to a
        // one-day limit.
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * LOAD a playlist -
     * @param filename The name of the file to load.
     * @param maxAgeMillisecs The maximum age in milliseconds of a playlist that is
     * to be loaded, for example 1000*60*60*24 (one day) means that the app will only
     * use a playlist if it is less than one day old. Zero or less means no limit.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On a cancelled load, status is left unchanged and null is returned. A failed load
                // sets ERROR_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // For example, with a one-day limit, a playlist stamped 25 hours ago is
                    // 90,000,000 ms old, which is more than 86,400,000, so it is STALE. A
                    // timestamp after now gives a negative age, which is also rejected unless
                    // there is no limit.
                    long playlistAgeMillisecs = now - loader.timestamp;
                    if ((maxAgeMillisecs <= 0) || ((playlistAgeMillisecs >= 0) && (playlistAgeMillisecs <= maxAgeMillisecs))) {
                        // The playlist is valid (has either not timed out or has no timeout).
                        playlist = loader.read(this);
                        status = PlaylistStatus.FRESH;
                        storeStatus(STATUS, status);
                        // AudioService is told here, before the LOAD handler publishes the
                        // playlist as currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        status = PlaylistStatus.STALE;
                        storeStatus(STATUS, status);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                storeStatus(STATUS, status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                storeStatus(STATUS, status);
            }
        }
        return playlist;
    }

    /**
     * SAVE the given playlist under the given filename.
     * Used, for example, when an expanded playlist is successfully created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING below.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            status = PlaylistStatus.SAVING;
            storeStatus(STATUS, status);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                status = PlaylistStatus.SAVED;
                storeStatus(STATUS, status);
                sendSavedBroadcast(filename);
                // Returning here keeps a successful save from reaching the error path.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        status = PlaylistStatus.ERROR_SAVING;
        storeStatus(STATUS, status);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Store the current status in the private shared preferences so that
     * other components can read it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS, status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio604038_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void storeStatus(String name, PlaylistStatus status) {
        // commit() writes synchronously, so a status read right after this
        // call sees the new value.
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the current status field, so callers set the status before sending.
        broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    public Audio604038_PlaylistManager() {
        super("Audio604038_PlaylistManager");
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

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_TAG, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS))) {
            // The stored string must be a PlaylistStatus name, because valueOf throws for anything
            // else.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts are delivered only within this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * On destruction of the service - if the service is still loading or
     * expanding - cancel the loader and the expander.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only loads and expansions are cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * LOAD a playlist from the file named by the FILENAME extra, provided it is
     * not older than MAX_AGE_MILLISECS, and broadcast PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     *
     * EXPAND the current playlist with the files, titles, descriptions and track
     * types read from the string array resources given by the intent. The expanded
     * playlist is broadcast with PLAYLIST_EXPANDED and, if SAVE_AFTER_EXPANDING is
     * set and a filename is given, saved under the FILENAME extra.
     *
     * SAVE the current playlist under the FILENAME extra.
     *
     * CANCEL is handled in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // A missing extra means a one-day limit, while createLoadIntent sends 0, which
                // means no limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", ONE_DAY_IN_MILLISECS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancellation, whether from the flag, the loader or the expander, is
                    // reported as CANCELLED_LOADING even if a playlist was loaded.
                    if (!cancelled && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                                broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is NOT_FOUND, STALE or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                            broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }

            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;

                    // All four extras must name string-array resources. With the default 0,
                    // getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // An empty filename turns saving off. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;

                    final Resources resources;

                    // A CANCEL that arrived before the expansion started skips building the
                    // playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, oldPlaylist.id);
                        return;
                    }
                    else if ((oldPlaylist != null) && ((resources = getResources()) != null)) {

                        // Create a PlaylistExpander and populate it with the
                        // settings of the current playlist.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            String[] fileList = resources.getStringArray(filesResId);
                            String[] titlesList = resources.getStringArray(titlesResId);
                            String[] descriptionsList = resources.getStringArray(descriptionsResId);
                            String[] trackTypesList = resources.getStringArray(trackTypesResId);
                            expander.author = oldPlaylist.author;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.album = oldPlaylist.album;
                            expander.genre = oldPlaylist.genre;
                            playlist = expander.expand(fileList, titlesList, descriptionsList, trackTypesList).build();
                        }
                    }
                    // A cancelled expansion is reported as cancelled, even if a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist here, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving happens after the EXPANDED broadcast. If the save fails, the
                        // stored status becomes ERROR_SAVING instead of EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /*
     * CANCEL is handled here right away instead of being queued behind the
     * intent that is currently being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // This flag is read by the worker thread in onHandleIntent.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service means intents still queued behind this one are not handled.
                stopSelf();
            }
        }
        // The CANCEL intent is queued too, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
