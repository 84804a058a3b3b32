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
 * store and load playlists asynchronously.
 * When loading or after expanding, broadcasts intents with the loaded (or expanded) 
 * playlist as a result.
 * Can be cancelled by an intent with action CANCEL during operation.
 */
public class Audio603835_PlaylistManager extends IntentService {

	// this is the playlist that is loaded immediately as 
	// a basic, unexpanded skeleton, and is filled later
	// with the expanded playlist.
	private static Playlist currentPlaylist = null;
	
	// Actions
	private static final String METHODNAME_PREFIX = 
		"com.mivorio.dev528355.app507036.Audio603835.PlaylistManager";
	public static String getActionPrefix() {
		return METHODNAME_PREFIX + ".";
	}
	/**
	 * METHODNAME_PREFIX is a compile-time constant, so it is already set when these static
	 * initializers call getActionPrefix().
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	// broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	// action parameters
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";  
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";  
	// result parameters
	public static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	// request parameters
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 24*60*60*1000 = 86,400,000, which is small enough to compute in int before it widens to
	 * long. It is used only when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000; // 1 day 
	
	/**
	 * These are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	
	public Audio603835_PlaylistManager() {
		super("Audio603835_PlaylistManager");
	}

	/**
	 * create an intent to load a playlist
	 * @param context the context that will use this intent
	 * @param filename the filename of the playlist
	 * @return an intent with action ACTION_LOAD 
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent ret = new Intent(ACTION_LOAD, null, context, Audio603835_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a
		// playlist file of any age.
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return ret;
	}
	
	/**
	 * actual function to load a playlist
	 * @param filename the full path filename
	 * @param maxAgeMillis maximum age of fresh playlist file in millisecs
	 * @return the loaded playlist, or null if an error occurred
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist ret = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader == null) {
			return ret;
		}
		try {
			// The time is taken before the read, so a slow read does not add to the file's age.
			long expiryDate = System.currentTimeMillis();
			fileLoader.load(this, filename);
			// A cancelled read that throws no exception leaves the status unchanged and returns
			// null; a failed one sets ERROR_LOADING.
			if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
				long age = expiryDate - fileLoader.timestamp;
				// A timestamp in the future (negative age) also counts as stale. Example: with
				// maxAge 86,400,000, a file 25 hours old gives age 90,000,000, so the status is
				// STALE and null is returned.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					ret = fileLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// set the skeleton ret for later expanding
					AudioService.onPlaylistLoaded(ret);
				}
			} else if (fileLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}		
		return ret;
	}
	
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		// Status lives in shared preferences so the static checks below can read it from any
		// context, not only from this service instance.
		SharedPreferences settings = cw.getSharedPreferences(METHODNAME_PREFIX, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				final String sstatus = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// A stored string that is not a PlaylistStatus name makes valueOf throw
				// IllegalArgumentException.
				ret = PlaylistStatus.valueOf(sstatus);
			}
		}
		return ret;
	}

	/**
	 * set and save status.
	 * @param newStatus status to set
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}
	
	private void writeStatus(final String key, PlaylistStatus newStatus) {
		SharedPreferences settings = getSharedPreferences(METHODNAME_PREFIX, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so a status read right after this call sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * save playlist in background
	 * @param thePlaylist playlist to save
	 * @param filename the filename
	 */
	private void savePlaylist(Playlist thePlaylist, String filename) {
		// Null or empty arguments are reported as ERROR_SAVING and no file is written.
		if (thePlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fileLoader = new Playlist.PlaylistLoader(thePlaylist);
		if (fileLoader == null) {
			return;
		}
		try {
			fileLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * broadcast ERROR
	 * @param filename 
	 * @param playlistId 
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the status set last, so callers set the error status before calling it.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);		
	}

	/**
	 * retrieve current skeleton playlist
	 * @return the playlist loaded early that's now being expanded or is expanded, or null if it hasn't been loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}
	
	/**
	 * check if playlist being expanded
	 * @return true if now expanding
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * check if playlist being loaded or expanded
	 * @return true if now loading
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * check if playlist being saved or expanded
	 * @return true if now saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Called when the service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
		// A running save is not marked cancelled, so a write in progress can complete.
		if (status != PlaylistStatus.SAVING && fileLoader != null) {
			if (fileLoader.isPending() || fileLoader.isRunning()) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * handles a cancel request immediately, before the intent is queued for onHandleIntent.
	 * @param intent 
	 * @param flags 
	 * @param startId 
	 * @return 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService runs queued intents one at a time, so a cancel queued behind a running
			// job would arrive too late. It is flagged here on the main thread instead.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * handle request to start loading, expanding or saving from an intent (the cancel request 
	 * is handled in onStartCommand).
	 * @param intent the intent requesting to load, expand or save
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// This is set first so isLoadingOrExpanding reports true to other components for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist thePlaylist = loadPlaylist(filename, maxAgeMillis);
					// An expander left from an earlier EXPAND request counts too: if it was
					// cancelled, this load is reported as cancelled.
					if (cancelled || 
							(fileLoader != null && fileLoader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}			
					if (thePlaylist != null) {
						// playlist loaded. Return it (unexpanded)
						if (thePlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so receivers calling
							// getCurrentPlaylist see it.
							currentPlaylist = thePlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}			
					} else {
						// playlist not loaded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries the status loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}			
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist set by an earlier LOAD or by setCurrentPlaylist. Without
				// one it ends in ERROR_EXPANDING with no playlist id.
				Playlist thePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (thePlaylist != null) {
					playlistId = thePlaylist.id;
					// All four IDs must name string-array resources; a missing extra defaults to
					// 0.
					final int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// filename for saving after expanding
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpand = ("".equals(filename)) ? 
							false : 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thePlaylist.id);
						return;
					} else if (thePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.title);
							if (expander != null) {
								final String[] fileList = res.getStringArray(fileListResId);
								final String[] titleList = res.getStringArray(titleListResId);
								final String[] descriptionList = res.getStringArray(descriptionListResId);
								final String[] tracktypeList = res.getStringArray(tracktypeListResId);
								expander.description = thePlaylist.description;
								expander.album = thePlaylist.album;
								expander.author = thePlaylist.author;
								expander.imageUrl = thePlaylist.imageUrl;
								expandedPlaylist = expander.expand(fileList, titleList, descriptionList, tracktypeList)
										.build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, as the broadcast does.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the skeleton means a later SAVE writes the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}			
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}					
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever currentPlaylist holds, skeleton or expanded; null ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing on cancel
			}
		}
	}
}
