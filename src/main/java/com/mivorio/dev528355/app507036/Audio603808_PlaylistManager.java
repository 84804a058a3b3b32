/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a file or URL,
 * expanding the loaded playlist with tracks from string-array resources, and saving it.
 * onHandleIntent dispatches the LOAD, EXPAND and SAVE actions. Every step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, which readStatus and the
 * isLoadingOrExpanding-style helpers read back. Results go out as local broadcasts through the
 * manager obtained in onCreate. CANCEL is handled on the main thread in onStartCommand, which
 * raises flags that the worker checks after each long step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio603808_PlaylistManager extends IntentService {
	/**
	 * Preferences file and key under which setStatus persists the status name, so static callers
	 * can read the status without a running service instance.
	 */
	private static final String PREFS_FILE_NAME = "com.mivorio.dev528355.app507036.Audio603808.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	private static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio603808.PlaylistManager.action.";
	private static final String ACTION_LOAD   = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_PREFIX = "com.mivorio.dev528355.app507036.Audio603808.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED  = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID  = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, in onStartCommand, so it stays true for the rest of this service
	 * instance and any LOAD or EXPAND still queued behind a CANCEL is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load or save and read from the main thread by onStartCommand and onDestroy
	 * to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the last loaded or expanded playlist outlives the service instance; EXPAND and
	 * SAVE operate on it.
	 */
	private static Playlist loadedPlaylist;

	public Audio603808_PlaylistManager() {
		super("Audio603808_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev528355.app507036.Audio603808.PlaylistManager.";
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so the one-day default in
	 * onHandleIntent applies only to LOAD intents that omit the extra.
	 */
	static Intent createLoadIntent(Context context, String urlOrFile ) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio603808_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, urlOrFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * The time is captured before loading, and age is that time minus the loader's timestamp. With
	 * a max age of 86,400,000 ms and a timestamp 90,000,000 ms old, the status becomes STALE and
	 * null is returned. A timestamp in the future also counts as stale. Only the fresh path reads
	 * the content and notifies AudioService; a cancelled, unfailed load returns null and leaves
	 * the status unchanged.
	 */
	private Playlist loadPlaylist(String urlOrFile, long maxAgeMillisecs) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, urlOrFile);
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if(playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Gets the {@link android.content.SharedPreferences} for this {@code Audio603808_PlaylistManager} that
	 * hold the status of the playlist manager.
	 * @param context A {@link android.content.Context} to get the preferences from.
	 * @return The requested {@link android.content.SharedPreferences}
	 */
	private static SharedPreferences getServicePreferences(ContextWrapper context) {
		return context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = getServicePreferences(context);
		if(preferences != null) {
			if(preferences.contains(STATUS_PREF_KEY)) {
				String statusName = preferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty target, ends as ERROR_SAVING with an error broadcast.
	 * SAVING is set before the write so that onDestroy leaves this loader running.
	 */
	private void savePlaylist(Playlist playlist, String urlOrFilename) {
		if(playlist != null) {
			if(urlOrFilename != null && !"".equals(urlOrFilename)) {
				setStatus(PlaylistStatus.SAVING);
				playlistLoader = new Playlist.PlaylistLoader(playlist);

				if(playlistLoader != null) {
					try {
						playlistLoader.save(this, urlOrFilename);
						setStatus(PlaylistStatus.SAVED);
						sendSavedBroadcast(urlOrFilename);
					}
					catch(IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						sendErrorBroadcast(urlOrFilename, null);
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(urlOrFilename, null);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(urlOrFilename, null);
		}
	}

	/**
	 * Updates the field and the preference together. Because commit writes synchronously,
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		putStatusPreference(STATUS_PREF_KEY, s);
	}

	private void sendSavedBroadcast(String urlOrFilename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, urlOrFilename);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sets the given status value in the service preferences.
	 *
	 * @param key The key under which the {@link PlaylistStatus} value should be saved.
	 * @param status The {@code PlaylistStatus} to set in the service preferences.
	 */
	private void putStatusPreference(String key, PlaylistStatus status) {

		SharedPreferences preferences = getServicePreferences(this);
		if(preferences != null) {
			// We need an Editor object to make preference changes.
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, status.name());

				// Commit the edits!
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers must call setStatus before this, as every caller
	 * here does.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so an in-progress write continues. A
		// running or pending expander is always cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Resources resources;
		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename   = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day, 86,400,000 ms.
				final long   maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24); // One day
				if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Treats the load as cancelled if the service flag is set, if the loader was
					// marked cancelled, or if an expander left over from an earlier EXPAND is
					// cancelled.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if(playlist != null) {
						if(playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored statically before the broadcast goes out, so receivers
							// calling getCurrentPlaylist already see it.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						// Reached when the load returned null without being cancelled. The status
						// extra tells receivers why, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load, expansion or
				// setCurrentPlaylist; otherwise it ends as ERROR_EXPANDING with no filename or id.
				Playlist loaded = Audio603808_PlaylistManager.loadedPlaylist;
				if(loaded != null) {
					String playlistId = loaded.id;
					final String filename;
					boolean saveAfterExpansion = false;

					// Missing extras default to 0, so all four must name string-array resources.
					// Resources.getStringArray throws NotFoundException for an id that does not
					// exist.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// For a null filename, "".equals(null) is false, so the save flag alone
					// enables saving; savePlaylist then reports ERROR_SAVING for the null name.
					if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpansion = true;
					}

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, loaded.id);
						return;
					}
					else {
						if(loaded != null && (resources = getResources()) != null) {
							// The expander starts from the loaded playlist's id and name, and the
							// following lines copy its author, image, description and link, so the
							// expanded playlist keeps that metadata.
							playlistExpander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
							if(playlistExpander != null) {
								String[] urls          = resources.getStringArray(filesResId);
								String[] titles        = resources.getStringArray(titlesResId);
								String[] descriptions  = resources.getStringArray(descriptionsResId);
								String[] trackTypes    = resources.getStringArray(trackTypesId);
								playlistExpander.author = loaded.author;
								playlistExpander.imageUrl = loaded.imageUrl;
								playlistExpander.description = loaded.description;
								playlistExpander.link = loaded.link;
								playlist = playlistExpander.expand(urls, titles, descriptions, trackTypes).build();
							}
							else {
								playlist = null;
							}
						}
					}
					// Cancellation is checked again after expand returns, because onStartCommand
					// can cancel the expander while it runs.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else {
						if(playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist. loadedPlaylist is
							// replaced by the expanded one only below.
							AudioService.onPlaylistExpanded(playlist);
							if(playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcast);
							}
							// When saving follows, the status passes from EXPANDED through SAVING
							// to SAVED or ERROR_SAVING, after the EXPANDED broadcast has already
							// been sent.
							if(saveAfterExpansion) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever playlist is current statically, which may be the loaded or
				// the expanded one.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio603808_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can raise cancellation while onHandleIntent is still busy
		// with an earlier intent.
		String action = intent != null ? intent.getAction() : null;

		if(ACTION_CANCEL.equals(action)) {
			cancelled = true;
			// Let's just flag that we want to cancel the load and see where we are when we check
			if(playlistLoader != null) {
				// The loader is only flagged; the worker notices the change through isCancelled
				// after load returns.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still queued through the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
