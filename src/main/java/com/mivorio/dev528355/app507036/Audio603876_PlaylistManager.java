/*
 * Runs playlist loading, expanding and saving as queued requests on the worker thread of an
 * IntentService, and reports each outcome through local broadcasts. onHandleIntent picks the work
 * from the intent action. LOAD reads a saved file through a PlaylistLoader and checks its age.
 * EXPAND builds a fuller playlist from four string-array resources with a PlaylistExpander. SAVE
 * writes the current playlist out, and the playlist in use is kept in a static field shared with
 * the rest of the app. Each status set through setStatus is also written to SharedPreferences so
 * other components can poll it, while a CANCEL intent is caught in onStartCommand on the main
 * thread and flips volatile state that the worker checks after each long step.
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

public class Audio603876_PlaylistManager extends IntentService {

    /**
     * Last status set by setStatus. broadcastError and the NOT_LOADED broadcast send its name, so
     * receivers learn why a request ended. It is volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker between steps. It stays set
     * for the rest of this service instance, so later LOAD or EXPAND requests in the same instance
     * report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Loader and expander of the request in progress, kept so the main thread can cancel them from
     * onStartCommand or onDestroy. Each new request replaces them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist shared across the app, set after a successful LOAD or EXPAND and used as input by
     * EXPAND and SAVE. Being static, it outlives the service instance that set it.
     */
    private static Playlist currentPlaylist;

    public Audio603876_PlaylistManager() {
        super("Audio603876_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper needs this manager, and onCreate runs before any intent reaches
        // onHandleIntent. Broadcasts sent through it stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so a save in progress is left alone. A
        // pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // An expansion is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Action names are this prefix plus a suffix such as action.LOAD or broadcast.ERROR. Senders
     * and receivers must use the same full strings.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app507036.Audio603876.PlaylistManager.";
    }

    /**
     * Reads the status stored by writeStatus, so callers outside the service can see it without
     * binding, and with no stored value the result is UNKNOWN. valueOf needs the stored text to be
     * an enum constant name, which writeStatus provides by storing name().
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.mivorio.dev528355.app507036.Audio603876.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusString = prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                ret = PlaylistStatus.valueOf(statusString);
            }
        }
        return ret;
    }

    /**
     * Builds a LOAD request whose action equals getActionPrefix() plus action.LOAD. The max age of
     * 0 makes loadPlaylist accept a file of any age, whereas a missing extra would default to one
     * day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent ret = new Intent(
                "com.mivorio.dev528355.app507036.Audio603876.PlaylistManager.action.LOAD",
                null, context, Audio603876_PlaylistManager.class);
        ret.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                filename);
        ret.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS",
                (long) 0);
        return ret;
    }

    /**
     * These helpers read the stored status afresh on each call rather than the live field, so any
     * component holding a ContextWrapper can use them.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio603876_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Status changes go through here so the in-memory value and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * commit writes synchronously, so a readStatus right after setStatus returns the new value.
     */
    private void writeStatus(String varName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev528355.app507036.Audio603876.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(varName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Tells receivers a save finished, carrying the filename that was written.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status name, so one ERROR action covers loading, expanding, saving and
     * cancellation. The filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null)
            intent.putExtra(
                    "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                    filename);
        if (id != null)
            intent.putExtra(
                    "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID",
                    id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist only when it is fresh, otherwise null with the reason left in status. A
     * cancelled load sets no status here, leaving onHandleIntent to report it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so age is measured from when this request started
                // reading.
                long now = System.currentTimeMillis();
            	loader.load(this, filename);
            	if (!loader.isCancelled()) {
            		if (!loader.hasFailed()) {
            	         // Example: with the one-day default of 86,400,000 ms and a file stamped
            	         // two days before now, age is 172,800,000 ms, which exceeds the limit.
            	         // Status then becomes STALE and null is returned. A timestamp later than
            	         // now gives a negative age and is also treated as stale.
            	         long age = now - loader.timestamp;
            	         // a max age of 0 or less accepts any saved playlist
            	         if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                               setStatus(PlaylistStatus.STALE);
            	         } else {
            	        	 // The playlist is read only after the age check passes. AudioService
            	        	 // is told about it before onHandleIntent stores it and broadcasts.
            	        	 playlist = loader.read(this);
            	             setStatus(PlaylistStatus.FRESH);
            	             AudioService.onPlaylistLoaded(playlist);
            	         }
            	    } else {
            	        setStatus(PlaylistStatus.ERROR_LOADING);
            	    }
            	}
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other read failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. On success the status
     * ends as SAVED and PLAYLIST_SAVED is sent, while an IOException yields ERROR_SAVING and an
     * ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING also keeps onDestroy from marking this loader cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so requests
     * never overlap and a queued request waits for a long load ahead of it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see activity even
                // for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
                // A missing max-age extra defaults to one day.
                final long maxAgeMillis = intent
                        .getLongExtra(
                                "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over the result, even if a playlist was read. The shared
                    // flag, a cancelled loader or an expander left cancelled by an earlier EXPAND
                    // each turn this request into CANCELLED_LOADING.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
             		    setStatus(PlaylistStatus.CANCELLED_LOADING);
              		    broadcastError(filename, null);
                     } else if (playlist != null) {
                         if (playlist != null) {
                             Intent broadcastIntent = new Intent();
                             broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                             broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                             // The static playlist is replaced before the broadcast, so a receiver
                             // calling getCurrentPlaylist gets the new one.
                             currentPlaylist = playlist;
                             broadcastIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
                             broadcastIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                             broadcastManager.sendBroadcast(broadcastIntent);
                         }
                    } else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING, and the status extra
                        // tells receivers which one.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent.putExtra(
                                "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or an earlier EXPAND left in the static field.
                final Playlist playlist = Audio603876_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String id = playlist.id;
                // Each resource id defaults to 0 when its extra is missing. Each one names a
                // string array, and the four arrays are passed to expand together.
                final int titles = intent
                        .getIntExtra(
                                "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
                                0);
                final int descriptions = intent
                        .getIntExtra(
                                "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                final int trackTypes = intent
                        .getIntExtra(
                                "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);
                final int files = intent
                        .getIntExtra(
                                "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
                                0);
                final String filename = intent
                        .getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
                // Saving happens only when the flag is true and the filename is not empty. A null
                // filename passes this test and then makes savePlaylist report ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent
                                .getBooleanExtra(
                                        "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] fileArray = resources.getStringArray(files);
                            String[] titleArray = resources.getStringArray(titles);
                            String[] descriptionArray = resources.getStringArray(descriptions);
                            String[] trackTypeArray = resources.getStringArray(trackTypes);
                            // Metadata that expand does not take as arguments is copied from the
                            // source playlist onto the expander before building.
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.album = playlist.album;
                            expandedPlaylist = expander
                                    .expand(fileArray,
                                            titleArray,
                                            descriptionArray,
                                            trackTypeArray)
                                    .build();
                        }
                    }
                }
                // A cancel during expand is checked before the result, so a playlist built after
                // cancellation is discarded and currentPlaylist keeps the unexpanded one.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. currentPlaylist is
                    // replaced by the expanded one a few lines later.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist; 
                        broadcastIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs within the same request, so the final stored status becomes
                    // SAVED or ERROR_SAVING rather than EXPANDED.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
                // A null currentPlaylist here ends in ERROR_SAVING with an ERROR broadcast
                // carrying the filename.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still handed to super below and queued, but onHandleIntent
                // does nothing for that action.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
