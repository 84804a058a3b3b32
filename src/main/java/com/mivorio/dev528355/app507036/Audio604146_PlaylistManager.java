/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other classes read and replace through
 * getCurrentPlaylist and setCurrentPlaylist. Each step records a PlaylistStatus both in an
 * instance field and in shared preferences, so components can poll progress through the static
 * readStatus helpers without binding to the service. Results go out as local broadcasts that carry
 * the filename, the playlist id or the status name. A cancel request sets flags from
 * onStartCommand, and the worker checks them after a load or expand returns. Expanding works on
 * the playlist left by an earlier load, and can chain a save.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio604146_PlaylistManager extends IntentService {
	/**
	 * Preferences file and key that hold the last status as an enum name string; readStatus and
	 * putStatus both depend on them.
	 */
	private static final String PLAYLIST_STATUS_PREFS_NAME = "com.mivorio.dev528355.app507036.Audio604146.PlaylistManager";
	private static final String PLAYLIST_STATUS_KEY = "STATUS";
	private static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio604146.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.extra.";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Default used when an expand intent lacks any of the four resource-array extras.
	 */
	private static final int NO_RES_ID = 0;
	/**
	 * Static, so the playlist outlives a single service instance for as long as the process lives,
	 * and other classes can read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy write these fields on the main thread, while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio604146_PlaylistManager() {
		super("Audio604146_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when the key is absent; otherwise the stored string must be a PlaylistStatus
	 * name, because valueOf is applied to it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PLAYLIST_STATUS_KEY)) {
				savedStatus = PlaylistStatus.valueOf(sp.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return savedStatus;
	}

	/**
	 * These checks read the persisted status, so any component with a context can call them
	 * whether or not the service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);
		return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);
		return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 fails the maxAgeMillis > 0 guard in loadPlaylist, so any saved timestamp is
	 * accepted; without this extra the one-day default applies.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604146_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio604146_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, because savePlaylist reuses this field and an
		// in-progress save should not be marked cancelled; the expander is cancelled in every
		// state.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here, before queuing, because onHandleIntent processes intents in
			// sequence and would only see a queued cancel after the current load or expand
			// finished.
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
		// Hands the intent to IntentService for queuing; a cancel intent then reaches
		// onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Status is set before the filename is checked, so an empty or missing filename moves
			// straight from LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 ms is 24 hours, used when the intent omits a max age.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent bcIntent = new Intent();
					bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra(EXTRA_STATUS, status.name());
					bcIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bcIntent);
				} else if (playlist != null) {
					// success: broadcast a local intent to indicate that the playlist has been loaded
					Intent bcIntent = new Intent();
					bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced only on a successful load.
					currentPlaylist = playlist;
					bcIntent.putExtra(EXTRA_FILENAME, filename);
					bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				String playlistId = playlist.id;
				final int FILES_RES_ID = NO_RES_ID;
				final int TITLES_RES_ID = NO_RES_ID;
				final int DESCRIPTIONS_RES_ID = NO_RES_ID;
				final int TRACK_TYPES_RES_ID = NO_RES_ID;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, FILES_RES_ID);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, TITLES_RES_ID);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, DESCRIPTIONS_RES_ID);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, TRACK_TYPES_RES_ID);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving, but a null one does not: with a null filename
				// and the extra true, savePlaylist(expanded, null) runs and reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false : (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? true : false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field so a cancel arriving mid-expand can reach it; it
						// takes the current playlist's metadata, and expand receives four parallel
						// string arrays read from resources.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.album = playlist.album;
							expander.description = playlist.description;
							expandedPlaylist = expander.expand(fileNames, titles, descriptions, playlistTrackTypes).build();
						}
					}
				}
				// Cancellation is tested before the null result, so a cancelled expand reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if ((expander != null && expander.isCancelled()) != false) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					// AudioService is told before currentPlaylist is replaced and the broadcast
					// goes out.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						// success: broadcast a local intent to indicate that the playlist has been expanded
						Intent bcIntent = new Intent();
						bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(bcIntent);
					}
					// The save runs on the same worker thread, moving status from EXPANDED to
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; a null playlist or filename ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation handled in onStartCommand()
			;
		}
	}

	/**
	 * Returns null for every outcome except success, setting a status first, except on
	 * cancellation, where status stays LOADING and the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before load so that time spent loading does not add to the computed
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long age = now - loader.timestamp;
				// With maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds the
				// limit and the result is STALE; a timestamp later than now gives a negative age,
				// which is also STALE.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					Playlist playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist here, before the caller stores it and
					// broadcasts.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return null;
	}

	/**
	 * Any invalid argument, or an IOException from save, falls through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field supplies the status name for broadcasts; the preference copy serves the static
	 * readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PLAYLIST_STATUS_KEY, status);
	}

	/**
	 * Sends the current status name, so callers set the status first; a null filename or id is
	 * left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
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

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the worker thread, so readStatus sees the new value once this
	 * returns.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
