/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intents. onHandleIntent dispatches each action; loading and saving go
 * through a Playlist.PlaylistLoader, and expanding builds a PlaylistExpander from four
 * string-array resources. Every status change passes through setStatus, which keeps the volatile
 * field and a SharedPreferences entry in step, so the static readStatus helpers can report
 * progress without a reference to the service. Results leave as local broadcasts carrying the
 * filename, the playlist id or the status name. CANCEL is caught in onStartCommand on the main
 * thread, because queued intents run one at a time and a queued CANCEL would only run after the
 * job it should stop.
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

public class Audio604140_PlaylistManager extends IntentService {

    /**
     * All ACTION_ and BROADCAST_ strings start with exactly the value returned by
     * getActionPrefix().
     */
    public static final String ACTION_CANCEL =
            "com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.action.CANCEL";

    public static final String ACTION_LOAD =
            "com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE =
            "com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.action.SAVE";

    public static final String ACTION_EXPAND =
            "com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.action.EXPAND";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            "com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.broadcast.ERROR";

    /**
     * The EXTRA_ keys use a shorter prefix without the Audio604140 segment, so they do not match
     * getActionPrefix().
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_FILENAME =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";

    static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the preferences file shared by putStatus and readStatus, which is how static callers
     * see the status this service writes.
     */
    static final String PLAYLIST_MANAGER_PREF_NAME =
            "com.mivorio.dev528355.app507036.Audio604140.PlaylistManager";

    private static final String PREF_STATUS_KEY =
            "STATUS";

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing shown resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread changes it
     * through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in a field, not a local, so onStartCommand and onDestroy can mark the running load
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager manager;

    /**
     * Static so it outlives each service instance: LOAD sets it, EXPAND reads and replaces it,
     * SAVE reads it, and other package code reaches it through the accessors below.
     */
    private static Playlist currentPlaylist;

    public Audio604140_PlaylistManager() {
        super("Audio604140_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* package */ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Falls back to UNKNOWN when the key is absent; otherwise valueOf parses the enum name that
     * putStatus stored with name(), so a stored "EXPANDING" comes back as
     * PlaylistStatus.EXPANDING.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS_KEY)) {
                String savedVal = prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(savedVal);
            }
        }
        return status;
    }

    /* package */ static boolean isExpanding(ContextWrapper context) {
        return Audio604140_PlaylistManager.readStatus(context) ==  PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = Audio604140_PlaylistManager.readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /* package */ static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = Audio604140_PlaylistManager.readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        manager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader belongs to savePlaylist, so it is not marked
        // cancelled and the write is left to run.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, so an expansion still in progress stops
        // when the service is destroyed.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the extras are read, so isLoadingOrExpanding reports true for the
                // whole job.
                setStatus(PlaylistStatus.LOADING);
                String filename;
                long maxAgeMillisecs;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING with the
                // filename extra left out.
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a result: a playlist read just before the cancel is
                    // dropped and currentPlaylist keeps its old value.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load.
                            currentPlaylist = newPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            manager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        manager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot the shared playlist so a setCurrentPlaylist call during the expansion
                // cannot change which playlist is expanded.
                final Playlist currPlaylist = currentPlaylist;
                String plId = null;
                Playlist expanded = null;
                if (currPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                plId = currPlaylist.id;
                // Each id defaults to 0, which is not a valid resource, and getStringArray throws
                // for it, so callers must supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING after the expansion succeeds.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                // Checked before the resources are read, so a CANCEL that arrived while this
                // intent waited in the queue skips the work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currPlaylist.id);
                    return;
                } else if (currPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so CANCEL and onDestroy can interrupt it; the
                        // constructor takes only id and name, so the other metadata is copied
                        // below.
                        expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descs = res.getStringArray(descResId);
                            String[] trackTypes = res.getStringArray(trackTypeResId);
                            expander.author = currPlaylist.author;
                            expander.album = currPlaylist.album;
                            expander.imageUrl = currPlaylist.imageUrl;
                            expander.genre = currPlaylist.genre;
                            expanded = expander.expand(files, titles, descs, trackTypes).build();
                        }
                    }
                }
                // Checked after expand returns, so a cancel during expansion discards the built
                // result instead of publishing it.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currPlaylist.id);
                    return;
                }
                if (expanded != null) {
                    // AudioService is notified and currentPlaylist replaced before the broadcast
                    // goes out, so receivers calling getCurrentPlaylist already get the expanded
                    // playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        manager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        // Saving moves the status on to SAVED or ERROR_SAVING, overwriting
                        // EXPANDED.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // plId was captured before expanding, so the error broadcast still names the
                    // playlist.
                    broadcastError(null, plId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here even for invalid arguments; savePlaylist then overwrites it with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist currPlaylist = currentPlaylist;
                savePlaylist(currPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Marks both workers cancelled and calls stopSelf, which leads to onDestroy; the
                // CANCEL intent is still passed to super and queued, where onHandleIntent does
                // nothing with it.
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
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file loaded through this intent
     * is read however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604140_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * fresh enough; every other path returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeFromMillis) {

        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // now is taken before load; lastRead is then now minus loader.timestamp. With a
                // limit of 86400000 and a timestamp 90000000 ms before now, lastRead exceeds the
                // limit and the status is STALE; a timestamp later than now gives a negative
                // lastRead, also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancelled load leaves the status at LOADING; onHandleIntent switches it to
                    // CANCELLED_LOADING.
                    ;// leave it
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long lastRead = now - loader.timestamp;
                    if (maxAgeFromMillis > 0
                            && (lastRead < 0 || lastRead > maxAgeFromMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }  else {
                        newPlaylist = loader.read(this);
                        // FRESH is set even if read returns null, in which case onHandleIntent
                        // broadcasts PLAYLIST_NOT_LOADED with status FRESH.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING; an
     * IOException clears ok and reports the same.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            ok = true;
            // Replacing the loader field means onDestroy, seeing status SAVING, leaves this save
            // alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                ok = false;
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * broadcastError reads status, so setStatus must run before each broadcastError call for the
     * broadcast to carry the new state.
     */
    private void setStatus(PlaylistStatus pStatus) {
        status = pStatus;
        putStatus(PREF_STATUS_KEY, pStatus);
    }

    /**
     * The status name is always attached; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        manager.sendBroadcast(errorIntent);
    }

    private void broadcastSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        manager.sendBroadcast(saved);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the new status is stored
                // by the time setStatus returns.
                editor.commit();
            }
        }
    }

}
