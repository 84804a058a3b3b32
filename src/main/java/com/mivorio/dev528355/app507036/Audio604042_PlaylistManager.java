/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Loading reads a file through a
 * Playlist.PlaylistLoader and rejects it as stale when it is older than a maximum age. Expanding
 * builds a new playlist from the current one plus four string-array resources, and saving writes a
 * playlist back to a file. The current playlist lives in a static field that callers share, and
 * every status change is also written to SharedPreferences so static helpers can query progress. A
 * cancel intent is caught in onStartCommand on the main thread, so it can flag work that is
 * already running.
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

public class Audio604042_PlaylistManager extends IntentService {
	
	public static final String ACTION_ROOT = "com.mivorio.dev528355.app507036.Audio604042.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_ROOT + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_ROOT + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_ROOT + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_ROOT + "action.CANCEL";

	public static final String BROADCAST_ROOT = ACTION_ROOT + "broadcast.";
	
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ROOT + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ROOT + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ROOT + "PLAYLIST_NOT_LOADED";	
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ROOT + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_ROOT + "ERROR";

	public static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager."; 
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * The loader and expander are assigned on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy to cancel them, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives a single service instance; load and expand replace it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent and never cleared in this instance, so after a cancel any later
	 * load in the same instance ends as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	
	public Audio604042_PlaylistManager() {
		super("Audio604042_PlaylistManager");
	}

	// Creates an intent that loads the playlist from the given file.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604042_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so intents built here
		// accept a file of any age; without this extra, onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Synchronously loads the Playlist from the given filename and returns it.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist ret = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus newStatus;
			try {
				long startMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If open ends cancelled or finished, null is returned. A cancel leaves the status at
				// LOADING, a failure sets ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return ret;
				}
				// Age is the load start time minus the loader's timestamp; a negative value means
				// the timestamp lies in the future. Example: with a max age of 86,400,000 and a
				// timestamp 90,000,000 ms before the start, the age exceeds the limit and the
				// result is STALE with null returned.
				long ageMilliSecs = startMillisecs - playlistLoader.timestamp;
				// The playlist file is too old...
				if (maxAgeMillisecs > 0
						&& (ageMilliSecs < 0 || ageMilliSecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return ret;
				}
				// The body is read only after the age check passes; the status becomes FRESH and
				// AudioService is notified before the caller broadcasts.
				ret = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(ret);
				return ret;
			} catch (FileNotFoundException fnfex) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the two catch blocks; success and the early exits return before
			// this point.
			setStatus(newStatus);
		}
		return ret;
	}

	// Synchronously expands the given Playlist and returns the expanded Playlist.
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descrResId, int typesResId) {
		Playlist ret = null;
		Resources resources;
		// Get the "Files", "Titles", "Descriptions" and "Track types" arrays from the resources
		if ((resources = getResources()) != null) {
			this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, 
					playlist.title);
			String[] files;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;
			if (playlistExpander != null) {
				files = resources.getStringArray(filesResId);
				titles = resources.getStringArray(titlesResId);
				descriptions = resources.getStringArray(descrResId);
				trackTypes = resources.getStringArray(typesResId);
				this.playlistExpander.description = playlist.description;
				this.playlistExpander.imageUrl = playlist.imageUrl;
				this.playlistExpander.author = playlist.author;
				this.playlistExpander.link = playlist.link;
				// Effect the expansion of the playlist...
				ret = playlistExpander.expand(files, titles, descriptions,
						trackTypes).build();
			}			
		}
		return ret;
	}
	
	// Saves the given Playlist to the given file and broadcasts the result.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) { return; }
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached when the inputs are invalid or save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	public static String getActionPrefix() {
		return ACTION_ROOT;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field feeds the EXTRA_STATUS value in later broadcasts, and the persisted copy is
		// what readStatus and the is... helpers see.
		this.status = status;
		putStatus("STATUS", status);
	}

	// Sends a broadcast indicating that the playlist has been saved.
	private void broadcastPlaylistSaved(String filename) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(newIntent);
	}

	
	private void putStatus(String key, PlaylistStatus status) {
		// The preference file name is ACTION_ROOT without its trailing dot; readStatus derives the
		// same name and must keep doing so. commit writes synchronously, so the status is stored
		// before any broadcast that follows.
		SharedPreferences prefs = getSharedPreferences(ACTION_ROOT.substring(0, ACTION_ROOT.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_ROOT.substring(0, ACTION_ROOT.length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	/**
	 * EXTRA_STATUS carries the status that was just set, so receivers can tell which step failed.
	 * The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			newIntent.putExtra(EXTRA_FILENAME, filename);	
		}
		if (playlistId != null) {
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(newIntent);
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * These helpers read the persisted status, so they report the last step recorded even when no
	 * job is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean ret = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			ret = true;
		}
		return ret;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean ret = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			ret = true;
		}
		return ret;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean ret = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			ret = true;
		}
		return ret;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so it must be set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when no save is in progress, and only if it is still
		// pending or running. The expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && 
				playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// The one-day default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
	        	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
	        	if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	        	} else {
			        final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			        // If loading or expanding was cancelled, don't broadcast the playlist...
			        if (!cancelled 
			        		&& (playlistLoader == null || !playlistLoader.isCancelled())
			        		&& (playlistExpander == null || !playlistExpander.isCancelled())) {
			        	if (playlist != null) {
			        		if (playlist != null) {
			        			Intent newIntent = new Intent();
			        			newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        			// currentPlaylist is set before sending, so receivers calling
			        			// getCurrentPlaylist already see the new playlist.
			        			currentPlaylist = playlist;
			        			newIntent.putExtra(EXTRA_FILENAME, filename);
			        			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        			broadcastManager.sendBroadcast(newIntent);
			        		}
			        	} else {
			        		Intent newIntent = new Intent();
			        		newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		// Here the status is NOT_FOUND, ERROR_LOADING or STALE.
			        		newIntent.putExtra(EXTRA_STATUS, status.name());
			        		newIntent.putExtra(EXTRA_FILENAME, filename);
			        		broadcastManager.sendBroadcast(newIntent);
			        	}
			        } else { // loading was cancelled...
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
			        }
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Takes a local snapshot of the static field, so the id stays available for error
	        	// broadcasts even if currentPlaylist is replaced.
	        	Playlist previousPlaylist = currentPlaylist;
	        	if (previousPlaylist != null) {
		        	String previousPlaylistId = previousPlaylist.id;
		        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
		        	boolean save = false;
		        	// Saving needs the boolean extra to be true and a filename that is not empty.
		        	// A null filename still passes this test, and savePlaylist then rejects it
		        	// with ERROR_SAVING.
		        	if (!"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
		        		save = true;
		        	}
		        	Playlist expandedPlaylist = null;
		        	// The cancel flag is checked before the expansion starts; a cancel that
		        	// arrives during the expansion is caught afterwards through the expander's own
		        	// state.
		        	if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylist.id);
						return;
		        	} else {
				        expandedPlaylist = expandPlaylist(previousPlaylist, filesResId, titlesResId, descrResId, typesResId);
		        	}
		        	// If this playlistExpander was cancelled, do not broadcast the completed playlist...
		        	if (playlistExpander != null && playlistExpander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylistId);
		        	} else {
			        	if (expandedPlaylist != null) {
			        		setStatus(PlaylistStatus.EXPANDED);
			        		AudioService.onPlaylistExpanded(expandedPlaylist);
			        		if (expandedPlaylist != null) {
			        			Intent newIntent = new Intent();
			        			newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        			currentPlaylist = expandedPlaylist; // The currentPlaylist is set before the broadcast is made
			        			newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        			broadcastManager.sendBroadcast(newIntent);
			        		}
			        		// Saving runs after the expanded broadcast, so the status moves from
			        		// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			        		if (save) {
				        		savePlaylist(expandedPlaylist, saveAsFilename);
			        		}
			        	} else {
			        		setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, previousPlaylistId);
			        	}
		        	}
	        	} else {
	        		// Expansion needs a current playlist; without one no playlist id can be
	        		// reported.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
	        	// SAVING is set here and again inside savePlaylist when the inputs are valid.
	        	setStatus(PlaylistStatus.SAVING);
	        	String saveAsFileName = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(currentPlaylist, saveAsFileName);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancellation is handled in onStartCommand
	        }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may still be busy on the worker, so a
        // cancel takes effect at once instead of waiting in the queue. The cancel intent is still
        // passed to super and queued, where onHandleIntent ignores it.
        if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
		    	if (playlistLoader != null) {
		    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
	    		if (playlistExpander != null) {
	    			playlistExpander.cancel();
	    		}
	            // Stopping the service leads to onDestroy, which repeats the cancellation for any
	            // loader or expander that is still pending or running.
	            stopSelf();
	        }
        }
		return super.onStartCommand(intent, flags, startId);
	}

}
