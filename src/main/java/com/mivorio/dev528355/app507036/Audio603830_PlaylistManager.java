/*
 * Runs playlist LOAD, SAVE and EXPAND requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is written to a volatile
 * field and also to SharedPreferences under the key "STATUS", so the static helpers can read the
 * last status from any context. A loaded or expanded playlist is kept in a static field, and SAVE
 * and EXPAND act on that field, so they need a prior LOAD, EXPAND or setCurrentPlaylist call. A
 * CANCEL request is handled on the main thread in onStartCommand. It sets a flag and marks the
 * current loader and expander as cancelled, and the worker checks these after loading or expanding
 * returns.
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

public class Audio603830_PlaylistManager extends IntentService {

	/**
	 * Prefix for actions and broadcasts; extras use the different ACTION_PREFIX, so receivers must
	 * use these constants rather than build the strings.
	 */
	private static final String PACKAGE_NAME = "com.mivorio.dev528355.app507036.Audio603830.PlaylistManager.";
	public static String getActionPrefix() {
		return PACKAGE_NAME;
	}
	// prefix of the intent extras
	private static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.";
	public static final String ACTION_LOAD = PACKAGE_NAME + "action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_NAME + "action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_NAME + "action.CANCEL";
	public static final String ACTION_EXPAND = PACKAGE_NAME + "action.EXPAND";

	/**
	 * All of these are sent through LocalBroadcastManager, so only receivers inside the same
	 * process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = 
			PACKAGE_NAME + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			PACKAGE_NAME + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			PACKAGE_NAME + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			PACKAGE_NAME + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PACKAGE_NAME + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME =
			ACTION_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = 
			ACTION_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			ACTION_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = 
			ACTION_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			ACTION_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID =
			ACTION_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			ACTION_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			ACTION_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			ACTION_PREFIX + "extra.TRACK_TYPES_RES_ID";

	// shared prefs
	private static final String STATUS_PREFS_NAME = 
			"com.mivorio.dev528355.app507036.Audio603830.PlaylistManager";

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and read
	 * these fields while the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and checked by the worker before expanding and after loading.
	 */
	private volatile boolean cancelled;
	/**
	 * 86400000 ms is 24 hours; this is used when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS,
	 * while 0 turns the age check off.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	public static final long NO_MAX_AGE_MILLISECS = 0L;

	/**
	 * Static, so it outlives a single service instance; SAVE and EXPAND read it, and successful
	 * LOAD and EXPAND replace it.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while a save is running, so the write can finish; the
		// expander is cancelled in every status.
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null 
					&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(playlistExpander != null 
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Creates an IntentService.  Intents will queue up
	 * and will be serviced one at a time in the worker thread on a queue.
	 *
	 */
	public Audio603830_PlaylistManager() {
		super("Audio603830_PlaylistManager");
	}


	/**
	 * Creates an intent that makes this service perform action LOAD
	 * without a maximum age for the saved playlist.
	 *
	 * @see IntentService
	 */
   static Intent createLoadIntent(Context context, String filename) {
   	Intent intent = new Intent(
   			ACTION_LOAD,
   			null,
   			context,
   			Audio603830_PlaylistManager.class
   			);
       intent.putExtra(EXTRA_FILENAME, filename);
       // Passing 0 makes loadPlaylist skip its freshness check, so a file of any age is accepted.
       intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE_MILLISECS);
       return intent;
   }

   /**
    * Wraps the playlist in a loader that writes it out; a null playlist, a null or empty filename,
    * or an IOException all end in ERROR_SAVING and an error broadcast that carries the filename.
    */
   private void savePlaylist(Playlist playlist, String filename) {
	    boolean savedOk = false;
	    Playlist pl = playlist;
	    if(pl != null && filename != null && !"".equals(filename)) {
	    	// SAVING is set before the write so that onDestroy leaves this loader running.
	    	setStatus(PlaylistStatus.SAVING);
	    	playlistLoader = new Playlist.PlaylistLoader(pl);
	    	if(playlistLoader != null) {
		    	try {
					playlistLoader.save(this, filename);
			    	setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					savedOk = true;
		    	}
		    	catch(IOException ioe) {
		    		ioe.printStackTrace();
		    	}
	    	}
	    }
	    if(!savedOk) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
	    }
	}

	/**
    * Handles intents for tasks.
    */
    @Override
   protected void onHandleIntent(Intent intent) {
        // Intents arrive here one after another on the worker thread, after onStartCommand has
        // already run on the main thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the 24-hour default applies; createLoadIntent always
                // passes 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);                 
                if(filename != null && !"".equals(filename)) {
                	Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // A loaded playlist is discarded if a cancel came in from any source, and the
                    // request ends as CANCELLED_LOADING instead.
                    if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                    		&& (playlistExpander == null || !playlistExpander.isCancelled())
                    		) {
                    	// A null result from loadPlaylist also goes here and becomes a
                    	// PLAYLIST_NOT_LOADED broadcast that carries the status explaining why.
                    	handlePlaylistLoaded(filename, pl);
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
            else if(ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// EXPAND works only on the static current playlist, so a LOAD has to succeed
            	// first.
            	Playlist playlistToExpand = currentPlaylist;
                if(playlistToExpand != null) {
        	    	String playlistId = playlistToExpand.id;
                	// The four resource ids default to 0, so callers must supply all of them for
                	// getStringArray to find the arrays.
                	int expandedFilesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int expandedTitlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int expandedDescsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int expandedTrackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Only an empty filename turns saving off here. For example, a null filename
                	// with the flag set to true gives true, and savePlaylist then reports
                	// ERROR_SAVING.
                	boolean saveAfterExpanding = !"".equals(filename) &&
                			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	Playlist pl;
                	if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                	}
                	else {
                		pl = expandPlaylist(
							playlistToExpand,
							expandedFilesRes,
							expandedTitlesRes,
							expandedDescsRes,
							expandedTrackTypesRes);
                	}
                	// The expander's cancel flag is checked after expand returns, because a CANCEL
                	// can arrive while expanding is running.
                	if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                	}
                	else if(pl != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast, and
                        // broadcastPlaylistExpanded also replaces the current playlist.
                        AudioService.onPlaylistExpanded(pl);
						broadcastPlaylistExpanded(pl);
                   		// The save goes through savePlaylist, so the status moves from EXPANDED to
                   		// SAVING and then to SAVED or ERROR_SAVING.
                   		if(saveAfterExpanding) {
                   			savePlaylist(pl, filename);
                        }
                	}
                	else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                   	}
                }
                else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if(ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist; if no playlist has been loaded, this ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand()
            }
        }
    }

    /**
     * Broadcasts whether the playlist from the given file was loaded.
     */
    private void handlePlaylistLoaded(String filename, Playlist playlist) {
       if(playlist != null) {
	    	Playlist pl = playlist;
	    	if(pl != null) {
    		
	    		Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is stored before the broadcast, so receivers that call
				// getCurrentPlaylist see the new playlist.
				currentPlaylist = pl;
		        intent.putExtra(EXTRA_FILENAME, filename);
		        intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
				localBroadcaster.sendBroadcast(intent);
	    	}
        }
        else {
	    	Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Carries the status that loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING,
			// so receivers can tell why loading gave nothing.
			intent.putExtra(EXTRA_STATUS, status.name());
	        intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcaster.sendBroadcast(intent);
        }
    }

	/**
	 * Always includes the status name; the filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
	   	Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist pl) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = pl;
        intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		localBroadcaster.sendBroadcast(intent);
	}


   	private void putStatusPref(final String key, final PlaylistStatus status) {
   		// MODE_PRIVATE keeps this file readable only within the app; commit writes synchronously,
   		// so readStatus sees the new value as soon as this returns.
   		SharedPreferences prf = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
   		if(prf != null) {
   			SharedPreferences.Editor prefsEdit = prf.edit();
   			if(prefsEdit != null) {
   				prefsEdit.putString(key, status.name());
   				prefsEdit.commit();
   			}
   		}
   	}

   /**
    * Returns null on missing file, IO error, cancel, failure or stale data. After cancel the
    * status stays LOADING as set by the caller.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	   // A new loader is stored in the field before loading starts, so a CANCEL arriving during
	   // the load can mark it cancelled.
	   Playlist pl = null;
	    playlistLoader = new Playlist.PlaylistLoader();
	    if(playlistLoader != null) {
	    	try {
	    		// The start time is taken before the load, so the age is measured against when the
	    		// request began rather than when it ended.
	    		long dtStart = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// For example, with a 24-hour limit and a timestamp 90000000 ms older than
					// dtStart, the age is 90000000, which is more than 86400000, so the playlist
					// is STALE and null is returned.
					long age = dtStart - playlistLoader.timestamp;
					// A negative age, meaning a timestamp later than the start, also counts as
					// stale; a maxAgeMillis of 0 skips both checks.
					if(maxAgeMillis > NO_MAX_AGE_MILLISECS
							&& (age < 0 || age > maxAgeMillis)
							) {
						// treat as not found
				    	setStatus(PlaylistStatus.STALE);
					}
					else {
						pl = playlistLoader.read(this);
				    	setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent checks for
						// cancel and decides whether to broadcast.
						AudioService.onPlaylistLoaded(pl);
					}
				}
				else if(playlistLoader.hasFailed()) {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
				}
	    	}
	    	catch(FileNotFoundException fnf) {
        		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch(IOException ioe) {
	    		ioe.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
	    }
		return pl;
	}

	/**
	 * Returns UNKNOWN when no status was ever written; valueOf throws if the stored string is not
	 * a PlaylistStatus constant name.
	 */
	static final PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = 
				contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if(pref != null) {
	    	if(pref.contains("STATUS")) {
	    		ret = PlaylistStatus.valueOf(
	    			pref.getString("STATUS", PlaylistStatus.UNKNOWN.name())
	    			);
	    	}
		}
		return ret;
	}

	/**
	 * Reads the persisted status, so the result reflects the last status written even after the
	 * service has stopped.
	 */
	static final boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
   		PlaylistStatus status = readStatus(contextWrapper);
   		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   	}

	static final boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
   		return status == PlaylistStatus.EXPANDING;
   	}

	static final boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
   		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   	}
   
	/**
	 * Updates the field first and then persists it, so broadcasts built later on this thread and
	 * readers in other components see the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPref("STATUS", newStatus);
   	}
	
	/**
	 * @return the currentPlaylist
	 */
	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static final void setCurrentPlaylist(Playlist currentPlaylist) {
		// Lets other code set the playlist that later SAVE and EXPAND requests act on.
		Audio603830_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Builds a new playlist with the same id and title, copies its description, album, author and
	 * image over, and fills in the tracks from four string arrays taken from the given resource
	 * ids.
	 */
	private Playlist expandPlaylist(
			Playlist playlist,
			int expandedFilesRes,
			int expandedTitlesRes,
			int expandedDescsRes,
			int expandedTrackTypesRes
			) {
    	Playlist newPlaylist = null;
		Resources res = getResources();
		if(res != null) {
			// The expander is stored in the field before the arrays are read, so a CANCEL can
			// reach it during the expansion.
			playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			if(playlistExpander != null) {
				String[] expandedFiles = res.getStringArray(expandedFilesRes);
				String[] expandedTitles = res.getStringArray(expandedTitlesRes);
				String[] expandedDescs = res.getStringArray(expandedDescsRes);
				String[] expandedTrackTypes = res.getStringArray(expandedTrackTypesRes);
				// A local copy keeps using the same expander even if the field is replaced
				// meanwhile.
				Playlist.PlaylistExpander expander = playlistExpander;
				expander.description = playlist.description;
				expander.album = playlist.album;
				expander.author = playlist.author;
				expander.imageUrl = playlist.imageUrl;
				newPlaylist = expander.expand(
						expandedFiles,
						expandedTitles,
						expandedDescs,
						expandedTrackTypes
						).build();
			}
		}
   		return newPlaylist;
    }

	/**
	 * Runs on the main thread as soon as an intent is delivered, so a CANCEL takes effect while
	 * the worker is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if(playlistLoader != null) {
            		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
        		if(playlistExpander != null) {
        			playlistExpander.cancel();
        		}
        		// stopSelf leads to onDestroy, which cancels any loader or expander that is still
        		// pending or running.
        		stopSelf();
            }
        }
		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
