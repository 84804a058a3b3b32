/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, and reports each
 * outcome through local broadcasts. Progress is kept as a PlaylistStatus, both in a field and in
 * shared preferences. onHandleIntent dispatches on the intent action: LOAD reads a file through
 * Playlist.PlaylistLoader and checks its age; EXPAND builds a fuller playlist from four
 * string-array resources through Playlist.PlaylistExpander, starting from the static
 * loadedPlaylist; SAVE writes loadedPlaylist to a file. EXPAND and SAVE therefore need an earlier
 * successful load or setCurrentPlaylist. Cancellation is handled in onStartCommand, which runs
 * before the intent is queued, so it can flag the loader or expander that is running now.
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

public class Audio603997_PlaylistManager extends IntentService {

	// Intent actions
   private static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio603997.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Broadcast actions
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extra parameter keys
	private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * ACTION_PREFIX without its trailing dot; readStatus and putStatus both use this name, so any
	 * ContextWrapper in the app reads the status this service writes.
	 */
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1); 
	private static final String SHARED_PREFS_STATUS = "STATUS";
	
	private LocalBroadcastManager localBroadcaster;
	
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so the playlist outlives this service instance; it is replaced just before the loaded
	 * and expanded broadcasts are sent.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * In-memory copy of the persisted status; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
      return ACTION_PREFIX;
   }
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

   static void setCurrentPlaylist(Playlist loadedPlaylist) {
      Audio603997_PlaylistManager.loadedPlaylist = loadedPlaylist;
   }
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
	 * its timestamp; a LOAD intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio603997_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
		
	/**
	 * These checks read the persisted status rather than the field, so callers need no reference
	 * to a running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; stored values come only from putStatus as
	 * enum names, which valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
			String valueStr = prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			value = PlaylistStatus.valueOf(valueStr);
		}
		return value;
	}

	public Audio603997_PlaylistManager() {
	   super("Audio603997_PlaylistManager");
   }
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
		
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000*60*60*24 = 86,400,000 ms, which still fits in int arithmetic before it is
				// widened to long.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,1000*60*60*24); // default max age is a day
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a cancel that arrives during
					// loading reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled == true || (playlistLoader != null && playlistLoader.isCancelled() == true) || (playlistExpander != null && playlistExpander.isCancelled() == true)) {
						broadcastCancelledLoading(filename);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					// A null or empty filename is rejected before any loader is created; with a
					// null filename the error broadcast carries no filename extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				String playlistId = null;
				Playlist unexpandedPlaylist = null; 
				int filesId = 0;
				int titlesId = 0;
				int descriptionsId = 0;
				int trackTypesId = 0;
				String filename = "";
			   boolean saveAfterExpanding = false;
			   Playlist playlist = null;
 				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static playlist; if none was loaded, the else
				// branch at the end reports ERROR_EXPANDING with no extras.
				unexpandedPlaylist = loadedPlaylist;
				if (unexpandedPlaylist != null ) {
					playlistId = unexpandedPlaylist.id;
					filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				   filename = intent.getStringExtra(EXTRA_FILENAME);
				   // A null filename passes the empty-string test, so the flag can be true;
				   // savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
				   saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled == true) {
						broadcastCancelledExpanding(playlistId);
					} else {
						if (unexpandedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
								if (playlistExpander != null) {
								   // All four resource-id extras are needed; their default of 0
								   // does not name a resource, and getStringArray throws
								   // Resources.NotFoundException for it.
								   String[] filesArray = resources.getStringArray(filesId);
									String[] titlesArray = resources.getStringArray(titlesId);
									String[] descriptionsArray = resources.getStringArray(descriptionsId);
			            	String[] trackTypesArray = resources.getStringArray(trackTypesId);
			            	// The expander constructor takes only id and title, so the remaining
			            	// metadata is copied across before expand builds the new playlist.
			            	playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
			            	playlistExpander.description = unexpandedPlaylist.description;
			            	playlistExpander.author = unexpandedPlaylist.author;
			            	playlistExpander.album = unexpandedPlaylist.album;
	            			playlist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
	            	}
	            }
					// An expander cancelled during expand takes precedence over a playlist that
					// was built anyway.
					if (playlistExpander != null && playlistExpander.isCancelled() == true) {
						broadcastCancelledExpanding(playlistId);
					} else if (playlist != null) {
						// Order matters: status becomes EXPANDED, AudioService gets the playlist,
						// the broadcast replaces loadedPlaylist, and only then does an optional
						// save move the status on to SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist. The broadcast that follows
						// replaces loadedPlaylist with the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding == true) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
				   }
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVING is set before savePlaylist checks its inputs; with no loaded playlist or
				// an empty filename the status ends as ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService calls onStartCommand on the main thread before queuing, so the flags reach
		// the work already running; stopSelf ends the service, and intents still queued are not
		// handled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) == true) {
			this.cancelled = true;
			if (this.playlistLoader != null) {
				// The loader is cancelled by setting its state directly, while the expander is
				// cancelled through cancel().
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while saving so that a write in progress can finish when the
		// service is destroyed.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
			if ((playlistLoader.isRunning() == true ||  playlistLoader.isPending() == true)) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() == true || playlistExpander.isPending() == true) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * now is taken before load, so loading time does not count toward the age. With a max of
	 * 86,400,000 ms and a file 90,000,000 ms old, the status is STALE and null is returned, which
	 * leads to a not-loaded broadcast. A future timestamp gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				boolean ignore = playlistLoader.isCancelled() || playlistLoader.hasFailed();
				if (ignore == false) {
					long ageMilliSecs =  now -  playlistLoader.timestamp; // modified date may lie in the future
					if (maxAgeMilliSecs > 0L && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)) {
					   setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass, so a missing file gets its
				// own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A new loader wrapping the playlist replaces playlistLoader, so a later cancel or onDestroy
	 * addresses the saver. A null playlist, a null or empty filename, and an IOException all end
	 * in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
		   	try {
		   		playlistLoader.save(this, filename);
		   		setStatus(PlaylistStatus.SAVED);
		   		broadcastPlaylistSaved(filename);
		   		saved = true;
		   	} catch (IOException e) {
		   		e.printStackTrace();
		   	}
            	
		   }
		}
		if (saved == false) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus on another thread sees the new value
				// as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(SHARED_PREFS_STATUS, status);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
      	Intent i = new Intent();
      	i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
    		i.addCategory(Intent.CATEGORY_DEFAULT);
    		// The static playlist is updated before sending, so receivers calling
    		// getCurrentPlaylist get the new one.
    		loadedPlaylist = playlist;
    		i.putExtra(EXTRA_FILENAME, filename);
    		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		localBroadcaster.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
   	Intent i = new Intent();
   	i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
 		i.addCategory(Intent.CATEGORY_DEFAULT);
 		// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
 		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
 		localBroadcaster.sendBroadcast(i);
	}

	/**
	 * Null filename or id extras are left out, so receivers can test for their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
   	i.setAction(BROADCAST_ACTION_ERROR);
 		i.addCategory(Intent.CATEGORY_DEFAULT);
 		i.putExtra(EXTRA_STATUS, status.name());
 		if (filename != null)
 			i.putExtra(EXTRA_FILENAME, filename);
 		if (playlistId != null)
 			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
 		localBroadcaster.sendBroadcast(i);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
   	Intent i = new Intent();
   	i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
 		i.addCategory(Intent.CATEGORY_DEFAULT);
 		loadedPlaylist = playlist;
 		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
   	localBroadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename) {
   	Intent i = new Intent();
   	i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
 		i.addCategory(Intent.CATEGORY_DEFAULT);
 		i.putExtra(EXTRA_FILENAME, filename);
 		localBroadcaster.sendBroadcast(i);
	}

	/**
	 * Cancellation is reported as an error broadcast whose status is CANCELLED_LOADING or
	 * CANCELLED_EXPANDING.
	 */
	private void broadcastCancelledLoading(String filename) {
		setStatus(PlaylistStatus.CANCELLED_LOADING);
		broadcastError(filename, null);
	}

	private void broadcastCancelledExpanding(String playlistId) {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, playlistId);
	}
}
