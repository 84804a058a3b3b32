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
 * IntentService runs queued intents one at a time on one worker thread. ACTION_CANCEL is also
 * acted on in onStartCommand on the main thread, so it can reach the job that is already running.
 * Status is mirrored to shared prefs so the static getters can read it without binding to the
 * service.
 */
public class Audio603898_PlaylistManager extends IntentService
{
	private static final String CLASS_NAME = "Audio603898_PlaylistManager";

	private static final String PACKAGE_NAME = "com.mivorio.dev528355.app507036"; // used as prefix for intent actions

	// Name part of the actions, broadcasts and shared prefs.
	private static final String SERVICE_NAME = "Audio603898.PlaylistManager";

	// Name part of the extras.
	private static final String EXTRA_NAME = "PlaylistManager";

	// Name of the shared prefs.
	private static final String PREFS_NAME = PACKAGE_NAME + "." + SERVICE_NAME;


	/**
	 * Returns the prefix of the actions and broadcasts.
	 */
	public static String getActionPrefix()
	{
		// For example, "com.mivorio.dev528355.app507036.Audio603898.PlaylistManager." with a
		// trailing dot, so an action or broadcast suffix can be appended directly.
		return PACKAGE_NAME + "." + SERVICE_NAME + ".";
	}

	/**
	 * Preference keys
	 */
	private interface PREF_KEYS
	{
		String STATUS = "STATUS";
	}

	// ======================================================================
	// Values for extras and actions

	// Actions/Intents/Filters
	public static final String ACTION_EXPAND =
			PACKAGE_NAME + "." + SERVICE_NAME + ".action.EXPAND";
	public static final String ACTION_SAVE =
			PACKAGE_NAME +  "." + SERVICE_NAME + ".action.SAVE";
	public static final String ACTION_LOAD =
			PACKAGE_NAME +  "." + SERVICE_NAME + ".action.LOAD";
	public static final String ACTION_CANCEL =
			PACKAGE_NAME +  "." + SERVICE_NAME + ".action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
			PACKAGE_NAME +  "." + SERVICE_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PACKAGE_NAME +  "." + SERVICE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			PACKAGE_NAME +  "." + SERVICE_NAME + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			PACKAGE_NAME +  "." + SERVICE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR =
			PACKAGE_NAME +  "." + SERVICE_NAME + ".broadcast.ERROR";

	// extra data
	public static final String EXTRA_FILENAME =
			PACKAGE_NAME + "." + EXTRA_NAME +  ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = 
			PACKAGE_NAME + "." + EXTRA_NAME +  ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
			PACKAGE_NAME + "." + EXTRA_NAME +  ".extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = 
			PACKAGE_NAME + "." + EXTRA_NAME +  ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			PACKAGE_NAME + "." + EXTRA_NAME +  ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			PACKAGE_NAME + "." + EXTRA_NAME +  ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			PACKAGE_NAME + "." + EXTRA_NAME +  ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			PACKAGE_NAME + "." + EXTRA_NAME +  ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			PACKAGE_NAME + "." + EXTRA_NAME +  ".extra.MAX_AGE_MILLISECS";

	// Playlist that is currently loaded/expanded.
	private static Playlist currentPlaylist;

	// The expander that we're currently using, if any.
	private volatile Playlist.PlaylistExpander expander;

	// The loader that we're currently using, if any.
	private volatile Playlist.PlaylistLoader loader;

	// The current status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// True if cancelled via the ACTION_CANCEL intent.
	private volatile boolean cancelled;

	// For sending local broadcasts.
	private android.support.v4.content.LocalBroadcastManager broadcastManager;


	/**
	 * Creates an intent for loading a file.  This should be passed to ContextWrapper.startService() to initiate the loading.
	 *
	 * @param context The context used to build the intent.
	 * @param file_name The local file name of the serialized playlist
	 * @return The intent to start loading.
	 */
	static Intent createLoadIntent(Context context, String file_name)
	{
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio603898_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, file_name);
		// A max age of 0 makes loadPlaylist accept a saved playlist of any age. Leaving this extra
		// out makes onHandleIntent fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	/**
	 * Returns the current status.
	 *
	 * @return The status
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// The same prefs name is used by saveStatusPref, so both sides see
		// the same file.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null &&
		    prefs.contains(PREF_KEYS.STATUS))
		{
			// The stored string must be a PlaylistStatus constant name, because valueOf throws for
			// anything else; setStatus only ever writes status.name().
			result = PlaylistStatus.valueOf(prefs.getString(PREF_KEYS.STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
	/**
	 * Returns true if the playlist manager is loading or expanding.
	 *
	 * @param context Used to get shared prefs.
	 * @return True if it's loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return 	status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the playlist manager is expanding.
	 *
	 * @param context Used to get shared prefs.
	 * @return True if it's expanding.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return 	status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the playlist manager is saving or expanding.
	 *
	 * @param context Used to get shared prefs.
	 * @return True if it's saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return 	status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the current Playlist.
	 *
	 * @return The current Playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Replaces the current Playlist.
	 *
	 * @param playlist The new playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}



	/**
	 * Creates the IntentService; its worker thread is named after this class.
	 */
	public Audio603898_PlaylistManager()
	{
		super(CLASS_NAME);
	}
	
	@Override 
	public void onCreate()
	{
		super.onCreate();

		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Signal the loader to stop.
		if (this.status != PlaylistStatus.SAVING &&
			this.loader != null &&
		    (this.loader.isPending() ||
				this.loader.isRunning()))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Signal the expander to stop it.
		if (this.expander != null &&
		    (this.expander.isPending() ||
				this.expander.isRunning()))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// First, deal with a ACTION_CANCEL right away.
		if (intent != null &&
		    ACTION_CANCEL.equals(intent.getAction()))
		{
			// The flag is volatile and read by onHandleIntent on the worker thread. It is set
			// before stopSelf so that job sees it.
			this.cancelled = true;

			// Signal the loader to stop.
			if (this.loader != null)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			// Signal the expander to stop it.
			if (this.expander != null)
			{
				 this.expander.cancel();
			}

			// Stop this IntentService.
			stopSelf();
		}

		// The cancel intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sets the status both in member variable 'status' and in the Shared Prefs.
	 *
	 * @param status The new status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds EXTRA_STATUS in broadcasts; the prefs copy is what getStatus reads.
		this.status = status;

		saveStatusPref(PREF_KEYS.STATUS, status);
	}

	/**
	 * Saves a status to shared prefs.
	 *
	 * @param key The pref key.
	 * @param status The status to save.
	 */
	private void saveStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call right after this returns the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Expands the current Playlist, if it isn't already expanded, and broadcasts the result.
	 *
	 * @param intent ACTION_EXPAND intent.
	 */
	private void onExpand(Intent intent)
	{
		// EXPANDING is written first, so isExpanding reports true for the whole run, including the
		// early failure path below.
		setStatus(PlaylistStatus.EXPANDING);

		// Get the current Playlist.
		Playlist playlist = getCurrentPlaylist();

		if (playlist == null)
		{
			// Nothing to expand.
			setStatus(PlaylistStatus.ERROR_EXPANDING);

			broadcastError(null, null);
			return;
		}

		// Kickoff the expanding.
		Playlist expandedPlaylist = null;

		String playlistId = null;

		if (playlist != null)
		{
			playlistId = playlist.id;
		}

		// Get the intent data.
		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		String fileName = intent.getStringExtra(EXTRA_FILENAME);

		// A null file name passes this test; savePlaylist then rejects it and reports
		// ERROR_SAVING.
		boolean saveAfterExpanding = !"".equals(fileName) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		// A cancel that arrived before expansion began skips the resource reads and expand()
		// entirely.
		if (this.cancelled)
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);

			broadcastError(null, playlistId);
			return;
		}
		else
		{
			if (playlist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

					if (this.expander != null)
					{
						// Get the data arrays from the resources.
						String files [] = resources.getStringArray(filesResId);
						String titles [] = resources.getStringArray(titlesResId);
						String descriptions [] = resources.getStringArray(descriptionsResId);
						String trackTypes [] = resources.getStringArray(trackTypesResId);

						this.expander.folder = playlist.folder;
						this.expander.description = playlist.description;
						this.expander.source = playlist.source;
						this.expander.imageUrl = playlist.imageUrl;

						expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
		}

		// Cancellation during expand() takes precedence over any playlist the expander returned.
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

				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(intent.CATEGORY_DEFAULT);
					// Receivers of the broadcast get the expanded playlist from
					// getCurrentPlaylist().
					setCurrentPlaylist(expandedPlaylist);

					broadcast.putExtra(EXTRA_PLAYLIST_ID, (expandedPlaylist.id));

					this.broadcastManager.sendBroadcast(broadcast);
				}

				if (saveAfterExpanding)
				{
					savePlaylist(expandedPlaylist, fileName);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, playlistId);
			}
		}
	}

	/**
	 * Saves a playlist to the specified file.
	 *
	 * @param playlist The playlist to save.
	 * @param file_name The name of the file.
	 */
	private void savePlaylist(Playlist playlist, String file_name)
	{
		// Save the playlist to the file.
		boolean broadcast = false;
		if (playlist != null &&
		    file_name != null && !"".equals(file_name))
		{
			setStatus(PlaylistStatus.SAVING);

			// Kept in the field so a cancel can reach it. onDestroy leaves it alone while status
			// is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, file_name);

					setStatus(PlaylistStatus.SAVED);

					broadcast = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Every failure ends in ERROR_SAVING plus an error broadcast carrying the file name: a
		// null playlist, a null or empty name, or an IOException.
		if (broadcast)
		{
			broadcastSaved(file_name);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
		
			broadcastError(file_name, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Load the specified playlist.
				setStatus(PlaylistStatus.LOADING);

				// Get the intent data.
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, applies only when the
				// extra is absent; createLoadIntent always sets 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				Playlist loadedPlaylist = null;

				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(fileName, null);
					return;
				}
				else
				{
					loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
				}

				if (this.cancelled ||
					    (this.loader != null && this.loader.isCancelled()) ||
					    (this.expander != null && this.expander.isCancelled()))
				{
					// The cancelled flag is checked first because it's possible that loadPlaylist()
					// completed normally even though we're being cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(fileName, null);
				}
				else
				{
					if (loadedPlaylist != null)
					{
						onLoaded(fileName, loadedPlaylist);
					}
					else
					{
						// EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(intent.CATEGORY_DEFAULT);

						broadcast.putExtra(EXTRA_STATUS, (status.name()));
						broadcast.putExtra(EXTRA_FILENAME, (fileName));

						this.broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				onExpand(intent);
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Save the current playlist to file.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Loads a Playlist from the specified file.
	 *
	 * @param file_name The file name.
	 * @param max_age_millis The maximum age of the saved playlist; 0 or less accepts any age.
	 *
	 * @return The loaded Playlist.
	 */
	private Playlist loadPlaylist(String file_name, long max_age_millis)
	{
		Playlist result = null;

		// create the loader
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null)
		{
			try
			{
				// The clock is read before the load. Age = now - saved timestamp; with max age
				// 86,400,000 and a file saved 90,000,000 ms ago, the playlist is STALE.
				long modifiedTimeMillis = System.currentTimeMillis();

				this.loader.load(this, file_name);

				if (this.loader.isCancelled() || this.loader.hasFailed())
				{
					// Loading was cancelled or failed.
					if (this.loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					long playlistAge = modifiedTimeMillis - this.loader.timestamp;

					// A negative age means the saved timestamp is in the future; it is treated as
					// stale too.
					if (max_age_millis > 0 &&
					    (playlistAge < 0 || playlistAge > max_age_millis))
					{
						// Too old, so we'll need to make a new one
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Use this playlist.
						result = this.loader.read(this);

						setStatus(PlaylistStatus.FRESH);

						// Always hand the loaded playlist to the audio service.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Handles the loaded playlist before broadcasting it.
	 * Empty, incomplete, cancelled, and old playlists should
	 * have already been handled by the time this is called.
	 *
	 * @param fileName The file name of the serialized playlist
	 * @param result The result of the loading operation.
	 */
	private void onLoaded(String fileName, Playlist result)
	{
		if (result != null)
		{
			// Report success.
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// Save for subsequent load attempts.
			setCurrentPlaylist(result);

			broadcast.putExtra(EXTRA_FILENAME, (fileName));
			broadcast.putExtra(EXTRA_PLAYLIST_ID, (result.id));

			this.broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * Sends a result broadcast after saving a playlist to a file.
	 *
	 * @param file_name The file name.
	 */
	private void broadcastSaved(String file_name)
	{
			// Report success.
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			broadcast.putExtra(EXTRA_FILENAME, (file_name));

			this.broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcasts an error result.
	 * @param file_name The name of the file being saved, null when expanding.
	 * @param playlist_id The Id of the playlist being expanded, null when saving.
	 */
	private void broadcastError(String file_name, String playlist_id)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// This reads the status field, so callers set the error status before calling.
		broadcast.putExtra(EXTRA_STATUS, (status.name()));

		if (file_name != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, (file_name));
		}

		if (playlist_id != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, (playlist_id));
		}

		this.broadcastManager.sendBroadcast(broadcast);
	}


}
