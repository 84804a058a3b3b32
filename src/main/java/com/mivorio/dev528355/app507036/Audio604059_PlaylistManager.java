/*
 * Runs playlist load, expand and save jobs one intent at a time on a background worker, and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so static helpers such as readStatus() and isExpanding()
 * can query progress from any component without binding. The current playlist lives in a static
 * field shared by all instances: LOAD and EXPAND store their result there before broadcasting,
 * EXPAND reads its input from there, and SAVE writes it to a file. A CANCEL intent is acted on in
 * onStartCommand, before it is queued behind earlier jobs.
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
 * IntentService queues each start intent and hands them to onHandleIntent in order on a single
 * worker thread, so only one job runs at a time and a new job never overlaps the previous one.
 */
public class Audio604059_PlaylistManager extends IntentService {
	
	static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio604059.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio604059.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio604059.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio604059.PlaylistManager.action.CANCEL";

	// The file to load in ACTION_LOAD
	static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	// The maximum age in milliseconds of a loaded playlist; 0 or less means no limit.
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// The resource id of a string-array of file paths in ACTION_EXPAND
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	// The resource id of a string-array of track titles in ACTION_EXPAND
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	// The resource id of a string-array of track descriptions in ACTION_EXPAND
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// The resource id of a string-array of track types in ACTION_EXPAND
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// True if the playlist should be saved following expansion in ACTION_EXPAND
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// The current PlaylistStatus
	static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	// The ID of the current or affected Playlist
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * getActionPrefix() ends in '.', so this is "…PlaylistManager.broadcast.PLAYLIST_LOADED".
	 */
	static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Static so it outlives a single service instance; it is set by setCurrentPlaylist() and by
	 * the loaded and expanded broadcasts, and it is the input to ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * These fields are written on the worker thread and read or changed from onStartCommand and
	 * onDestroy on the main thread, which is why they are volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

    public Audio604059_PlaylistManager() {
        super("Audio604059_PlaylistManager");
    }
    
	/**
	 * Passes a max age of 0 so the loaded file is accepted however old it is; an intent without
	 * that extra gets a 24-hour limit in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604059_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or throws. On cancel
	 * the status stays LOADING. With maxAge 86400000 and a file stamped 25 h earlier,
	 * age is 90000000, so the result is STALE. A stamp later than now is also STALE unless maxAge
	 * <= 0.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the file is read, so the age is measured from the start
				// of the load rather than from when it finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing to return
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: now 1000000 and a stamp of 400000 give an age of 600000, which a
					// maxAge of 900000 accepts as FRESH.
					long age = now - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix with its trailing '.' removed;
		// writeStatusPref builds the same name, so both sides read and write one file.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().subSequence(0, getActionPrefix().length() - 1).toString(), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name; when the key is absent the result stays UNKNOWN.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev528355.app507036.Audio604059.PlaylistManager" + '.';
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while SAVING because savePlaylist reuses the loader field to
		// write the file.
		if ((status != PlaylistStatus.SAVING) && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Null and empty names are both rejected before any file work starts; the error broadcast
		// then has EXTRA_FILENAME only when the name is non-null.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces whatever loader the last load left in the field, so onDestroy and a cancel
			// now act on this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED is written before the broadcast so that receivers calling readStatus()
				// already see it; on IOException control falls through to the ERROR_SAVING path
				// below.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding() reports true for the whole
				// load, including the empty-name check.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel arriving during the load wins over its result: even a playlist that
					// was read is dropped and an error broadcast with CANCELLED_LOADING is sent.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// Covers STALE, NOT_FOUND and ERROR_LOADING, plus a cancelled load
							// when no cancel flag is seen.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps this job on one playlist even if a receiver replaces the
				// static field meanwhile.
				Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each resource id falls back to 0 when its extra is missing, so callers need
					// to supply all four string-array ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is skipped only for an empty name; a missing name (null) still reads
					// the flag, and savePlaylist then ends in ERROR_SAVING.
					boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel received before this job began stops it here, before any resource
					// is read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while expand() runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander gets the source playlist's description, image URL,
								// author and link, so these carry over to the built playlist.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a playlist built after a late
					// cancel is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Callback, broadcast and then the optional save run in that order; the
						// save uses the new playlist, which the broadcast has just stored as
						// current.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING, so this first
				// write only covers the time before that call.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, while any earlier job may
			// still be running on the worker; the cancel intent itself is still queued and reaches
			// onHandleIntent, which does nothing for it.
			if (ACTION_CANCEL.equals(action)) {
				// The flag is checked by LOAD after loading and by EXPAND before and after
				// expansion, and it is not cleared inside this class.
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		// This action is built inline from the prefix and has no matching constant field.
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers can fetch the playlist with getCurrentPlaylist().
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, as in broadcastPlaylistLoaded, so receivers can fetch the
			// expanded playlist with getCurrentPlaylist().
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Every failure path calls this after setStatus, so EXTRA_STATUS carries the specific error or
	 * cancel state; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist the status so that readStatus() can see it.
		writeStatusPref(PREF_KEY_STATUS, status);
	}

	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().subSequence(0, getActionPrefix().length() - 1).toString(), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes the file before returning, on the calling thread, so a later
				// readStatus() in another component sees the new value.
				editor.commit();
			}
		}
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// These helpers read the persisted value, not the field, so they work from outside the
		// service, even when it is not running; the value can then be whatever status was last
		// written.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the last playlist loaded, expanded or set; null until one of those happens.
	 */
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
}
