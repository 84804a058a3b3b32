/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * with local broadcasts and a status stored in SharedPreferences. onHandleIntent picks a branch
 * from the Intent action and calls loadPlaylist, expandPlaylist or savePlaylist. Each status
 * change goes through setStatus, which updates the volatile field and the preference that
 * readStatus and the is* helpers read. The static currentPlaylist holds the last loaded or
 * expanded result, so SAVE and EXPAND requests work on whatever an earlier request left there.
 * onStartCommand handles cancellation on the main thread by flagging the loader and expander that
 * the worker later checks.
 */
package com.mivorio.dev528355.app507036;

import static com.mivorio.dev528355.app507036.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio604030_PlaylistManager extends IntentService {

	// Broadcast Intent actions
	public static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev528355.app507036.Audio604030.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev528355.app507036.Audio604030.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev528355.app507036.Audio604030.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev528355.app507036.Audio604030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String PLAYLIST_ERROR_ACTION = "com.mivorio.dev528355.app507036.Audio604030.PlaylistManager.broadcast.ERROR";

	// Constants for SharedPrefs
	private static final String STATUS_TAG = "STATUS";

	// Constants for use in Intent action Strings
	private static final String EXTRA_NS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.";

	private static final String ACTION_NS = "com.mivorio.dev528355.app507036.Audio604030.PlaylistManager.action.";
	public static final String ACTION_LOAD_PLAYLIST = ACTION_NS + "LOAD";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_NS + "SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_NS + "EXPAND";

	public static final String ACTION_CANCEL = ACTION_NS + "CANCEL";

	// Constants for use with Intent Extras
	public static final String EXTRA_FILENAME = EXTRA_NS + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NS + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NS + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_NS + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_NS + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_NS + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_NS + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NS + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NS + "TRACK_TYPES_RES_ID";

	/**
	 * Static, so it is shared by every instance of the service; LOAD and EXPAND replace it only on
	 * success, while SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by onStartCommand on the main thread; the worker checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio604030_PlaylistManager() {
		super("Audio604030_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here so that it exists before any intent reaches onHandleIntent or a broadcast
		// helper.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't cancel the Loader if we're saving
		if (this.status != SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// This is run in a background thread
	// It is used to Load, Expand or Save Playlists
	@Override
	protected void onHandleIntent(Intent intent) {
		Resources res;
		String filename;

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				final long maxAge;
				final Playlist playlist;

				setStatus(LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms (24 h) when the extra is absent; createLoadIntent passes
				// 0, which turns off the staleness check in loadPlaylist.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

				// if no filename or empty filename then no point in continuing
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}


				playlist = loadPlaylist(filename, maxAge);

				// if cancelled (here, in the loader or in the expander) then we don't want to broadcast completion
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				// loadPlaylist has left ERROR_LOADING, STALE or NOT_FOUND in status, and the
				// broadcast carries that name so receivers can tell a stale file from a missing
				// one.
				if (playlist == null) {
					// previous method should already have set an error status
					Intent notloadedIntent = new Intent();
					notloadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notloadedIntent.putExtra(EXTRA_STATUS, status.name());
					notloadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notloadedIntent);
					return;
				}

				// Else Broadcast
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so a receiver calling
					// getCurrentPlaylist sees the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}

			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);

				// If nothing has been loaded, currentPlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				setStatus(EXPANDING);

				Playlist playlist = currentPlaylist;

				// Only do this if playlist isn't null
				if (playlist != null) {

					String soid = playlist.id;

					// Callers must supply all four ids, because a missing extra reaches
					// Resources.getStringArray as 0, and Resources rejects that id with
					// NotFoundException.
					int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes the empty-string test, so a request with the flag but
					// no filename expands, then gets ERROR_SAVING from savePlaylist.
					boolean saveAfterExpanding =
							(!"".equals(filename))
									&&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// check if cancelled before we start
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					}

					res = getResources();

					Playlist expanded = null;
					if (playlist != null && res != null) {
						expanded = expandPlaylist(playlist, res, fileRes, titleRes, descRes, typesRes);
					}

					// check if cancelled after expanding
					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						sendErrorBroadcast(null, soid);
						return;
					}

					if (expanded != null) {
						setStatus(EXPANDED);

						// AudioService is told before the broadcast, so it already has the
						// expanded playlist when receivers react.
						AudioService.onPlaylistExpanded(expanded);

						// Broadcast completion
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						sendErrorBroadcast(null, soid);
					}

				} else {
					// No playlist has been loaded or set yet, so there is nothing to expand and no
					// id to report.
					setStatus(ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Don't need to do anything here as onStartCommand does cancelling
				// We get here because the Service was started with an intent
			}
		}
	}

	// Cancels Loader and Expander when previously started Service receives ACTION_CANCEL Intent
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect even while the worker is still busy with an earlier intent; super then queues it,
		// which is why onHandleIntent also sees ACTION_CANCEL.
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
	 * A max age of 0 makes loadPlaylist accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
				context, Audio604030_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}


	// Returns null if the playlist is missing, stale, cancelled or could not be read
	private Playlist loadPlaylist(String filename, long playlistMaxAge) {

		Playlist playlist = null;

		// Kept in the field rather than a local so that onStartCommand and onDestroy can cancel
		// this load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;

		try {
			// Taken before the load, so the age is measured from when the request began.
			long now = System.currentTimeMillis();

			loader.load(this, filename);

			if (loader.isCancelled()) return playlist;
			if (loader.hasFailed()) {
				setStatus(ERROR_LOADING);
				return playlist;
			}

			long ageMillis = now - loader.timestamp;
			// Example: maxAge 86400000 and a timestamp 90000000 ms before now give ageMillis
			// 90000000, which is STALE; a timestamp in the future gives a negative age and is also
			// STALE; maxAge 0 or less skips the check.
			if (playlistMaxAge > 0 && (ageMillis < 0 || ageMillis > playlistMaxAge)) {
				setStatus(STALE);
				return playlist;
			}

			playlist = loader.read(this);

			setStatus(FRESH);

			// Only a fresh, successfully read playlist reaches AudioService.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			setStatus(NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_LOADING);
		}

		return playlist;
	}


	// Uses current playlist to create an expanded version
	// and returns a reference to the expanded version
	private Playlist expandPlaylist(
			Playlist playlist,
			Resources res,
			int fileRes, int titleRes, int descRes, int typesRes) {

		Playlist newPlaylist = null;

		// Create Expander for expanding the Playlist
		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

		if (expander != null) {

			final String[] files = res.getStringArray(fileRes);
			final String[] titles = res.getStringArray(titleRes);
			final String[] descriptions = res.getStringArray(descRes);
			final String[] typeStrs = res.getStringArray(typesRes);

			// Give the Expander the Playlist items to be expanded
			expander.description = playlist.description;
			expander.imageUrl = playlist.imageUrl;
			expander.author = playlist.author;
			expander.album = playlist.album;

			newPlaylist = expander.expand(files, titles, descriptions, typeStrs).build();
		}

		return newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename and an empty filename all end here with ERROR_SAVING
		// and an error broadcast carrying the filename.
		if (playlist == null
				|| filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}

		setStatus(SAVING);

		// Replaces the loader field; because status is SAVING, onDestroy leaves this loader alone.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) return;

		try {
			loader.save(this, filename);
			setStatus(SAVED);
			sendSavedBroadcast(filename);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Setting the field and the preference together keeps the in-process status and the status
	 * seen through readStatus the same.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPref(STATUS_TAG, newStatus);
	}

	/**
	 * The status name is read from the field, so setStatus must be called before this method for
	 * the broadcast to report the right outcome.
	 */
	private void sendErrorBroadcast(String filename, String soid) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(PLAYLIST_ERROR_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (soid != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, soid);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void sendSavedBroadcast(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(PLAYLIST_SAVED_ACTION);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}


	private void writeStatusPref(String tag, PlaylistStatus newStatus) {

		// The file name must match the one in readStatus.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app507036.Audio604030.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor prefsEditor = prefs.edit();

			// Discard gracefully if something went horribly wrong
			if (prefsEditor != null) {

				prefsEditor.putString(tag, newStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows, and a receiver calling readStatus sees the new value.
				prefsEditor.commit();

			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {

		String tag = STATUS_TAG;

		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

		// The file name must match the one in writeStatusPref.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev528355.app507036.Audio604030.PlaylistManager", Context.MODE_PRIVATE);

		// With no stored status, for example before any request has run, UNKNOWN is returned.
		if ((prefs != null) && (prefs.contains(tag))) {

			String statusName = prefs.getString(tag, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			returnStatus = PlaylistStatus.valueOf(statusName);
		}

		return returnStatus;

	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}

	/**
	 * The prefix starts every action and broadcast constant here, but not the extras, whose
	 * namespace lacks the Audio604030 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev528355.app507036.Audio604030.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that later SAVE and EXPAND requests act on.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

}
