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
 * Requests run one at a time, in arrival order, on a single worker thread, but onStartCommand runs
 * on the main thread. So CANCEL is handled there and the shared fields are volatile. Status is
 * also written to shared preferences, so other components can read it through readStatus.
 */
public class Audio603949_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names share this prefix, as in
	 * "<package>.Audio603949.PlaylistManager.action.LOAD". Receivers should build names from
	 * getActionPrefix() so they match.
	 */
	private static String actionPrefix = Audio603949_PlaylistManager.class
			.getPackage().getName() + ".Audio603949.PlaylistManager.";

	// name of the preferences file holding the status of this component
	private static final String PREFS_NAME = Audio603949_PlaylistManager.class
			.getPackage().getName() + ".Audio603949.PlaylistManager";

	// preference key of the stored status
	private static final String STATUS_PREF_KEY = "STATUS";

	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy, read by onDestroy and broadcastError. The persisted copy is what readStatus
	 * returns.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	/**
	 * Set only to true, from the main thread, and read on the worker thread. Once set, it stays
	 * set for the rest of this instance.
	 */
	private volatile boolean cancelled; // if a load request is cancelled,
										// subsequent info is moot.

	// service action
	public final static String ACTION_LOAD = actionPrefix + "action.LOAD";
	public final static String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	public final static String ACTION_SAVE = actionPrefix + "action.SAVE";
	public final static String ACTION_CANCEL = actionPrefix + "action.CANCEL";

	// Service extras
	public static final String EXTRA_FILENAME = Audio603949_PlaylistManager.class
			.getPackage().getName()
			+ ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = Audio603949_PlaylistManager.class
			.getPackage().getName()
			+ ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = Audio603949_PlaylistManager.class
			.getPackage().getName()
			+ ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = Audio603949_PlaylistManager.class
			.getPackage().getName()
			+ ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = Audio603949_PlaylistManager.class
			.getPackage().getName()
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = Audio603949_PlaylistManager.class
			.getPackage().getName()
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING = Audio603949_PlaylistManager.class
			.getPackage().getName()
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = Audio603949_PlaylistManager.class
			.getPackage().getName()
			+ ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = Audio603949_PlaylistManager.class
			.getPackage().getName()
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * A "static preference" to keep track of the loaded playlist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Applies only when a LOAD intent has no max-age extra: 1000*60*60*24 = 86,400,000 ms.
	 */
	private long defaultMaxAgeMillis = 1000 * 60 * 60 * 24; // 1 day

	public Audio603949_PlaylistManager() {
		super("Audio603949_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		Audio603949_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * A save in progress is allowed to finish. Loads and expansions are flagged as cancelled so
	 * their results are reported as cancelled.
	 */
	@Override
	public void onDestroy() {
		// stop processing loads or builds if we are destroyed mid-processing.
		// unless we are saving.
		if (status != PlaylistStatus.SAVING && playlistStorage != null
				&& (playlistStorage.isPending() || playlistStorage.isRunning())) {
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null
				&& (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs before the intent is queued, so CANCEL takes effect while an earlier request is still
	 * being handled. The CANCEL intent still reaches onHandleIntent, where it matches no action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// flag the loaders, if used, as cancelled
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Static method to create a load intent.
	 * 
	 * @param context
	 *            The context within which the load request will be made.
	 * @param fileName
	 *            The name of the file to load
	 * @return A fully constructed Intent for loading a playlist in this
	 *         service.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Unlike the one-day default used when the extra is absent, a max age of 0 accepts a file
		// of any age.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio603949_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// indicate we do not have a maximum age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load the playlist with the given file name.
	 * 
	 * @param fileName
	 *            The file name of the playlist to load.
	 * @param maxAgeMillis
	 *            0 if the file can be loaded no matter what its age. If the age
	 *            is more than maxAgeMillis, then the status is updated to STALE
	 *            and no playlist is loaded.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status unchanged if
		// the loader is cancelled. Otherwise it returns the playlist with status FRESH.
		playlistStorage = new Playlist.PlaylistLoader();
		Playlist result = null;
		PlaylistStatus resultStatus;
		if (playlistStorage != null) {
			try {
				long firstTime = System.currentTimeMillis();
				playlistStorage.load(this, fileName);
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					// ready to deserialize to a playlist
					long latestDuration = firstTime - playlistStorage.timestamp;
					// Age is measured from the start of the read, and a timestamp in the future
					// also counts as stale. With maxAgeMillis 86,400,000, a file written
					// 90,000,000 ms before the read is STALE.
					if (maxAgeMillis > 0
							&& (latestDuration < 0 || latestDuration > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = playlistStorage.read(this);
					setStatus(PlaylistStatus.FRESH);
					// Runs before onHandleIntent checks for cancellation and stores the result in
					// loadedPlaylist.
					AudioService.onPlaylistLoaded(result);
				} else if (playlistStorage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			} catch (FileNotFoundException e) {
				resultStatus = PlaylistStatus.NOT_FOUND;
				setStatus(resultStatus);
			} catch (IOException e) {
				e.printStackTrace();
				resultStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(resultStatus);
			}
		}
		return result;
	}

	/**
	 * The stored status outlives the instance that wrote it. These report the last value written,
	 * not whether a request is running now.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS_PREF_KEY)) {
			// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
			// name. This class only ever writes status.name().
			status = PlaylistStatus.valueOf(pref.getString(STATUS_PREF_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Get the prefix to use when constructing action names.
	 * 
	 * @return The prefix to use when constructing action names. e.g.
	 *         ".Audio####.PlaylistManager."
	 */
	public static String getActionPrefix() {
		return actionPrefix;
	}

	/**
	 * Get the currently loaded playlist.
	 * 
	 * @return The currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * A missing playlist or an empty file name fails with ERROR_SAVING before SAVING is set. Only
	 * IOException from the write is caught.
	 */
	private void savePlaylist(Playlist dto, String fileName) {
		if (dto == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStorage = new Playlist.PlaylistLoader(dto);
		if (playlistStorage != null) {
			try {
				playlistStorage.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		// Broadcast the fact that the save is done.
		Intent done = new Intent();
		done.setAction(Audio603949_PlaylistManager.getActionPrefix()
				+ "broadcast.PLAYLIST_SAVED");
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(Audio603949_PlaylistManager.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(done);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref(STATUS_PREF_KEY, newStatus);
	}

	/**
	 * Save a string preference for this component only (based on the component
	 * prefix).
	 * 
	 * @param key
	 *            The preference key name.
	 * @param status
	 *            The PlaylistStatus value to save. It is saved as a string.
	 */
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, status.name());
				// commit() blocks until the value is written, so the new status is stored before
				// any broadcast that follows setStatus.
				prefEditor.commit();
			}
		}
	}

	/**
	 * The status extra is the current status, so callers must call setStatus first.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent error = new Intent();
		error.setAction(Audio603949_PlaylistManager.getActionPrefix()
				+ "broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(Audio603949_PlaylistManager.EXTRA_STATUS,
				this.status.name());
		if (fileName != null) {
			error.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the file name is checked, so a bad request goes from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,defaultMaxAgeMillis);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist result = loadPlaylist(fileName, maxAgeMillis);
				// Any cancel flag makes the outcome CANCELLED_LOADING, even if a playlist was
				// read. In that case loadedPlaylist keeps its old value.
				if (cancelled
						|| (playlistStorage != null && playlistStorage
								.isCancelled())
						|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {
					if (result != null) {
						if (result != null) {
							// Result is non-null, loadPlaylist set the status
							// to FRESH. Broadcast the fact that we have a
							// playlist.
							Intent done = new Intent();
							done.setAction(Audio603949_PlaylistManager
									.getActionPrefix()
									+ "broadcast.PLAYLIST_LOADED");
							done.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getLoadedPlaylist
							// see the new playlist.
							setCurrentPlaylist(result);
							done.putExtra(
									Audio603949_PlaylistManager.EXTRA_FILENAME,
									fileName);
							done.putExtra(
									Audio603949_PlaylistManager.EXTRA_PLAYLIST_ID,
									result.id);
							broadcastManager.sendBroadcast(done);
						}
					} else {
						// result is null and we are not cancelled. 
						Intent done = new Intent();
						// Reached for STALE, NOT_FOUND or ERROR_LOADING. The status extra
						// tells receivers which one.
						done.setAction(Audio603949_PlaylistManager
								.getActionPrefix()
								+ "broadcast.PLAYLIST_NOT_LOADED");
						done.addCategory(Intent.CATEGORY_DEFAULT);
						done.putExtra(
								Audio603949_PlaylistManager.EXTRA_STATUS,
								status.name());
						done.putExtra(
								Audio603949_PlaylistManager.EXTRA_FILENAME,
								fileName);
						broadcastManager.sendBroadcast(done);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding needs a loaded playlist. Without one, the result is ERROR_EXPANDING
				// with neither file name nor id.
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the currently loaded and send out a broadcast message
				// when done.
				Playlist currentPl = loadedPlaylist;
				Playlist result = null;
				String currentPlId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				String fileName = null;
				if (currentPl != null) {
					currentPlId = currentPl.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(fileName, currentPlId);
					return;
				}
				// All four resource ids must be supplied, because getStringArray throws
				// Resources.NotFoundException for an id of 0.
				filesResId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Needs the flag and a non-empty name. A null name passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPl.id);
					return;
				} else {
					// expand currentPl via the builder.
					if (currentPl != null) {
						Resources r = getResources();
						if (r != null) {
							playlistBuilder = new Playlist.PlaylistExpander(currentPl.id,currentPl.title);
							if (playlistBuilder != null) {
								String[] sourceSingleFileNames = r.getStringArray(filesResId);
								String[] sourceTitles = r.getStringArray(titlesResId);
								String[] sourceDescriptions = r.getStringArray(descriptionsResId);
								String[] sourceTypes = r.getStringArray(trackTypesResId);
								playlistBuilder.author = currentPl.author;
								playlistBuilder.imageUrl = currentPl.imageUrl;
								playlistBuilder.album = currentPl.album;
								playlistBuilder.description = currentPl.description;
								result = playlistBuilder.expand(sourceSingleFileNames,
										sourceTitles, sourceDescriptions,
										sourceTypes).build();
							}
						}
					}
				}
				// A cancel raised during expand overrides any result, and loadedPlaylist keeps the
				// unexpanded playlist.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlId);
				} else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the expanded playlist, before
					// loadedPlaylist is replaced.
					AudioService.onPlaylistExpanded(result);
					if (result != null) { // Broadcast the fact result is
											// ready to be used.
						Intent done = new Intent();
						done.setAction(Audio603949_PlaylistManager
								.getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						done.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(result);
						done.putExtra(
								Audio603949_PlaylistManager.EXTRA_PLAYLIST_ID,
								result.id);
						broadcastManager.sendBroadcast(done);
					}
					// Save it if that functionality is requested.
					if (saveAfterExpanding) {
						// Status then moves on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING, after PLAYLIST_EXPANDED has been sent.
						savePlaylist(result, fileName);
					}
				} else { // builder failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If no playlist is loaded or the name is empty, savePlaylist replaces SAVING with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Save the currently loaded playlist.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
		}
	}
}
