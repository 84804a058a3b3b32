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
 * An IntentService subclass for LOAD, EXPAND or SAVE operations with playlists.
 */
public class Audio603921_PlaylistManager extends IntentService
{
	// Name of this IntentService
	public static final String SERVICE_NAME = "Audio603921_PlaylistManager";
	
	// Package that this IntentService is part of.
	public static final String PACKAGE = "com.mivorio.dev528355.app507036";
	
	// Common Action prefix.
	public static final String ACTION_PREFIX	= PACKAGE + ".Audio603921.PlaylistManager";
	/**
	 * Extras use a different prefix from actions and broadcasts. Senders and receivers must use
	 * these constants, not rebuild the strings.
	 */
	public static final String EXTRA_PREFIX	= PACKAGE + ".PlaylistManager";
	public static final String BROADCAST_PREFIX	= ACTION_PREFIX + ".broadcast";
	
	// Action to load a playlist.
	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";

	// Parameters Handled by the Load Action
	public static final String EXTRA_FILENAME 			= EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String BROADCAST_ERROR 		    = BROADCAST_PREFIX + ".ERROR";

	// Broadcasts sent after a load.
	public static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";

	// Action to expand the current playlist.
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
		
	// Action to save the current playlist.
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	
	// Extras sent with the broadcasts.
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	// Action to Cancel current action.
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	// Shared preferences cache info.
	public static final String PREFS_NAME = ACTION_PREFIX;
	public static final String STATUS_PREFS_KEY = "STATUS";
		
	// Status of activities of this IntentService
	private volatile PlaylistStatus status;
	
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	
    // item being loaded.
    private static Playlist currentPlaylist;
	
    // Used whenever we need to send a result back to our client.
	private LocalBroadcastManager broadcastManager;
	
	// Used to load all or part of a playlist.
	private volatile Playlist.PlaylistLoader playlistStore;
	
	// Used to expand a playlist.
	private volatile Playlist.PlaylistExpander playlistBuilder;

	public Audio603921_PlaylistManager()
	{
		super(SERVICE_NAME);
		// Only the in-memory value. The cached status keeps its last stored value until setStatus
		// runs.
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio603921_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 disables the age check. The 24 h default in onHandleIntent applies only when this
		// extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Returns true if an Expand is in-progress.
	 * @param wrapper ContextWrapper that is used to read the cached status.
	 * @return true if an Expand is in-progress.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		// This uses the cached value, not the in-memory field, so it can be called without a
		// running service instance.
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Supports the business logic of the load method.
	 * @param fileName
	 * @param maxAge
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		// Create the loader and save a reference to it.
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore == null)
		{	
			return null;
		}
		
		// Attempt to load this playlist.
		Playlist currentPlaylist = null;
		try
		{
			// Taken before open(), so time spent opening does not add to the age.
			long now = System.currentTimeMillis();
			// Open the playlist file first.
			playlistStore.load(this, fileName);
			
			// Check to see if loading this playlist should continue.
			if (playlistStore.isCancelled() || playlistStore.hasFailed())
			{
				if (playlistStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			// If we cannot find a fresh version of this playlist then return.
			long age = now - playlistStore.timestamp;
			// A maxAge of 0 or less skips the freshness check. A timestamp in the future also
			// counts as stale. Example: maxAge 86,400,000 (24 h) and a file written 25 h ago gives
			// age 90,000,000, so STALE.
			if (maxAge > 0 && (age < 0 || age > maxAge))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// Load the playlist.
			currentPlaylist = playlistStore.read(this);
			setStatus(PlaylistStatus.FRESH);

			// Called before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(currentPlaylist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return currentPlaylist;
	}
	
	/**
	 * Reads the current status from a cache.
	 * @param wrapper ContextWrapper that is used to obtain the shared preferences.
	 * @return the status of the last action of this IntentService.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = wrapper.getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		
		if (sharedPrefs != null && sharedPrefs.contains(STATUS_PREFS_KEY))
		{
			String statusName = sharedPrefs.getString(
					STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}

	public static String getActionPrefix()
	{
		// The trailing dot means a prefix match covers every action and broadcast here but no
		// longer sibling name. Extras do not share this prefix.
		return ACTION_PREFIX + ".";
	}
	
	/**
	 * Sets the current playlist.
	 * @param currentPlaylist
	 */
	static void setCurrentPlaylist(
			Playlist currentPlaylist)
	{
		Audio603921_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Supports the business logic of the save method.
	 * @param currentPlaylist
	 * @param fileName
	 */
	private void savePlaylist(
			Playlist currentPlaylist, 
			String fileName)
	{
		// An empty name is treated like null. A null name is left out of the error broadcast.
		if (currentPlaylist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// Stored in the field so a cancel or onDestroy can reach the loader during a save.
		playlistStore = new Playlist.PlaylistLoader(currentPlaylist);
		if (playlistStore == null)
		{
			return;
		}

		boolean savedOK = true;
		try
		{
			playlistStore.save(this, fileName);					
		}
		catch (IOException e)
		{
			savedOK = false;
			e.printStackTrace();
		}
		
		if (savedOK)
		{
			// Broadcast that the playlist has been saved to the file system.
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}

	}


	/**
	 * Sets the current status and stores it in the cache.
	 * @param status
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STATUS_PREFS_KEY, status);
	}
	
	/**
	 * Sends a broadcast to notify that a playlist has been saved.
	 * @param fileName
	 */
	private void broadcastSaved(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio603921_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio603921_PlaylistManager.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Stores the status in a cache.  This is needed because Android will destroy an IntentService 
	 * shortly after it has finished processing the Intent.
	 * @param key String the preferences key to store the status under.
	 * @param status PlaylistStatus the current status of the last action of this IntentService.
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (sharedPrefs != null)	
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast to notify that an error occurred.
	 * @param fileName
	 * @param playlistId
	 */
	private void broadcastError(
			String fileName, 
			String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio603921_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				Audio603921_PlaylistManager.EXTRA_STATUS, status.name());
		// Null values are omitted, so receivers must cope with missing extras.
		if (fileName != null)
		{
			broadcastIntent.putExtra(
					Audio603921_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra(
					Audio603921_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	

	/**
	 * Returns the currently selectedPlaylist.
	 * @return currentPlaylist Playlist the playlist that is currently selected.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	
	/**
	 * Returns true if a Load or Expand is in-progress.
	 * @param wrapper ContextWrapper that is used to read the cached status.
	 * @return true if a Load or Expand is in-progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if a Save or Expand is in-progress.
	 * @param wrapper ContextWrapper that is used to read the cached status.
	 * @return true if a Save or Expand is in-progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Store the Local Broadcast Manager so we can send broadcsts back to the activities.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{	
		// If a playlist is being loaded then cancel.
		if (status != PlaylistStatus.SAVING &&
			playlistStore != null && 
			(playlistStore.isPending() || playlistStore.isRunning()))
		{
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// If a playlist is being expanded then cancel.
		if (playlistBuilder != null && 
			(playlistBuilder.isPending() ||	playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	/**
	 * Handles the ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE.
	 */
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			
			// Check to be sure that a file name was passed into this service.
			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// Go to the file to load this playlist and handle any errors.
			Playlist currentPlaylist = loadPlaylist(fileName, maxAge);
			// Checked even when a playlist was loaded, so a cancel overrides a successful load.
			if (cancelled || 
				(playlistStore != null && playlistStore.isCancelled()) ||
				(playlistBuilder != null && playlistBuilder.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (currentPlaylist != null)
			{
				broadcastPlaylistLoaded(fileName, currentPlaylist);
			}
			else
			{
				// EXTRA_STATUS carries whatever loadPlaylist left.
				broadcastPlaylistNotLoaded(fileName, currentPlaylist);
			}

			return;
		}
		
		if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Reads the static field, so expanding needs an earlier load or setCurrentPlaylist in
			// this process.
			Playlist loadedPlaylist = currentPlaylist;
			if (loadedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String preliminaryPlayListId = loadedPlaylist.id;
			final int filesResId = intent
					.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent
					.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent
					.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent
					.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean save = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist editedPlaylist = null;
			
			// If we are cancelling then do not expand.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			}
			else if (loadedPlaylist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					// Create the expander for the loaded playlist.
					playlistBuilder = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);	    			

					// Read the resource arrays and use the PlaylistExpander to create a new playlist.
					if (playlistBuilder != null)
					{
						// A resource id left at its default of 0 is not a valid id, so
						// getStringArray throws Resources.NotFoundException.
						String[] files = 
								resources.getStringArray(filesResId);
						String[] titles = 
								resources.getStringArray(titlesResId);
						String[] descriptions = 
								resources.getStringArray(descriptionsResId);
						String[] trackTypes =
								resources.getStringArray(trackTypesResId);
						
						// Metadata is copied before expand() and build() run.
						playlistBuilder.description = loadedPlaylist.description;
						playlistBuilder.imageUrl = loadedPlaylist.imageUrl;
						playlistBuilder.author = loadedPlaylist.author;
						playlistBuilder.album = loadedPlaylist.album;
						// Now we can expand this playlist.
						editedPlaylist = playlistBuilder.expand(
								files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// If we are cancelling then do not expand.
			if (playlistBuilder != null && playlistBuilder.isCancelled())
			{
				// A cancel seen after expanding discards editedPlaylist, even when it was built.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, preliminaryPlayListId);
				return;
			}
			if (editedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(editedPlaylist);
				// This replaces the current playlist with the expanded one before saving.
				// Receivers hear of the expansion before the file is written.
				broadcastPlaylistExpanded(editedPlaylist);
				if (save)
				{
					savePlaylist(editedPlaylist, filename);
				}
				return;					
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, preliminaryPlayListId);
			}
			return;
		}
				
		if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			Playlist currentPlaylist = Audio603921_PlaylistManager.getCurrentPlaylist();
			String fileName = intent
					.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(currentPlaylist, fileName);
			return;
		}

		if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand.
		}
	}
	
	@Override
	/**
	 * Handle the ACTION_CANCEL.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    // Cancel is handled here, on the main thread, because onHandleIntent runs queued intents
	    // one at a time on a worker thread, and a queued cancel would wait behind the work it
	    // should stop. The flags set here are read by that worker, and super still queues the
	    // intent, which onHandleIntent then ignores.
	    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
	    {
			// Signal this thread to stop working and exit soon!
			cancelled = true;
			if (playlistStore != null)
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null)
			{
				playlistBuilder.cancel();
			}
	    	stopSelf();
	    }
	    
	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sends a broadcast to notify that a playlist has been loaded.
	 */
	private void broadcastPlaylistLoaded(
			String fileName,
			Playlist currentPlaylist)
	{
		if (currentPlaylist != null)
    	{
    		// Send a broadcast to notify that the new Playlist is ready for use.
    		Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction(Audio603921_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    		broadcastIntent.addCategory(
    				Intent.CATEGORY_DEFAULT);
    		
    		// Set before the broadcast, so receivers that call getCurrentPlaylist get this
    		// playlist.
    		Audio603921_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    		
    		broadcastIntent.putExtra(
    				Audio603921_PlaylistManager.EXTRA_FILENAME, fileName);
    		broadcastIntent.putExtra(
    				Audio603921_PlaylistManager.EXTRA_PLAYLIST_ID, currentPlaylist.id);
    		
			broadcastManager.sendBroadcast(broadcastIntent);		
    	}
	}

	/**
	 * Sends a broadcast to notify that a playlist could not be loaded.
	 * @param fileName
	 * @param currentPlaylist
	 */
	private void broadcastPlaylistNotLoaded(
			String fileName,
			Playlist currentPlaylist)
	{
		if (currentPlaylist == null)
    	{
    		// Send a broadcast to notify that a problem occurred.
    		Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction(Audio603921_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    		broadcastIntent.addCategory(
    				Intent.CATEGORY_DEFAULT);
    		broadcastIntent.putExtra(
    				Audio603921_PlaylistManager.EXTRA_STATUS, status.name());
    		broadcastIntent.putExtra(
    				Audio603921_PlaylistManager.EXTRA_FILENAME, fileName);;
    		
			broadcastManager.sendBroadcast(broadcastIntent);		
    	}
	}
	
	/**
	 * Sends a broadcast to notify that a playlist has been expanded.
	 * @param currentPlaylist
	 */
	private void broadcastPlaylistExpanded(Playlist currentPlaylist)
	{
		// Send a broadcast to notify that the playlist has been expanded.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio603921_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
		
		// So that our local version is up to date.
		Audio603921_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		
		broadcastIntent.putExtra(
				Audio603921_PlaylistManager.EXTRA_PLAYLIST_ID, currentPlaylist.id);

		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
