/*
 * Runs playlist work on the IntentService worker queue. A load intent reads a playlist file and
 * checks its age, an expand intent builds a fuller playlist from four string-array resources on
 * top of the current one, and a save intent writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, so the static
 * helpers can report progress without a service instance. Results go out as local broadcasts, and
 * a loaded or expanded playlist is kept in a static field that later expand and save requests
 * read. A cancel intent is handled in onStartCommand.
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

public class Audio603959_PlaylistManager extends IntentService
{	
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST_MANAGER = "com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.action.CANCEL";	

	private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Used only when a load intent has no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 24 hours
	
	/**
	 * Written on the worker thread, and read by onDestroy on the main thread and by the broadcasts
	 * that report it.
	 */
	private volatile PlaylistStatus status;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	// Certain variables are persisted in shared preferences.
	private static final String PREFERENCES_NAME = "com.mivorio.dev528355.app507036.Audio603959.PlaylistManager";
	private static final String PERSISTENCE_KEY_PREFIX = "com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.";
	private static final String PERSISTENCE_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance. It is set after a successful load or expand
	 * and by setCurrentPlaylist, and it is the input for expand and save.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Assigned on the worker thread, but also cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	public Audio603959_PlaylistManager()
	{
		super("Audio603959_PlaylistManager");
		
		// Only the in-memory value starts as UNKNOWN; the preferences keep the last persisted
		// status until setStatus runs.
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any file that reads without
	 * failure counts as fresh.
	 */
	static Intent createLoadIntent(Context ctx, String fileName)
	{
		Intent in = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Audio603959_PlaylistManager.class);
		in.putExtra(EXTRA_FILENAME, fileName);
		in.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return in;
	}

	/**
	 * Returns UNKNOWN when nothing was persisted; a stored value must be a PlaylistStatus constant
	 * name, because valueOf converts it.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null)
        {
        	if (sp.contains(PERSISTENCE_KEY_STATUS))
        	{
        		result = PlaylistStatus.valueOf(sp.getString(PERSISTENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return result;
	}
	
	/**
	 * Exposes the same string held in PERSISTENCE_KEY_PREFIX.
	 */
	public static String getActionPrefix()
	{
		return PERSISTENCE_KEY_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null unless the file loads, is not cancelled and is young enough. Each outcome other
	 * than cancellation leaves a distinct status for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before the load, so time spent reading does not count toward the age.
				// Example: a timestamp one hour old gives age 3,600,000, within the default limit,
				// so the playlist is FRESH. A timestamp in the future gives a negative age, which
				// is STALE unless maxAgeMillis <= 0.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
		    	if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
		    	{
			    	final long age = now - playlistLoader.timestamp;
			    	if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis))
			    	{
				    	// The playlist body is read only after the checks pass, and AudioService
				    	// is told before the caller broadcasts.
				    	result = playlistLoader.read(this);
				    	setStatus(PlaylistStatus.FRESH);
				    	AudioService.onPlaylistLoaded(result);
			    	}
			    	else
			    	{
			    		setStatus(PlaylistStatus.STALE);
			    	}
		    	}
		    	else if (playlistLoader.hasFailed())
		    	{
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
			}
			catch (FileNotFoundException nex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * A null playlist, a null name or an empty name falls through to ERROR_SAVING and an error
	 * broadcast. Success returns early, so the last two lines run only on failure.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
    	if (playlist != null && fileName != null && !"".equals(fileName))
    	{
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces any loading loader; onDestroy leaves this one running while status is
    		// SAVING.
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if (playlistLoader == null)
    		{
    			return;
    		}
    		try
    		{
				playlistLoader.save(this, fileName);
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastPlaylistSaved(fileName);
	    		return;
    		}
    		catch (IOException ex)
    		{
    			ex.printStackTrace();
    		}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * The commit in persistStatus is synchronous, so readStatus from another component sees the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(PERSISTENCE_KEY_STATUS, status);
	}
	
	private void persistStatus(String key, PlaylistStatus status)
	{
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null)
        {
	        SharedPreferences.Editor e = sp.edit();
	        if (e != null)
	        {
		        e.putString(key, status.name());
		        e.commit();
	        }
        }
	}
	
	/**
	 * Sends the current status so receivers can tell which step failed. The file name and id are
	 * added only when present.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
        Intent in = new Intent();
        in.setAction(ACTION_BROADCAST_ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
        	in.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
        	in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // LocalBroadcastManager delivers only to receivers in this process.
        broadcaster.sendBroadcast(in);
	}
	
	private void broadcastPlaylistSaved(String fileName)
	{
        Intent in = new Intent();
        in.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(in);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * This and the next two helpers read the persisted status, so they work from any component
	 * without binding to the service.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx).equals(PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
	}
	
	@Override
    public void onCreate()
    {
        super.onCreate();
        // Must exist before any intent is handled, since every branch of onHandleIntent may
        // broadcast.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public void onDestroy()
    {
		// A loader is not cancelled while saving, so an in-progress file write is allowed to
		// finish.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.playlistLoader != null)
			{
				if (this.playlistLoader.isPending() || this.playlistLoader.isRunning())
				{
					// Cancels by setting the loader's state field directly.
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.playlistExpander != null)
		{
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning())
			{
				this.playlistExpander.cancel();
			}
		}
    	super.onDestroy();
    }
	
	/**
	 * Called on the worker thread, one queued intent at a time. Unknown actions, including the
	 * cancel action that super queues, do nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
		        // Persisted before any work, so isLoadingOrExpanding reports it during the load.
		        setStatus(PlaylistStatus.LOADING);
		        Playlist playlist = null;
		        String fileName = intent.getStringExtra(EXTRA_FILENAME);
		        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
		        if (fileName != null && !"".equals(fileName))
		        {
		        	playlist = loadPlaylist(fileName, maxAgeMillis);
			        // Cancellation is checked first and wins over a playlist that was already
			        // read.
			        if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
			        		(this.playlistExpander != null && this.playlistExpander.isCancelled()))
			        {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(fileName, null);
			        }
			        else if (playlist != null)
			        {
			        	if (playlist != null)
			        	{
					        Intent in = new Intent();
					        in.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					        in.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = playlist;
					        in.putExtra(EXTRA_FILENAME, fileName);
					        in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcaster.sendBroadcast(in);
			        	}
			        }
			        else
			        {
				        Intent in = new Intent();
				        in.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				        in.addCategory(Intent.CATEGORY_DEFAULT);
				        // The status tells receivers why the load gave nothing: NOT_FOUND, STALE
				        // or ERROR_LOADING.
				        in.putExtra(EXTRA_STATUS, status.name());
				        in.putExtra(EXTRA_FILENAME, fileName);
				        broadcaster.sendBroadcast(in);
			        }
		        }
		        else
		        {
		        	// Reached for a null or empty file name.
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(fileName, null);
		        }
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
		        setStatus(PlaylistStatus.EXPANDING);
		        // Expansion needs an earlier load or a setCurrentPlaylist call; without one the
		        // result is ERROR_EXPANDING with no id.
		        Playlist source = currentPlaylist;
		        if (source != null)
		        {
		        	String playlistId = source.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the boolean extra set to true and a file name that is not
					// empty; savePlaylist rejects a null name later.
					boolean save = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
			    	if (cancelled)
			    	{
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, source.id);
			    		return;
			    	}
			    	else
			    	{
			    		Resources resources = getResources();
			    		if (resources != null)
			    		{
							// The expander gets the source id and title here, and the remaining
							// metadata is copied from the source below.
							this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
							if (this.playlistExpander != null)
							{
						    	String[] files = resources.getStringArray(filesResId);
						    	String[] titles = resources.getStringArray(titlesResId);
						    	String[] descriptions = resources.getStringArray(descriptionsResId);
						    	String[] trackTypes = resources.getStringArray(trackTypesResId);
						    	this.playlistExpander.description = source.description;
						    	this.playlistExpander.author = source.author;
						    	this.playlistExpander.imageUrl = source.imageUrl;
						    	this.playlistExpander.album = source.album;
						    	// The four arrays go to expand together, and build then produces
						    	// the new playlist.
						    	playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
			    		}
			    	}
			        // A cancel that arrived through onStartCommand during expansion is reported
			        // instead of the result.
			        if (this.playlistExpander != null && this.playlistExpander.isCancelled())
			        {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
			        }
			        else if (playlist != null)
			        {
			        	setStatus(PlaylistStatus.EXPANDED);
			        	AudioService.onPlaylistExpanded(playlist);
			        	if (playlist != null)
			        	{
					        Intent in = new Intent();
					        in.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					        in.addCategory(Intent.CATEGORY_DEFAULT);
					        // Replacing currentPlaylist before the optional save means a later
					        // save intent also writes the expanded version.
					        currentPlaylist = playlist;
					        in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcaster.sendBroadcast(in);
			        	}
			        	// The save runs after the expanded broadcast and sends its own saved or
			        	// error broadcast.
			        	if (save)
			        	{
			        		savePlaylist(playlist, saveFileName);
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
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
		        }
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
		        setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	/**
	 * Runs on the main thread, so a cancel can reach the loader and expander while onHandleIntent
	 * is busy with another intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action))
			{
				this.cancelled = true;
				if (this.playlistLoader != null)
				{
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null)
				{
					this.playlistExpander.cancel();
				}				
				// Stopping the service leads to onDestroy, which repeats the cancellation checks.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
