/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll it through the static readStatus helpers. A successful load or expansion replaces the
 * static currentPlaylist and notifies AudioService. EXPAND and SAVE work on whatever
 * currentPlaylist holds when they run, so it must be set first, by a load or by
 * setCurrentPlaylist. A CANCEL intent is acted on at once on the main thread in onStartCommand,
 * flagging the running loader or expander that the worker checks afterwards.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio604050_PlaylistManager extends IntentService {

	/**
	 * Last status passed to setStatus; the broadcast builders copy it into EXTRA_STATUS. It is
	 * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared, so once set, every later LOAD in this service instance
	 * reports CANCELLED_LOADING, and every later EXPAND with a current playlist reports
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, and kept in a field so the main thread can mark it
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it is shared by every instance and outlives the service itself.
	 */
	private static com.mivorio.dev528355.app507036.Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	static final String PREF_NAME = "com.mivorio.dev528355.app507036.Audio604050" + ".PlaylistManager";
	static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio604050" + ".PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036." + "PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036." + "PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036." + "PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036."
			+ "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036."
			+ "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036." + "PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036." + "PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036."
			+ "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra"
			+ ".MAX_AGE_MILLISECS";
	static final String KEY_STATUS = "STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public Audio604050_PlaylistManager() {
		super("Audio604050_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String sStatus = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(sStatus);
		}
		return status;
	}

	static boolean isExpanding(android.content.ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(android.content.ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static com.mivorio.dev528355.app507036.Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(com.mivorio.dev528355.app507036.Playlist currentPlaylist) {
		Audio604050_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which lets CANCEL reach a load or
		// expansion already in progress. The CANCEL intent is still passed to super and queued,
		// but onHandleIntent matches no branch for it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is one day (86,400,000 ms); createLoadIntent passes 0, which
				// accepts a playlist of any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after the load returns, because CANCEL can
					// arrive from the main thread while the load is running.
					if (cancelled || loader != null && loader.isCancelled()
							|| playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					// Reached for a null or empty filename; the error broadcast then carries no
					// filename extra when it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static field so a concurrent setCurrentPlaylist cannot
				// swap the playlist partway through expansion.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each id is 0 when its extra is absent; all four must name string-array
					// resources for getStringArray to succeed.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. With the extra true,
					// saveAfterExpanding becomes true, and savePlaylist then rejects the null name
					// and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						// Reported here only; nothing is expanded
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								// The four arrays are handed to expand by position, in the order
								// files, titles, descriptions, track types.
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descsArray = resources.getStringArray(descsResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								expandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descsArray,
										trackTypesArray).build();
							}
						}
					}
					// An expander cancelled from the main thread is reported as cancelled even if
					// build() already produced a playlist, and that playlist is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The service, the broadcast and currentPlaylist all get the expanded
							// playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								broadcastPlaylistExpanded(expandedPlaylist);
							}
							// The save runs on this same worker call after the expanded broadcast,
							// so the status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist, playlistId stays null, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The status is set before anything is checked; a null currentPlaylist or filename
				// ends in ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Returns a playlist only on the FRESH path. STALE, NOT_FOUND and ERROR_LOADING return null
	 * with that status set. A load that was cancelled without failing sets no status here, which
	 * leaves LOADING for the caller to replace with CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before load, so the age is measured from when loading started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;
					// A non-positive max age accepts a playlist of any age
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before the loaded broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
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
	 * Any failure, including a null playlist, a null or empty filename, or an IOException, ends as
	 * ERROR_SAVING with an error broadcast that carries the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Overwrites the loader field, so a later CANCEL marks this saving loader as
			// cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					success = true;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistLoaded(String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded playlist becomes current only here, at the moment receivers are told
			// about it.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status gives receivers the reason, for example STALE or NOT_FOUND from loadPlaylist.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// The status is also persisted so other components can query it via readStatus()
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first so the next broadcast reads the new status.
		status = newStatus;
		putStatusPref(KEY_STATUS, newStatus);
	}

	private void putStatusPref(final String key, final PlaylistStatus status) {
		final android.content.SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the broadcast that
				// follows and readStatus in another component already sees it.
				editor.commit();
			}
		}
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio604050_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast helper uses it and the framework calls onCreate
		// before any intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so a save still in progress is not
		// cancelled; the expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
