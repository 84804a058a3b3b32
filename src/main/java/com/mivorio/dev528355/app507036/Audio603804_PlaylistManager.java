/*
 * Loads, expands and saves one playlist on the service's worker thread. It writes each step's
 * status to shared preferences and reports results through local broadcasts. onStartCommand
 * catches CANCEL on the calling thread: it sets the cancel flag and cancels the active loader and
 * expander. Every intent then goes to onHandleIntent, which picks a branch by action. The static
 * current playlist is set by a successful load or expand, and read by expand and save. So EXPAND
 * and SAVE only work after a playlist is in memory. The static status readers let other components
 * query progress without binding.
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

public class Audio603804_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.mivorio.dev528355.app507036";
	private static final String CLASS_NAME = PACKAGE_NAME + ".Audio603804";
    private static final String PREFS_NAME_PREFIX = "com.mivorio.dev528355.app507036.Audio603804.PlaylistManager";

	/**
	 * Action and broadcast names use this class-based prefix, while extras use the package-based
	 * one, so the two families of strings never overlap.
	 */
	public static String getActionPrefix() {
		return CLASS_NAME + ".PlaylistManager.";
	}
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =  PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	public static final String STATUS_KEY = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a LOAD intent carries no
	 * max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist
	 * callers for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	public Audio603804_PlaylistManager() {
		super("Audio603804_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {

		Intent load = new Intent(ACTION_LOAD, null, context, Audio603804_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		load.putExtra(EXTRA_MAX_AGE, 0L);

		return load;
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled; each case except
	 * cancellation records its own status. On success it also hands the playlist to AudioService
	 * before returning.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try  {
				// Time is taken before load, so age is measured from the start of the load, not
				// its end.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled())
				{
					if(!loader.hasFailed())
					{
						// Example: timestamp two hours old and maxAge 86,400,000 gives age
						// 7,200,000, which is fresh. A timestamp in the future gives a negative
						// age, which counts as stale.
						long age = now - loader.timestamp;
						if(maxAge > 0)
						{
							if (age < 0 || age > maxAge) {
								setStatus(PlaylistStatus.STALE);
								return pl;
							}
						}
						pl = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
 		return pl;
	}

	private void setStatus(PlaylistStatus statusVal) {
		status = statusVal;
		// Every status change is persisted so readStatus in other components sees it.
		saveStatus(STATUS_KEY, statusVal);
	}

	/**
	 * Returns UNKNOWN when nothing was stored. A stored string that is not an enum constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			if(prefs.contains(STATUS_KEY)) {
				String statusStr = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}

		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus stat = readStatus(cw);

		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus stat = readStatus(cw);

		return stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus stat = readStatus(cw);

		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	private void saveStatus(String key, PlaylistStatus statusVal) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, statusVal.name());
				// commit writes synchronously, so the status is on disk before the next step runs.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader field holds the save loader created by savePlaylist, so it is
		// left alone; otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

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

				// LOADING is recorded before the filename is checked, so a bad request briefly
				// shows LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				// Load playlist from file

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);


				if(filename != null && !"".equals(filename)) {

					Playlist pl = loadPlaylist(filename, maxAge);

					// A cancelled expander from earlier in this instance also sends the load down
					// the cancelled path below.
					if(!cancelled && (loader==null || !loader.isCancelled()))
					{
						if((expander==null || !expander.isCancelled()))
						{
							if (pl != null) {
							    if (pl != null) {
									Intent loaded = new Intent();
									loaded.setAction(BROADCAST_PLAYLIST_LOADED);
									loaded.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = pl;
									loaded.putExtra(EXTRA_FILENAME, filename);
									loaded.putExtra(EXTRA_PLAYLIST_ID, pl.id);

									broadcastManager.sendBroadcast(loaded);
								}
							}
							else
							{
								// The status extra tells receivers why, e.g. STALE, NOT_FOUND or
								// ERROR_LOADING as set in loadPlaylist.
								Intent notLoaded = new Intent();
								notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								notLoaded.putExtra(EXTRA_STATUS, status.name());
								notLoaded.putExtra(EXTRA_FILENAME, filename);
								broadcastManager.sendBroadcast(notLoaded);
							}
							return;
						}
					}
					// Reached only when a cancel check above failed.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// A null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				boolean savePlaylist = false;
				String filename = null;

				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				Playlist plx = null;

				if (pl != null) {
					String plId = pl.id;

					// Missing ids default to 0, so the caller must supply all four string-array
					// resource ids for getStringArray to succeed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this check; savePlaylist later rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Cancellation is checked once before expansion starts; a cancel during
					// expansion is caught by the expander check below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else {
						if (pl != null) {

							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(pl.id, pl.title);
								if (expander != null) {
									String[] filenames = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypeVals = res.getStringArray(trackTypesResId);
									// The expanded playlist keeps the source playlist's metadata
									// and takes its tracks from the four arrays.
									expander.author = pl.author;
									expander.album = pl.album;
									expander.imageUrl = pl.imageUrl;
									expander.genre = pl.genre;
									plx = expander.expand(filenames, titles, descriptions, trackTypeVals).build();
								}
							}
						}
					}

					// Cancellation wins over a result, even if expand returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else if (plx != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(plx);

						if (plx != null) {
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers calling getCurrentPlaylist see it.
							currentPlaylist = plx;
							expanded.putExtra(EXTRA_PLAYLIST_ID, plx.id);
							broadcastManager.sendBroadcast(expanded);
						}

						// Saving happens after the expanded broadcast; its success or failure is
						// reported by a separate broadcast.
						if (savePlaylist) {
							savePlaylist(plx, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or filename ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Replaces the loader field with one wrapping the playlist, so a later CANCEL or onDestroy
	 * acts on this loader. Any missing input or IOException falls through to ERROR_SAVING with an
	 * error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saved);
	}

	/**
	 * The status extra holds the status set just before the call, so receivers can tell which
	 * stage failed; filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String plId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (plId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, plId);
		}
		broadcastManager.sendBroadcast(error);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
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

}
