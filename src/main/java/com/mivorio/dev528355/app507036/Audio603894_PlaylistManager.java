/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling one intent at
 * a time and reporting each outcome as a local broadcast. onHandleIntent dispatches ACTION_LOAD to
 * loadPlaylist, ACTION_EXPAND to a Playlist.PlaylistExpander fed from resource arrays, and
 * ACTION_SAVE to savePlaylist, which each drive a Playlist.PlaylistLoader. Each stage stores a
 * PlaylistStatus in private SharedPreferences so the static readStatus helpers can report progress
 * to other components. The resulting playlist is kept in a static field that expand and save read,
 * so either one needs a playlist already set by a load, an expansion or setCurrentPlaylist.
 * ACTION_CANCEL is handled in onStartCommand on the main thread, where it flags the running loader
 * or expander and stops the service.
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
 * A service that loads, expands, and saves a playlist in the background.
 */
public class Audio603894_PlaylistManager extends IntentService {

	/**
	 * getActionPrefix() is a method, so these initializers can use it even though it is declared further
	 * down.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Equals 86,400,000 ms. It is used only when a load intent carries no EXTRA_MAX_AGE_MILLISECS
	 * extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
	
    /**
     * Preference file shared by writeStatus and readStatus, so both must use this name for status
     * queries to see updates.
     */
    protected static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev528355.app507036.Audio603894.PlaylistManager";
    protected static final String SHARED_PREF_STATUS = "STATUS";
	
	/* Statics */
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// Returned unchanged when the status key has never been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Context.MODE_PRIVATE, the same mode writeStatus uses.
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(SHARED_PREF_STATUS))) {
			String statusStr = prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        	// The stored string always comes from status.name() in writeStatus, so valueOf maps it
        	// back to the same constant.
        	status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
	}

    public static String getActionPrefix() { return "com.mivorio.dev528355.app507036.Audio603894.PlaylistManager."; }

	/**
	 * Static, so it outlives any one service instance. broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded set it, and the expand and save actions read it.
	 */
	private static Playlist sharedPlaylist;
	
	static Playlist getCurrentPlaylist() { return sharedPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) { sharedPlaylist = playlist; }

	/**
	 * These helpers read the persisted status rather than an instance field, so any component with
	 * a context can call them while the service runs on its worker thread.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/* Instance */
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the main thread writes its state during cancel while the worker thread uses
	 * it. It holds the loader from the latest load or save.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localMgr;	
	/**
	 * Only onStartCommand writes this, setting it to true when ACTION_CANCEL arrives.
	 */
	private volatile boolean cancelled;

	public Audio603894_PlaylistManager() {
		super("Audio603894_PlaylistManager");
	}

    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio603894_PlaylistManager.class);
    	intent.putExtra(Audio603894_PlaylistManager.EXTRA_FILENAME, filename);
    	// A max age of 0 makes loadPlaylist accept the file whatever its age, through its
    	// maxAgeMillisecs <= 0 branch.
    	intent.putExtra(Audio603894_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {

				// Written before any work starts, so isLoadingOrExpanding is true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel can show up in any of three places: the flag, the loader's own
					// state, or an expander left from an earlier expansion in this instance.
					if (!cancelled && 
							(playlistFile == null || !playlistFile.isCancelled()) && 
							(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						}
						else {
							// The broadcast carries the status loadPlaylist set, so receivers can
							// tell STALE, NOT_FOUND and ERROR_LOADING apart.
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// Reached for a missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist sharedPlaylist = Audio603894_PlaylistManager.getCurrentPlaylist();
				Playlist playlist = null;
				String playlistId = null;
				if (sharedPlaylist != null) {
					playlistId = sharedPlaylist.id;
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so savePlaylist then rejects
					// it and reports ERROR_SAVING.
					final boolean saveAfter = ((!"".equals(filename)) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Checked before any resources are read, so an early cancel skips the
					// expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sharedPlaylist.id);
						return;
					}
					else if (sharedPlaylist != null) {
						Resources res = getResources();
					    if (res != null) {
					    	// The expander takes the id and name, and the metadata copied below
					    	// lets the built playlist keep the shared playlist's title,
					    	// description, image and author.
					    	playlistExpander = new Playlist.PlaylistExpander(sharedPlaylist.id, sharedPlaylist.name);
					    	if (playlistExpander != null) {
						        // The four arrays are passed together as parallel per-track data.
						        String[] filenames = res.getStringArray(filesResID);
						        String[] titles = res.getStringArray(titlesResID);
						        String[] descriptions = res.getStringArray(descriptionsResID);
						        String[] trackTypes = res.getStringArray(trackTypesResID);
						    	playlistExpander.title = sharedPlaylist.title;
						    	playlistExpander.description = sharedPlaylist.description;
						    	playlistExpander.imageUrl = sharedPlaylist.imageUrl;
						    	playlistExpander.author = sharedPlaylist.author;						    	
							    playlist = playlistExpander
							    		.expand(filenames, titles, descriptions, trackTypes)
							    		.build();
					    	}
					    }
					}
					// Tested before the playlist result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build() returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified first. The broadcast then replaces the shared
						// playlist with the expanded one.
						AudioService.onPlaylistExpanded(playlist);						
						broadcastPlaylistExpanded(playlist);
						if (saveAfter) {
							// The save runs in the same intent, so the status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No shared playlist exists, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// A null shared playlist makes savePlaylist report ERROR_SAVING.
				Playlist playlist = Audio603894_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null) {
			
			try {
				
				// Captured before the load, so the file's age is measured from the moment loading
				// began.
				final long now = System.currentTimeMillis();
								
				playlistFile.load(this, filename);
				
				// The playlist stays null here. A cancel leaves the status LOADING and a failure
				// sets ERROR_LOADING.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					
					// canceled
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					
				}
				else {

					// Check the age of the file and don't use the playlist if it's too old
					// (or if it's in the future - shouldn't happen but just in case)
					long age = now - playlistFile.timestamp;
					// The && binds tighter than ||, so a max age of 0 or less accepts any file.
					// With the default of 86,400,000 and a file stamped 2 hours earlier, age is
					// 7,200,000, so the file is FRESH. A timestamp in the future gives a negative
					// age, so the file is STALE.
					if (maxAgeMillisecs <= 0 || (age) >= 0 && (age <= maxAgeMillisecs)) {
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
			        	// Called before onHandleIntent sends the loaded broadcast.
			        	AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);					
					}
				}
			}
			catch (FileNotFoundException ex) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any load loader, so cancel and onDestroy act on this save loader.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	// Intents for onHandleIntent queue behind the current work, so cancel is acted on here, on
    	// the main thread, where it takes effect right away. That is why the ACTION_CANCEL branch
    	// in onHandleIntent is empty.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (playlistFile != null) {
    			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (playlistExpander != null) {
    			playlistExpander.cancel();
    		}
			stopSelf();
    	}
    	// The cancel intent is still queued, but onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	localMgr = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy() {
		// The SAVING check keeps a save that is still running from being aborted when the service
		// is destroyed.
		if (status != PlaylistStatus.SAVING && 
				playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Keeps the field and the preference in step. The broadcasts read the field for EXTRA_STATUS,
	 * so callers set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(SHARED_PREF_STATUS, this.status);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
	        	editor.putString(key, status.name());
	        	// commit writes synchronously, so a readStatus call made after this returns sees
	        	// the new value.
	        	editor.commit();
	        }
        }
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The shared playlist is set before sending, so receivers that call getCurrentPlaylist get
    	// the new playlist.
    	setCurrentPlaylist(playlist);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	if (playlist != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	}
    	// Sent only to receivers registered with LocalBroadcastManager inside this app's process.
    	localMgr.sendBroadcast(intent);		
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	localMgr.sendBroadcast(intent);		
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	setCurrentPlaylist(playlist);
    	if (playlist != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	}
    	localMgr.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String fileName) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	localMgr.sendBroadcast(intent);		
	}

	private void broadcastError(String fileName, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Reads the instance status, so each error path calls setStatus first to give the
    	// broadcast its cause.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (fileName != null) {
    		intent.putExtra(EXTRA_FILENAME, fileName);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	localMgr.sendBroadcast(intent);
	}
}
