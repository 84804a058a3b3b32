/*
 * Runs playlist work off the main thread: it loads a playlist file, expands the current playlist
 * from string-array resources, and saves a playlist back to storage, reporting each outcome by
 * local broadcast. onHandleIntent dispatches each queued intent by its action, one at a time on
 * the worker thread, and keeps the loaded or expanded playlist in a static field that other code
 * reads and replaces through getCurrentPlaylist and setCurrentPlaylist. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can query progress with readStatus and the is... helpers. Cancel intents are caught in
 * onStartCommand on the main thread, where they mark the running loader or expander. onCreate must
 * run before any broadcast, since it obtains the LocalBroadcastManager.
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

public class Audio604047_PlaylistManager  extends IntentService {

    /**
     * Actions and broadcast names share this prefix, which getActionPrefix returns to other code;
     * extras use the shorter EXTRA_PREFIX.
     */
    private final static String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio604047.PlaylistManager" + ".";
    private final static String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager" + ".";
    /**
     * Preferences file holding only the status under STATUS_PREF, written by saveStatus and read
     * by readStatus from any context.
     */
    private final static String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio604047.PlaylistManager";
    private final static String STATUS_PREF = "STATUS";

	final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final static String EXTRA_MAX_AGE_TIME = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError also copies its name into each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander are volatile because onStartCommand and onDestroy set their cancel
     * state from the main thread while the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent in onStartCommand; onHandleIntent checks it after a load and before
     * an expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance; it is replaced only after a successful load
     * or expand and is read by expand and save.
     */
    private static Playlist currentPlaylist;

	public Audio604047_PlaylistManager() {
		super("Audio604047_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
	 * maxAgeMillis > 0, so the file is used whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio604047_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_TIME, 0L);
        return intent;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		String filename;
		Resources resources;
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// default maximum age is one day
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_TIME, 86400000L);
			// When the extra is absent the default above, 86400000 ms (one day), applies; an empty
			// or null filename fails at once with ERROR_LOADING.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Load playlist data
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // loadPlaylist can return a playlist even when a cancel arrived during the load, so
            // the result is dropped here and an error goes out with CANCELLED_LOADING.
            if (cancelled
                || (playlistLoader != null && playlistLoader.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled())) {
                // Cancel requested
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
			if (playlist != null) {
                if (playlist != null) {
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status stays FRESH as loadPlaylist set it; only a loaded playlist replaces
                    // the shared one.
                    currentPlaylist = playlist;
                    result.putExtra(EXTRA_FILENAME, filename);
                    result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(result);
                }
			} else {
                // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart;
                // after a loader cancel it is still LOADING.
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_STATUS, status.name());
                result.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(result);
			}
        } else if (ACTION_EXPAND.equals(action)) {
            // Expanding needs a playlist already held in currentPlaylist, from an earlier load or
            // from setCurrentPlaylist.
            setStatus(PlaylistStatus.EXPANDING);
            // Get the playlist to expand from the service
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = sourcePlaylist.id;
            // Each resource id falls back to 0 when its extra is missing.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty string blocks saving here; a null filename with the flag true still
            // sets saveAfterExpanding, and savePlaylist then ends with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            if (cancelled) {
                // Cancel requested
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null && (resources = getResources()) != null) {
                // The expander takes the source id and title, and the lines below copy the
                // remaining metadata, so the expanded playlist keeps them.
                playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                if (playlistExpander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    playlistExpander.description = sourcePlaylist.description;
                    playlistExpander.link = sourcePlaylist.link;
                    playlistExpander.author = sourcePlaylist.author;
                    playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                    // The four arrays are passed as files, titles, descriptions and track types,
                    // in that order.
                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
            // A cancel during expand gives CANCELLED_EXPANDING and no expanded broadcast, even if
            // a playlist was built.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                // Cancel requested
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return; // don't broadcast!
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Notify the AudioService of new playlist data
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(result);
                }
                // When saving follows, the status moves on from EXPANDED to SAVING and then to
                // SAVED or ERROR_SAVING, and a second broadcast is sent.
                if (saveAfterExpanding) {
                    // Save expanded playlist so the changes are
                    // persisted if app is killed
                    savePlaylist(playlist, filename);
                }
                // Broadcast handled by savePlaylist method
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
			// Save the current playlist to local storage under the specified
			// filename
            Playlist saveThisPlaylist = currentPlaylist;
			filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(saveThisPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, or the loader is cancelled or
	 * reports an error. The status tells which, except for cancel, where it stays
	 * as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// The clock is read before load, so the time spent loading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				boolean fileIsNotForUs = playlistLoader.isCancelled() || playlistLoader.hasFailed();
				if (!fileIsNotForUs) {
					// For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before
					// now, fileAge 90000000 exceeds the limit and the result is STALE; a future
					// timestamp gives a negative age and is also STALE.
					long fileAge = now - playlistLoader.timestamp;
					if (maxAgeMillis > 0
							&& (fileAge < 0 // file timestamp is in future
									|| fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// The playlist is read only after the age check passes; the status becomes
						// FRESH and AudioService hears of it before the caller broadcasts.
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
                        // Notify the AudioService of new playlist data
                        AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Every status change is kept in memory and committed to preferences at once, so readStatus in
	 * another component sees it without the service.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF, status);
    }

    /**
     * A null playlist, a null filename or an empty filename fails before any storage access, with
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
            // Save the current playlist to local storage under the specified
            // filename
            playlistLoader = new Playlist.PlaylistLoader(
                    playlist);
            if (playlistLoader == null) return;
            try {
                // The save runs through a new loader that wraps the playlist; it replaces
                // playlistLoader, so a later cancel marks this loader, while onDestroy leaves it
                // alone because the status is SAVING.
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only when save throws an IOException.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Static, so any ContextWrapper such as an Activity can read the last recorded status; a
     * missing key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                String status = prefs.getString(STATUS_PREF,
                        PlaylistStatus.UNKNOWN.name());
                // Enum valueOf throws IllegalArgumentException when the stored text is not a
                // PlaylistStatus name.
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    /**
     * These helpers reflect the last persisted status, so they stay true after the service stops
     * only if it stopped mid-step without recording a later status.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    private void saveStatus(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously on the worker thread, so the value is on disk before
                // the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the current status name; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    /* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread for each start request, before IntentService queues the intent,
	    // so a cancel marks work the worker thread is already doing; the cancel intent is still
	    // queued and does nothing in onHandleIntent.
	    if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
	            if (playlistLoader != null) {
	            	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (playlistExpander != null) {
	                playlistExpander.cancel();
                }
	            // stopSelf with no start id stops the service even with requests still queued,
	            // which leads to onDestroy.
	            stopSelf();
	        }
	    }
	    return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so nothing may broadcast before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so a save in progress can
        // finish; a pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            // cancel the playlist loader if it is running unless we're saving
            // the playlist
	        if (playlistLoader != null
	        		&& (playlistLoader.isPending()
	        				|| playlistLoader.isRunning())) {
	        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
        }
        if (playlistExpander != null
                && (playlistExpander.isPending()
                        || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist directly, without a status change or broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio604047_PlaylistManager.currentPlaylist = playlist;
    }
}
