/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Cancel requests take effect at once in onStartCommand on the main thread. Each request moves a
 * PlaylistStatus through setStatus, which updates the volatile field and also writes it to shared
 * preferences, so the static readStatus helpers can answer from any context. Results go out as
 * local broadcasts. A successful load or expansion replaces the static currentPlaylist, which
 * later expand and save requests work on. The loader and expander fields are visible to the main
 * thread, so a cancel or onDestroy can stop work in progress.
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

public class Audio603963_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every caller of getCurrentPlaylist and setCurrentPlaylist, and it
	 * outlives any single service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	volatile private boolean cancelled;
	volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistExpander expander;
	/**
	 * Every action and broadcast name starts with this string. The extra keys use their own
	 * EXTRA_PREFIX, which does not start with it.
	 */
	private static final String prefix = "com.mivorio.dev528355.app507036.Audio603963.PlaylistManager.";
	private static final String LOAD_ACTION = prefix + "action.LOAD";
	private static final String EXPAND_ACTION = prefix + "action.EXPAND";
	private static final String SAVE_ACTION = prefix + "action.SAVE";
	private static final String CANCEL_ACTION = prefix + "action.CANCEL";
	private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.extra.";
	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String BROADCAST_PREFIX = prefix + "broadcast.";
	public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String AUDIO_FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String AUDIO_TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String AUDIO_DESCS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Set in onCreate. Each broadcast helper dereferences it, so it must exist before the first
	 * intent is handled.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Audio603963_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio603963_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent ret = new Intent(LOAD_ACTION, null, context, Audio603963_PlaylistManager.class);
		ret.putExtra(FILENAME_EXTRA, filename);
		// Zero turns off the age check in loadPlaylist. An intent without this extra gets the
		// one-day default in onHandleIntent instead.
		ret.putExtra(MAX_AGE_EXTRA, (long)0);	// no age limit
		return ret;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader is cancelled or
	 * failed. The status records which of these happened, except a cancelled loader leaves it
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
		        // The time is taken before loading, so the age is measured against the moment the
		        // request started.
		        long now = System.currentTimeMillis();
		        loader.load(this, filename);
	        	if (!loader.isCancelled() && !loader.hasFailed()) {
	        		long age = now - loader.timestamp;
	        		// For example, with the default maxAgeMillis of 86,400,000 and a file
	        		// timestamp 90,000,000 ms old, the file is treated as STALE. A negative age,
	        		// meaning a timestamp in the future, also counts as stale whenever a limit is
	        		// set.
	        		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	        			setStatus(PlaylistStatus.STALE);
	        		} else {
	        			ret = loader.read(this);
	        			setStatus(PlaylistStatus.FRESH);
	     	        	AudioService.onPlaylistLoaded(ret);
	        		}
	        	} else if (loader.hasFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}
	
	static private String getStatusPreferenceName() { return "STATUS"; }
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		// The file name must match the one in putStatusPreference, or readers would never see the
		// written status.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev528355.app507036.Audio603963.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			String name = getStatusPreferenceName();
			// If the key is absent, the result stays UNKNOWN, for example before any request has
			// run.
			if (prefs.contains(name)) {
				ret = PlaylistStatus.valueOf(prefs.getString(name, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}
	
	public static String getActionPrefix() {
		return prefix;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio603963_PlaylistManager.currentPlaylist = currentPlaylist;
	}
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, a null filename or an empty filename skips straight to the ERROR_SAVING
    	// path below.
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Saving reuses the shared loader field. onDestroy checks for SAVING so that it does
    		// not cancel this save.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// The early return keeps a successful save from reaching the error status and
					// broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so readStatus in another component sees the new value as
		// soon as this returns.
		putStatusPreference(getStatusPreferenceName(), status);
	}
    
	private void broadcastSaved(String filename) {
		Intent bcast = new Intent();
		bcast.setAction(PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(bcast);
	}
	
	private void putStatusPreference(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app507036.Audio603963.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
    
    private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries the current status field, so every caller sets the failure status
		// before calling this method.
		bcast.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) { 
			bcast.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			bcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(bcast);
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted status, so they reflect the last value written even
		// after the service has stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancelling is done by setting the loader state directly, which the load loop is expected
		// to observe.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// cancel a running load, but never a save in progress
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// stop an expansion that is still in progress
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// The default of 24*60*60*1000 = 86,400,000 ms applies when the extra is missing.
				// createLoadIntent always supplies 0.
				final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 24*60*60*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loaded = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading, so a load that finished just before a
					// cancel still ends in CANCELLED_LOADING rather than PLAYLIST_LOADED.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
			        	if (loaded != null) {
			        		if (loaded != null) {
			        			final Intent bcast = new Intent();
			        			bcast.setAction(PLAYLIST_LOADED);
			        			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			        			// The loaded playlist becomes current only on this success path.
			        			// Later EXPAND and SAVE requests act on it.
			        			currentPlaylist = loaded;
			        			bcast.putExtra(FILENAME_EXTRA, filename);
			        			bcast.putExtra(PLAYLIST_ID_EXTRA, loaded.id);
			        			broadcaster.sendBroadcast(bcast);
			        		}
			        	} else {
		        			final Intent bcast = new Intent();
		        			bcast.setAction(PLAYLIST_NOT_LOADED);
		        			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			        		// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
			        		// ERROR_LOADING.
			        		bcast.putExtra(STATUS_EXTRA, status.name());
			        		bcast.putExtra(FILENAME_EXTRA, filename);
		        			broadcaster.sendBroadcast(bcast);
			        	}
					} else {
						// the service, the loader or the expander was cancelled while loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static playlist is read into a local once, so a concurrent
				// setCurrentPlaylist cannot change which playlist this expansion uses.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// The id is kept here for the error broadcasts that follow the expansion.
					String playlistId = playlist.id;
					Playlist expanded = null;
					final int filesResId = intent.getIntExtra(AUDIO_FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(AUDIO_TITLES_RES_ID_EXTRA, 0);
					final int descsResId = intent.getIntExtra(AUDIO_DESCS_RES_ID_EXTRA, 0);
					final int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// Saving needs both the flag and a filename that is not empty. savePlaylist
					// rejects a null filename itself.
					boolean saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false) && !"".equals(filename);
					if (cancelled) {
						// a cancel arrived before this expand request was handled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id, title and other
							// metadata, and expands it using the four parallel resource arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descsResId);
								final String[] types = res.getStringArray(typesResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.album = playlist.album;
								expander.description = playlist.description;
								expanded = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancel from onStartCommand during expand takes precedence over any result
					// it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
		        			final Intent bcast = new Intent();
		        			bcast.setAction(PLAYLIST_EXPANDED);
		        			bcast.addCategory(Intent.CATEGORY_DEFAULT);
		        			currentPlaylist = expanded;
		        			bcast.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
		        			broadcaster.sendBroadcast(bcast);
						}
						if (saveAfterExpanding) {
							// The save runs on the same worker thread, after the PLAYLIST_EXPANDED
							// broadcast has been sent.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			} else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread for every start request, even while
		// onHandleIntent is busy. That is what lets a cancel reach a running load or expansion.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			// this triggers even when IntentService is busy - received on UI thread
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels any loader or expander that
			// is still pending or running.
			stopSelf();
		}
		// The cancel intent is still passed on and queued. onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
