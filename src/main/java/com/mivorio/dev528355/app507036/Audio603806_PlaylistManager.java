/*
 * Runs playlist loading, expansion and saving as queued background requests, one at a time, and
 * reports each outcome through local broadcasts. A LOAD request reads a stored playlist and checks
 * its age. An EXPAND request rebuilds the shared current playlist from four string-array resources
 * and can then save it. A SAVE request writes the current playlist to a named file. Each step
 * records a status both in a field and in private shared preferences, so other components can poll
 * it through the static readers. The current playlist is held in a static field that persists
 * across service instances.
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

public class Audio603806_PlaylistManager extends IntentService
{
    /**
     * Static, so the playlist outlives each short-lived service instance. LOAD, EXPAND and the
     * static setter all replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it, while onDestroy and broadcast building read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent. Nothing in this class clears it, so it stays set
     * for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so onStartCommand and onDestroy can mark a running load or save as cancelled
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    
    public Audio603806_PlaylistManager() {
        super("Audio603806_PlaylistManager");
    }
    
    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app507036.Audio603806.PlaylistManager.";
    }
    
    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, which only runs when
     * maxAgeMillis is above zero.
     */
    static Intent createLoadIntent(final Context context, final String playlistSourceParam) {
        final Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603806.PlaylistManager.action.LOAD", null, context, Audio603806_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", playlistSourceParam);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * The is* helpers read the persisted status rather than the instance field, so they work from
     * any component and while no service instance exists.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf needs the stored text to be an
     * exact constant name, and writeStatus only ever stores names.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev528355.app507036.Audio603806.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            value = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a write in progress is not marked cancelled. A
        // pending or running load is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
        }
        else {
            final String action = intent.getAction();
            // Runs on the worker thread, one intent at a time. CANCEL reaches here too, but it was
            // already acted on in onStartCommand.
            if ("com.mivorio.dev528355.app507036.Audio603806.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the default is 86400000 ms, which is 24 hours. Intents
                // from createLoadIntent always carry 0 instead.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty file name skips loading entirely and reports ERROR_LOADING with
                // no FILENAME extra in the null case.
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
                else {
                    final Playlist loadedPlaylist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after loading finishes and wins over a successful
                    // result, so a playlist loaded after a cancel is dropped and CANCELLED_LOADING
                    // is broadcast.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev528355.app507036.Audio603806.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new one.
                            Audio603806_PlaylistManager.currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        // The STATUS extra gives the reason set by loadPlaylist. It is STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev528355.app507036.Audio603806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if ("com.mivorio.dev528355.app507036.Audio603806.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // A local snapshot keeps the rest of the expansion working on one playlist even if
                // the static field is reassigned meanwhile.
                final Playlist audioPlaylist = Audio603806_PlaylistManager.currentPlaylist;
                if (audioPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
                else {
                    final String playlistId = audioPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // rejects 0 with Resources.NotFoundException. Callers must therefore supply
                    // all four ids.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
                    // An empty name disables saving. A null name does not, because "".equals(null)
                    // is false; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, audioPlaylist.id);
                        return;
                    }
                    else if (audioPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the lines below copy its author, description, album and image before
                            // expanding.
                            this.expander = new Playlist.PlaylistExpander(audioPlaylist.id, audioPlaylist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = this.expander;
                                expander.author = audioPlaylist.author;
                                expander.description = audioPlaylist.description;
                                expander.album = audioPlaylist.album;
                                expander.imageUrl = audioPlaylist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If a cancel arrived during expansion, any built result is discarded and
                    // CANCELLED_EXPANDING is reported with the original id.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and before
                        // the EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev528355.app507036.Audio603806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audio603806_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING, so pollers may never observe EXPANDED.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
            }
            else if ("com.mivorio.dev528355.app507036.Audio603806.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no file name, savePlaylist reports ERROR_SAVING
                // instead of writing.
                this.savePlaylist(Audio603806_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.mivorio.dev528355.app507036.Audio603806.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    /**
     * Returns the playlist only when it is fresh. Otherwise it returns null and leaves the reason
     * in status.
     */
    private Playlist loadPlaylist(final String playlistSourceParam, final long maxAgeMillis) {
        Playlist loadPlaylist = null;
        // The loader is published to the field before load starts, so a CANCEL handled on the main
        // thread can mark it.
        this.loader = new Playlist.PlaylistLoader();
        boolean stale = false;
        if (this.loader != null) {
            try {
                // The clock is read before loading, so age is measured from when the load began.
                // For example, with maxAge 86400000, time 100000000 and stored timestamp 10000000,
                // age is 90000000, which is over the limit, so the result is STALE.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, playlistSourceParam);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // a negative age means the stored time lies in the future, which is treated as stale too
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        stale = true;
                    }
                    if (stale) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist contents are read only after the age check passes, so a
                        // stale file is never parsed.
                        loadPlaylist = this.loader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadPlaylist);
                        return loadPlaylist;
                    }
                }
                else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // When the loader is cancelled, status stays LOADING.
        loadPlaylist = null;
        return loadPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field. onDestroy reads SAVING in status and leaves this
            // loader uncancelled.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(fileName, null);
            }
        }
    }
    
    /**
     * Updates both copies of the status. Broadcasts read the field, and the static readers read
     * preferences. Callers must set the status before broadcasting, because the STATUS extra is
     * taken from the field.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.writeStatus("STATUS", status);
    }
    
    private void writeStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev528355.app507036.Audio603806.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so a readStatus call that follows sees the new
                // value at once.
                edit.commit();
            }
        }
    }
    
    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must treat both as
     * optional.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app507036.Audio603806.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app507036.Audio603806.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Lets other code install a playlist that EXPAND or SAVE will then use, without loading it
     * from a file first.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio603806_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio603806_PlaylistManager.currentPlaylist;
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect
        // during a running request instead of waiting behind it. The super call still queues the
        // CANCEL intent, and onHandleIntent ignores it.
        if (intent != null) {
            if ("com.mivorio.dev528355.app507036.Audio603806.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels the loader and expander
                // again if they are still pending or running.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
