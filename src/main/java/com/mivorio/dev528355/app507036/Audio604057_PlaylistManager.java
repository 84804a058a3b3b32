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
 * An {@link IntentService} subclass for handling asynchronous requests for playlist-related operations.
 * <p/>
 * <p/>
 * This class can also be used to broadcast messages indicating the status of playlist operations.
 * <p>
 * Note that not all these messages contain playlist-specific data.
 */
public class Audio604057_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names use this prefix, but the EXTRA_ keys use a different stem without
	 * the Audio604057 segment, so always use the constants rather than rebuilding keys from the
	 * prefix.
	 */
	private static final String PREFIX = "com.mivorio.dev528355.app507036.Audio604057.PlaylistManager.";
	/**
	 * This is safe to call from static initialisers because PREFIX is a compile-time constant and
	 * is already set when they run.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	
	// Constants for intent and intent filter actions
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";	
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Specifies a limit (in millisecs) on how “old” a cached playlist can be while still being considered fresh.
	 * <p>If not specified, defaults to 24 hours. A value of 0 or less means no limit.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * The same file and key are read by readStatus(), and the status is stored as the enum name.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio604057.PlaylistManager";
	public static final String PREFKEY_STATUS = "STATUS";
	
	/**
	 * This is volatile because onDestroy() reads it on the main thread while the worker thread
	 * writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This is static, so it outlives the service instance and is shared by all of them. Load and
	 * expand set it; expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	
	// Playlist loader kept here so we can set its cancelled flag from another thread (e.g onDestroy() or onStartCommand())
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Nothing in this class clears it, so once set it holds for every later intent this instance
	 * handles.
	 */
	private volatile boolean cancelled = false;

    // The broadcast manager used to send broadcast Intents
	private LocalBroadcastManager broadcastManager;
	

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio604057_PlaylistManager() {
		super(Audio604057_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an intent that loads a playlist. 
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio604057_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// This must be a long (0L). An int extra would not be returned by getLongExtra(), and the
		// 24-hour default would apply instead.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// No age limit
		return loadIntent;		
	}
	
	/** 
	 * Loads a playlist previously saved to a file.
	 * 
	 * @param filename		The filename of file to load playlist from.
	 * @param maxAgeMillis	The maximum age of the saved playlist, or 0 or less for no limit.
	 * 
	 * @return			The playlist if we have loaded successfully, null otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Record the time now so we can work out how old playlist is.
				long now = System.currentTimeMillis();
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING and returns null.
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					// For example, with a timestamp 25 hours old, age is 90,000,000 ms, which
					// exceeds the 86,400,000 ms default, so the result is STALE.
					long age = now - loader.timestamp;
					// && binds tighter than ||. A negative age (a timestamp in the future) counts
					// as stale unless there is no limit.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						// Only use the playlist from the file if it is still fresh (i.e. not “stale”).
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is only given fresh playlists.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// This catch must stay before IOException: FileNotFoundException is a subclass,
				// and the reversed order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A missing key gives UNKNOWN. A stored name that no longer matches an enum constant makes
	 * valueOf() throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			if (statusPrefs.contains(PREFKEY_STATUS)) {
				String statusString = statusPrefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	
	/**
	 * These helpers read the persisted status, so they report the last status written even if the
	 * service has since stopped.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio604057_PlaylistManager.readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio604057_PlaylistManager.readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio604057_PlaylistManager.readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * There is no synchronisation. The worker thread writes this and other threads may read it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the LocalBroadcastManager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread while the worker thread may still be inside load() or expand().
     */
    @Override
	public void onDestroy() {
		// Cancel any pending or running load and expansion.
		// NOTE: Don't want to interfere with saving, so don't cancel PlaylistLoader on that operation.
		if (status != PlaylistStatus.SAVING && loader != null) {
			// Only pending or running loaders are flagged, and finished ones are left as they are.
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}		 
		
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Persist the status so that it can be read with readStatus().
		saveStatus(PREFKEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so a readStatus() right after this already sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Handles intents sent to this service.
	 * 
	 * @param intent qualified Intent object that describes the requested operation
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// Intents are handled one at a time on a single worker thread, and later ones wait in
			// the queue.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Specify requested max age in millisecs, or use 24 hours as the default.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24*60*60*1000 = 86,400,000 fits in an int before widening to long.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns, and a cancelled expander
					// also counts.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						Intent playlistLoadedBroadcastIntent;
						if (playlist == null) {
							// No playlist loaded - report a failure
							playlistLoadedBroadcastIntent = new Intent();
							playlistLoadedBroadcastIntent.setAction(Audio604057_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING, which lets
							// receivers tell the cases apart.
							playlistLoadedBroadcastIntent.putExtra(Audio604057_PlaylistManager.EXTRA_STATUS, status.name());
							playlistLoadedBroadcastIntent.putExtra(Audio604057_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistLoadedBroadcastIntent);
						} else {
							// Playlist loaded successfully.
							playlistLoadedBroadcastIntent = new Intent();
							playlistLoadedBroadcastIntent.setAction(Audio604057_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is set before the broadcast, so receivers calling
							// getCurrentPlaylist() get it.
							Audio604057_PlaylistManager.setCurrentPlaylist(playlist);
							playlistLoadedBroadcastIntent.putExtra(Audio604057_PlaylistManager.EXTRA_FILENAME, filename);
							playlistLoadedBroadcastIntent.putExtra(Audio604057_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedBroadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// The status is set before the null check, so isExpanding() is true for the whole
				// request.
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist newPlaylist = null;

				// A missing extra gives 0, and getStringArray(0) throws
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist() then reports ERROR_SAVING.
				boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && ! "".equals(filename);
				
				// Do the work here
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						// Load playlist from resources
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] mediaFiles = resources.getStringArray(filesResId);
								String[] mediaTitles = resources.getStringArray(titlesResId);
								String[] mediaDescriptions = resources.getStringArray(descriptionsResId);
								String[] mediaTrackTypes = resources.getStringArray(trackTypesResId);
								// Carry the playlist's properties over to the expanded playlist
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								newPlaylist = expander.expand(mediaFiles, mediaTitles, mediaDescriptions, mediaTrackTypes).build();
							}
						}
					}
				}
				
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Hand the playlist to AudioService
						AudioService.onPlaylistExpanded(newPlaylist);
						
						Intent playlistExpandedBroadcastIntent;
						if (newPlaylist != null) {
							playlistExpandedBroadcastIntent = new Intent();
							playlistExpandedBroadcastIntent.setAction(Audio604057_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before receivers are
							// told.
							Audio604057_PlaylistManager.setCurrentPlaylist(newPlaylist);
							playlistExpandedBroadcastIntent.putExtra(Audio604057_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedBroadcastIntent);
						}
						
						// Saving starts only after the EXPANDED broadcast, moving the status on to
						// SAVING and then SAVED.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				}				

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// This saves whatever is current, which may be the expanded playlist.
				final Playlist playlist = Audio604057_PlaylistManager.getCurrentPlaylist();
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing needs to be done here, see onStartCommand()

			}
		}
	}

	/**
	 * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast,
	 * as does an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Save playlist to disk
		if (playlist == null || filename == null || "".equals(filename)) { 
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Playlist loader kept in the field so we can set its cancelled flag from another thread (e.g onDestroy())
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// The loader is kept in the field so ACTION_CANCEL can flag it. onDestroy()
					// skips it while the status is SAVING.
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
	 * Broadcasts an intent indicating that the playlist has been saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio604057_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		// Including the DEFAULT category allows receivers to handle this broadcast.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio604057_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts an intent indicating that an error has occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio604057_PlaylistManager.BROADCAST_ERROR);
		// Including the DEFAULT category allows receivers to handle this broadcast.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which operation failed, since every error uses this one
		// action.
		intent.putExtra(Audio604057_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio604057_PlaylistManager.EXTRA_FILENAME, filename);			
		}
		if (playlistId != null) {
			intent.putExtra(Audio604057_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);			
		}

		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * This runs on the main thread, so the flags change while the worker is busy. super still
	 * queues the intent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intercept the ACTION_CANCEL and flag any playlist loaders and expanders as cancelled, instead of actually cancelling a queued service intent

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// "Cancel" the operation of the load/expand thread, 
				// so any operation that handles a return from a load or expand can respond
				// instead of attempting do something with a playlist that hasn't been loaded or expanded.
				cancelled = true;
				
				if (loader != null) {		
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {		
					expander.cancel();
				}

				// Stopping the service triggers onDestroy(), which flags any pending work as
				// cancelled.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
