/*
 * Runs playlist work for the app as a queued background service: loading a playlist from a file,
 * building an expanded playlist from string-array resources, and saving a playlist to a file. Each
 * request comes in as an Intent with one of the ACTION_ constants, and onHandleIntent handles the
 * requests one at a time on the worker thread. Progress is written to SharedPreferences as a
 * PlaylistStatus, so static helpers can query it from other components. Results go out as local
 * broadcasts. The last loaded or expanded playlist is kept in a static field that every caller
 * shares.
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

public class Audio604052_PlaylistManager
	extends IntentService
{
	/**
	 * Used in two ways: as the start of every action and broadcast name, and, with its trailing
	 * dot removed, as the name of the SharedPreferences file that holds the status.
	 */
	private static final String PREFIX = "com.mivorio.dev528355.app507036.Audio604052.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.extra.";
	/**
	 * Lets receivers build the broadcast action names, which are this prefix plus "broadcast." and
	 * a suffix such as "PLAYLIST_LOADED" or "ERROR".
	 */
	public static String getActionPrefix() { return PREFIX; }

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Set in onCreate, so it is ready before any intent is handled; broadcasts stay inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, which is why it is
	 * volatile; nothing here resets it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio604052_PlaylistManager()
	{
		super("Audio604052_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a saved playlist of any age
	 * is accepted; the one-day default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604052_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
	}

	/**
	 * Keeps the in-memory field, which goes into broadcast extras, and the persisted copy, which
	 * the static is* helpers read, in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus("STATUS", status);
	}

	/**
	 * Sends the current status name so receivers can tell which kind of failure or cancellation
	 * happened; the filename and the id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
		// With no stored key the result is UNKNOWN; a stored string is mapped back with valueOf,
		// so it has to match an enum constant name.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is on disk before the worker
				// moves to its next step.
				editor.commit();
			}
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
	 * These checks read the persisted status rather than the instance field, so they work from any
	 * component without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is running the loader is left alone, so an in-progress write is not marked
		// cancelled; a pending or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
	 * running loader or expander at once instead of waiting behind the work it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and it reaches the empty CANCEL branch
		// in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Any of the three cancellation signals overrides whatever status loadPlaylist
					// set, for example FRESH becomes CANCELLED_LOADING, and no playlist is
					// published.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent intentResponse = new Intent();
								intentResponse.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
								intentResponse.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								intentResponse.putExtra(EXTRA_FILENAME, filename);
								intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcaster.sendBroadcast(intentResponse);
							}
						}
						else
						{
							// A null result without cancellation means loadPlaylist set STALE,
							// NOT_FOUND or ERROR_LOADING; that status travels in EXTRA_STATUS so
							// receivers know why.
							Intent intentResponse = new Intent();
							intentResponse.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
							intentResponse.addCategory(Intent.CATEGORY_DEFAULT);

							intentResponse.putExtra(EXTRA_STATUS, status.name());
							intentResponse.putExtra(EXTRA_FILENAME, filename);

							broadcaster.sendBroadcast(intentResponse);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;

				// This local hides the static field; expanding needs an already loaded playlist.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String currentPlaylistId = null;
				if (currentPlaylist != null)
					currentPlaylistId = currentPlaylist.id;

				boolean savePlaylist = false;

				Playlist expandedPlaylist = null;

				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so the save flag is still read, and
				// savePlaylist later rejects the null name with ERROR_SAVING.
				if (!"".equals(filename))
					savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled)
				{
					expandedPlaylist = null;
					// Clearing the expander makes the later else-if skip, so a cancel seen here
					// sends only one error broadcast.
					expander = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				}
				else
				{
					Resources res = null;
					String[] trackFiles = null;
					String[] trackTitles = null;
					String[] trackDescriptions = null;
					String[] trackTypes = null;

					if (currentPlaylist != null)
						res = getResources();
					if (res != null)
					{
						// The expander starts from the current playlist's id and title and copies
						// its metadata, then builds tracks from the four resource arrays.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null)
						{
							trackFiles = res.getStringArray(filesResId);
							trackTitles = res.getStringArray(titlesResId);
							trackDescriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);

							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.author = currentPlaylist.author;
							expander.album = currentPlaylist.album;

							expandedPlaylist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}

				if (!cancelled && (expander == null || !expander.isCancelled()))
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the broadcast goes out and before the shared
						// playlist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent intentResponse = new Intent();
							intentResponse.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
							intentResponse.addCategory(Intent.CATEGORY_DEFAULT);

							Audio604052_PlaylistManager.currentPlaylist = expandedPlaylist;

							intentResponse.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcaster.sendBroadcast(intentResponse);
						}

						// When saving follows, the status goes from EXPANDED to SAVING, then to
						// SAVED or ERROR_SAVING.
						if (savePlaylist)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else if (expander != null)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist checks its arguments itself; a missing playlist or filename ends in
				// ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the load succeeds and is fresh enough; otherwise it returns
	 * null and records why in the status. A cancelled load leaves the status unchanged, and the
	 * caller then sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		PlaylistStatus errStatus = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the age is measured from the start of the request.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;

					// Example: maxAge 86400000 and a timestamp 90000000 ms before now gives an age
					// over the limit, so the status becomes STALE. A timestamp in the future gives
					// a negative age, which is also STALE unless maxAge is 0 or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						// Create a new playlist from the loader
						playlist = loader.read(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					errStatus = PlaylistStatus.ERROR_LOADING;
			}
			catch (final FileNotFoundException ex)
			{
				errStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (final IOException ex)
			{
				ex.printStackTrace();
				errStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (errStatus != null)
				setStatus(errStatus);
		}

		return playlist;
	}

	/**
	 * Any failure, including a null playlist or an empty filename, ends in ERROR_SAVING and an
	 * error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean ok = true;

		if (playlist == null || filename == null || "".equals(filename))
			ok = false;
		if (ok)
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the shared loader field, so a cancel or onDestroy during the write sees
			// this save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					ok = true;
				}
				catch (final IOException ex)
				{
					ex.printStackTrace();
					ok = false;
				}
			}
		}
		if (!ok)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
