/*
 * Loads, expands and saves a playlist on an IntentService worker thread, reporting each step
 * through local broadcasts and a status persisted in private SharedPreferences. LOAD reads a file
 * through a Playlist.PlaylistLoader, checks its age and publishes the result, and broadcastLoaded
 * makes it the static currentPlaylist. EXPAND builds a new playlist from currentPlaylist plus four
 * string-array resources and may then save it, while SAVE writes currentPlaylist. A CANCEL intent
 * is seen in onStartCommand on the main thread and flags the running loader or expander, which the
 * worker checks after each step. Static helpers read the persisted status, so other components can
 * poll progress without binding.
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

public class Audio603892_PlaylistManager extends IntentService {
    /**
     * Shared by every instance through setCurrentPlaylist and getCurrentPlaylist; EXPAND and SAVE
     * read it, and broadcastLoaded and broadcastExpanded overwrite it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and broadcastNotLoaded copy its
     * name into the STATUS extra, so the status must be set before they are called.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand on CANCEL and never reset, so every later LOAD or EXPAND in the
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Every action and broadcast string in this class begins with this prefix.
     */
    public static String getActionPrefix() { return "com.mivorio.dev528355.app507036.Audio603892.PlaylistManager."; }

    /**
     * The status starts as UNKNOWN in memory only; the preferences keep their old value until the
     * first setStatus.
     */
    public Audio603892_PlaylistManager() { super("Audio603892_PlaylistManager"); this.status = PlaylistStatus.UNKNOWN; }

    /**
     * Returns null on cancel, loader failure, a stale file, a missing file or an I/O error. On
     * cancel the status stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // The loader is stored in the field before load runs, so onStartCommand and onDestroy can
        // mark it cancelled mid-load.
        this.loader = new Playlist.PlaylistLoader();
        PlaylistStatus errorStatus;
        if (this.loader != null) {
            try {
                // The time is taken before loading, so age counts from the request. With the
                // one-day default of 86 400 000 ms, a timestamp 90 000 000 ms old gives STALE, and
                // one 1 000 ms ahead gives age -1 000, also STALE; a maximum of 0 skips the check.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // No status is set here on a cancel, so the caller can report the cancel itself.
                if (this.loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if ((this.loader.isCancelled())||(this.loader.hasFailed())) return playlist;
                long age = now - this.loader.timestamp;
                // A positive maximum age rejects files that are too old or dated in the future.
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // The file is read only after the age check passes, and AudioService is told
                // before onHandleIntent sends any broadcast.
                playlist = this.loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // its subclass and NOT_FOUND would otherwise never be set.
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
     * broadcast. Success sends PLAYLIST_SAVED with the file name and returns early, so only
     * failures reach the last two lines. The new loader replaces the field, and the SAVING status
     * keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change goes both to the field and to the preferences, so the static readers see
     * it.
     */
    private void setStatus(PlaylistStatus newStatus) { this.status = newStatus; saveStatus("STATUS", newStatus); }

    /**
     * ERROR carries the current status name; the file name and playlist id extras are added only
     * when non-null, so receivers must cope with their absence.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
            intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the stored status is in place before the broadcast that
     * follows it.
     */
    private void saveStatus(String key, PlaylistStatus statusValue) {
            SharedPreferences preferences = getSharedPreferences("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putString(key, statusValue.name());
                    editor.commit();
                }
            }
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist; an intent without this
     * extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.action.LOAD", null, context, Audio603892_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * UNKNOWN is returned when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS")))
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * An EXPAND with SAVE_AFTER_EXPANDING ends in savePlaylist, so EXPANDING counts here along
     * with SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Every broadcast method needs this manager, and onCreate runs before any intent is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running loader is marked cancelled by setting its state directly, except while
     * saving, so a save under way is not flagged. A pending or running expander is cancelled
     * through cancel().
     */
    @Override
    public void onDestroy() {
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
                && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each action sets its busy status first, so pollers see work under way before any validation
     * or I/O.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent==null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
            // Without the extra, the maximum age is 24 × 60 × 60 × 1000 = 86 400 000 ms.
            long maxAge = intent.getLongExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
            // A null or empty name ends with ERROR_LOADING, and the error broadcast then carries
            // no file name extra when the name was null.
            if ((fileName == null) || ("".equals(fileName))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist loaded = loadPlaylist(fileName, maxAge);
            // Cancellation wins over whatever loadPlaylist returned: even a playlist already
            // passed to AudioService gets CANCELLED_LOADING and never becomes currentPlaylist.
            if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else if (loaded == null)
                broadcastNotLoaded(fileName);
            else
                broadcastLoaded(loaded, fileName);
            return;
        }
        if ("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A snapshot is taken so a later change to currentPlaylist does not affect this
            // expansion; a null playlist gives ERROR_EXPANDING with no extras.
            Playlist source = currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expanded = null;
            String playlistId = source.id;
            int defaultResId = 0;
            // Each resource id defaults to 0 when its extra is missing.
            int filesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", defaultResId);
            int titlesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", defaultResId);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", defaultResId);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", defaultResId);
            String fileName = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
            int saveAfterExpanding;
            // Saving is requested only when the extra is true and the name is not the empty
            // string. A null name passes this test, and savePlaylist then rejects it with
            // ERROR_SAVING.
            if((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                saveAfterExpanding = 1;
            else
                saveAfterExpanding = 0;

            // A cancel that arrived before this point stops the expansion before any resource is
            // read.
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else if (source == null) {
                expanded = null;
            } else {
                Resources res = getResources();
                if (res == null) {
                    expanded = null;
                } else {
                    // The expander is stored in the field before expand runs, so a CANCEL can
                    // reach it, and the source metadata is copied onto it first.
                    this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                    if (this.expander == null) {
                        expanded = null;
                    } else {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        this.expander.description = source.description;
                        this.expander.album = source.album;
                        this.expander.author = source.author;
                        this.expander.imageUrl = source.imageUrl;
                        expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }

            }

            // As with LOAD, a cancel during expand wins over the built result, and the id captured
            // before expanding labels the error.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }


            if (expanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                // The order is status, AudioService, broadcast, which replaces currentPlaylist,
                // and then the optional save. The save moves the status on to SAVING and then to
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                broadcastExpanded(expanded);
                if (saveAfterExpanding != 0) {
                    savePlaylist(expanded, fileName);
                    return;
                }
            }
            return;
        }
        if ("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.action.SAVE".equals(action)) {
            // Whatever currentPlaylist holds when this runs is saved, and a null one ends as
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME"));
            return;
        }
        "com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.action.CANCEL".equals(action);
    }

    /**
     * A loaded playlist becomes current only here, so a cancelled or failed load leaves the
     * previous one in place.
     */
    private void broadcastLoaded(Playlist playlist, String fileName) {
        if (playlist == null)
            return;
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = playlist;
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The expanded playlist replaces the source as the current one.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist == null)
            return;
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = playlist;
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when loadPlaylist returned null without a cancel.
     */
    private void broadcastNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status is STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * This runs on the main thread for each intent before super queues it, so CANCEL takes effect
     * at once instead of waiting behind a running LOAD or EXPAND. The CANCEL intent is still
     * queued and later does nothing in onHandleIntent, and stopSelf then asks for the service to
     * stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
