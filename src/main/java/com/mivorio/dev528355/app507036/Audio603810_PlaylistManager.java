/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intents, and reports each outcome through local broadcasts. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences under
 * KEY_STATUS, so other components can poll it through readStatus and the isX helpers without a
 * service instance. Loading goes through a PlaylistLoader and can reject a file older than a
 * maximum age. Expansion builds a new playlist from the static currentPlaylist plus four
 * string-array resources, then optionally saves it. CANCEL is acted on in onStartCommand, which
 * sets the cancelled flag and cancels any loader or expander.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev528355.app507036.Playlist.PlaylistExpander;
import com.mivorio.dev528355.app507036.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio603810_PlaylistManager extends IntentService {
	/**
	 * Creates the service; the worker thread is named after it.
	 */
	public Audio603810_PlaylistManager() {
		super("Audio603810_PlaylistManager");
	}

	/// <summary>
	/// Used to send messages back to the activity
	/// </summary>
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread; broadcastError and the not-loaded broadcast
	 * report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PACKAGE_NAME = "com.mivorio.dev528355.app507036.Audio603810";
	/**
	 * Replaced on every load and save, so a cancel reaches only the most recent loader.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only in onStartCommand; once set, a later LOAD on this instance reports
	 * CANCELLED_LOADING and a later EXPAND with a current playlist reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	// currently-loaded playlist
	private static Playlist currentPlaylist = null;

	static final String ACTION_LOAD   = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE   = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";

	static final String EXTRA_FILENAME                   = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS          = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID               = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID              = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID         = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";

	static final String BROADCAST_PLAYLIST_LOADED     = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED   = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED      = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR               = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";

	static final String KEY_STATUS = "STATUS";
	/**
	 * Fallback for getString in readStatus.
	 */
	static final String VALUE_UNKNOWN = PlaylistStatus.UNKNOWN.name();

	static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";

	/**
	 * Every ACTION_ and BROADCAST_ constant begins with this prefix.
	 */
	public static String getActionPrefix() {
		return Audio603810_PlaylistManager.PACKAGE_NAME + ".PlaylistManager.";
	}

	/**
	 * Reads the persisted status rather than the instance field, so it answers from any context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, unlike the 24-hour default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio603810_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences(Audio603810_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(Audio603810_PlaylistManager.KEY_STATUS)) {
				String status = settings.getString(Audio603810_PlaylistManager.KEY_STATUS, Audio603810_PlaylistManager.VALUE_UNKNOWN);
				// saveStatus stores value.name(), which valueOf maps back to the constant; a
				// stored string matching no constant would throw IllegalArgumentException here.
				ps = PlaylistStatus.valueOf(status);
			}
		}

		return ps;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * The field is set first, then persisted with a synchronous commit, so readStatus sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(Audio603810_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null on cancellation, loader error, stale file, missing file or I/O failure. The
	 * stale, not-found, error and IOException paths set a status here; the cancelled path
	 * leaves LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					// loading was cancelled -- return null playlist
				}
				else if (loader.hasFailed()) {
					// an error occurred during processing -- return null playlist
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// now is taken before load, so age counts from the start of the call. With
					// maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds it and
					// the result is STALE; a timestamp in the future gives a negative age and is
					// also stale.
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs)) {
						// playlist is too old, do not load it (return null playlist)
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// The playlist is read only after the age check passes.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent assigns currentPlaylist and
					// broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;
	}

	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, null filename or empty filename skips the save and falls through to the
		// error path.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		// Reached on rejected input or an IOException; setStatus runs first because broadcastError
		// reports the status field.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the field, so callers set the error status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcasts the Intent to receivers in this app.
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);

		// Broadcasts the Intent to receivers in this app.
		broadcaster.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		// super.onCreate starts the worker thread; broadcaster is assigned before any intent is
		// delivered to onHandleIntent.
		super.onCreate();

		// local broadcaster for status messages
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// if a playlist loader is active, set flag to make it stop and exit ASAP
		if (status != PlaylistStatus.SAVING) {
			// The outer check leaves the loader alone while status is SAVING, so destruction does
			// not cancel a save in progress.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				// loader delegate is active (either loading or saving); set its state to CANCELLED
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// cancel playlist expansion
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADS a playlist from a file
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Absent extra means 86,400,000 ms; createLoadIntent always supplies 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default to 24 hours

				// Status goes from LOADING straight to ERROR_LOADING; the error broadcast carries
				// the null or empty filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins over the result: even a successfully read playlist is
					// dropped and not made current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// process was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p != null) {
						if (p != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = p;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);

							// Broadcasts the Intent to receivers in this app.
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else {
						// playlist not found, too old, or failed to load
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Normally STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist; if
						// read returned null the status is FRESH.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						// Broadcasts the Intent to receivers in this app.
						broadcaster.sendBroadcast(broadcast);
					}
				}
				return;
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPANDS current playlist with tracks from resource arrays
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so save can be true; savePlaylist
				// then rejects the name and reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Works from a snapshot, so a concurrent setCurrentPlaylist does not change the
				// source during expansion.
				Playlist origPlaylist = currentPlaylist;
				if (origPlaylist == null) {
					// no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist p = null;

				if (cancelled) {
					// we were cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist != null ? origPlaylist.id : null);
					return;
				}
				else if (origPlaylist != null) {
					Resources rsrc = getResources();

					if (rsrc != null) {
						// The expanded playlist keeps the original id and name, and its title,
						// author, description and image URL are copied over below.
						expander = new PlaylistExpander(origPlaylist.id, origPlaylist.name);
						if (expander != null) {
							String[] files        = rsrc.getStringArray(filesResID);
							String[] titles       = rsrc.getStringArray(titlesResID);
							String[] descriptions = rsrc.getStringArray(descriptionsResID);
							String[] trackTypeNames      = rsrc.getStringArray(trackTypesResID);

							expander.title = origPlaylist.title;
							expander.author = origPlaylist.author;
							expander.description = origPlaylist.description;
							expander.imageUrl = origPlaylist.imageUrl;
							// The four arrays are handed over side by side; a resource ID left at
							// the default 0 reaches getStringArray as is.
							p = expander.expand(files, titles, descriptions, trackTypeNames).build();
						}
					}
				}

				// Checked after expand returns, so a cancel during expansion discards p even if it
				// was built.
				if (expander != null && expander.isCancelled()) {
					// process was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist != null ? origPlaylist.id : null);
				}
				else if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service receives the expanded playlist; currentPlaylist switches to
					// it just after.
					AudioService.onPlaylistExpanded(p);
					if (p != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);

						// Broadcasts the Intent to receivers in this app.
						broadcaster.sendBroadcast(broadcast);
					}
					// Runs after the EXPANDED broadcast; if the save fails, that broadcast has
					// already gone out and status ends as ERROR_SAVING.
					if (save) {
						// save the playlist
						savePlaylist(p, filename);
					}
				}
				else {
					// playlist expansion failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylist != null ? origPlaylist.id : null);
				}

				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself once its input checks pass.
				setStatus(PlaylistStatus.SAVING);

				// SAVES current playlist to a file
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can flag a job that onHandleIntent is still running. The
		// CANCEL intent is still queued through super and later ignored by onHandleIntent.
		// stopSelf with no start ID stops the service, and onDestroy then cancels again.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
