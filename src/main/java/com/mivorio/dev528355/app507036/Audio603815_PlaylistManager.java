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
 * Handles queued intents one at a time on a single worker thread. Status is also persisted to
 * shared preferences so the static isLoading, isSaving and isExpanding checks can read it from any
 * context.
 */
public class Audio603815_PlaylistManager extends IntentService {

	// IntentService can perform app tasks in the background.

	private static Playlist currentPlaylist;	// Keep track of the currently active playlist
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, so it must stay
	 * volatile.
	 */
	private volatile boolean cancelled;	// remember if we have been cancelled
	
	/**
	 * Replaced for each load or save, and read from the main thread by onStartCommand and
	 * onDestroy to cancel the latest one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;	// Used to broadcast events
	
	/**
	 * Creates the service with a named worker thread.
	 * 
	 */
	public Audio603815_PlaylistManager() {
		super("Audio603815_PlaylistManager");
	}

	/**
	 * Constructs a Intent that is used to load the playlist stored
	 * in the specified file
	 * 
	 * @param	context
	 * 				Context where the intent is being constructed
	 * @param	filename
	 * 				Full path to the filename that contains the playlist
	 * 
	 * @return	an initialised Intent
	 * 
	 */	
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(Audio603815_PlaylistManager.ACTION_LOAD, null, context, Audio603815_PlaylistManager.class);
		intent.putExtra(Audio603815_PlaylistManager.EXTRA_FILENAME, filename);
		
		// A max age of 0 means no limit so the playlist is always loaded
		intent.putExtra(Audio603815_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)(0));
		return intent;
		
	}
	
	/**
	 * Load the playlist stored in the specified filename
	 * 
	 * @param	filename
	 * 			Full path to the file that contains the playlist
	 * @param 	maxAge
	 * 			Maximum age of the playlist file (zero means no limit)
	 * 
	 * @return	Populated playlist, or null if the file doesn't exist, is too old,
	 * 			can't be read or I/O errors occur while reading
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
		
			try {
				// Captured before open, so time spent opening the file does not count towards its
				// age.
				long currentTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// On a cancelled open, playlist stays null and status stays whatever the caller
				// set. A failed open sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// Example: with maxAge 86,400,000 and a timestamp 25 hours old, fileAge is
					// 90,000,000, so the file is STALE. A negative age from a future timestamp is
					// also STALE, but only when maxAge > 0.
					long fileAge = currentTime - loader.timestamp;
					
					// Work out how old the file is

					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {	// File is older than the maximum time
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// The file wasn't found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// We got some I/O error loading the file
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	
		return playlist;
		
	}

	/**
	 * Returns the status of the playlist storage
	 * 
	 * @param	context
	 * 				Context where the playlist status is being retrieved
	 * 
	 * @return	the status of the loaded playlist
	 * 
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// The static readers go through the caller's context so they see the same file that
		// saveStatusPref writes.
		SharedPreferences settings = context.getSharedPreferences(Audio603815_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(Audio603815_PlaylistManager.PREF_STATUS)) {
				// valueOf throws if the stored text is not a PlaylistStatus name. The only writer
				// here stores value.name().
				result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
    /**
     * @return the prefix applied to actions for the service
     */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio603815_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save the current playlist in local storage
	 * 
	 * @param	playlist
	 * 				Playlist to be saved
	 * 
	 * @param	filename
	 * 				File to store the playlist in
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Null or empty input still reports an error; the broadcast then carries no filename extra
		// when filename is null.
		if (playlist == null || filename == null || ("".equals(filename))) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		} else {
			
			// While SAVING, onDestroy leaves the loader running so a write in progress is not cut
			// short.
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
	 * @param	status
	 * 				Update the current status of the most recent playlist operation
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		// The field and the persisted copy are updated together. commit writes synchronously, so
		// the static readers see the new value once this returns.
		saveStatusPref(PREF_STATUS, status);
	}

	/**
	 * Broadcasts that the playlist has been saved
	 * 
	 * @param	filename
	 * 				Playlist file that was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio603815_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Save a status preference value
	 */
	private void saveStatusPref(String preference, PlaylistStatus value) {
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(preference, value.name());
				editor.commit();
			}
		}
		
	}
	
	/**
	 * Broadcasts an error with the current status
	 * 
	 * @param	filename
	 * 				Filename that is erroring
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus before broadcastError.
		intent.putExtra(Audio603815_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio603815_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio603815_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
		
	}
	
	/**
	 * @return	the currently active playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return	true if the playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		// EXPANDING also counts as loading and as saving, because an expand can end with a save.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return	true if the playlist is currently being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return	true if the playlist is currently being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}
	
	@Override
	public void onDestroy() {

		// Clean up any resources we were using
		if (status != PlaylistStatus.SAVING) {	// Not safe to stop if we are saving a playlist
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			}
		}
			
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// This will be triggered from the queue of external intents that this service can handle

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Set our current status
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, a playlist older than one day is treated as STALE.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
	
				if (filename == null || ("".equals(filename))) {
					
					// The playlist can't be loaded if no filename was provided
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				
				} else {
					
					// Load the playlist
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Check whether we have been cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if (playlist != null) {
						
						// Send an internal broadcast indicating that the loading has finished
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(Audio603815_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Audio603815_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
					} else  {
						
						// The status already holds the reason for the load failure
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Audio603815_PlaylistManager.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Audio603815_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				// Replaces the current playlist with an expanded version
				// built from the given string array resources

				// Set our current status
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist;
				// Expanding needs a playlist already loaded or set; without one this reports
				// ERROR_EXPANDING and stops.
				Playlist oldPlaylist = Audio603815_PlaylistManager.currentPlaylist;

				if (oldPlaylist == null) {

					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = oldPlaylist.id;
				
				// All four resource ids must be supplied. The default 0 is never a valid resource
				// id, and getStringArray throws for an unknown id.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename does not, and savePlaylist
				// then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					
					// Process has been cancelled
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);					
					return;
					
				} else {
				
					if (oldPlaylist != null) {

						Resources res = this.getResources();

						if (res != null) {
						
							// The expanded playlist keeps the old id and title, and the fields
							// copied below carry over the rest of the metadata.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

							if (expander != null) {
							
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
							    // Initialise with the expansion details, then expand
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.author = oldPlaylist.author;
								playlistExpander.imageUrl = oldPlaylist.imageUrl;
								playlistExpander.album = oldPlaylist.album;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();

							} else {
								playlist = null;
							}
							
						} else {
							playlist = null;
						}
						
					} else {
						playlist = null;
					}

				}
				
				if (expander != null && expander.isCancelled()) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
				} else if (playlist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast and before any save, so savePlaylist and
						// receivers see the expanded playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(Audio603815_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// When saving, the status moves from EXPANDED to SAVING, then SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
					
				} else  {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = Audio603815_PlaylistManager.currentPlaylist;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the current playlist
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here, on the main thread. Queued in onHandleIntent, it would only
			// run after the current work finished.
			if (ACTION_CANCEL.equals(action)) {

				// Flag the service as cancelled
				cancelled = true;
				
				// Shutdown all the processing threads
				// Stop the service

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				this.stopSelf();
				
			}
		}
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Action prefix
	public static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio603815.PlaylistManager.";
	
	// Prefix of the extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.extra.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	// Replaces the currently loaded playlist with an expanded version
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	// Saves the currently loaded playlist
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Internal broadcasts indicating the progress of processing
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Constants for LOAD_ACTION
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	// Constants for EXPAND_ACTION
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Extras attached to broadcast requests
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio603815.PlaylistManager";
	
	// Keys for the stored shared preferences
	private static final String PREF_STATUS = "STATUS";
	
	// Constants for playlist
	public static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

}
