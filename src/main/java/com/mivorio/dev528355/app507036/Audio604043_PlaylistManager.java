/*
 * Runs playlist work on a background worker thread. It loads a playlist from a file and checks the
 * file's age, expands the current playlist into a new one from four string-array resources, and
 * saves a playlist to a file. Each outcome goes out as a local broadcast, and each step records a
 * PlaylistStatus in shared preferences, which other components query through readStatus and the
 * is… helpers. The last loaded or expanded playlist lives in a static field shared with callers.
 * Cancellation arrives through onStartCommand, which flags the running loader or expander and the
 * cancelled field for the worker to notice.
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

public class Audio604043_PlaylistManager extends IntentService {
	/**
	 * With its trailing dot removed, this names the preferences file holding the status. It also
	 * prefixes every broadcast action, and getActionPrefix exposes it so receivers can match those
	 * actions.
	 */
	private static final String KEY_PREFIX = "com.mivorio.dev528355.app507036.Audio604043.PlaylistManager.";
	private static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio604043.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio604043.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio604043.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio604043.PlaylistManager.action.CANCEL";
	/**
	 * The extra keys use a shorter prefix than the actions, so senders and receivers must use
	 * these constants rather than building keys from KEY_PREFIX.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";

	private static final String KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
	 * mirrors the value persisted by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and never cleared here, so it stays true for the
	 * rest of this service instance. Any load or expand intent still queued behind the cancel also
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so it outlives individual service instances. Load and expand set it before
	 * broadcasting; expand and save read it.
	 */
	private static Playlist currentPlaylist;

	public Audio604043_PlaylistManager() {
		super(Audio604043_PlaylistManager.class.getSimpleName());
	}

	public static String getActionPrefix() {
		return KEY_PREFIX;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string is always an enum name
	 * written by saveStatus, so valueOf can map it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must use the same file name as saveStatus, or reads would never see the written status.
		SharedPreferences prefs = context.getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is accepted whatever its
	 * timestamp. Without this extra, the default of one day would apply.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604043_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field is reused by savePlaylist, so a save in progress is not cancelled here.
		// Only a pending or running load is.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent joins the queue. Cancelling
		// must happen here because onHandleIntent would only see the cancel after the current work
		// finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours; it applies only when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);

					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so receivers can fetch
							// it with getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							resultIntent.putExtra(EXTRA_FILENAME, fileName);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
					} else {
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND
						// or ERROR_LOADING.
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String loadedPlaylistId = playlist.id;

					// Every id must be supplied. A missing one reads as 0, which is not a valid
					// resource, and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test. If the flag is set, savePlaylist then
					// rejects the null name and reports ERROR_SAVING.
					boolean save = !"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							// Kept in the field so onStartCommand or onDestroy can cancel it while
							// expand is running.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null) {
								// Do the expansion
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = this.expander;
								// The id and title go in through the constructor. The remaining
								// metadata is copied here so the expanded playlist keeps the
								// original's author, image, description and album.
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.album = playlist.album;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is tested first, so it overrides a successfully built playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}

						// Saving runs only after the EXPANDED broadcast. The status then moves on
						// to SAVING and ends as SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded or expanded, this is null and savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Load a playlist from the given file.
	 * 
	 * @param fileName
	 *            name of the file to load
	 * @param permittedAgeOfFile
	 *            maximum difference between current time and the file's
	 *            timestamp; zero or less disables the check.
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String fileName, long permittedAgeOfFile) {
		Playlist result = null;

		// Assigned to the field before load starts so a cancel intent can reach it mid-load.
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// Captured before loading, so the time the load takes does not add to the file's
				// measured age.
				long now = System.currentTimeMillis();

				loader.load(this, fileName);

				// Skip if the loader was cancelled or failed.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long difference = now - loader.timestamp;
					// Check age of file if we're given one
					if (permittedAgeOfFile <= 0 || (difference >= 0 && difference <= permittedAgeOfFile)) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Save the given playlist to a file and set the status.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// Stays true if the playlist or file name is missing or if the save throws. Both paths end
		// with ERROR_SAVING and an error broadcast.
		boolean error = true; // until proven otherwise

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field; onDestroy checks for the SAVING status so it leaves this
			// save alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// Only happens if something is out-and-out wrong with our
				// program
				return;
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The status is kept in memory and persisted with a synchronous commit, so readStatus callers
	 * see it before any broadcast sent after this call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * The broadcast carries the current status, so callers must call setStatus first for receivers
	 * to tell the kind of error apart.
	 */
	private void broadcastError(String fileName, String loadedPlaylistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			resultIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (loadedPlaylistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
		}
		
		broadcastManager.sendBroadcast(resultIntent);
	}
}
