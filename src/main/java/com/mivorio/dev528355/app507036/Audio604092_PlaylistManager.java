/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, driven
 * by intents whose action names share one prefix. Each job records its progress as a
 * PlaylistStatus, both in a field and in private SharedPreferences, so the static query helpers
 * can read it from any Context without a service instance. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. A loaded or expanded playlist is kept in a
 * static field, and expand and save work from that field, so a load or setCurrentPlaylist must
 * supply a playlist first. Cancel intents are caught in onStartCommand, which flags the running
 * loader or expander.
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

public class Audio604092_PlaylistManager extends IntentService
{
	/**
	 * Shared by every action and broadcast name below; getActionPrefix returns it so other code
	 * can match these names.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio604092.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The preferences file holds a single string under PREF_KEY_STATUS, the name() of the latest
	 * PlaylistStatus, which readStatus turns back into the enum.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio604092.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives each service instance, which is destroyed once its queue drains; load,
	 * expand, save and setCurrentPlaylist all share it.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Once set by a cancel intent it stays true for this service instance, so every later load or
	 * expand handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	// instances of these are kept so they can be cancelled
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Used to name the worker thread, important only for debugging.
	 */
	public Audio604092_PlaylistManager()
	{
		super("Audio604092_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the playlist from the given file,
	 * regardless of the playlist's age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604092_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so a saved playlist of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	
	
	public static String getActionPrefix() { return ACTION_PREFIX; }		

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and its age is
	 * within the limit; every other path returns null, after setting a status except on cancel.
	 * Example with the one-day default: a timestamp one hour old gives an age of 3,600,000, which
	 * is at most 86,400,000, so FRESH; two days old gives STALE and null. A timestamp in the
	 * future gives a negative age and counts as stale unless the max age is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist p = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load so the time spent loading does not count toward the playlist's
				// age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				// On cancel p stays null and the status keeps whatever the caller set.
				if (!loader.isCancelled() && !loader.hasFailed())
				{				
					long playlistAgeMilliSecs = now - loader.timestamp;
					if (maxAgeMilliSecs <= 0L || (playlistAgeMilliSecs >= 0L && playlistAgeMilliSecs <= maxAgeMilliSecs))
					{
						p = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(p);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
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
		
		return p;
	}

	/**
	 * Returns UNKNOWN when the key has never been written; valueOf throws IllegalArgumentException
	 * if the stored string is not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_KEY_STATUS))
			s = PlaylistStatus.valueOf(sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return s;
	}	

	static void setCurrentPlaylist(Playlist p) { sharedPlaylist = p; }

	static Playlist getCurrentPlaylist() { return sharedPlaylist; }

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast.
	 * Otherwise it saves through a new loader that wraps p. That loader replaces the field, so a
	 * cancel that arrives during the save marks this loader.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if (p == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null)
			{
				return;
			}
			else
			{
				try
				{
					loader.save(this,  filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Keeps the field and preferences in step; commit writes synchronously on the worker thread,
	 * so the status is stored before the next step runs.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		writeStatus(PREF_KEY_STATUS, s);
	}

	/**
	 * Like the two helpers below, it reads preferences rather than the field, so it works from any
	 * ContextWrapper even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{ 
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING); 
	} 

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}		
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before this call, so receivers learn which stage failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents reach this method one at a time in arrival order, so jobs never overlap.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the age limit is one day; createLoadIntent always passes 0.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Cancellation is judged after loadPlaylist returns; the expander check also
					// sees an expander still held from an earlier expand in this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p != null)
					{
						if (p != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so a receiver that calls
							// getCurrentPlaylist gets the new playlist.
							sharedPlaylist = p;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist p = sharedPlaylist;
				if (p == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = p.id;
					// Each id defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an id that is not a resource.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than the empty string; a null
					// filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist e = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else if (p != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The expander is built only from id and name, so the rest of the
								// source playlist's metadata is copied across here.
								expander.description = p.description;
								expander.repeatMode = p.repeatMode;
								expander.author = p.author;
								expander.album = p.album;

								e = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled expander wins even if a playlist was already built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (e != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(e);
						
						if (e != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later save action writes the
							// expanded version.
							sharedPlaylist = e;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, e.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding)
						{
							savePlaylist(e, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
				// missing.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist p = sharedPlaylist;
				savePlaylist(p, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a job that is still
	 * busy on the worker thread. The cancel intent is still passed to super and queued, and later
	 * reaches the empty branch in onHandleIntent. stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent == null) ? "" : intent.getAction();
		if (intent != null && ACTION_CANCEL.equals(action))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader is left running, so a write already in progress is not
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();

		super.onDestroy();
	}
}
