/*
 * Runs playlist save, load and expand requests on the IntentService worker thread, one intent at a
 * time, and keeps the result in the static currentPlaylist that callers reach through static
 * accessors. The intent action picks the job. CANCEL is acted on in onStartCommand, on the main
 * thread, so it can reach a job already running. Each step records a PlaylistStatus in a volatile
 * field and in private shared preferences, which the static is... helpers poll through readStatus.
 * Outcomes go out as local broadcasts whose actions and extras use the class's string prefixes.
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

public class Audio604068_PlaylistManager extends IntentService {

	public Audio604068_PlaylistManager() {
		super("Audio604068_PlaylistManager");
	}

	/**
	 * Used to build broadcast action names, and handed to callers by getActionPrefix; it holds the
	 * same text as INTENT_PREFIX.
	 */
	private final static String PACKAGE_PREFIX = "com.mivorio.dev528355.app507036.Audio604068.PlaylistManager.";

	/**
	 * Static, so it outlives service instances and is shared with the static accessors; a
	 * successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by a CANCEL intent, so every later LOAD or EXPAND handled by this
	 * instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Reads the same preferences file and key that saveStatusPref writes, and returns UNKNOWN when
	 * the key is absent; valueOf needs the stored text to be an exact enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = ctx.getSharedPreferences("com.mivorio.dev528355.app507036.Audio604068.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(settings
					.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}

	public static String getActionPrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING, as does an
	 * IOException from save; the error broadcast then carries the filename, which may be null. On
	 * success the status becomes SAVED before PLAYLIST_SAVED is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see it; onDestroy leaves it alone while the
			// status is SAVING, so a save is not cut short.
			storage = new Playlist.PlaylistLoader(playlist);
			if (null == storage) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				saved = true;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static private final String INTENT_PREFIX = "com.mivorio.dev528355.app507036.Audio604068.PlaylistManager.";

	// Extras are keyed without the "Audio604068" part used by actions and broadcasts.
	static private final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.";

	/**
	 * The max age of 0 turns off the staleness check, because loadPlaylist applies it only when
	 * maxAgeMillis > 0; without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent ret = new Intent(INTENT_PREFIX + "action.LOAD", null, ctx,
				Audio604068_PlaylistManager.class);
		
		ret.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		ret.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", (long) 0);
		
		return ret;
	}


	/**
	 * Updates the in-memory field and the stored preference together, so readStatus callers and
	 * broadcastError see the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref("STATUS", newStatus);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true iff the playlist manager status read from the system is
	 * "EXPANDING".
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true iff the playlist manager status read from the system is
	 * "LOADING" or "EXPANDING".
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus managerStatus = readStatus(ctx);
		return managerStatus == PlaylistStatus.LOADING
				|| managerStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus managerStatus = readStatus(ctx);

		return managerStatus == PlaylistStatus.SAVING
				|| managerStatus == PlaylistStatus.EXPANDING;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The STATUS extra tells receivers which failure happened, for example ERROR_SAVING or
	 * CANCELLED_EXPANDING; the filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PACKAGE_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onStartCommand runs at once, while a queued intent would wait
		// behind the running job; it flags the loader and the expander so that onHandleIntent's
		// checks see the cancel.
		if (intent != null
				&& (INTENT_PREFIX + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (null != storage) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and it later reaches the empty CANCEL
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A load or expansion that is still running or pending is cancelled when the service is
		// destroyed, but a save is not.
		if (status != PlaylistStatus.SAVING && null != storage
				&& (storage.isRunning() || storage.isPending())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if ((INTENT_PREFIX + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_PREFIX
					+ "extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ((INTENT_PREFIX + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// When the extra is missing the default is 24*60*60*1000 = 86,400,000 ms, that is, one
			// day.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			if (filename != null && !"".equals(filename)) {
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// A playlist that did load is still dropped if any of the three cancel signals is
				// set.
				if (!cancelled && (null==storage 
						|| !storage.isCancelled())
						&& (null==expander
								|| !expander.isCancelled())) {
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_PREFIX
									+ "extra.FILENAME", filename);
							broadcastIntent.putExtra(EXTRA_PREFIX
									+ "extra.PLAYLIST_ID",
									loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when nothing loaded and nothing was cancelled; the STATUS extra
						// carries the reason that loadPlaylist set, such as STALE or NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								EXTRA_PREFIX + "extra.STATUS",
								status.name());
						broadcastIntent.putExtra(
								EXTRA_PREFIX + "extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ((INTENT_PREFIX + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand != null) {
				String playlistId = playlistToExpand.id;
				// Each of the four array ids must be supplied, since 0 is the default and names no
				// resource.
				int filesResId = intent.getIntExtra(
						EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(EXTRA_PREFIX
						+ "extra.FILENAME");
				// An empty filename turns saving off even when the flag is set; a null filename
				// does not, and the later savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false
						: intent.getBooleanExtra(EXTRA_PREFIX
								+ "extra.SAVE_AFTER_EXPANDING", false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
				} else if (playlistToExpand != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field so that CANCEL and onDestroy can reach it during
						// expand; the source playlist's metadata is copied onto it before expand
						// runs.
						expander = new Playlist.PlaylistExpander(
								playlistToExpand.id,
								playlistToExpand.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);
							expander.description = playlistToExpand.description;
							expander.imageUrl = playlistToExpand.imageUrl;
							expander.author = playlistToExpand.author;
							expander.album = playlistToExpand.album;
							expandedPlaylist = expander.expand(files,
									titles,
									descriptions,
									trackTypes).build();
						}
					}
				}

				// The status check stops a second error broadcast when the early cancelled branch
				// above has already sent one.
				if (cancelled || (null != expander && expander.isCancelled())) {
					if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The listener gets the expanded playlist, before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PREFIX
								+ "extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs after the broadcast and after currentPlaylist is replaced, so the
					// status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ((INTENT_PREFIX + "action.CANCEL").equals(action)) {
			// The cancellation logic is in the onStartCommand method
		}
	}

	/**
	 * now is taken before load, so age = now - storage.timestamp. For example, with maxAgeMillis
	 * 86,400,000 and a file stamped 90,000,000 ms ago, the result is STALE and null is returned. A
	 * negative age, meaning a timestamp in the future, also counts as stale. FileNotFoundException
	 * gives NOT_FOUND. If the loader was cancelled without failing, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist ret = null;

		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				final long now = System.currentTimeMillis();
				storage.load(this, fileName);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					final long fileAgeMillis = now - storage.timestamp;
					
					if (maxAgeMillis > 0 && (fileAgeMillis < 0 ||
								fileAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						ret = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the new playlist before onHandleIntent stores it
						// in currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(ret);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * commit writes before returning, so the status is stored by the time setStatus returns on the
	 * worker thread.
	 */
	private void saveStatusPref(String prefName, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev528355.app507036.Audio604068.PlaylistManager", Context.MODE_PRIVATE);
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}

}
