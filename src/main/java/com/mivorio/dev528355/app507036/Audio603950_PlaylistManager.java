/*
 * Loads a playlist from a file, expands the current playlist from string-array resources and saves
 * it, reporting each outcome through local broadcasts. onHandleIntent runs on the IntentService
 * worker thread and dispatches on the intent action. Each step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so other components can poll progress through
 * readStatus and the static is… helpers. The playlist produced by a successful load or expand is
 * kept in a static field, which later EXPAND and SAVE intents read. Cancellation arrives through
 * onStartCommand, which sets flags and loader state that the worker checks after loading or
 * expanding.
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

public class Audio603950_PlaylistManager extends IntentService {

	// IntentService can perform, e.g. ACTION_LOAD
	public static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio603950.PlaylistManager.action.LOAD";
	/**
	 * onHandleIntent compares the received action with these strings exactly. CANCEL does its work
	 * in onStartCommand instead.
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio603950.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio603950.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio603950.PlaylistManager.action.CANCEL";

	/**
	 * Carries the playlist file for LOAD, EXPAND and SAVE, and is copied into the result
	 * broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	/**
	 * createLoadIntent sets this to 0, which turns the age check off. When the extra is missing,
	 * onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Extra parameters for ACTION_EXPAND
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Read with a default of 0, so a caller of EXPAND is expected to supply all four array
	 * resource IDs.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the file name extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio603950.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio603950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio603950.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio603950.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev528355.app507036.Audio603950.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";

	/**
	 * The status is stored under STATUS_KEY as the enum's name(), and readStatus parses it back
	 * with valueOf.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio603950.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Mirrors the persisted value. broadcastError and the NOT_LOADED broadcast read this field, so
	 * setStatus has to run before they do.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on every load or save. onStartCommand and onDestroy set its state to CANCELLED, and
	 * the load path checks that through isCancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;  // can be cancelled by another thread
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcast;
	/**
	 * Set in onStartCommand and not reset in this class, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared across service instances. It is written by a successful LOAD or
	 * EXPAND and by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Audio603950_PlaylistManager() {
		super("Audio603950_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String playlistFileName) {
		// Explicit intent for this service. The max age of 0 means the file loads whatever its
		// timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio603950_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the playlist stored in the given file, unless it is older than maxAge
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		// Returns null when the file is stale, missing, failing or cancelled, and the status set
		// here tells these apart. On cancellation the status stays LOADING, and the caller detects
		// the cancellation itself.
		Playlist playlist = null;

		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				long loadTime = System.currentTimeMillis();
				playlistStorage.load(Audio603950_PlaylistManager.this, fileName);
				if (!playlistStorage.isCancelled()) {  // unless cancelled or error
					if (!playlistStorage.hasFailed()) {  // unless cancelled or error
						// loadTime is taken before the load. With a timestamp 1000 ms earlier and
						// maxAge 500, fileAge 1000 > 500 gives STALE. A timestamp in the future
						// gives a negative age, which is also STALE.
						long fileAge = loadTime - playlistStorage.timestamp;
						//noinspection StatementWithEmptyBody
						if (maxAge <= 0) {
							// 0 or less means don't check age of file
						} else if (fileAge < 0 || fileAge > maxAge) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}

						// The contents are read only after the age check passes. AudioService is
						// told before onHandleIntent broadcasts.
						playlist = playlistStorage.read(Audio603950_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch has to come before the IOException catch because
				// FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
		// stored string is not an enum name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio603950_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);  // private so only this app can read it
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		// Matches the ACTION_ and BROADCAST_ constants, but not the EXTRA_ ones, whose strings
		// lack the "Audio603950." segment.
		return "com.mivorio.dev528355.app507036.Audio603950.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name goes straight to ERROR_SAVING and an error
		// broadcast, as does an IOException. Success returns early after the SAVED broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigning the saving loader here while the status is SAVING keeps onDestroy from
			// marking it cancelled.
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (playlistStorage == null) {
				return;
			}
			try {
				playlistStorage.save(Audio603950_PlaylistManager.this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is updated first, then the value is persisted, so an in-process read and
		// readStatus both see the new value.
		writeStatus(STATUS_KEY, status);
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcast.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);  // private so only this app can read it
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, and its boolean result is
				// ignored.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so callers set the status first. Null file name or playlist id
		// arguments are left out of the intent.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		// Reads the persisted status rather than the field, so it reflects the last setStatus of
		// any service instance.
		PlaylistStatus status = readStatus(context);
		expanding = (status == PlaylistStatus.EXPANDING);
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = readStatus(context);
		loading = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return loading;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status = readStatus(context);
		saving = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return saving;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses localBroadcast, which is assigned only here.
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when the status is not SAVING. The expander is
		// cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStorage != null) {
				if (playlistStorage.isPending() || playlistStorage.isRunning()) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day only when the extra is absent. createLoadIntent always
				// supplies 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);  // one day by default
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked first, because a cancelled load also returns null.
					// The cancellation flag of an expander left by an earlier EXPAND counts here
					// too.
					if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intentResult = new Intent();
							intentResult.setAction(BROADCAST_PLAYLIST_LOADED);
							intentResult.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers and later EXPAND or SAVE
							// intents see the new playlist.
							currentPlaylist = playlist;
							intentResult.putExtra(EXTRA_FILENAME, fileName);
							intentResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcast.sendBroadcast(intentResult);
						}
					} else {
						Intent intentResult = new Intent();
						intentResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentResult.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING.
						intentResult.putExtra(EXTRA_STATUS, status.name());
						intentResult.putExtra(EXTRA_FILENAME, fileName);
						localBroadcast.sendBroadcast(intentResult);
					}
				} else {
					// A missing or empty file name never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the shared playlist. If none exists, the result is
				// ERROR_EXPANDING with a null playlist id.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// With no file name extra, !"".equals(null) is true, so the boolean extra
					// decides. savePlaylist then rejects the null name with ERROR_SAVING.
					boolean savePlaylist = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// A cancel that arrived earlier stops the work before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander keeps the source id and title and copies the remaining
							// metadata. expand receives the four arrays in a fixed order.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.album = playlist.album;
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								// expand can be cancelled by another thread
								expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns, because another thread can cancel the expander
					// while it runs.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						// Order: EXPANDED status, AudioService, current playlist, broadcast, then
						// an optional save that moves the status on to SAVING and then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent intentResult = new Intent();
							intentResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentResult.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intentResult.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcast.sendBroadcast(intentResult);
						}
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else  {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. This earlier call also covers the null-playlist
				// path.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent arrives, so a cancel reaches loads and
		// expansions already under way. super still queues the intent, and onHandleIntent then
		// ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStorage != null) {
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
