/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in a field and in
 * private SharedPreferences under "STATUS", so the static readStatus helpers can check progress
 * from any ContextWrapper. The static currentPlaylist is what EXPAND and SAVE work on; it is
 * replaced by the loaded and expanded broadcasts and by setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand, which runs on the main thread, so it can flag a loader or expander that
 * onHandleIntent is still running.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("FieldCanBeLocal")
public class Audio603799_PlaylistManager extends IntentService {
	/**
	 * Holds the last status passed to setStatus; the error and not-loaded broadcasts copy its name
	 * into their STATUS extra.
	 */
	@NonNull
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These are volatile because onStartCommand and onDestroy write or cancel them on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	@NonNull
	public static String getActionPrefix() {
		return "com.mivorio.dev528355.app507036.Audio603799.PlaylistManager.";
	}

	/**
	 * A max age of 0 means no age limit in loadPlaylist; a LOAD intent without this extra gets one
	 * day (86400000 ms) in onHandleIntent instead.
	 */
	static Intent createLoadIntent(@NonNull Context context, String path) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio603799_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", path);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio603799_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@SuppressWarnings("ConstantConditions")
	static PlaylistStatus readStatus(@NonNull ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev528355.app507036.Audio603799.PlaylistManager",
				Context.MODE_PRIVATE);
		// Returns UNKNOWN when nothing is stored; a stored string that names no PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		if (prefs != null) if (prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	static boolean isLoadingOrExpanding(@NonNull ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(@NonNull ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(@NonNull ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file opened, wasn't cancelled, and is young enough. A cancelled
	 * loader leaves the status the caller set.
	 */
	private Playlist loadPlaylist(@NonNull String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The age is taken from the time just before loading against the loader's
					// timestamp; with a limit set, a negative age also counts as stale, e.g. limit
					// 86400000 and age 90000000 give STALE and a null result.
					long loadedAge = now - loader.timestamp;

					if (maxAgeMilliseconds <= 0 || (loadedAge >= 0 && loadedAge <= maxAgeMilliseconds)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ignored) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
					
					// Returning here skips the error path; an IOException from save falls through
					// to it.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}
		
	public Audio603799_PlaylistManager() {
		super("Audio603799_PlaylistManager");
	}
	
	private void putStatus(@NonNull String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app507036.Audio603799.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the worker thread blocks until the status is
				// persisted.
				editor.commit();
			}
		}
	}
	/**
	 * Status changes go through here so that the field and the persisted copy that readStatus sees
	 * stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		putStatus("STATUS", status);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();

		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			Playlist playlist = null;
			
			final String filename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
			final long maxAge = intent.getLongExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
				return;
			}

			playlist = loadPlaylist(filename, maxAge);
			
			// Cancellation is checked only after the load returns, because a CANCEL that arrives
			// mid-load only flags the loader; this overrides any status loadPlaylist set, such as
			// FRESH.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
				return;
			}
			
			// A null playlist covers STALE, NOT_FOUND and ERROR_LOADING; receivers tell them apart
			// by the STATUS extra.
			if (playlist != null) {
					broadcastLoaded(playlist, filename);
			} else {
				broadcastNotLoaded(filename);
			}
			
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist expanded = null;
			
			String playlistId = null;
			
			// EXPAND works on the current playlist; if there is none, it falls through to
			// ERROR_EXPANDING with a null playlist id.
			Playlist playlist = currentPlaylist;
			
			if (playlist != null) {
				playlistId = playlist.id;
				
				// Each resource id defaults to 0, and getStringArray throws
				// Resources.NotFoundException for an id that does not exist; that exception is not
				// caught here.
				final int filesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				final  String filename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
				// Saving after expansion needs a non-empty filename and the boolean extra; a null
				// filename passes this check, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpand = !"".equals(filename)
						&& intent.getBooleanExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes the playlist's id, name and metadata, then builds the
						// tracks from four string arrays that are read in parallel.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.title = playlist.title;
							expander.subtitle = playlist.subtitle;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;

							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
						
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					
					return;
				}
						
				// The order is: status EXPANDED, then AudioService is told, then the broadcast
				// makes the expanded playlist current, then the optional save moves the status on
				// to SAVED or ERROR_SAVING.
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					
					broadcastExpanded(expanded);
					
					if (saveAfterExpand) savePlaylist(expanded, filename);
					
					return;
				}
			}
			
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME"));
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	public void onCreate () {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	public void onDestroy() {
		// On destroy, a running or pending loader is marked cancelled unless the status is SAVING,
		// so a save already in progress can finish.
		if (status != PlaylistStatus.SAVING) // Finish if saving
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// CANCEL sets the flag, cancels the loader and expander, and stops the service; the intent
		// still goes to super, which queues it for onHandleIntent, where it does nothing.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	// Broadcasting
	
	private void broadcastLoaded(@NonNull Playlist playlist, @NonNull String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Sending the loaded broadcast also makes the loaded playlist current before receivers are
		// notified.
		currentPlaylist = playlist;
		
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

		// broadcastManager is set in onCreate, so every broadcast helper relies on onCreate having
		// run; LocalBroadcastManager reaches only receivers in this process.
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(@NonNull Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		currentPlaylist = playlist;

		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()	+ "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	@SuppressWarnings("SameParameterValue")
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(intent);
	}

}
