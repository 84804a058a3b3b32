/*
 * Runs playlist loading, expanding and saving as queued jobs on the IntentService worker thread
 * and reports each outcome to receivers through local broadcasts. onHandleIntent picks the job by
 * action: a load reads a file through a PlaylistLoader, an expand builds a new playlist from the
 * static currentPlaylist plus four string-array resources, and a save writes currentPlaylist to a
 * file. Each step records a PlaylistStatus both in the volatile field and in a private
 * SharedPreferences file, so static helpers such as isExpanding can check progress from other
 * components. A cancel intent is handled in onStartCommand on the main thread, which flags the
 * service and cancels the active loader and expander while a job may still be running.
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

public class Audio604102_PlaylistManager extends IntentService {
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so once set it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * loader and expander hold the job in progress so onStartCommand and onDestroy can cancel it
	 * from another thread; savePlaylist also replaces loader with one used for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Every broadcast reports status.name(), so setStatus must run before broadcastError or a
	 * not-loaded broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it is shared with getCurrentPlaylist callers and keeps its value after the
	 * service is destroyed, for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL_LOAD_EXPAND = "com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.broadcast.ERROR";
	
	/**
	 * With its trailing dot removed it names the SharedPreferences file that holds KEY_STATUS; it
	 * is also the stem of the action and broadcast names above.
	 */
	public static final String KEY_PREFIX = "com.mivorio.dev528355.app507036.Audio604102.PlaylistManager.";
	public static final String KEY_STATUS = "STATUS";

	public Audio604102_PlaylistManager() {
		super("Audio604102_PlaylistManager");
	}
	
	/*
	 * Builds an intent that loads the given playlist file; a max age
	 * of 0 turns off the staleness check.
	 */
	static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio604102_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * These helpers read the persisted status, so they need no running service; the value is
	 * whatever was last written, even by an earlier run.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24*60*60*1000 = 86,400,000 ms (one day) applies only when the
				// extra is missing; createLoadIntent always sets it.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist newPlaylist = loadPlaylist(fileName, maxAgeMs);
				// A cancel from onStartCommand can arrive while loadPlaylist runs; checking
				// afterwards makes CANCELLED_LOADING override whatever status the load ended with.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;  
				}
				if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent statusIntent = new Intent();
						statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success, so a stale, missing or
						// failed load keeps the previous playlist.
						currentPlaylist = newPlaylist;
						statusIntent.putExtra(EXTRA_FILENAME, fileName);
						statusIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(statusIntent);
					}
				} else {
					Intent statusIntent = new Intent();
					statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist ended with, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing loaded.
					statusIntent.putExtra(EXTRA_STATUS, status.name());
					statusIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(statusIntent);	
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on an already loaded playlist; with none loaded it ends at once
				// with ERROR_EXPANDING.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = oldPlaylist.id;
				Playlist expandedPlaylist = null;
				// Each id defaults to 0 when its extra is missing, and getStringArray throws
				// Resources.NotFoundException for 0, so callers must supply all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns saving off, but a null one does not; savePlaylist then
				// reports ERROR_SAVING for the null name.
				boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else {
					Resources res = this.getResources();
					if (null != res) {
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = oldPlaylist.description;
							expander.imageUrl = oldPlaylist.imageUrl;
							expander.author = oldPlaylist.author;
							expander.album = oldPlaylist.album;
							// The four arrays go to expand in this order, and the metadata copied
							// just above carries over from the old playlist into the built one.
							Playlist.PlaylistExpander unexpandedPlaylist = expander.expand(files, titles, descriptions, trackTypes);
							expandedPlaylist = unexpandedPlaylist.build();
						}
					}
				}
				// playlistId was taken from the old playlist before expansion, so the error names
				// the playlist that was being expanded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before currentPlaylist is
					// swapped and before receivers hear EXPANDED.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent statusIntent = new Intent();
						statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						statusIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(statusIntent);
					}
					// Saving follows the EXPANDED broadcast, so receivers hear EXPANDED first and
					// then SAVED or ERROR, with status passing through SAVING.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, fileName);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds now, including one set through
				// setCurrentPlaylist; a null playlist or file name yields ERROR_SAVING.
				Playlist playlistToSave = Audio604102_PlaylistManager.getCurrentPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, fileName);
			} else if (ACTION_CANCEL_LOAD_EXPAND.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the read playlist only when the loader finished without cancel or failure and its
	 * timestamp is within maxAge; otherwise null, with status STALE, ERROR_LOADING or NOT_FOUND,
	 * or left at LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			long curTime;
			try {
				// The time is taken before load, so time spent loading does not count towards the
				// age.
				curTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && ! loader.hasFailed()) {
					// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before curTime
					// gives age 90,000,000, over the limit, so STALE; a timestamp later than
					// curTime gives a negative age and is also STALE.
					long age = curTime - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return newPlaylist;
					}
					// If open leaves the loader cancelled without throwing, the status stays
					// LOADING and null is returned.
					newPlaylist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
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
		return newPlaylist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty name before touching loader; otherwise status
	 * goes SAVING then SAVED or ERROR_SAVING, each ending in a broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing loader lets a cancel reach the save, while onDestroy leaves it alone as long
		// as status is SAVING.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	public static String getActionPrefix() {
		return KEY_PREFIX;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// A missing key gives UNKNOWN; a stored name that matches no PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		SharedPreferences prefs = context.getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length()-1), MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		savePref(KEY_STATUS, status);
	}
	
	private void savePref(String key, PlaylistStatus action) {
		SharedPreferences prefs = getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length()-1), MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(key, action.name());
		// commit writes synchronously, so readStatus in another component sees the new status as
		// soon as setStatus returns.
		editor.commit();
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Replaces the shared playlist directly, with no status change or broadcast.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this instance, so receivers must register with
		// LocalBroadcastManager in the same process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending load is marked CANCELLED unless a save is under way, so a write is
		// not cut short; a running or pending expander is cancelled through its own method.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so the cancel reaches a
			// job already running on the worker; the intent still reaches onHandleIntent later,
			// which does nothing with it.
			if (ACTION_CANCEL_LOAD_EXPAND.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(statusIntent);
	}

	/**
	 * The status name is always attached; file name and playlist id are added only when non-null,
	 * so receivers must check for each extra before using it.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			statusIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(statusIntent);
	}
	
}
