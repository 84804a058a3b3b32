/*
 * Runs playlist loading, expanding and saving as queued background requests, and records each
 * stage as a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll progress through the static query helpers. onHandleIntent picks the work by action.
 * LOAD runs through loadPlaylist. EXPAND builds a larger playlist from currentPlaylist plus four
 * string-array resources and may then call savePlaylist. SAVE writes currentPlaylist. Outcomes go
 * out as local broadcasts, and successes also go to AudioService callbacks, while the static
 * currentPlaylist carries the result from one request to the next. CANCEL is caught early in
 * onStartCommand, which sets flags that the worker checks after each long step.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio604127_PlaylistManager
extends IntentService
{
    /**
     * Static, so it outlives any one service instance. LOAD and EXPAND successes and
     * setCurrentPlaylist write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read by the worker thread, hence volatile.
     * The shown code only ever sets it to true.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy reach into the expander and loader from the
     * main thread while the worker may still be using them.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the persisted status. broadcastError reads this field, so updateStatus
     * must run before any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    public Audio604127_PlaylistManager()
    {
        super("Audio604127_PlaylistManager");
    }

    /**
     * Builds a LOAD request whose max age is 0, so the age check is off and a saved playlist is
     * accepted however old its timestamp. The action string here must match the one onHandleIntent
     * compares against, character for character.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604127.PlaylistManager.action.LOAD", null, context, Audio604127_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load succeeds and passes the age check. Otherwise it
     * returns null after setting STALE, NOT_FOUND or ERROR_LOADING. The loader is stored in the
     * field first so onStartCommand and onDestroy can cancel it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            long elapsedTime;
            try {
                // The clock is read before the load, so the age is measured from the start of the
                // request. Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms
                // earlier, the elapsed time exceeds the limit and the status becomes STALE without
                // reading.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled read returns null and leaves the status as it was.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // A positive max age rejects saved playlists that are too old or dated in the future.
                    elapsedTime = currentTime - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillis))
                    {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = this.playlistLoader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static, so callers holding only a context can query the last recorded stage. It gives
     * UNKNOWN when nothing has been stored yet. Enum valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name must match the one in persistStatus.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev528355.app507036.Audio604127.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Action strings start with this prefix. The extra keys use a different prefix that lacks the
     * "Audio604127." part.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev528355.app507036.Audio604127.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
     * broadcast. A successful save returns early, while an IOException falls through to that same
     * error path.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.updateStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The field is set before the value is persisted. commit writes synchronously, so readStatus
     * sees the new value once this returns.
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;
        this.persistStatus("STATUS", status);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * the saved file name.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app507036.Audio604127.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app507036.Audio604127.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so it reports whatever updateStatus last set.
     * The file name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app507036.Audio604127.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio604127_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio604127_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio604127_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is in progress, so saves are left
        // to finish. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one queued intent at a time.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio604127.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
                // The default DAY_IN_MILLIS applies only when the extra
                // is absent. An explicit 0 turns the age check off.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty file name never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancellation signals takes precedence, even over a playlist
                    // that loaded successfully.
                    if (this.cancelled || (this.playlistLoader != null) && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction("com.mivorio.dev528355.app507036.Audio604127.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            outIntent.addCategory("android.intent.category.DEFAULT");
                            // Set before sending, so receivers that call getCurrentPlaylist get
                            // the new playlist.
                            currentPlaylist = playlist;
                            outIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
                            outIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(outIntent);
                        }
                    } else {
                        // Reached when the load returned null without a cancellation. The STATUS
                        // extra carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent outIntent = new Intent();
                        outIntent.setAction("com.mivorio.dev528355.app507036.Audio604127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        outIntent.addCategory("android.intent.category.DEFAULT");
                        outIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());
                        outIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(outIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev528355.app507036.Audio604127.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist resultPlaylist = null;
                // EXPAND works on the shared current playlist. If there is none, it reports
                // ERROR_EXPANDING with neither file name nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException. Callers must supply
                    // all four ids.
                    int featuredFilesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", 0);
                    int featuredTitlesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int featuredDescriptionsResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int featuredTrackTypesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
                    // A null file name passes this check. If the flag is set, savePlaylist then
                    // rejects it and reports ERROR_SAVING after the expand has already succeeded.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The source metadata is copied onto the expander so that the built
                            // playlist keeps its description, image, author and link.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] featuredFiles = resources.getStringArray(featuredFilesResId);
                                String[] featuredTitles = resources.getStringArray(featuredTitlesResId);
                                String[] featuredDescriptions = resources.getStringArray(featuredDescriptionsResId);
                                String[] featuredTrackTypes = resources.getStringArray(featuredTrackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;
                                // The four arrays are passed as parallel lists of files, titles,
                                // descriptions and track types.
                                resultPlaylist = playlistExpander.expand(featuredFiles, featuredTitles, featuredDescriptions, featuredTrackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked again after expand returns, so a cancel that arrives
                    // during expansion discards the result.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (resultPlaylist != null) {
                        // The order is EXPANDED, then the AudioService callback, then the
                        // broadcast, then the optional save, which moves the status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(resultPlaylist);
                        if (resultPlaylist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction("com.mivorio.dev528355.app507036.Audio604127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            outIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = resultPlaylist;
                            outIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
                            broadcaster.sendBroadcast(outIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(resultPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev528355.app507036.Audio604127.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is recorded here and again inside savePlaylist. A null current playlist
                // ends as ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME"));
            } else "com.mivorio.dev528355.app507036.Audio604127.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * This runs on the main thread while the worker may be busy, so the cancel flags take effect
     * at once. The CANCEL intent is still passed on to super and queued, and when onHandleIntent
     * reaches it, that branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here so they can interrupt work already running in onHandleIntent.
        if (intent != null && "com.mivorio.dev528355.app507036.Audio604127.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (this.playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
