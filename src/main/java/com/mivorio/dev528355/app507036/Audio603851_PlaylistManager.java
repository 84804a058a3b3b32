/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * keeps one static current playlist shared by all requests and reports each outcome through local
 * broadcasts. Each step writes a PlaylistStatus both to a volatile field and to private
 * SharedPreferences, so the static helpers can tell from any ContextWrapper whether a load, expand
 * or save is under way. A LOAD reads a file through a PlaylistLoader and checks the file's age. An
 * EXPAND builds a larger playlist from the current one plus four string-array resources, and may
 * then save it; a SAVE writes the current playlist. A CANCEL is acted on in onStartCommand on the
 * main thread, where it sets flags on the live loader and expander that the worker checks
 * afterwards.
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

public class Audio603851_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing resets it, so once set it applies to every later request this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus; broadcasts copy its name, and onDestroy reads it so that a
     * running save is left alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Expander and loader are kept in fields so onStartCommand and onDestroy can cancel them from
     * another thread; each load and each save replaces the loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives any one service instance and is reachable through getCurrentPlaylist;
     * here it changes only after an uncancelled successful load or expand, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio603851_PlaylistManager() {
        // IntentService gives this name to its worker thread.
        super("Audio603851_PlaylistManager");
    }

    static boolean isExpanding(ContextWrapper callingContext) {
        return readStatus(callingContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper callingContext) {
        PlaylistStatus playlistStatus = readStatus(callingContext);
        return playlistStatus == PlaylistStatus.LOADING
            || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper callingContext) {
        PlaylistStatus playlistStatus = readStatus(callingContext);
        return playlistStatus == PlaylistStatus.SAVING
            || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 switches off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.action.LOAD", null,
            context, Audio603851_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reflects the latest setStatus call made by any instance, since saveStatus persists it; with
     * no stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper callingContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = callingContext.getSharedPreferences(
                "com.mivorio.dev528355.app507036.Audio603851.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each action and broadcast name in this class begins with this prefix; the extra keys do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier request is still running on the worker.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.action.CANCEL".equals(action)) {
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
        // The CANCEL intent is still queued; onHandleIntent then does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // cancel loading and expanding if they are happening
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            // stops the loader from continuing
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // WARNING: onHandleIntent runs in a worker thread
        if (intent != null) {
            String action = intent.getAction();
            // A missing or empty FILENAME is reported as ERROR_LOADING without creating a loader;
            // otherwise the result is judged by cancellation first, then by whether a playlist
            // came back.
            if ("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filepath = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
                // When the extra is absent the default is 86400000 ms, one day; createLoadIntent
                // always sets 0 instead.
                long maxAge = intent.getLongExtra(
                    "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
                if (filepath == null || "".equals(filepath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filepath, null);
                } else {
                    Playlist playlist = loadPlaylist(filepath, maxAge);
                    // Cancellation is tested before the result, so a playlist read just before
                    // CANCEL arrived is reported as CANCELLED_LOADING and does not become
                    // currentPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filepath, null);
                    } else if (playlist == null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS",
                                this.status.name());
                        broadcast.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filepath);
                        this.broadcaster.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filepath);
                            broadcast.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source != null) {
                    String sourcePlaylistId = source.id;
                    int filesArrayResId = intent.getIntExtra(
                        "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId = intent.getIntExtra(
                        "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResId = intent.getIntExtra(
                        "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayResId = intent.getIntExtra(
                        "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filepath = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
                    // A null FILENAME also passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean save = (!"".equals(filepath)) ? intent.getBooleanExtra(
                        "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                    Playlist expanded = null;
                    // A CANCEL that arrived before this request started is caught here, and
                    // nothing is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander goes into the field before expand runs, so a CANCEL on
                            // the main thread can reach it during expansion.
                            this.expander = new Playlist.PlaylistExpander(
                                source.id, source.name);
                            if (this.expander != null) {
                                String[] files = resources
                                    .getStringArray(filesArrayResId);
                                String[] titles = resources
                                    .getStringArray(titlesArrayResId);
                                String[] descriptions = resources
                                    .getStringArray(descriptionsArrayResId);
                                String[] trackTypes = resources
                                    .getStringArray(trackTypesArrayResId);
                                // Link, description, image and author are copied from the source,
                                // while id and name go through the constructor, so the expanded
                                // playlist keeps the source's identity.
                                expander.link = source.link;
                                expander.description = source.description;
                                expander.imageUrl = source.imageUrl;
                                expander.author = source.author;
                                expanded = this.expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is tested before the built result, so a cancelled expansion
                    // never becomes currentPlaylist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist, and is called before
                        // currentPlaylist changes.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(
                                "com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }
                        // The save runs after the broadcast, so listeners see the new playlist
                        // before status moves to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filepath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist or an empty path goes
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filepath = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filepath);
            } else if ("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.action.CANCEL".equals(action)) {
                // nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The field and the preferences are updated together so that readStatus elsewhere matches the
     * status sent in broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev528355.app507036.Audio603851.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsWriter = prefs.edit();
            if (prefsWriter != null) {
                prefsWriter.putString(key, status.name());
                // commit writes synchronously on this worker thread, so a readStatus made
                // afterwards sees the new value.
                prefsWriter.commit();
            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty path; otherwise, or when save throws IOException,
     * status becomes ERROR_SAVING and an error broadcast carries the path, while success returns
     * early after SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filepath) {
        if (playlist != null && filepath != null && !"".equals(filepath)) {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces this.loader, so a CANCEL during the save reaches it, while
            // onDestroy skips it because status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filepath);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filepath);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filepath, null);
    }

    /**
     * Returns a playlist only when the file loads without cancellation or failure and is fresh;
     * otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
     * if the loader was cancelled without failing.
     */
    private Playlist loadPlaylist(String filepath, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before load, so age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filepath);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long timestamp = (loader != null) ? loader.timestamp : 0L;
                    long age = 0L;
                    if (maxAge > 0L) { // a max age of 0 disables the staleness check
                        age = now - timestamp;
                    }
                    // A negative age, meaning a timestamp later than now, also counts as stale;
                    // for example, maxAge 86400000 with a timestamp 90000000 ms old gives STALE,
                    // and read is skipped.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service receives the playlist before onHandleIntent checks
                        // cancellation and before currentPlaylist changes.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell which step failed; FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS",
                this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
}
