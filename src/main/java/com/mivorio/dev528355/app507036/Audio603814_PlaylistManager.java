/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Every step records a PlaylistStatus both
 * in the volatile status field and in private SharedPreferences, so static helpers such as
 * readStatus and isLoadingOrExpanding can check progress without a service instance. Results go
 * out as local broadcasts. The loaded or expanded playlist is kept in the static currentPlaylist,
 * which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first. A CANCEL intent is
 * handled in onStartCommand on the main thread, where it marks the running loader or expander as
 * cancelled.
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

public class Audio603814_PlaylistManager extends IntentService {
    /**
     * Shared by all instances in the process. LOAD and EXPAND replace it on success, and EXPAND
     * and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these as
     * cancelled while onHandleIntent works with them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class. Later LOAD intents handled by the
     * same instance therefore end as CANCELLED_LOADING, and EXPAND ones as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value given to setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, so it must be set before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio603814_PlaylistManager() {
        super("Audio603814_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for startService. MAX_AGE_MILLISECS is 0, which turns off the age check
     * in loadPlaylist, so a readable file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent startLoadIntent = new Intent("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.action.LOAD", null, context, Audio603814_PlaylistManager.class);
        startLoadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
        startLoadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return startLoadIntent;
    }

    /**
     * Returns the playlist only when the loader finished without failing or being cancelled and
     * the data is not too old; otherwise it returns null and leaves the reason in status. On
     * success it also hands the playlist to AudioService.onPlaylistLoaded before the caller
     * broadcasts it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when the request began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // The age check runs only for a positive limit. Example: with a limit of
                    // 86,400,000 ms and a file stamped 172,800,000 ms ago, the result is STALE. A
                    // timestamp later than now gives a negative age and is also STALE.
                    if ((maxAgeMillis > 0L) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status stored by saveStatus and gives UNKNOWN when the key has never been written.
     * It needs only a context, not a running service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            String key = "STATUS";
            if (prefs.contains(key)) {
                result = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader. Success reports SAVED with a PLAYLIST_SAVED
     * broadcast; failure reports ERROR_SAVING with an ERROR broadcast. A null playlist, null
     * filename or empty filename is rejected before any write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                // Starts as true, so an exception from save leaves it set. It is cleared only
                // after save returns.
                boolean ioError = true;
                try {
                    loader.save(this, filename);

                    ioError = false;

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    ioError = true;
                }

                if (ioError) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, updating the field and the preferences together so
     * this instance and readStatus agree.
     */
    private void setStatus(PlaylistStatus status_) {
        status = status_;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is stored before setStatus returns and before
     * any broadcast that follows.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers set the failure status first.
     * FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they reflect the last step recorded by any
     * instance, including a status still stored after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
            return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, and onHandleIntent runs only
        // after onCreate has set it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the write is not cut short. The expander is
        // cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.action.LOAD".equals(action)) {
                // Status stays LOADING until loadPlaylist or the cancel test below replaces it.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
                // Intents from createLoadIntent carry 0, so this default applies only to LOAD
                // intents that lack the extra.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // default: 1 day
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three cancel signals overrides a loaded playlist: the CANCEL flag, a
                    // cancelled loader, or a cancelled expander left from an earlier EXPAND in
                    // this instance.
                    if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                        if (playlist != null) {
                            // broadcast the playlist
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.action.EXPAND".equals(action)) {
                // Expands the current playlist using four string-array resources whose ids come
                // from extras. Each id defaults to 0 when its extra is absent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    Resources res;
                    String[] fileArray = null;
                    String[] titleArray = null;
                    String[] descriptionArray = null;
                    String[] trackTypeArray = null;
                    String filename = null;
                    boolean autoSave = false;
                    int filesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so autoSave can be true; savePlaylist then
                    // reports ERROR_SAVING.
                    autoSave = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // The first cancel check happens before any resource is read, so a CANCEL that
                    // arrived earlier stops the work here.
                    boolean expanderCancelled = cancelled;
                    if (expanderCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        if (playlist != null) {
                            res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    fileArray = res.getStringArray(filesResId);
                                    titleArray = res.getStringArray(titlesResId);
                                    descriptionArray = res.getStringArray(descriptionsResId);
                                    trackTypeArray = res.getStringArray(trackTypesResId);

                                    // The expanded playlist keeps the id, title, shuffle and
                                    // repeat modes, description and image URL of the current one.
                                    // Its tracks are built from the four arrays passed to expand.
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.description = playlist.description;
                                    expander.repeatMode = playlist.repeatMode;
                                    expander.imageUrl = playlist.imageUrl;
                                    expandedPlaylist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                                }
                            }
                        }
                    }

                    // The second check, after expand returns, catches a CANCEL that arrived while
                    // expand was running. In that case the expanded result is dropped.
                    expanderCancelled = (expander != null) && expander.isCancelled();
                    if (expanderCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast, and currentPlaylist is
                        // replaced before receivers run.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // broadcast the playlist
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the broadcast, so PLAYLIST_EXPANDED is sent even if
                        // the save then fails.
                        if (autoSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                    else {
                        // Reached when resources were unavailable or expand produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                else {
                    // No current playlist was loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and does its own null check on currentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.action.CANCEL".equals(action)) {
                // nothing to do here - cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // onHandleIntent is still busy with an earlier intent.
        String action = intent == null ? null : intent.getAction();
        if (intent != null) {
            if ("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent still goes to super below and is queued, but onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
