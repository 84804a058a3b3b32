/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on a worker thread, while CANCEL is caught in onStartCommand on the main thread and flags the
 * running loader or expander. Each step records a PlaylistStatus both in the status field and in
 * private SharedPreferences, so the static readStatus and is… helpers can answer from other
 * components without an instance. The static currentPlaylist links the actions: LOAD sets it,
 * EXPAND reads it as the source and replaces it with the result, and SAVE writes it out. Outcomes
 * go out as local broadcasts.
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

public class Audio603907_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and by the static accessors; it outlives a destroyed service and
	 * changes only after a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Most recent loader, used for both loading and saving; kept in a field so onStartCommand and
	 * onDestroy can mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate; every broadcast method uses it, so they rely on onCreate having run.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio603907_PlaylistManager()
	{
		super("Audio603907_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603907.PlaylistManager.action.LOAD", null, context, Audio603907_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
		// This explicit value overrides the one-day default that onHandleIntent applies when the
		// extra is absent.
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);	// 0 means no age limit
		return intent;
	}

	/**
	 * Loads a playlist in the background.
	 * @param filename the name of the file to load.
	 * @param maxAgeMillis the maximum age of the stored playlist to use, or 0 for no limit.
	 * @return the loaded playlist object, or null if it failed to load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// Taken before loading, so the age compares the stored timestamp with the moment
				// loading began.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled load that has not failed sets no status, leaving LOADING, and
				// returns null; onHandleIntent then reports the cancellation.
				if (!(this.loader.isCancelled() || this.loader.hasFailed()))
				{
					long lastModified = this.loader.timestamp;
					long age = now - lastModified;
					// Example: with maxAgeMillis 86400000 and a timestamp 3600000 ms before now,
					// age is 3600000 and the playlist is read; a timestamp later than now gives a
					// negative age and STALE.
					if ( maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// The service is told of the playlist here, before onHandleIntent sets
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the status of the PlaylistManager.
	 * @return the status of the PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the persisted value rather than a field, so it works without a running instance
		// and may return a status left by an earlier instance.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev528355.app507036.Audio603907.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException for a name that matches no constant; values
			// written by putStatus are enum names.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the prefix for broadcast messages.
	 * @return the prefix for broadcast messages.
	 */
	public static String getActionPrefix()
	{
		// Every action string in this class begins with this prefix; the extra keys do not.
		return "com.mivorio.dev528355.app507036.Audio603907.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 * @param playlist the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Bad input fails before any loader is made; with a null filename the error broadcast
		// carries no FILENAME extra.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so CANCEL or onDestroy during a save sees this saving
			// loader; onDestroy leaves it alone while status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
			{
				return;
			}
			try
			{
				this.loader.save(this, filename);
				// SAVED is set before the broadcast so a receiver calling readStatus sees the
				// final state.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit() writes synchronously, so readStatus in another component sees the new value as
		// soon as this returns.
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev528355.app507036.Audio603907.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory("android.intent.category.DEFAULT");
		broadcast.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev528355.app507036.Audio603907.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev528355.app507036.Audio603907.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory("android.intent.category.DEFAULT");
		// Sends the current status, so callers set the failure status before calling this, as each
		// caller here does.
		broadcast.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
		{
			broadcast.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null)
		{
			broadcast.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Active loading or expansion is cancelled on destroy, but the loader is skipped while
		// status is SAVING so a save in progress is not cut off.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev528355.app507036.Audio603907.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is persisted before the filename is checked, so even an invalid request
				// passes through it.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
				// Without the extra the age limit is 86400000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancellation sources wins over the load result, even when a
					// playlist was read.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					}
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					if (playlist == null)
					{
						intent = new Intent();
						intent.setAction("com.mivorio.dev528355.app507036.Audio603907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent.addCategory("android.intent.category.DEFAULT");
						intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", this.status.name());
						intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(intent);
						return;
					}
				
					if (playlist != null)
					{
						intent = new Intent();
						intent.setAction("com.mivorio.dev528355.app507036.Audio603907.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent.addCategory("android.intent.category.DEFAULT");
						// Set before sending so a receiver calling getCurrentPlaylist gets this
						// playlist.
						currentPlaylist = playlist;
						intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
						intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(intent);
					}
				}
			}
			else if ("com.mivorio.dev528355.app507036.Audio603907.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works only on a playlist that an earlier LOAD, EXPAND or
				// setCurrentPlaylist left here.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else
				{
					String playlistID = sourcePlaylist.id;
					int filesResID, titlesResID, descriptionsResID, trackTypesResID;
					Playlist playlist = null;
					filesResID = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResID = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResID = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResID = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String outputFilename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename other than empty; a missing filename is
					// null, passes the empty check, and savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(outputFilename) && intent.getBooleanExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						final Resources r = this.getResources();
						if (r != null)
						{
							// Id and title go through the constructor; the other fields are copied
							// from the source before expand builds the new playlist.
							this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (this.expander != null)
							{
								// Each ID must name a string-array resource; getStringArray throws
								// Resources.NotFoundException otherwise, and nothing here catches
								// it.
								final String[] files = r.getStringArray(filesResID);
								final String[] titles = r.getStringArray(titlesResID);
								final String[] descriptions = r.getStringArray(descriptionsResID);
								final String[] trackTypes = r.getStringArray(trackTypesResID);
								final Playlist.PlaylistExpander playlistExpander = this.expander;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.album = sourcePlaylist.album;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
					}
					// After expansion only the expander's own flag is checked; a CANCEL arriving
					// during expansion cancels the expander too, so it is caught here.
					if (this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistID);
					}
					else
					{
						if (playlist != null)
						{
							// On success the order is status, listener, currentPlaylist plus
							// broadcast, then the optional save, whose SAVED or ERROR_SAVING
							// replaces EXPANDED as the final status.
							this.setStatus(PlaylistStatus.EXPANDED);
							// The listener receives the expanded playlist.
							AudioService.onPlaylistExpanded(playlist);
						
							// Broadcast the expanded playlist
							if (playlist != null)
							{
								intent = new Intent();
								intent.setAction("com.mivorio.dev528355.app507036.Audio603907.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								intent.addCategory("android.intent.category.DEFAULT");
								currentPlaylist = playlist;
								intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								this.broadcastManager.sendBroadcast(intent);
							}
							if (saveAfterExpanding)
							{
								this.savePlaylist(playlist, outputFilename);
							}
						}
						else
						{
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistID);
						}
					}
				}
			}
			else if ("com.mivorio.dev528355.app507036.Audio603907.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null or
				// the filename is missing.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String outputFilename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
				this.savePlaylist(playlist, outputFilename);
			}
			else if ("com.mivorio.dev528355.app507036.Audio603907.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so it reaches work already running
		// in onHandleIntent; super still queues the CANCEL intent, which onHandleIntent ignores.
		if (intent != null && "com.mivorio.dev528355.app507036.Audio603907.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			this.cancelled = true;
			if (this.loader != null)
			{
				// The state is set directly; loadPlaylist and onHandleIntent read it through
				// isCancelled.
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
