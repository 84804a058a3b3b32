/*
 * An IntentService that loads a playlist file, builds an expanded playlist from resource string
 * arrays, and saves a playlist to a file, reporting each outcome through local broadcasts. Load,
 * expand and save intents run one at a time on the IntentService worker thread via onHandleIntent.
 * The cancel action is caught earlier in onStartCommand on the main thread, where it sets a flag
 * and cancels whichever loader or expander is active. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can check progress through the static
 * readers. The last loaded or expanded playlist lives in a static field that the expand and save
 * actions read.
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

public class Audio604079_PlaylistManager extends IntentService
{
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev528355.app507036.Audio604079.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio604079.PlaylistManager.";
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String KEY_STATUS = "STATUS";
		private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
		private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
		private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
		private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Shared across service instances: written by the loaded and expanded broadcasts and by
	 * setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by the cancel action; load checks it after loading finishes, and expand checks it
	 * before expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the file is accepted whatever its
	 * timestamp; without this extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604079_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio604079_PlaylistManager()
	{
		super("Audio604079_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is writing a file during SAVING is left alone; only a pending or running
		// load is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning()))
		{
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours, the default limit on the file's age.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((fileName != null) && (!("".equals(fileName))))
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Cancellation wins even when a playlist was read: the result is dropped and
					// an error carrying CANCELLED_LOADING is sent instead.
					if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						if (playlist != null)
						{
							broadcastPlaylistLoaded(playlist, fileName);
						}
						else
						{
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					// Filename not supplied.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio604079_PlaylistManager.currentPlaylist;
				if (playlist != null)
				{
					// Kept before expansion so the error broadcasts below can still name the
					// playlist.
					String playlistId = playlist.id;
					// A missing id defaults to 0, which getStringArray cannot resolve, so callers
					// must supply all four arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes the empty-string test here; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// A cancel that arrives before expansion starts returns here without creating
					// an expander.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								String[] fileArray = resources.getStringArray(filesResId);
								String[] titleArray = resources.getStringArray(titlesResId);
								String[] descriptionArray = resources.getStringArray(descriptionsResId);
								String[] trackTypeArray = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = this.expander;
								expander.author = playlist.author;
								this.expander.imageUrl = playlist.imageUrl;
								this.expander.album = playlist.album;
								this.expander.genre = playlist.genre;
								expandedPlaylist = this.expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
							}
						}
					}
					// A cancel that lands during expand discards whatever expand produced.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first; the broadcast then replaces
							// currentPlaylist with the expanded one.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							broadcastPlaylistExpanded(expandedPlaylist);
							if (saveAfterExpanding)
							{
								// The save runs on the same worker thread, so the EXPANDED status
								// is then overwritten by SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if it is null, or the filename is null or
				// empty, savePlaylist reports ERROR_SAVING.
				Playlist playlist = Audio604079_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a long
	 * load or expand is still running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			if (fileLoader != null)
			{
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still handed to super and queued; in onHandleIntent it matches the
		// cancel branch, which does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Keeping the status in shared preferences lets readStatus see it from any ContextWrapper
		// without a reference to this service.
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so a readStatus that follows sees the new value.
				prefsEditor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;
		if ((playlist != null) && (filename != null && !("".equals(filename))))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileLoader lets onDestroy recognise this loader and skip it while the
			// status is SAVING.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null)
			{
				try
				{
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					error = true;
					e.printStackTrace();
				}
			}
		}
		else
		{
			// Null playlist or missing filename: nothing is written and the error path below runs.
			error = true;
		}
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that no longer matches a
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(KEY_STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the playlist only when the file is fresh, and leaves one of FRESH, STALE,
	 * ERROR_LOADING or NOT_FOUND as the status. With a one-day limit, a file stamped an hour
	 * before ts gives fileAge 3600000, which is within 86400000, so it is FRESH. A file two days
	 * old, or one stamped after ts (negative age), is STALE unless maxAgeMilliSecs is 0 or less.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null)
		{
			try
			{
				// The age is measured from when loading began, not from when it ended.
				long ts = System.currentTimeMillis();
				fileLoader.load(this, fileName);
				// A cancelled file leaves the status at LOADING and returns null.
				if ((!fileLoader.isCancelled()) && (fileLoader.hasFailed() == false))
				{
					long fileAge = ts - fileLoader.timestamp;
					if (maxAgeMilliSecs <= 0 || ((fileAge >= 0) && (fileAge <= maxAgeMilliSecs)))
					{
						// The playlist is read only after the age check passes, so a stale file is
						// never parsed.
						playlist = fileLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (fileLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Besides announcing the load, this makes the playlist current for later expand and save
	 * actions.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The status name travels with every error; the filename and playlist id are added only when
	 * known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
