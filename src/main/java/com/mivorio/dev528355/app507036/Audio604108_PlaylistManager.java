/*
 * Runs playlist loading, expansion and saving on a background worker thread and reports each
 * outcome through local broadcasts. Callers send ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE
 * intents, and onHandleIntent handles them one at a time. ACTION_CANCEL is caught in
 * onStartCommand on the main thread, so it can flag the loader and expander while they are still
 * running. Each status change is kept both in a volatile field and in SharedPreferences, so the
 * static helpers can report progress to other components. A loaded or expanded playlist goes into
 * the static sharedPlaylist, which expand and save then read, so those two need an earlier
 * successful load.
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

public class Audio604108_PlaylistManager extends IntentService {

	
	/**
	 * SharedPreferences file that setStatus writes and readStatus reads; both sides must use this
	 * same name for the persisted status to be visible.
	 */
	public static final String PREFS = "com.mivorio.dev528355.app507036.Audio604108.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * Every action and broadcast string below is built from getActionPrefix during static
	 * initialization, so changing the prefix changes all of them together.
	 */
	public static final String ACTION_LOAD = 
			getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = 
			getActionPrefix() + "action.EXPAND";	
	public static final String ACTION_SAVE = 
			getActionPrefix() + "action.SAVE";	
	public static final String ACTION_CANCEL = 
			getActionPrefix() + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";	
	public static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	
	
	public static final String EXTRA_FILENAME = 
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	public static final String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";	
	public static final String EXTRA_TITLES_RES_ID = 
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";	
	public static final String EXTRA_STATUS = 
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, which is
	 * why it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by ACTION_CANCEL in onStartCommand; nothing here clears it, so once set it stays set for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any single service instance and is shared with getCurrentPlaylist
	 * callers.
	 */
	private static Playlist sharedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Sets the max age to 0, and loadPlaylist applies its staleness check only when the age is
	 * above 0, so a load started this way accepts a cached file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
			Audio604108_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader was neither cancelled nor failed and the file is
	 * young enough; otherwise it returns null and leaves a status saying why. On cancellation no
	 * status is set here, and the caller detects it instead.
	 */
	private Playlist loadPlaylist(final String filename, final long cacheMaxAge) {
		Playlist result = null;
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo == null) return null;
		try {
			long now = System.currentTimeMillis();
			playlistIo.load(this, filename);
			if (!(playlistIo.isCancelled() || playlistIo.hasFailed())) {
				long age = now - playlistIo.timestamp;
				// For example, with cacheMaxAge 86400000 and a timestamp two days old, age is
				// 172800000, which is above the limit, so the result is STALE and null; a
				// timestamp in the future gives a negative age and is also treated as STALE.
				if (cacheMaxAge > 0 && (age < 0 || age > cacheMaxAge)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					result = playlistIo.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent sends
					// the loaded broadcast.
					AudioService.onPlaylistLoaded(result);
				}
			}
			else if (playlistIo.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	

	public Audio604108_PlaylistManager() {
		super("Audio604108_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev528355.app507036.Audio604108.PlaylistManager.";
	}
	

	static void setCurrentPlaylist(Playlist pl) {
		sharedPlaylist = pl;
	}
	
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * These helpers read the persisted value rather than the instance field, so any component can
	 * call them without a running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before the first onHandleIntent, so
		// every sender below can rely on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not cut a save
		// short; a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING &&
			playlistIo != null &&
			(playlistIo.isRunning() || playlistIo.isPending())) {
			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The platform may hand a null intent to onHandleIntent, and there is nothing to do then.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long cacheMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename != null && !"".equals(filename)) {
				final Playlist result = loadPlaylist(filename, cacheMaxAge);
				// Cancellation can come from the shared flag or from either worker object; any one
				// of them turns the load into CANCELLED_LOADING, and the result is then discarded.
				if (cancelled || 
					(playlistIo != null && playlistIo.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (result != null) {
					if (result != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending so that receivers calling getCurrentPlaylist
						// already see the new playlist.
						sharedPlaylist = result;
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
				else {
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why the load failed: STALE, NOT_FOUND or
					// ERROR_LOADING.
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(resultIntent);
				}
			}
			else {
				// A null or empty filename is reported as ERROR_LOADING without touching the
				// loader.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Copied into a local so that a concurrent setCurrentPlaylist cannot swap the source
			// partway through the expansion.
			final Playlist sourcePlaylist = sharedPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedPlaylist = null;
			final String playlistId = sourcePlaylist.id;
			// These ids default to 0, which is never a valid resource id, so getStringArray throws
			// Resources.NotFoundException unless the caller supplies all four.
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename still passes this test, but
			// savePlaylist then rejects it and reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename)) && 
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			}
			else if (sourcePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					if (expander != null) {
						String[] files;
						String[] titles;
						String[] descriptions;
						String[] trackTypes;

						files = resources.getStringArray(filesId);
						titles = resources.getStringArray(titlesId);
						descriptions = resources.getStringArray(descriptionsId);
						trackTypes = resources.getStringArray(trackTypesId);

						// The expander is seeded with sourcePlaylist's current tracks before the resource
						// arrays are passed to withTracks.
						expander.description = sourcePlaylist.description;
						expander.imageUrl = sourcePlaylist.imageUrl;
						expander.author = sourcePlaylist.author;
						expander.album = sourcePlaylist.album;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// The expander can be cancelled from onStartCommand or onDestroy while expand runs;
			// its result is then dropped.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Order is AudioService first, then sharedPlaylist and the broadcast, then the
				// optional save, which moves the status on to SAVING and then SAVED or
				// ERROR_SAVING.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sharedPlaylist = expandedPlaylist;
					resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(resultIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever sharedPlaylist holds; when nothing has been loaded or expanded,
			// savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist pl = sharedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(pl, filename);
		}
	}

	/**
	 * The early return after a successful save is what skips the error path; an invalid playlist
	 * or filename, or an IOException, falls through to ERROR_SAVING and an error broadcast
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistIo so that cancellation and onDestroy see the saving loader;
			// onDestroy skips it while the status is SAVING.
			playlistIo = new Playlist.PlaylistLoader(pl);
			if (playlistIo == null) return;
			try {
				playlistIo.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * broadcastError reads the status field, so callers set the status before broadcasting an
	 * error.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}
		
	private void broadcastPlaylistSaved(String filename) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(resultIntent);
	}

	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences pref =
		        getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on this worker thread, so readStatus in other
				// components sees the new value once this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers get the current status, plus the filename or playlist id when known; at least one
	 * of the two is omitted when the caller passes null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
		// effect while onHandleIntent is still busy with earlier work.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which checks the loader and expander again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
