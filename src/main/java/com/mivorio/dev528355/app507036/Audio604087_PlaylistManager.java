/*
 * Runs playlist load, expand and save requests one at a time on a background worker, keeping the
 * shared playlist in a static field and each step's status in private shared preferences so other
 * components can poll it through the static read helpers. LOAD reads a file and may reject it as
 * stale. EXPAND builds a larger playlist from the current one plus string-array resources and can
 * save it afterwards. SAVE writes the current playlist. Results go out as local broadcasts, and
 * CANCEL flags the active loader and expander as soon as it arrives, which the worker checks after
 * each long step.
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

public class Audio604087_PlaylistManager extends IntentService {

    /**
     * Shared by every caller; the worker replaces it only after a successful load or expansion,
     * and sets it before the matching broadcast is sent so receivers can read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirror of the last status written to preferences; broadcastError and the not-loaded
     * broadcast report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set from the main thread by CANCEL and never cleared, so it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Loader and expander of the current job are kept in fields so that onStartCommand and
     * onDestroy, which run on the main thread, can mark them cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app507036.Audio604087.PlaylistManager.";
    }

    public Audio604087_PlaylistManager() {
        super("Audio604087_PlaylistManager");
    }

    /**
     * Builds a LOAD request whose maximum age is 0, which turns off the staleness check in
     * loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio604087_PlaylistManager.class);
        i.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Cancellation is handled here so it takes effect while another intent is being processed.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
		if (expander != null){
		    expander.cancel();
		}
                stopSelf();
            }
        }
        // The CANCEL intent is still queued through the superclass; onHandleIntent does nothing
        // with it when it reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Status changes go through here so the field and the stored copy agree; commit writes
     * synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app507036.Audio604087.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, value.name());
                e.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise valueOf turns the stored name
     * back into the enum, so it must be a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev528355.app507036.Audio604087.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the instance field, so they work from any
     * component without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Returns the parsed playlist only when loading finished, was neither cancelled nor failed,
     * and the file is fresh enough; otherwise it returns null and leaves the reason in the status.
     * A cancelled load sets no status here, leaving LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age runs from the loader's timestamp to when this load started. With a
                    // maximum of 86400000 and a timestamp two days old, age is 172800000, which is
                    // larger, so the result is STALE and null; a timestamp in the future gives a
                    // negative age and is treated as stale too.
                    long age = loadTimestamp - loader.timestamp;
                    if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sets the static playlist or
                        // broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING with an
     * error broadcast; success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces any earlier one in the field, so onDestroy sees this one
            // and skips cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    ok = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The broadcast carries the current status, which tells receivers which operation failed and
     * how; filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so a write in progress is not
        // marked cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Status becomes LOADING before the filename is checked, so pollers see activity
                // even for requests rejected straight away.
                setStatus(PlaylistStatus.LOADING);
                Playlist loadedPlaylist = null;
                String filename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && (!"".equals(filename))) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading because cancellation may arrive mid-load; a cancelled
                // expander still held from an earlier EXPAND in this instance also marks this load
                // cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending so receivers calling getCurrentPlaylist get the
                        // playlist whose id the broadcast carries.
                        currentPlaylist = loadedPlaylist;
                        i.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
                        i.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else {
                    Intent i = new Intent();
                    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    i.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;

                // Taken once into a local so the expansion works from one snapshot even if
                // setCurrentPlaylist changes the static field meanwhile.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // Each resource id defaults to 0 when its extra is absent; the four arrays are
                    // read from resources and passed together to the expander.
                    int expandedFilesArrayResourceId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResourceId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResourceId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesArrayResourceId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a filename other than the empty string;
                    // savePlaylist rejects a null name itself.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // Checked before any resources are read, so a CANCEL that arrived while
                    // earlier work ran ends this job at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                String[] expandedFiles = res.getStringArray(expandedFilesArrayResourceId);
                                String[] titles = res.getStringArray(titlesArrayResourceId);
                                String[] descriptions = res.getStringArray(descriptionsArrayResourceId);
                                String[] types = res.getStringArray(typesArrayResourceId);
                                // Descriptive fields are copied from the source so the expanded
                                // playlist keeps them.
                                expander.description = source.description;
                                expander.imageUrl = source.imageUrl;
                                expander.author = source.author;
                                expander.album = source.album;
                                expandedPlaylist = expander.expand(expandedFiles, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Cancellation wins over a result: even if build returned a playlist, it is
                    // dropped and CANCELLED_EXPANDING is reported.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving runs on this same worker after the expanded broadcast, moving the
                        // status through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no current playlist to expand, so the error carries neither
                    // filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again itself, and any failure inside it ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME"));
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // already handled in onStartCommand
            }
        }
    }
}
