/*
 * Loads, expands and saves a Playlist on an IntentService worker thread. Each outcome is reported
 * through a local broadcast and recorded as a status string in private SharedPreferences, so other
 * components can poll it through readStatus. LOAD reads a file with a PlaylistLoader, rejects it
 * if it is too old, and on success keeps it in the static currentPlaylist. EXPAND builds a new
 * playlist from the current one plus four string-array resources, then may save it. SAVE writes
 * currentPlaylist to a file. A cancel request arrives in onStartCommand on the main thread and
 * sets volatile state that the worker checks once the load or expansion returns.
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
 * An IntentService subclass for handling asynchronous task requests.
 */
public class Audio604107_PlaylistManager extends IntentService
{
	/**
	 * Serves as both the SharedPreferences file that holds the status and the prefix returned by
	 * getActionPrefix.
	 */
	protected static final String PACKAGE_NAME = "com.mivorio.dev528355.app507036.Audio604107.PlaylistManager";

	private static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by incoming command intents and outgoing broadcasts; EXTRA_FILENAME and
	 * EXTRA_PLAYLIST_ID appear in both directions.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// one day
	private static final long DEFAULT_MAX_AGE = 86400000L;

	/**
	 * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand writes to these objects on the main thread while
	 * onHandleIntent uses them on the worker thread; savePlaylist also reuses loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never reset in an instance: after a cancel, a later LOAD handled by the same instance
	 * reports CANCELLED_LOADING, and a later EXPAND reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio604107_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audio604107_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Reads the persisted status rather than an instance field, so it works from any
	 * ContextWrapper without the service running; the value is the last one written, possibly by a
	 * service that has since finished.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has ever been written; valueOf throws
	 * IllegalArgumentException if the stored string matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() 
	{		
		return PACKAGE_NAME + ".";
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
	 * The intent names this class explicitly; a null or empty filename makes onHandleIntent report
	 * ERROR_LOADING instead of loading.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio604107_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    @Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int id)
    {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect at once
    	// instead of waiting behind a running load or expansion; the cancel intent is still queued
    	// by super, and onHandleIntent ignores it.
    	if(intent != null)
    	{
    		if (ACTION_CANCEL.equals(intent.getAction()))
    		{
    			cancelled = true;
    			if (loader != null)
    			{
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null)
    			{
    				expander.cancel();
    			}
    			// Stopping leads to onDestroy, which also cancels a loader or expander that is
    			// still running or pending.
    			stopSelf();
    		}
    	}
        return super.onStartCommand(intent, flags, id);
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
    			// stale playlist condition
    			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
    			Playlist playlist = null;
    			// With no filename, only ACTION_ERROR is sent, not PLAYLIST_NOT_LOADED, and it has
    			// no filename extra when the name was null.
    			if (filename != null && !"".equals(filename))
    			{
    				playlist = loadPlaylist(filename, maxAge);
    			}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;					
				}

				// Checked after loading because a cancel can arrive mid-load; a playlist read
				// successfully is then dropped and currentPlaylist kept, though loadPlaylist has
				// already passed it to AudioService.onPlaylistLoaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					// status still holds the reason set by loadPlaylist (STALE, NOT_FOUND,
					// ERROR_LOADING).
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
    		{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// Copies the static field once so a concurrent setCurrentPlaylist cannot change
				// which playlist is expanded partway through.
				final Playlist current = currentPlaylist;
				if (current != null)
				{
					playlistId = current.id;
					// A missing extra yields 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set,
					// savePlaylist is called and rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before expanding, so no expansion starts after a cancel has already
					// arrived.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field before expand runs so onStartCommand and
							// onDestroy can cancel it mid-expansion.
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null)
							{
   							    String[] files = resources.getStringArray(filesResId);
   							    String[] titles = resources.getStringArray(titlesResId);
   							    String[] descriptions = resources.getStringArray(descriptionsResId);
   							    String[] trackTypes = resources.getStringArray(trackTypesResId);
   							    // carry the playlist's properties over to the expanded playlist
   							    expander.author = current.author;
   							    expander.imageUrl = current.imageUrl;
   							    expander.album = current.album;
   							    expander.description = current.description;
   							    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
	
					// Tested first, so a cancelled expansion reports CANCELLED_EXPANDING even if
					// build still returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The listener gets the expanded playlist; currentPlaylist is replaced
						// only below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// The save runs inside the same EXPAND request after the EXPANDED
						// broadcast, so the status moves EXPANDED, then SAVING, then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, saveFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Reached when no playlist has been loaded or set: EXPAND needs a prior
					// successful LOAD or setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
		    	
			}
			else if (ACTION_SAVE.equals(action))
    		{
				setStatus(PlaylistStatus.SAVING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
    		}
    		else if (ACTION_CANCEL.equals(action))
    		{
    			// handled in onStartCommand
    		}
    	}
    }

	
	/**
	 * Returns null unless the read succeeds and leaves the reason in status: STALE, NOT_FOUND or
	 * ERROR_LOADING, or LOADING unchanged when the loader was cancelled without failing. The
	 * loader is published to the field so a cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		this.loader = loader;
		if (loader != null)
		{
			try
			{
				// Taken before load, so the age is measured against the moment the load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);	
				// nothing to return if loading was cancelled or failed
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// determine playlist age from loader
			    	long age = now - loader.timestamp;
					// now make the age check
					boolean stale =  maxAge > 0 && (age < 0 || age > maxAge);
					if (stale)
					{
						// no playlist for you
						setStatus(PlaylistStatus.STALE);
					}
					else					
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// The listener hears of the playlist here, before onHandleIntent checks
						// for a cancel.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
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

	@Override
	public void onDestroy()
	{
		// While SAVING, loader holds the save loader from savePlaylist, so its state is left
		// alone.
		if (status != PlaylistStatus.SAVING)
		{
	    	if (loader != null && (loader.isRunning() || loader.isPending()))
	    	{
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
		}
    	// The expander is cancelled whatever the status.
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    	{
    		expander.cancel();
    	}
		super.onDestroy();
	}
	
	/**
	 * Every failure (null playlist, null or empty filename, or IOException) ends in ERROR_SAVING
	 * and an ACTION_ERROR broadcast that carries the filename when it is not null.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;
		if (playlist != null)
		{
			if (filename != null && !"".equals(filename))
			{       
				setStatus(PlaylistStatus.SAVING);
				// Replaces the loader field, so a later onDestroy sees the save loader; the SAVING
				// check there keeps it from being cancelled.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null)
				{		      
					try
					{
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
					}
					catch (IOException e)
	    	        {
	    	        	error = true;
	    	        	e.printStackTrace();
	    	        }
				}
				else
				{
		        	return;
				}
			}
			else
			{
				error = true;
			}
		}
		else
		{
			error = true;
		}
	
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and the persisted value together; broadcastError reads the field, so the
	 * status must be set before calling it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Only the status extra is always present; filename and playlist id are added only when not
	 * null, so receivers must cope with their absence.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously on the calling thread, so the new status is stored before the
	 * next step of the handler runs.
	 */
	private void writeStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences preferences = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}	
}
