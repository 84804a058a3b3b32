/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action:
 * loading goes through loadPlaylist and a Playlist.PlaylistLoader, expanding builds a
 * Playlist.PlaylistExpander from string-array resources, and saving goes through savePlaylist.
 * Each status change goes through setStatus, which keeps it in a field and in SharedPreferences,
 * so the static readStatus helpers can query progress without a service instance. The static
 * currentPlaylist carries the playlist between requests: a load or expand sets it, and expand and
 * save read it. Cancel intents are caught in onStartCommand on the main thread, where they flag
 * the loader, the expander and the cancelled field that the worker thread checks.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio604063_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share ACTION_PREFIX, while extras use the shorter EXTRA_PREFIX, so
	 * receivers must match these exact strings.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio604063.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single service instance; while it is null, ACTION_EXPAND
	 * ends as ERROR_EXPANDING and ACTION_SAVE ends as ERROR_SAVING.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set only by ACTION_CANCEL in onStartCommand, and nothing in this class clears it, so later
	 * load and expand requests handled by the same instance are also reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load or save, so that onStartCommand and onDestroy can mark
	 * it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Holds the expander of the current expand, so that onStartCommand and onDestroy can cancel it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Every broadcast goes through this manager, so receivers must register with
	 * LocalBroadcastManager in the same process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio604063_PlaylistManager() {
		super("Audio604063_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio604063_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 turns off the freshness check in loadPlaylist, so any stored playlist
		// is accepted; an intent without this extra gets one day from onHandleIntent.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns the stored playlist only when the load finished without a cancel or failure and the
	 * data is fresh enough; otherwise it returns null and leaves the reason in status. On success
	 * it also passes the playlist to AudioService.onPlaylistLoaded before the caller broadcasts
	 * it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				long start = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Age runs from the stored timestamp to the start of this load. Example: a
					// start of 10,000 and a timestamp of 4,000 give an age of 6,000; with
					// maxAgeMillis at 5,000 the playlist is STALE and is not read, while 0 or
					// 7,000 reads it. A negative age is also STALE unless maxAgeMillis is 0 or
					// less.
					long age = start - storage.timestamp;
					if (maxAgeMillis <= 0
							|| (age >= 0 && age <= maxAgeMillis)) {
						result = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the status last written by any instance from the same preferences file that
	 * writeStatusPref uses, or returns UNKNOWN if none was written. valueOf needs the stored text
	 * to be an enum constant name, which setStatus provides by storing name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev528355.app507036.Audio604063.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error broadcast
	 * and no write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			// we have an invalid state so return
			return;
		}

		// SAVING is set before the write, so that onDestroy leaves this loader running instead of
		// marking it CANCELLED.
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) {
			return;
		}

		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored preference in step, so readStatus sees the same sequence of
	 * states as the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref("STATUS", status);
	}

	private void broadcastSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev528355.app507036.Audio604063.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right afterwards already
				// sees the new value.
				edit.commit();
			}
		}
	}

	/**
	 * Carries the current status name as the reason for the failure; the filename and playlist id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status rather than a live service, so a stored EXPANDING still
	 * counts after the service has stopped, until another status is written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every report method can send through this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running; otherwise a running or pending loader is marked
		// CANCELLED. The expander is cancelled in both cases.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null
					&& (storage.isRunning() || storage.isPending())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// The cancel check comes before the result, so a playlist that was read
					// successfully is still dropped as CANCELLED_LOADING if a cancel arrived
					// meanwhile; a cancelled expander from an earlier expand in this instance also
					// counts.
					if (cancelled || (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast is sent, so a
							// receiver can fetch it with getCurrentPlaylist.
							setCurrentPlaylist(pl);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// no playlist was read but we are not cancelled
						Intent broadcast = new Intent();
						broadcast
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// status holds the reason that loadPlaylist recorded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion builds a new playlist from four parallel string-array resources, whose
				// ids come in the intent, and copies folder, description, image URL and author
				// from the current playlist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandingPlaylist = getCurrentPlaylist();
				if (expandingPlaylist != null) {
					Playlist expandedPlaylist = null;
					// The old id is kept so that error broadcasts name the playlist that was being
					// expanded.
					String oldPlaylistId = expandingPlaylist.id;
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this test, and
					// savePlaylist then ends as ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// first check we haven't been cancelled already
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						// we aborted early
						return;
					} else if (expandingPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									expandingPlaylist.id, expandingPlaylist.name);
							if (expander != null) {
								String filenames[] = res
										.getStringArray(filesResId);
								String titles[] = res
										.getStringArray(titlesResId);
								String descriptions[] = res
										.getStringArray(descriptionsResId);
								String trackTypes[] = res
										.getStringArray(trackTypesResId);
								expander.folder = expandingPlaylist.folder;
								expander.description = expandingPlaylist.description;
								expander.imageUrl = expandingPlaylist.imageUrl;
								expander.author = expandingPlaylist.author;
								expandedPlaylist = expander.expand(filenames, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// The expander can be cancelled from onStartCommand or onDestroy while expand
					// runs; its result is then dropped even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told first, then currentPlaylist is replaced, and only
						// then do receivers hear of the expansion.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// The save runs on this same worker thread after the broadcast, so status
						// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					// we can't do anything without a playlist
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist or a missing filename
				// extra ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// we don't actually do anything here (except in
				// onStartCommand)
			}
		}
	}

	/**
	 * onStartCommand runs on the main thread before the intent is queued, so a cancel reaches a
	 * load or expand that is still running instead of waiting behind it; super still queues the
	 * cancel intent, which onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id stops the service even if requests are still queued,
				// which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
