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
 * An IntentService to manage loading, saving and expanding playlists.
 */
public class Audio603827_PlaylistManager extends IntentService {

	/** Action for the playlist manager to load a JSON playlist file. */
	public  static final String ACTION_LOAD   = "com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.action.LOAD";

	/** Action for the playlist manager to expand the last loaded playlist. */
	public  static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.action.EXPAND";

	/** Action for the playlist manager to save the last loaded playlist to a JSON file. */
	public  static final String ACTION_SAVE   = "com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.action.SAVE";

	/** Action for the playlist manager to cancel loading or expanding. */
	public  static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.action.CANCEL";

	/** Intent extra for specifying a filename. */
	private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";

	/** Intent extra for specifying a maximum age for a playlist (in milliseconds). */
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Resource ID of the files array. */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";

	/** Resource ID of the titles array. */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";

	/** Resource ID of the descriptions array. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Resource ID of the track types array. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** If set, save the playlist after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Intent extra to specify status value. */
	private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";

	/** Intent extra to specify playlist ID. */
	public  static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";

	/** Broadcast action for playlist loaded successfully. */
	public  static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Broadcast action for playlist not loaded. */
	public  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast action for playlist expanded successfully. */
	public  static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Broadcast action for playlist saved successfully. */
	public  static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Broadcast action for an error. */
	private static final String BROADCAST_ERROR = "com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.ERROR";

	/** String prefix for preferences. */
	private static final String preferencesPrefix = "com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.";

	/** Read the playlist status from preferences. */
	static PlaylistStatus readStatus(ContextWrapper ctxWrap) {
		// Falls back to UNKNOWN when nothing has been stored yet. A stored name that matches no
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name is the prefix without its trailing dot. It must stay identical to the name
		// used in storeStatus, or reads and writes go to different files.
		SharedPreferences prefs = ctxWrap.getSharedPreferences(preferencesPrefix.substring(0, preferencesPrefix.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** Returns the most recently loaded playlist. */
	static Playlist getCurrentPlaylist() { return lastPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { lastPlaylist = playlist; }
	/**
	 * Static, so it is shared by every instance in the process and survives between intents, but
	 * it is not persisted. Only successful load and expand results are stored here.
	 */
	private static Playlist lastPlaylist = null;

	/** Returns true if the PlaylistManager is currently expanding. */
	static boolean isExpanding(ContextWrapper ctxWrap) {
		return (readStatus(ctxWrap) == PlaylistStatus.EXPANDING);
	}

	/** Returns true if the PlaylistManager is currently loading. */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrap) {
		PlaylistStatus status = readStatus(ctxWrap);
		// EXPANDING counts as loading as well, so callers waiting on a load also wait on an
		// expansion.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/** Returns true if the PlaylistManager is currently saving a playlist. */
	static boolean isSavingOrExpanding(ContextWrapper ctxWrap) {
		PlaylistStatus status = readStatus(ctxWrap);
		// EXPANDING counts as saving because an expansion may save its result afterwards.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/** Status of the playlist manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. Nothing in this
     * class resets it, so every intent handled later by the same instance is treated as cancelled.
     */
    private volatile boolean cancelled;

	/** Playlist loader. */
	private volatile Playlist.PlaylistLoader loader;

	/** Playlist expander. */
	private volatile Playlist.PlaylistExpander expander;

	/** Broadcast manager to send notifications. */
	private LocalBroadcastManager broadcastManager;

	public Audio603827_PlaylistManager() {
		// Name the worker thread.
		super("Audio603827_PlaylistManager");
	}

	/** Returns the preferences key prefix. */
	public static String getActionPrefix() {
		return preferencesPrefix;
	}

	/**
	 * Creates an intent that makes this service load the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio603827_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
		// extra gets 86400000 ms (24 hours) instead.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/** Updates the status of the playlist manager and stores it to preferences. */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so readStatus in other components sees the new value as
		// soon as this returns.
		storeStatus("STATUS", newStatus);
	}

	/** Stores the playlist manager status to preferences. */
	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(preferencesPrefix.substring(0, preferencesPrefix.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the loader
		// or expander while the worker thread is still busy with them.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Signal to cancel the current processing.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Shutdown after these actions complete.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the loader or expander if they are still working.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService automatically calls this method from the default worker
	 * thread with the intent that started the service. When this method is
	 * finished, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms (24 hours) applies only when the extra is absent.
				final long maxAge     = intent.getLongExtra(EXTRA_MAX_AGE, 86400000);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					boolean broadcast = true;

					// This runs after loadPlaylist returns, so on a cancelled load AudioService
					// may already have been notified. LOADED and NOT_LOADED are suppressed and
					// lastPlaylist is left unchanged.
					if (cancelled ||
							(loader         != null && loader.isCancelled()) ||
							(this.expander  != null && this.expander.isCancelled())) {
						broadcast = false;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

					if (playlist == null) {
						if (broadcast) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// The receiver tells the cause apart by status: STALE, NOT_FOUND or
							// ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(i);
						}
					} else if (broadcast) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							lastPlaylist = playlist;

							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID,  playlist.id);

							broadcastManager.sendBroadcast(i);
						}
					}
				} else {
					// A null or empty filename ends here without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist final_playlist = null;

				// Works on a snapshot, so a later change to lastPlaylist does not affect this
				// expansion.
				final Playlist source = lastPlaylist;
				boolean save = false;
				String filename = null;
				String playlistId = null;

				if (source != null) {
					playlistId = source.id;

					// 0 is never a valid resource ID, and getStringArray throws
					// Resources.NotFoundException for it. Callers must supply all four arrays.
					int filesResId			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					boolean broadcast = true;

					if (cancelled) {
						broadcast = false;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						Resources res;
						if (source != null &&
								(res = getResources()) != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								String[] rawList        = res.getStringArray(filesResId);
								String[] sourceTitles   = res.getStringArray(titlesResId);
								String[] sourceDescs    = res.getStringArray(descriptionsResId);
								String[] sourceTypes    = res.getStringArray(trackTypesResId);

								expander.description = source.description;
								expander.imageUrl = source.imageUrl;
								expander.author = source.author;
								expander.album = source.album;

								final_playlist = expander.expand(rawList, sourceTitles, sourceDescs, sourceTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (final_playlist != null) {
						// Status is set before the broadcast, so receivers that call readStatus
						// see EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(final_playlist);

						if (broadcast) {
							if (final_playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);

								lastPlaylist = final_playlist;

								i.putExtra(EXTRA_PLAYLIST_ID, final_playlist.id);

								broadcastManager.sendBroadcast(i);
							}
						}

						// If save flag is set, save expanded playlist.
						if (save) {
							savePlaylist(final_playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null lastPlaylist or a null or empty filename ends in ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// onStartCommand will cancel those actions.
			}
		}
	}

	/** Load a playlist from a file. */
	private Playlist loadPlaylist(String filename, long acceptAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long time_start = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the start of the load. Example: timestamp 10 s before
					// start, maxAge 86400000, gives age 10000, which is fresh. A timestamp in the
					// future gives a negative age and is always stale.
					long playlist_time = time_start - loader.timestamp;

					if (acceptAge > 0 &&
							(playlist_time < 0 || playlist_time > acceptAge)) {
						// A stale playlist is discarded, so the caller receives null and
						// broadcasts NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);

					} else {
						playlist = loader.read(this);
						setStatus((acceptAge > 0 ? PlaylistStatus.FRESH : PlaylistStatus.FRESH));

						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/** Save a playlist to a file. */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean failed = true;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so onStartCommand and onDestroy now see the save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					failed = false;

					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Covers null input as well as IOException, so every failed save reports an error
		// broadcast exactly once.
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** Broadcast a Saved message. */
	private void broadcastSaved(String filename) {
		// Notify others that the playlist saved successfully.
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(i);
	}

	/** Broadcast an Error message. */
	private void broadcastError(String filename, String playlistId) {
		// Notify others that the current action failed.
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// Reads the current status, so callers must call setStatus before calling this.
		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(i);
	}

}
