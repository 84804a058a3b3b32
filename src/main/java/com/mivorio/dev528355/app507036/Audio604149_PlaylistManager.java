/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in a static current playlist, and reports each outcome as a local broadcast
 * whose action starts with getActionPrefix(). LOAD reads a file through Playlist.PlaylistLoader
 * and rejects it if it is too old. EXPAND rebuilds the current playlist from four string-array
 * resources through Playlist.PlaylistExpander and can then save it. Each status change goes
 * through setStatus, which also persists the status name so readStatus and its helpers can query
 * progress. CANCEL is handled in onStartCommand on the main thread, where it flags the service and
 * the live loader and expander so the worker notices.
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

public class Audio604149_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance. A successful LOAD or EXPAND replaces it, while SAVE and EXPAND
	 * read it.
	 */
	static private Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Created on the worker thread but cancelled from the main thread in onStartCommand and
	 * onDestroy, so all three fields are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, so every broadcast helper depends on onCreate having run.
	 */
	private LocalBroadcastManager broadcastManager;
	
	
	
	/**
	 * The STATUS extra carries the status that setStatus recorded last, so receivers can tell
	 * which failure happened. Either id extra is left out when it is null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		final Intent reply = new Intent();
		reply.setAction(Audio604149_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			reply.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			reply.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(reply);
	}
	
	private void broadcastSaved(String playlistFilename) {
		final Intent reply = new Intent();
		reply.setAction(Audio604149_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", playlistFilename);
		broadcastManager.sendBroadcast(reply);
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
	 * status is left at LOADING for the caller to resolve.
	 */
	private Playlist loadPlaylist(String playlistFilename, long cacheSettingMillisecs) {
		// Each step records its outcome with setStatus. The caller reads the cancel flags itself
		// because a cancelled load returns null with status still LOADING.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time the load takes does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the default max age of 86,400,000 ms, a playlist stamped
					// 90,000,000 ms ago is marked STALE and never read. A max age of 0, as
					// createLoadIntent sends, accepts any age.
					final long age_of_playlist = now - loader.timestamp;
					// a positive max age rejects playlists that are too old or dated in the future
					if (cacheSettingMillisecs > 0 && (age_of_playlist < 0 || age_of_playlist > cacheSettingMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Hands the freshly read playlist to AudioService before the caller
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (final FileNotFoundException ex) {
				// Caught before IOException because FileNotFoundException is a subclass and gets
				// its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename, or no playlist, is reported as ERROR_SAVING without touching
		// storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				// SAVED and the PLAYLIST_SAVED broadcast happen only if this write does not throw.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (final IOException ex) {				
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Keeps the in-memory field and the persisted copy in step, so readStatus in another component
	 * sees the same value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	public Audio604149_PlaylistManager() {
		super("Audio604149_PlaylistManager");
	}
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	private void writeStatus(final String key, final PlaylistStatus status) {
		// This preference file name equals getActionPrefix() without its trailing dot, which is
		// the name readStatus derives, so both sides share one file.
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app507036.Audio604149.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a status is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}

	
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Intents are handled one after another on the worker thread, so only one LOAD, EXPAND or
		// SAVE runs at a time.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		
		if ((Audio604149_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {

			setStatus(PlaylistStatus.LOADING);
			
			final String playlistFilename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
			// Without the extra, the max age defaults to 24 hours (1000 * 60 * 60 * 24 =
			// 86,400,000 ms).
			final long cacheSettingMillisecs = intent.getLongExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);

			if (playlistFilename != null && !"".equals(playlistFilename)) {
				final Playlist playlist = loadPlaylist(playlistFilename, cacheSettingMillisecs);
				
				// Checked before the null test because a cancelled load also returns null.
				// Cancellation must be reported as CANCELLED_LOADING rather than
				// PLAYLIST_NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				} else if (playlist == null) {
					final Intent reply = new Intent();
					reply.setAction(Audio604149_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					// The STATUS extra tells receivers why nothing loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					reply.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());
					reply.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", playlistFilename);
					broadcastManager.sendBroadcast(reply);
				} else {
					if (playlist != null) {
						final Intent reply = new Intent();
						reply.setAction(Audio604149_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers that call getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						reply.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", playlistFilename);
						reply.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(reply);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
			}
		
		} else if ((Audio604149_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null, expandedPlaylist = null;
			playlist = currentPlaylist;
			String playlistId = null;
			
			if (playlist != null) {
				playlistId = playlist.id;
				
				// Each resource id defaults to 0 when its extra is absent, and all four arrays are
				// read from these ids.
				final int filesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String playlistFilename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test. If the flag is set, savePlaylist
				// then receives null and reports ERROR_SAVING.
				final boolean saveAfterExpanding =
						!"".equals(playlistFilename) && intent.getBooleanExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// A CANCEL that arrived before expansion started ends the request here, before any
				// resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.description = playlist.description;
							expander.link = playlist.link;
							// The expander inherits author, image, description and link from the
							// current playlist, so these survive expansion. Only the tracks come
							// from the resource arrays.
							expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expand takes precedence over any partial result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent reply = new Intent();
						reply.setAction(Audio604149_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the optional save,
						// so a later SAVE writes the expanded version.
						currentPlaylist = expandedPlaylist;
						reply.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(reply);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		} else if ((Audio604149_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist LOAD, EXPAND or setCurrentPlaylist left current.
			// savePlaylist reports ERROR_SAVING if there is none.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME"));

		} else if ((Audio604149_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
			
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio604149_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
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
		// Passing every intent on, CANCEL included, is what queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
	@Override
	public void onDestroy() {
		// A loader used for saving is left alone, so destroying the service does not cancel a
		// write in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	

	/**
	 * Actions are built as this prefix plus "action.X", and broadcasts as this prefix plus
	 * "broadcast.X". Extra keys use their own literal names, which receivers must match exactly.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev528355.app507036.Audio604149.PlaylistManager.";
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio604149_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check, so loads started through this intent
		// accept a playlist of any age.
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Drops the prefix's trailing dot to get the same preference file name that writeStatus
		// uses.
		final SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), ContextWrapper.MODE_PRIVATE);
		
		// Returns UNKNOWN until the service has recorded a status at least once.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True while a LOAD or EXPAND is running, judged only by the last persisted status.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code install a playlist that a later SAVE or EXPAND request will operate on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
}
