/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intents, and reports each outcome as a local broadcast. Every status
 * change is kept in a field and also committed to private SharedPreferences, so the static status
 * helpers can answer from any component without a service instance. A successful load or expand
 * stores its playlist in a static field that EXPAND and SAVE later read, so EXPAND needs an
 * earlier successful LOAD. CANCEL is handled on the main thread in onStartCommand by setting
 * volatile flags and states that the worker checks after loading or expanding.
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

public class Audio604112_PlaylistManager extends IntentService
{
	public static final String    EXTRA_FILENAME           = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	public static final String    EXTRA_TITLES_RES_ID      = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	public static final String    EXTRA_DESCRIPTIONS_RES_ID= "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String    EXTRA_FILES_RES_ID       = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	public static final String    EXTRA_TRACK_TYPES_RES_ID	= "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
	public static final String    EXTRA_SAVE_AFTER_EXPANDING= "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String    EXTRA_MAX_AGE_MILLISECS  = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String    EXTRA_PLAYLIST_ID		   = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	public static final String    EXTRA_STATUS			   = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio604112.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Shared by every instance in the process; replaced only on a successful LOAD or EXPAND, so a
	 * failed step keeps the previous playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; applies only when a LOAD intent carries no max-age
	 * extra.
	 */
	private final static int DEFAULT_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000; // one day in milliseconds

	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL in onStartCommand and never cleared here, so it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled = false;

	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	// broadcast constants
	public static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio604112.PlaylistManager."; 

	public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

	private LocalBroadcastManager broadcastManager;

	//region Intents

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio604112_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
		// accepted whatever its timestamp.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
	//endregion
	//region Loading, Expanding and Saving Playlists and Status
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if(loader != null)
		{
			try
			{
				// The clock is read before load, so the age is measured from the start of the
				// load, not its end.
				long nowMillis = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled open returns null and leaves the status as the caller set it.
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					playlist = null;

					long ageMillis = nowMillis - loader.timestamp;
					// Example: with maxAge 86,400,000 and a file timestamp 90,000,000 ms in the
					// past, age exceeds the limit and the file is stale; a timestamp in the future
					// gives a negative age and is also stale.
					boolean stale = (maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis));

					// A stale file is never read, so playlist stays null and the caller broadcasts
					// NOT_LOADED carrying STALE.
					if(stale)
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts LOADED.
						AudioService.onPlaylistLoaded(playlist);	// playlist just loaded
					}
				}
				else if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so NOT_LOADED
				// receivers can tell the two apart.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean ok = false;

		if(playlist != null)
		{
			if((filename != null) && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);

				// The save loader replaces the loader field, so a CANCEL during the write marks
				// this loader; onDestroy leaves it alone while status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);

				if(loader != null)
				{
					try
					{
						loader.save(this, filename);
						ok = true;
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename); // notify receivers the playlist was saved
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		// Reached for a null playlist, a null or empty filename, or an IOException; each ends as
		// ERROR_SAVING with an ERROR broadcast carrying the filename.
		if(!ok)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// commit writes synchronously, so readStatus called elsewhere right after sees the new
		// value.
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored name is turned back into the
	 * enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if((settings != null) && settings.contains(STATUS_KEY))
		{
			String name = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}

		return status;
	}
	//endregion
	//region Broadcasts
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();

		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(i);
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();

		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field as it stands when sent, which is why callers always set the
		// status before broadcasting an error.
		i.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	//endregion
	//region Status

	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted status, so it reflects the last step of any instance, even one that
		// has since stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	//endregion
	//region Constructor and Lifecycle

	public Audio604112_PlaylistManager()
	{
		super("Audio604112_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is still pending or running is marked cancelled, unless a save is in
		// progress.
		if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if((expander != null) && (expander.isPending() || expander.isRunning()))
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
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents built by createLoadIntent always carry 0 here, so the one-day default
				// applies only to intents built another way.
				long maxAgeMillis = intent.getLongExtra(Audio604112_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);

				boolean success = false;
				Playlist playlist = null;

				if((filename != null) && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked only after loadPlaylist returns, so a playlist
					// already read is discarded and reported as CANCELLED_LOADING through the
					// ERROR broadcast.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) // ignore completion if we've been cancelled
					{
						if(playlist != null)
						{
							success = true;
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				if(success)
				{
					if(playlist != null)
					{
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// The static is set before the broadcast goes out, so receivers can call
						// getCurrentPlaylist when they get LOADED.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(i);
					}
				}
				else
				{
					// The status here may be STALE, NOT_FOUND or ERROR_LOADING.
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(i);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static, so the source stays fixed even if currentPlaylist is
				// replaced during the expand.
				Playlist sourcePlaylist = currentPlaylist;
				boolean success = false;
				Playlist playlist = null;
				if(sourcePlaylist != null)
				{
					String sourcePlaylistId = sourcePlaylist.id;

					// The four arrays are read by resource id and passed to expand in parallel
					// order: files, titles, descriptions, track types.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(Audio604112_PlaylistManager.EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// An empty filename turns saving off whatever the flag says.
					if(!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(Audio604112_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					playlist = null;
					if(!cancelled)
					{
						if(sourcePlaylist != null)
						{
							Resources resources = getResources();
							if(resources != null)
							{
								//<editor-fold desc="Expand Playlist...">
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
								if(expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// The expanded playlist keeps the source's id and name through
									// the constructor and copies its description, image, author
									// and album.
									expander.description = sourcePlaylist.description;
									expander.imageUrl = sourcePlaylist.imageUrl;
									expander.author = sourcePlaylist.author;
									expander.album = sourcePlaylist.album;

									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
								//</editor-fold>
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}

					// A CANCEL that reaches the expander during expand wins over a built playlist,
					// which is then dropped as CANCELLED_EXPANDING.
					if((expander != null) && expander.isCancelled()) // ignore completion if we've been cancelled
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else 
					{
						if(playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// The expanded playlist is passed here, before currentPlaylist
							// changes.
							AudioService.onPlaylistExpanded(playlist);
							success = true;
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}

					if(success)
					{
						if(playlist != null)
						{
							Intent i = new Intent();

							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(i);
						}

						// Saving follows the EXPANDED broadcast, so receivers see EXPANDED first
						// and then SAVED or ERROR, with the status moving on to SAVING.
						if(saveAfterExpanding)
							savePlaylist(playlist, filename); // this also broadcasts saved event
					}
				}
				else
				{
					// No loaded playlist to expand; the ERROR broadcast then carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// SAVE writes whatever playlist the last successful LOAD or EXPAND left; if there
				// is none, savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;

				String filename = intent.getStringExtra(Audio604112_PlaylistManager.EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();

			if(ACTION_CANCEL.equals(action))
			{
				// Runs on the main thread while the worker may be in the middle of a task; the
				// volatile flag and states let the worker see it when it next checks.
				cancelled = true;

				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(expander != null)
				{
					expander.cancel();
				}

				// Requests that the service stop; onDestroy also cancels any loader or expander
				// that is still pending or running.
				stopSelf();
			}
		}

		// The CANCEL intent still goes through the IntentService queue, and onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	//endregion
}
