/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome with a local broadcast. Each request moves a PlaylistStatus that is kept
 * both in a field and in shared preferences, so other components can poll it through readStatus
 * and the is-helpers. A loaded or expanded playlist becomes the static currentPlaylist, which
 * EXPAND and SAVE read, so one must be set (by a load, an expand or setCurrentPlaylist) before
 * those do anything useful. Cancellation arrives through onStartCommand on the main thread and
 * sets volatile flags that the worker checks after loading or expanding.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio603904_PlaylistManager extends IntentService {
	//=== Constants ============================================================
	private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio603904.PlaylistManager";
	/**
	 * Key in the preferences file whose value is the name of the last PlaylistStatus set by
	 * setStatus.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio603904.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio603904.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio603904.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio603904.PlaylistManager.action.CANCEL";
	
	//=== Fields ===============================================================
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns the expander and loader while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives the service instance that loaded or expanded it and is
	 * shared with later instances.
	 */
	static private Playlist currentPlaylist;
	
	//=== Constructors =========================================================
	public Audio603904_PlaylistManager() {
		super("Audio603904_PlaylistManager");
	}
	
	//=== Static Methods =======================================================
	static public String getActionPrefix() {
		return "com.mivorio.dev528355.app507036.Audio603904.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * Returns UNKNOWN when the preferences or the key are missing; the stored string must be a
	 * PlaylistStatus name, as setStatus writes.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences p = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (p != null) {
			if (p.contains(PREFS_KEY_STATUS)) {
				result = PlaylistStatus.valueOf(p.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static Intent createLoadIntent(final Context context, String filename) {
		final Intent result = new Intent(ACTION_LOAD, null, context, Audio603904_PlaylistManager.class);
		result.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; without this extra the
		// load would use the one-day default.
		result.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return result;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last status any instance wrote,
	 * even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus result = readStatus(context);
		return (result == PlaylistStatus.LOADING) || (result == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus result = readStatus(context);
		return (result == PlaylistStatus.SAVING) || (result == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus result = readStatus(context);
		return result == PlaylistStatus.EXPANDING;
	}
	
	//=== Methods ==============================================================
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is left alone;
		// otherwise a pending or running load is marked CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private void setStatus(final PlaylistStatus value) {
		status = value;
		// commit writes synchronously, so a readStatus call made right after sees the new value.
		persistStatus(PREFS_KEY_STATUS, value);
	}
	
	private void persistStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (p != null) {
			final Editor e = p.edit();
			if (e != null) {
				e.putString(key, value.name());
				e.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev528355.app507036.Audio603904.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which failure occurred; null filename
		// or playlist id are left out of the intent.
		i.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastSaved(final String filename) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev528355.app507036.Audio603904.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age = now - file timestamp. With
				// maxAgeMillis 86400000 and a file two days old, age 172800000 exceeds it, status
				// becomes STALE and null is returned; a timestamp in the future gives a negative
				// age and is also stale.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load that has not failed returns null without changing the status,
				// which stays LOADING until onHandleIntent reports the cancel.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long modified = loader.timestamp;
					final long age = now - modified;
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent publishes it
						// and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(final Playlist value, final String filename) {
		boolean error = true;
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING with an error broadcast.
		if ((value != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wrapping the playlist replaces the loader field, so onDestroy sees this
			// one while the status is SAVING.
			loader = new Playlist.PlaylistLoader(value);
			if (loader != null) {
				try {
					loader.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {
			final String action = i.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = i.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				final long maxAgeMillis = i.getLongExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel flag, including one on an expander left from an earlier EXPAND,
					// reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || ((loader != null) && loader.isCancelled()) || (expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev528355.app507036.Audio603904.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Published before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							resultIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
							resultIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
					} else {
						// A null result with no cancel means STALE, NOT_FOUND or ERROR_LOADING,
						// which the STATUS extra passes on.
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.mivorio.dev528355.app507036.Audio603904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist origPlaylist = currentPlaylist;
				if (origPlaylist != null) {
					Playlist playlist = null;
					final String playlistId = origPlaylist.id;
					// The four string arrays are passed to expand in this order: files, titles,
					// descriptions, track types.
					final int filesResId = i.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = i.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = i.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = i.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = i.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving; a null filename leaves it enabled, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename)) && i.getBooleanExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// A cancel received before expansion starts returns early and leaves any
					// previous expander in place.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (origPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
							if (expander != null) {
								// Copies the original playlist's metadata so the expanded playlist
								// keeps its folder, name, description and image.
								expander.folder = origPlaylist.folder;
								expander.name = origPlaylist.name;
								expander.description = origPlaylist.description;
								expander.imageUrl = origPlaylist.imageUrl;
								playlist = expander.expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
							}
						}
					}
					// Checked after expand returns, since a CANCEL on the main thread can stop the
					// expander while it runs.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, before currentPlaylist is replaced by
						// it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev528355.app507036.Audio603904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							resultIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						// Saving after expansion moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, so the persisted status no longer reads EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when no current playlist exists to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; a null one ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist origPlaylist = currentPlaylist;
				final String filename = i.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
				savePlaylist(origPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also triggers onDestroy, which repeats the cancellation of
				// any pending or running loader or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
