/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a named
 * playlist file and, if its timestamp is recent enough, makes it the shared current playlist;
 * EXPAND builds a new playlist from that shared one plus four string-array resources and can save
 * it; SAVE writes the shared playlist to a file. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can query progress through the
 * static readers without binding to the service. Results go out as local broadcasts carrying the
 * status name, filename and playlist id. CANCEL is acted on in onStartCommand on the main thread,
 * by setting flags and cancelling the loader or expander that the worker is using.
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

public class Audio604035_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_LOADED = "com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SAVED = "com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_EXPANDED = "com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.action.CANCEL";
	/**
	 * SharedPreferences file that holds the persisted status under the PLAYLIST_STATUS key, stored
	 * as the enum constant's name.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev528355.app507036.Audio604035.PlaylistManager";
	private static final String PLAYLIST_STATUS = "STATUS";

    public Audio604035_PlaylistManager() {
		super("Audio604035_PlaylistManager");
	}
	
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, while EXPAND reads
	 * it as its source and SAVE writes it out.
	 */
	private static Playlist sharedPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and each side reads what the other writes.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// Builds an intent that loads the playlist without checking its age
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio604035_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp, because its
		// check passes on maxAgeMillis <= 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    @Override
    public void onCreate() {
		super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
		// Cancel any ongoing loading or expanding operation
    	if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if(expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
   		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel from onStartCommand, or a cancelled loader or expander, overrides the
				// load result, even when a playlist was read.
				if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if(playlist != null) {
						setCurrentPlaylist(playlist);
						broadcastLoaded(filename, playlist.id);
					}
					else {
						// The playlist is null when the file was stale, missing or failed, and the
						// broadcast carries the status loadPlaylist set, such as STALE or
						// NOT_FOUND.
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		}
		else if(ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		// Takes a local copy so the source stays fixed for this expansion even when
    		// sharedPlaylist is replaced.
    		final Playlist srcPlaylist = sharedPlaylist;
    		String srcPlaylistId = null;
        	Playlist playlist = null;
        	if(srcPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
        	}
        	else {
        		srcPlaylistId = srcPlaylist.id;
    			// All four ids must be supplied: 0 is not a valid resource id, so getStringArray
    			// would throw Resources.NotFoundException.
    			final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
    			// An empty filename turns saving off; a null filename leaves the flag as given,
    			// and savePlaylist then reports ERROR_SAVING.
    			final boolean saveAfterExpanding = "".equals(filenameToSave) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
    			// Expand srcPlaylist into a new playlist
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, srcPlaylist.id);        				
    				return;
    			}
    			else {
    				if(srcPlaylist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							String[] filenames = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while expand is running.
							expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
							if(expander != null) {
								filenames = resources.getStringArray(filesResourceId);
								titles = resources.getStringArray(titlesResourceId);
								descriptions = resources.getStringArray(descriptionsResourceId);
								trackTypes = resources.getStringArray(trackTypesResourceId);

								// Copy the source playlist's properties to the expander
								expander.title = srcPlaylist.title;
								expander.imageUrl = srcPlaylist.imageUrl;
								expander.description = srcPlaylist.description;
								expander.author = srcPlaylist.author;
								
								playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
    				}
    			}
				// A cancelled expander takes precedence, so a playlist built before the cancel
				// took effect is discarded.
				if(expander != null && expander.isCancelled()) {
		        	// Record 'cancelled expanding' status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylistId);
				}
				else {
					if(playlist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);

	        			// AudioService gets the expanded playlist, before sharedPlaylist is
	        			// replaced.
	        			AudioService.onPlaylistExpanded(playlist);
	        			
	        			// Broadcast that the playlist has been expanded
						sharedPlaylist = playlist;
	        			// Sent only after sharedPlaylist is replaced, so a receiver calling
	        			// getCurrentPlaylist gets the expanded playlist.
	        			broadcastExpanded(playlist.id);

	        			// Optional: save the expanded playlist
	        			if(saveAfterExpanding) {
	        				// Saving sets its own SAVING, then SAVED or ERROR_SAVING status and
	        				// sends a separate broadcast after the EXPANDED one.
	        				savePlaylist(playlist, filenameToSave);
	        			}
	        		}
	        		else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcPlaylistId);
	        		}
				}        					
    		}        					
		}
		else if(ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
    		Playlist playlist = sharedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When no playlist is shared yet, playlist is null and savePlaylist reports
			// ERROR_SAVING with this filename.
			savePlaylist(playlist, filename);
		}
		else if(ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent != null ? intent.getAction() : null;
		// This runs before the intent is queued, so a cancel reaches work already in progress
		// instead of waiting behind it in the queue.
		if(ACTION_CANCEL.equals(action)) {
    		cancelled = true;
    		if(loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if(expander != null) {
    			expander.cancel();
    		}
    		stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before load, so the file's age is measured from when loading started.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load that did not fail leaves the status at LOADING; onHandleIntent
				// then sets CANCELLED_LOADING.
				if(loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					final long ageMillis = currentTimeMillis - loader.timestamp;
					// Example with the one-day default: a timestamp 2 hours old gives ageMillis
					// 7,200,000, which is FRESH; 25 hours gives 90,000,000, which is STALE. A
					// timestamp later than the start time gives a negative age, which counts as
					// STALE unless maxAgeMillis <= 0.
					if(maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
			        	playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	    																	
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field that loadPlaylist set; onDestroy checks for SAVING to avoid
			// cancelling this one.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					success = true;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Covers both bad arguments (null playlist, null or empty filename) and an IOException
		// from save.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastLoaded(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	
		// Set the filename and playlist id on the intent
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	
		// Set the playlist id on the intent
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	
		// Set the status and filename on the intent
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	
		// Set the status, filename and playlistId on the intent
		intent.putExtra(EXTRA_STATUS, status.name());
		// Null values are left out of the intent, so receivers should check for the extras before
		// using them.
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	
		broadcastManager.sendBroadcast(intent);
	}



    static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Every ACTION_ and BROADCAST_ constant starts with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.";
	}
	
	// Get the read status from the SharedPreferences
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains(PLAYLIST_STATUS)) {
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant; the only writer shown, putStatus, stores status.name().
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}		
	
	// Put the status into the SharedPreferences
	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the worker moves on
				// and before a broadcast that follows it is sent.
				editor.commit();
			}
		}
	}

	// Put the status into the SharedPreferences and also store it in local field      
	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcasts and onDestroy, while the stored copy is what the static
		// readers see from other components.
		this.status = status;
		putStatus(PLAYLIST_STATUS, status);
	}
		
    /**
     * Reads the stored status, not the field, so it works from any context without a service
     * instance and reflects the last status written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean isLoading = false;
		final PlaylistStatus status = readStatus(contextWrapper);
		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			isLoading = true;
		}
		return isLoading;
	}
		
    /**
     * EXPANDING counts here as well, since an expansion can end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean isSaving = false;
		final PlaylistStatus status = readStatus(contextWrapper);
		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			isSaving = true;
		}
		return isSaving;
	}
		
    /**
     * True only when the last stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		final PlaylistStatus extendingStatus = PlaylistStatus.EXPANDING;
		final PlaylistStatus status = readStatus(contextWrapper);
		if(status == extendingStatus) {
			isExpanding = true;
		}
		return isExpanding;
	}
}
