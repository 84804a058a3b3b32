/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that later expand and save requests read.
 * Each operation records its progress as a PlaylistStatus, both in an instance field and in
 * private SharedPreferences, so the static status helpers can answer other components. Results go
 * out as local broadcasts, and the error variants carry the status last set, so each step sets its
 * status before broadcasting. Cancel requests are caught in onStartCommand on the main thread,
 * where they flag the loader or expander that the worker thread may still be running.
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

/**
 * An IntentService that manages loading, expanding and saving playlists.
 * 
 * It can respond to any of the actions defined as constants in this class:
 * 
 * 1) ACTION_LOAD - will load a playlist file specified by the intent extra
 * EXTRA_FILENAME. Broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, or ERROR
 * if loading was cancelled or the filename is missing. The status of the
 * operation can be accessed from SharedPreferences.
 * 
 * 2) ACTION_EXPAND - will expand the playlist currently loaded into memory (if
 * any). Broadcasts either PLAYLIST_EXPANDED or ERROR, depending on success.
 * The status of the operation can be accessed from SharedPreferences.
 * 
 * 3) ACTION_SAVE - will save the playlist currently loaded into memory (if any)
 * to the file name specified by EXTRA_FILENAME. Broadcasts either
 * PLAYLIST_SAVED or ERROR. The status of the operation can be
 * accessed from SharedPreferences.
 * 
 */
public class Audio603829_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; it is replaced only after a successful load
     * or expand, and expand and save read it, so a save before any load finds null and reports
     * ERROR_SAVING.
     */
    private static Playlist currentPlaylist;

    /**
     * Every action and broadcast name is built from this prefix, so changing it changes the
     * strings that receivers must register for.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app507036.Audio603829"
                + ".PlaylistManager" + ".";
    }

    /**
     * Action to load a playlist from an external file
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Action to expand the current playlist with the tracks listed in
     * string array resources
     */
    public static final String ACTION_EXPAND = getActionPrefix()
            + "action.EXPAND";

    /**
     * Action to save a playlist to an external file
     */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Action to cancel any loading or expanding activities in progress
     */
    public static final String ACTION_CANCEL = getActionPrefix()
            + "action.CANCEL";

    /**
     * Broadcast action that indicates a playlist was successfully loaded
     */
    public static final String PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action that indicates a playlist failed to load
     */
    public static final String PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action that indicates a playlist was successfully expanded
     */
    public static final String PLAYLIST_EXPANDED = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action that indicates a playlist was successfully saved
     */
    public static final String PLAYLIST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action that indicates a playlist operation failed or was cancelled
     */
    public static final String ERROR = getActionPrefix()
            + "broadcast.ERROR";

    /**
     * String extra holding the filename of the playlist file.
     */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";

    /**
     * String extra holding the playlist id.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * String extra used by the PLAYLIST_NOT_LOADED and ERROR broadcasts to
     * indicate the playlist status (Enum name).
     */
    public static final String EXTRA_STATUS =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";

    
    /**
     * Integer extra naming the string-array resource of track files that an expand merges in; a
     * missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";

    
    /**
     * Resource id of the track titles array, read like the files array.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";

    
    /**
     * Resource id of the track descriptions array.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    
    /**
     * Resource id of the track types array.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    
    /**
     * Boolean extra; when true and EXTRA_FILENAME is not empty, the expanded playlist is written
     * out through savePlaylist after the PLAYLIST_EXPANDED broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    
    
    /**
     * Name of the private preferences file that holds the status; readStatus and writeStatus must
     * use the same name for the helpers to see what operations wrote.
     */
    static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio603829.PlaylistManager";
   
    private static final String PREF_STATUS = "STATUS";
    
    
    /**
     * The name passed on labels the worker thread that IntentService creates.
     */
    public Audio603829_PlaylistManager() {
        super("Audio603829_PlaylistManager");
    }

    
    /**
     * Builds an explicit load request addressed to this service. An intent without the max-age
     * extra falls back to a one-day limit in onHandleIntent, but this one accepts a file of any
     * age.
     */
    static Intent createLoadIntent( Context context, final String baseName ) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio603829_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, baseName);

        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    
    
    /**
     * One day, 24 × 60 × 60 × 1000 = 86,400,000 ms, used as the max age when a load intent lacks
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;
    
    /**
     * Number of milliseconds since a playlist was created before it is deemed to be stale
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    

    /**
     * Returns the playlist read from baseUrl, or null when the load was cancelled or failed, or
     * the file was stale or missing, leaving the reason in status for the caller's broadcast. The
     * loader is kept in a field so onStartCommand and onDestroy can cancel it mid-load.
     */
    private Playlist loadPlaylist( final String baseUrl, final long maxAgeMillis ) {

    
        loader = new Playlist.PlaylistLoader();
        
        Playlist playlist = null;
        if(loader != null) {
            PlaylistStatus errorStatus;
            try {
                
                // The time is taken before the load, so the time spent loading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, baseUrl);
                // If open leaves the loader cancelled or failed, null is returned. A cancel leaves
                // the status LOADING and a failure sets ERROR_LOADING; the caller then reports
                // either cancellation or a not-loaded broadcast.
                if(!(loader.isCancelled() || loader.hasFailed())) {
                    final long age = now - loader.timestamp;
                    // With the one-day default, a timestamp two hours old gives an age of
                    // 7,200,000, within 86,400,000, so the file is read and marked FRESH; one 25
                    // hours old gives 90,000,000 and is STALE. A timestamp later than now gives a
                    // negative age, which is also STALE unless the check is off.
                    if( maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis )) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the new playlist before the PLAYLIST_LOADED
                        // broadcast that onHandleIntent sends afterwards.
                        AudioService.onPlaylistLoaded( playlist );
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Returning here skips the status write below, which only the catch paths reach.
                return playlist;
            }
            catch (FileNotFoundException e) {
                // A missing file is kept apart from a read failure, so receivers of
                // PLAYLIST_NOT_LOADED can tell NOT_FOUND from ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
    
        return playlist;
    }


    /**
     * Gives UNKNOWN when no status has been written yet; a stored value is expected to be a
     * PlaylistStatus name, as writeStatus stores it. Any ContextWrapper works, so components other
     * than this service can call it.
     */
    static PlaylistStatus readStatus( ContextWrapper context ) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    
    /**
     * Static accessor for the playlist that expand and save operate on.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    
    /**
     * Replacing the playlist here changes what the next expand or save request works from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Updates both the in-memory status, which broadcastError and onDestroy read, and the stored
     * copy, which the static helpers read.
     */
    private void setStatus( final PlaylistStatus status ) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }
    
    
    private void writeStatus( final String prefId, final PlaylistStatus status ) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(prefId, status.name());
                // commit writes synchronously, so the new status is visible to readStatus as soon
                // as setStatus returns, at the cost of disk I/O on the calling thread.
                editor.commit();
            }
            
        }
    }
    
    /**
     * Writes playlist under baseUrl and broadcasts PLAYLIST_SAVED. A null playlist, a null or
     * empty name, or an IOException sets ERROR_SAVING and broadcasts ERROR with the name instead.
     * Setting SAVING first keeps onDestroy from marking this loader cancelled.
     */
    private void savePlaylist( final Playlist playlist, final String baseUrl ) {
        
        boolean success = false;
        
        if(playlist != null && baseUrl != null && !"".equals(baseUrl)) {

            setStatus(PlaylistStatus.SAVING);
            // The loader field now refers to the save loader, so onDestroy and any cancel act on
            // it rather than on an earlier load loader.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, baseUrl);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                
                broadcastSaved(baseUrl);
                
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // success stays false both for rejected arguments and for a caught IOException, so both
        // routes end here.
        if(!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(baseUrl, null);
        }
    }
    
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process registered with it get
     * the saved file name.
     */
    private void broadcastSaved( final String baseUrl ) {

        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, baseUrl);

        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * The error broadcast always carries the current status name, so callers set the specific
     * failure status first; the filename and playlist id are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        

        broadcastManager.sendBroadcast(broadcast);
    }
    
    
    /**
     * Reads the stored status rather than an instance field, so it answers from any component even
     * while no service instance exists.
     */
    static boolean isLoadingOrExpanding( final ContextWrapper context ) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    
    /**
     * True only while an expand is in progress, as recorded by onHandleIntent.
     */
    static boolean isExpanding( final ContextWrapper context ) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    
    /**
     * Pairs SAVING with EXPANDING because an expand may go on to save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding( final ContextWrapper context ) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    

    /**
     * Set in onCreate before any intent is handled; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * sets and uses these on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a cancel request sets this, a load in this instance reports CANCELLED_LOADING and an
     * expand returns before expanding.
     */
    private volatile boolean cancelled;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    @Override
    public void onCreate() {
        super.onCreate();
    
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs when the service stops, including after a cancel request's stopSelf. A loader still
     * running or pending is marked cancelled directly unless a save is in progress, and an active
     * expander is cancelled.
     */
    @Override
    public void onDestroy() {
        
        // Cancel any loading in progress, but leave an active saving operation alone
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    

    /**
     * Runs on the worker thread one intent at a time, so loads, expands and saves never overlap
     * within this service. Each branch sets its in-progress status first so the static helpers
     * report it while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                
                final String baseName = intent
                        .getStringExtra(EXTRA_FILENAME);
                
                // A request without the extra gets the one-day limit; createLoadIntent always
                // passes 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                
                // A null or empty name is rejected with ERROR_LOADING before any loader is
                // created.
                if(baseName != null && !"".equals(baseName)) {
                    final Playlist playlist = loadPlaylist(baseName, maxAgeMillis);
                    
                    // Cancellation is checked before the result because a cancel may arrive after
                    // loadPlaylist has already read a playlist; that playlist is then dropped and
                    // currentPlaylist is left as it was.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(baseName, null);
                    }
                    else if(playlist != null) {
                        
                        if(playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success, so a failed load keeps the
                            // previous playlist for later expand and save requests.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, baseName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, baseName);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(baseName, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expand works from this snapshot of the shared playlist, which stays current
                // until the expanded copy replaces it below.
                final Playlist source = currentPlaylist;

                if(source != null) {
                    final String playlistId = source.id;
                    
                    final int siteFilesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);

                    final int siteTitlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);

                    final int siteDescsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);

                    final int siteTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String baseName = intent.getStringExtra(
                            EXTRA_FILENAME);

                    // An empty filename turns saving off. A null filename with the flag set still
                    // asks for a save, which savePlaylist turns into ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(baseName)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist;
    
                    // A cancel that arrived before expansion began ends the request here, naming
                    // the source playlist's id in the error.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else if(source != null) {
                        
                        // Read the site-specific track details
                        final Resources resources = getResources();
                        if(resources != null) {
        
                            // Storing the expander in the field before expanding lets a cancel
                            // from onStartCommand or onDestroy reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(
                                    source.id, source.name );
                            
                            if(expander != null) {
                                
                                
                                // The four arrays come from the matching resource-id extras and
                                // are passed to expand in files, titles, descriptions, types
                                // order.
                                final String[] siteFiles = resources.getStringArray(siteFilesResId);
                                final String[] siteTitles = resources.getStringArray(siteTitlesResId);
                                final String[] siteDescs = resources.getStringArray(siteDescsResId);
                                final String[] siteTypes = resources.getStringArray(siteTypesResId);
                                
                                
                                // These fields come from the source so the expanded playlist keeps
                                // its description, image, author and album.
                                expander.description = source.description;
                                expander.imageUrl = source.imageUrl;
                                expander.author = source.author;
                                expander.album = source.album;
                                
                                playlist = expander.expand(siteFiles, siteTitles, siteDescs, siteTypes)
                                        .build();
                            }
                            else {
                                playlist = null;
                            }

                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }

                    // A cancel during expand wins over any playlist that expand built, which is
                    // then discarded.
                    if(  expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(playlist != null) {
                        
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService is told before the PLAYLIST_EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded( playlist );
                        
                        if(playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        
                        // The save runs after the expanded playlist became current and was
                        // broadcast, so a failed save leaves the expansion in place but ends with
                        // status ERROR_SAVING rather than EXPANDED.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, baseName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Without a loaded playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                
                // SAVING is set before savePlaylist checks its arguments; a missing playlist or
                // name then turns it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                Playlist playlist = currentPlaylist;
                
                final String baseName = intent.getStringExtra(
                        EXTRA_FILENAME);

                savePlaylist(playlist, baseName);
                
            } else if (ACTION_CANCEL.equals(action)) {
                
                // Cancellation is handled in onStartCommand
            }
        }
    }
    

    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        
        // onStartCommand runs on the main thread as each intent arrives, before it waits in the
        // worker queue, so a cancel can reach a loader or expander that onHandleIntent is still
        // running. The cancel intent is still passed on below and later reaches onHandleIntent,
        // where it does nothing.
        if(intent != null && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;

            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if(expander != null) {
                expander.cancel();
            }
            
            // Asking the service to stop leads to onDestroy, which again cancels any loader or
            // expander still active.
            stopSelf();
        }
        return super.onStartCommand(intent,flags,startId);
    }
    
}
