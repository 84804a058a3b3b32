/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a field and in shared preferences, and the static helpers read that status back for other
 * components. The playlist that was loaded or expanded is kept in a static field: expand reads it
 * and replaces it, and save writes it to a file. Cancel requests are handled in onStartCommand on
 * the main thread, so they can reach a loader or expander that is still working.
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

public class Audio603981_PlaylistManager extends IntentService
{

	/**
	 * Actions routed by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Result broadcasts go through LocalBroadcastManager, so only receivers inside this app get
	 * them; all of them carry CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.broadcast.ERROR";
	/**
	 * Shared preferences file that holds the single status key written by saveStatusPref.
	 */
	private static final String prefsName = "com.mivorio.dev528355.app507036.Audio603981.PlaylistManager";
	private static final String prefKeyStatus = "STATUS";
	/**
	 * Static, so it is shared with the static accessors and outlives one service instance; set
	 * after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel request and never reset, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio603981_PlaylistManager()
	{
		super( "Audio603981_PlaylistManager" );
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the freshness check; without this extra,
	 * onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent result = new Intent( ACTION_LOAD, null, context, Audio603981_PlaylistManager.class );
		result.putExtra( EXTRA_FILENAME, filename );
		result.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return result;
	}

	/**
	 * Load a playlist if it is not too old
	 *
	 * @param filename The filename of the playlist to load
	 * @param maxAgeMilliSecs The maximum age of the playlist in milliseconds
	 * @return The playlist loaded
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliSecs )
	{
		// Kept in a field so that a cancel in onStartCommand or onDestroy can mark this loader
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if ( loader != null )
		{
			try
			{
				// Taken before loading, so a slow load does not count toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load( this ,filename );
				// If the loader reports cancellation or an error, this returns null. On a cancel the
				// status stays LOADING, on an error it becomes ERROR_LOADING.
				if ( !( loader.isCancelled() || loader.hasFailed() ) )
				{
					//If maxAgeMilliSecs > 0 then check if it is in date
					long dateToUse = loader.timestamp;
					// Both ends are inclusive. For example, with a max of 86400000 a file stamped
					// 2 hours ago is fresh, while a timestamp 1000 ms in the future gives a
					// negative age and is treated as stale.
					boolean isFresh = maxAgeMilliSecs <= 0 || ( ( now - dateToUse ) >= 0 && ( ( now - dateToUse ) <= maxAgeMilliSecs ) );
					if ( isFresh )
					{
						result = loader.read( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( result );
					}
					else
					{
						// Returns null, so onHandleIntent sends PLAYLIST_NOT_LOADED with status
						// STALE.
						setStatus( PlaylistStatus.STALE );
					}
				}
				else if ( loader.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException e )
			{
				// Caught before IOException because it is a subclass of it.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return result;
	}

	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( prefsName, MODE_PRIVATE );
		if ( prefs != null )
		{
			// A missing key gives null and leaves the result UNKNOWN; valueOf throws
			// IllegalArgumentException if the stored text is not a constant name.
			String sStatus = prefs.contains( prefKeyStatus ) ? prefs.getString( prefKeyStatus, PlaylistStatus.UNKNOWN.name() ) : null;
			if ( sStatus != null )
			{
				result = PlaylistStatus.valueOf( sStatus );
			}
		}
		return result;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.";
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist( Playlist playlist, String filename )
	{
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to the ERROR_SAVING branch below.
		boolean isValid = !( playlist == null || filename == null || "".equals( filename ) );
		if ( isValid )
		{
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader != null )
			{
				try
				{
					loader.save( this, filename );
					// The status is set before the broadcast, so a receiver that calls readStatus
					// sees SAVED.
					setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved( filename );
				}
				catch ( IOException e )
				{
					e.printStackTrace();
					// Routes an IOException to the same error path as invalid input.
					isValid = false;
				}
			}
		}
		if ( !isValid )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	/**
	 * The field feeds the EXTRA_STATUS of broadcasts, and the preference serves readStatus callers
	 * outside this instance.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		saveStatusPref( prefKeyStatus, status );
	}

	private void broadcastPlaylistSaved( String filename )
	{
		Intent bIntent = new Intent();
		bIntent.setAction( BROADCAST_PLAYLIST_SAVED );
		bIntent.addCategory( Intent.CATEGORY_DEFAULT );
		bIntent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( bIntent );
	}

	private void saveStatusPref( String prefKey, PlaylistStatus status )
	{
		SharedPreferences prefs = this.getSharedPreferences( prefsName, MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null )
			{
				prefsEditor.putString( prefKey, status.name() );
				// commit writes synchronously, so the new status is stored before the next step
				// runs.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError( String filename, String playlistId )
	{
		Intent bIntent = new Intent();
		bIntent.setAction( BROADCAST_ERROR );
		bIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Sends the current status field, so callers must call setStatus before calling this.
		bIntent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
		{
			bIntent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null )
		{
			bIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( bIntent );
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	@Override public void onCreate()
	{
		super.onCreate();
		// Must be set before any broadcast method runs; onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy()
	{
		//Cancel the loader
		boolean ok = status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() );
		if ( ok )
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override protected void onHandleIntent( Intent intent )
	{
		// A null intent is ignored.
		if ( intent == null )
		{
			return;
		}
		final String action = intent.getAction();
		if ( ACTION_LOAD.equals( action ) )
		{
			setStatus( PlaylistStatus.LOADING );
			String filename = intent.getStringExtra( EXTRA_FILENAME );
			//Defaults to one day
			final long maxAgeMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
			final boolean ok = filename != null && !"".equals( filename );
			Playlist playlist = null;
			if ( ok )
			{
				playlist = loadPlaylist( filename, maxAgeMilliSecs );
			}
			if ( !ok )
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
			}
			else if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
			{
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
			}
			else if ( playlist != null )
			{
				if ( playlist != null )
				{
					Intent bIntent = new Intent();
					bIntent.setAction( BROADCAST_PLAYLIST_LOADED );
					bIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// Replaced before the broadcast, so receivers calling getCurrentPlaylist get
					// the new playlist.
					setCurrentPlaylist( playlist );
					bIntent.putExtra( EXTRA_FILENAME, filename );
					bIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
					broadcastManager.sendBroadcast( bIntent );
				}
			}
			else
			{
				// Reached for STALE, NOT_FOUND, ERROR_LOADING or a loader-reported cancel;
				// EXTRA_STATUS tells receivers which one.
				Intent bIntent = new Intent();
				bIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
				bIntent.addCategory( Intent.CATEGORY_DEFAULT );
				bIntent.putExtra( EXTRA_STATUS, status.name() );
				bIntent.putExtra( EXTRA_FILENAME, filename );
				broadcastManager.sendBroadcast( bIntent );
			}
		}
		else if ( ACTION_EXPAND.equals( action ) )
		{
			setStatus( PlaylistStatus.EXPANDING );
			//Expand the current playlist by adding items from resources to it
			Playlist input = currentPlaylist;
			if ( input == null )
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
			final String playlistId = input.id;
			// Missing resource ids default to 0.
			final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
			final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
			final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
			final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
			boolean ok;
			String filename = intent.getStringExtra( EXTRA_FILENAME );
			// Only an empty filename turns saving off here; a null filename gets through and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpand = ("".equals(filename)) == false && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
			Playlist expandedPlaylist = null;
			if ( cancelled )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, input.id );
				return;
			}
			else
			{
				ok = input != null;
				if ( ok )
				{
					Resources resources = getResources();
					if ( resources != null )
					{
						expander = new Playlist.PlaylistExpander( input.id, input.name );
						ok = expander != null;
						if ( ok )
						{
							String[] files = resources.getStringArray( filesResId );
							String[] titles = resources.getStringArray( titlesResId );
							String[] descriptions = resources.getStringArray( descriptionsResId );
							String[] trackTypes = resources.getStringArray( trackTypesResId );
							// Metadata is copied from the input playlist so the expanded playlist
							// keeps it.
							expander.author = input.author;
							expander.imageUrl = input.imageUrl;
							expander.album = input.album;
							expander.description = input.description;

							expandedPlaylist = expander
									.expand( files, titles, descriptions, trackTypes )
									.build();
						}
					}
				}
			}
			// A cancel from the main thread can arrive while expand runs, so this is checked
			// before any success is reported.
			if ( expander != null && expander.isCancelled() )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlistId );
			}
			else
			{
				if ( expandedPlaylist != null )
				{
					// The order is status, AudioService notification, current playlist swap,
					// broadcast, then the optional save. The save overwrites the status with SAVED
					// or ERROR_SAVING.
					setStatus( PlaylistStatus.EXPANDED );
					AudioService.onPlaylistExpanded( expandedPlaylist );
					if ( expandedPlaylist != null )
					{
						Intent bIntent = new Intent();
						bIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
						bIntent.addCategory( Intent.CATEGORY_DEFAULT );
						setCurrentPlaylist( expandedPlaylist );
						bIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
						broadcastManager.sendBroadcast( bIntent );
					}
					if ( saveAfterExpand )
					{
						savePlaylist( expandedPlaylist, filename );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
			}
		}
		else if ( ACTION_SAVE.equals( action ) )
		{
			// Saves whatever currentPlaylist holds now; if it is null, savePlaylist sets
			// ERROR_SAVING.
			setStatus( PlaylistStatus.SAVING );
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			savePlaylist( currentPlaylist, filename );
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel interrupt work in
	 * progress on the worker thread. The CANCEL intent is still passed to super and later reaches
	 * onHandleIntent, where no branch matches it.
	 */
	@Override public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			cancelled = true;
			if ( loader != null )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( expander != null )
			{
				expander.cancel();
			}
			// Stops the service, which leads to onDestroy and its own cancel of any pending or
			// running loader and expander.
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}

}
