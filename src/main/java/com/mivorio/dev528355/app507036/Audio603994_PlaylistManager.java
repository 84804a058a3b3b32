/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, while cancel requests are handled at once on the main thread in onStartCommand. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static query helpers can read progress without a service instance. Results go out as local
 * broadcasts, and the latest playlist is held in a static field that the expand and save actions
 * read back. A typical sequence is load (or setCurrentPlaylist), then expand, then save.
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

public class Audio603994_PlaylistManager extends IntentService {

	/**
	 * Intent actions matched in onStartCommand and onHandleIntent; callers must build intents with
	 * these exact strings.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio603994.PlaylistManager.";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Result actions sent only through the LocalBroadcastManager, so receivers must register with
	 * that manager to get them.
	 */
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.extra.";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Preferences file holding the single status entry written by putStatus and read by
	 * readStatus.
	 */
	private static final String PREFERENCE_NAME = "com.mivorio.dev528355.app507036.Audio603994.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, one day; it fits in int before widening. It is used when a
	 * load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both touch these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist lastPlaylist;

	public Audio603994_PlaylistManager() {
		super("Audio603994_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * The field feeds EXTRA_STATUS in broadcasts and the preference feeds readStatus, so both must
	 * change together.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PREFERENCE_STATUS, newStatus);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key is absent. The stored text must be a PlaylistStatus name, as
	 * putStatus writes it, or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String statusString = PREFERENCE_STATUS;
			if (sharedPreferences.contains(statusString)) {
				playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(statusString,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	private void putStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString(key, playlistStatus.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns.
				edit.commit();
			}
		}
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check and accept saved data of any age.
	 */
	static Intent createLoadIntent(Context context,
			String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio603994_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Age is start time minus loader.timestamp; for example, a timestamp 1,000 ms before the start
	 * with the one-day limit gives 1,000 <= 86,400,000, so FRESH. A negative age counts as STALE
	 * unless the limit is <= 0. The result is null for a stale, failed, cancelled or missing file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field so a cancel intent or onDestroy can mark this loader CANCELLED
		// mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled, non-failed load leaves the status at LOADING here; onHandleIntent
				// then sets CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadDuration = startTime
							- loader.timestamp;
					if (maxAgeMillisecs <= 0
							|| (loadDuration >= 0 && loadDuration <= maxAgeMillisecs)) {
						playlist = loader
								.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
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
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast that
	 * carries the filename given.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces the loader field, so a later cancel targets this saving loader;
				// onDestroy leaves it alone while the status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						sendSavedBroadcast(filename);
					} catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						sendErrorBroadcast(filename, null);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so each caller sets the status before calling, as every call
		// here does.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any queued intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	 * Cancels a pending or running load unless a save is under way; a running expansion is
	 * cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// Allow saving to finish once started
		if (status != PlaylistStatus.SAVING) {

			// Cancel load processing
			if (loader != null
					&& (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel expand processing
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check, so isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always sets 0 here; the one-day default applies only to intents
				// built without this extra.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins even when loadPlaylist returned a playlist, so no loaded
					// broadcast goes out then.
					if (cancelled
							|| (loader != null && loader
									.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending so receivers that call getCurrentPlaylist
							// see this playlist.
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Covers stale, not-found and failed loads; EXTRA_STATUS tells receivers
						// which one happened.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on lastPlaylist, so a load or setCurrentPlaylist must have
				// happened first, or ERROR_EXPANDING is reported.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = lastPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Callers must supply all four array resource ids, since each is passed to
					// getStringArray unchecked.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the save flag set savePlaylist
					// gets null and reports ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this request started ends it here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a cancel intent or onDestroy can call cancel()
							// while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.folder);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Copies the source playlist's metadata onto the expanded one.
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.album = playlist.album;
								expander.description = playlist.description;
								expandedPlaylist = expander
										.expand(files, titles,
												descriptions, trackTypes)
										.build();
							}
						}
					}

					// Checked before the result, so a cancelled expansion never replaces
					// lastPlaylist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist. lastPlaylist switches to
						// the expanded one just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending so receivers see the expanded playlist
							// through getCurrentPlaylist.
							lastPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving moves the status on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well as inside savePlaylist, so onDestroy will not cancel the loader
				// even when savePlaylist fails early.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = lastPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
}
