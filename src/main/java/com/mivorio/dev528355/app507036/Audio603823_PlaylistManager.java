/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as an in-process local broadcast. Progress is kept both in a
 * volatile field and under the key "STATUS" in a private shared-preferences file, so other
 * components can query it through the static readStatus helpers without binding to the service.
 * The last loaded or expanded playlist sits in a static field shared across service instances: an
 * expand reads it, so a load or setCurrentPlaylist must come first, and a save writes whatever it
 * holds. Cancel intents are caught in onStartCommand on the main thread, which flags the running
 * loader or expander while the worker thread is still busy.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio603823_PlaylistManager extends IntentService {
	// ///////////////////////////////////////////////////////////////////////////
	// Constants
	// ///////////////////////////////////////////////////////////////////////////

	private static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio603823.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio603823.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio603823.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio603823.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio603823.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio603823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio603823.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio603823.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = "com.mivorio.dev528355.app507036.Audio603823.PlaylistManager.broadcast.ERROR";

	// ///////////////////////////////////////////////////////////////////////////
	// Extra data included in intents
	// ///////////////////////////////////////////////////////////////////////////
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// ///////////////////////////////////////////////////////////////////////////
	// Shared prefs
	// ///////////////////////////////////////////////////////////////////////////
	private static final String PREF_FILENAME = "com.mivorio.dev528355.app507036.Audio603823.PlaylistManager";

	/**
	 * Every action and broadcast constant starts with this prefix (the prefs name plus a dot, e.g.
	 * "...Audio603823.PlaylistManager." before "action.LOAD"), but the extra keys do not, because
	 * they lack the Audio603823 segment.
	 */
	public static String getActionPrefix() {
		return PREF_FILENAME + ".";
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Fields
	// ////////////////////////////////////////////////////////////////////////////
	// Local broadcast manager
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/** Set to true if the PlaylistManager is cancelled */
	private volatile boolean cancelled;

	/** Loader used for loading and saving playlist files */
	private volatile Playlist.PlaylistLoader loader;

	/** Expander used for expanding playlists from resources */
	private volatile Playlist.PlaylistExpander expander;

	/** Playlist that was last loaded or expanded */
	private static Playlist currentPlaylist;

	/** Status of loading, expanding or saving the playlist */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Backed by a static field, so the value outlives any single service instance within the
	 * process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Static Helpers
	// ////////////////////////////////////////////////////////////////////////////
	static PlaylistStatus readStatus(ContextWrapper context) {
		// With no stored "STATUS" key the result is UNKNOWN; a stored name that matches no
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PREF_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The default passed here is never used, because contains was checked first.
				final String statusName = prefs.getString("STATUS", status.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * These checks read the persisted value, so they reflect the last setStatus call made by any
	 * instance, not just a live one.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, unlike the 24-hour default used
	 * when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String prefsFilename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio603823_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, prefsFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio603823_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio603823_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, so every broadcast this service sends stays inside the app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any load or expansion that is still in progress
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			// While status is SAVING the loader belongs to a save in progress, so only a load is
			// marked cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored, with no status change and no broadcast.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename check so that ERROR_LOADING below replaces it.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 24 hours
			final long validDuration = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// broadcastError leaves out a null filename, so for a null name the error broadcast
			// carries only the status.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// loadPlaylist stores its own status (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
			// returns null on any failure.
			final Playlist playlist = loadPlaylist(filename, validDuration);

			// If interrupted or cancelled, abandon processing
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}

			else if (playlist != null) {
				// Notify all listeners that the playlist has been loaded
				if (playlist != null) {
					final Intent b = new Intent();
					b.setAction(BROADCAST_PLAYLIST_LOADED);
					b.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is updated before the broadcast, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					// Extras to be included in intent
					b.putExtra(EXTRA_FILENAME, filename);
					b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(b);
				}
			} else {
				// Notify all listeners that the playlist could not be loaded
				final Intent b = new Intent();
				b.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				b.addCategory(Intent.CATEGORY_DEFAULT);
				// Extras to be included in intent
				b.putExtra(EXTRA_STATUS, status.name());
				b.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(b);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;

			String playlistId = null;

			// A local snapshot keeps the expansion working on one playlist even if the static
			// field is replaced meanwhile.
			final Playlist currPlaylist = currentPlaylist;
			if (currPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else {
				playlistId = currPlaylist.id;
			}

			// Read the id of the resources that contain the track data
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
					0);
			int trackTypesId = intent
					.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			// Check if the playlist should be saved after expanding it
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, because "" does not equal null; savePlaylist then
			// rejects it with ERROR_SAVING.
			final boolean mustSave = (!"".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Expand the playlist
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currPlaylist.id);
				return;
			} else if (currPlaylist != null) {
				final Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(currPlaylist.id,
							currPlaylist.title);
					if (expander != null) {
						String[] fileTracks = res.getStringArray(filesId);
						String[] titleTracks = res.getStringArray(titlesId);
						String[] descTracks = res
								.getStringArray(descriptionsId);
						String[] typeTracks = res
								.getStringArray(trackTypesId);

						// Playlist-level metadata is copied from the current playlist, so the
						// expanded playlist keeps its author, image, album and genre.
						expander.author = currPlaylist.author;
						expander.imageUrl = currPlaylist.imageUrl;
						expander.album = currPlaylist.album;
						expander.genre = currPlaylist.genre;

						playlist = expander.expand(fileTracks, titleTracks, descTracks, typeTracks).build();
					}
				}
			}

			// If interrupted or cancelled, abandon processing
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (playlist != null) {
				// Successfully expanded
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is told before the broadcast and before the static field is
				// replaced.
				AudioService.onPlaylistExpanded(playlist);

				// Notify all listeners that the playlist has been expanded
				if (playlist != null) {
					final Intent b = new Intent();
					b.setAction(BROADCAST_PLAYLIST_EXPANDED);
					b.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					// Extras to be included in intent
					b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(b);
				}

				// Save playlist
				if (mustSave) {
					// Runs after the EXPANDED broadcast; savePlaylist then overwrites the status
					// with SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the static field holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread even while onHandleIntent is busy on the worker, which is
		// what lets a cancel reach a load or expansion in progress. The cancel intent is still
		// handed to super, so it is queued and later ignored by onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Cancel any running load or expansion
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
	 * Save a playlist to a file.
	 * 
	 * @param playlist
	 *            - The playlist to be saved.
	 * @param filename
	 *            - The filename to use when saving the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Either precondition failing stores ERROR_SAVING and broadcasts an error in place of
		// SAVED.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field now holds a save; onDestroy relies on status SAVING to leave it
		// uncancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		try {
			if (loader != null) {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify all listeners that the playlist has been saved
				broadcastSaved(filename);
			}
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * Load a playlist from a file.
	 * 
	 * @param filename
	 *            - The file to load the playlist from
	 * @param maxAge
	 *            - Maximum age in milliseconds; 0 or less accepts any age
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// A fresh loader per load means cancelled or failed state from earlier work does not carry
		// over.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing status, which leaves LOADING in
				// place for onHandleIntent's cancel branch to replace.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: now 1,000,000 and timestamp 900,000 give age 100,000, which is well
				// under 86,400,000, so the file is accepted; a timestamp later than now gives a
				// negative age, which counts as stale whenever maxAge > 0.
				final long age = now - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Got the playlist, so return
				final Playlist playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void broadcastSaved(String filename) {
		final Intent b = new Intent();
		b.setAction(BROADCAST_PLAYLIST_SAVED);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		// Extras to be included in intent
		b.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(b);
	}

	/**
	 * The status extra comes from the field, so callers set the status before calling this; null
	 * filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent b = new Intent();
		b.setAction(BROADCAST_ERROR);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		// Extras to be included in intent
		b.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			b.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(b);
	}

	/**
	 * commit writes synchronously on the calling thread, so once this returns readStatus sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREF_FILENAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
}
