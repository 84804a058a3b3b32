/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD reads a file
 * through a PlaylistLoader and checks its age, EXPAND builds a new playlist from four string-array
 * resources plus the current playlist's metadata, and SAVE writes the current playlist to a file.
 * The current playlist sits in a static field shared by every instance, so an expand or save works
 * on whatever the last load or expand stored. Every status change goes through setStatus, which
 * keeps the field and a shared-preferences copy in step. CANCEL is acted on in onStartCommand on
 * the main thread by setting flags that the running work checks.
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

/**
 * Runs each intent one at a time on a worker thread, while onStartCommand runs on the main thread.
 * Status is also written to shared preferences so other components can read it through
 * readStatus().
 */
public class Audio603879_PlaylistManager extends IntentService {
	/**
	 * Every action name starts with this prefix, which getActionPrefix exposes to callers.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev528355.app507036.Audio603879.PlaylistManager.";
	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	/**
	 * Extra keys use their own prefix, separate from the action prefix.
	 */
	public static final String EXTRA_BASE = "com.mivorio.dev528355.app507036.PlaylistManager";
	public static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	// category added to every broadcast sent by this service
	public static final String CATEGORY = "android.intent.category.DEFAULT";

	/**
	 * Static, so the playlist outlives a single service instance and can be read through
	 * getCurrentPlaylist while no intent is running.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent works on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent, and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate, and every broadcast helper relies on that having run.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio603879_PlaylistManager() {
		super("Audio603879_PlaylistManager");
	}


	/**
	 * A max age of 0 means a load started by this intent never ends as STALE; without this extra,
	 * onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio603879_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Loads a playlist from a file.
	 * <p/>
	 * If {@code maxAgeMilliseconds} &le; {@code 0}, the {@link PlaylistStatus#STALE STALE} state will never be set.
	 *
	 * @return The loaded playlist or {@code null} if it is stale, missing or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING here; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or file unreadable
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// get the last modified date and calculate the age
					long age = now - loader.timestamp;
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						// the state is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// the state is fresh
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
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
	 * Reads the persisted copy, so any component with a ContextWrapper can see the last status
	 * even when the service is not running, and gets UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name and the "STATUS" key must match those used by saveStatus and
		// setStatus.
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev528355.app507036.Audio603879.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio603879_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty file name fails at once with ERROR_SAVING and an error broadcast,
		// without touching storage.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				// Returning here skips the error status and broadcast that follow the catch.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Updates both the field, which broadcasts read, and the persisted copy, which readStatus()
	 * reads.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(CATEGORY);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously, so the stored status is up to date before the caller goes on.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev528355.app507036.Audio603879.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; the file name
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(CATEGORY);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// broadcaster for sending notification about state change
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop a load that is still running, unless the playlist is being saved
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// stop an expansion that is still running
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age is 24 × 3600 × 1000 = 86,400,000 ms.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);  // default = 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// The flag, the loader and the expander are all checked, so a cancel from
					// onStartCommand is reported even if the load finished.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// a cancel takes precedence over a loaded playlist
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(CATEGORY);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(CATEGORY);
						// The playlist is stored before the broadcast so receivers that call
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copying the static reference keeps this branch on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist current = currentPlaylist;
				final Playlist expanded;
				final String playlistId;
				if (current == null) {
					playlistId = null;
					expanded = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = current.id;
					final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off, but a null name with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveInBackground = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current == null) {
						expanded = null;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.name);
							if (expander == null) {
								expanded = null;
							} else {
								final String[] filenames = resources.getStringArray(filenamesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the current playlist's id, name and
								// metadata and takes its tracks from the four resource arrays.
								expander.description = current.description;
								expander.imageUrl = current.imageUrl;
								expander.author = current.author;
								expander.album = current.album;
								expanded = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						} else {
							expanded = null;
						}
					}
					// The cancel check comes first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even when nothing was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// When saving follows, savePlaylist moves the status on to SAVED or
						// ERROR_SAVING, so EXPANDED is not the final stored status.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(CATEGORY);
							setCurrentPlaylist(expanded);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(broadcast);
						}

						if (saveInBackground) {
							savePlaylist(expanded, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, and a null current playlist ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// an earlier intent is still being handled; the CANCEL intent itself does nothing when it
		// later reaches onHandleIntent.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The service is asked to stop once the cancel flags are set.
				stopSelf();
			}
		}
		// The super call queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
