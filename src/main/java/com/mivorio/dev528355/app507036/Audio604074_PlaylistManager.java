/*
 * An IntentService that runs load, expand and save requests for one shared playlist on its worker
 * thread and reports each outcome as an app-local broadcast. onStartCommand runs on the main
 * thread, so a cancel intent can set the cancelled flag and stop the live loader or expander while
 * onHandleIntent is still busy. onHandleIntent picks a path by action: loadPlaylist, an expander
 * built from the current playlist, or savePlaylist. Every status change goes through setStatus,
 * which updates the volatile field and a SharedPreferences entry together, so the static is...()
 * helpers can check progress from other components. A successful load or expand stores the
 * playlist in a static field, and later expand and save requests read it from there.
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

// PlaylistManager
// Loads, expands and saves playlists in a background task.
public class Audio604074_PlaylistManager extends IntentService {

	/**
	 * Written by the worker thread and read on the main thread in onDestroy, hence volatile; it
	 * always holds the last value passed to setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent, and nothing here clears it, so it stays true for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Each load or save replaces this reference, so cancel and onDestroy reach only the most
	 * recent loader or expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Assigned in onCreate, so all broadcasts stay inside the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public static String getActionPrefix()
	{
		return "com.mivorio.dev528355.app507036.Audio604074.PlaylistManager.";
	}
	
	// Constants.
	
	public static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio604074.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio604074.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio604074.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio604074.PlaylistManager.action.SAVE";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Every broadcast action shares this prefix, so a receiver can tell them apart from the
	 * request actions above.
	 */
	public static final String ACTION_LOADER_PREFIX = "com.mivorio.dev528355.app507036.Audio604074.PlaylistManager.broadcast.";
	public static final String ACTION_ERROR = ACTION_LOADER_PREFIX + "ERROR";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_LOADER_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_LOADER_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_LOADER_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_LOADER_PREFIX + "PLAYLIST_NOT_LOADED";
	
	private static final String LOADER_PREFS_NAME = "com.mivorio.dev528355.app507036.Audio604074.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	
	// Static helper methods. 
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604074_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a cached file of any age
		// counts as fresh.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Reads the persisted status rather than the field, so it works from any component even
		// when no service instance exists.
		PlaylistStatus loaderStatus = readStatus(context);
		return (loaderStatus == PlaylistStatus.LOADING || loaderStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus loaderStatus = readStatus(context);
		return (loaderStatus == PlaylistStatus.SAVING || loaderStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus loaderStatus = readStatus(context);
		return (loaderStatus == PlaylistStatus.EXPANDING);
	}
	
	// The playlist shared between load, expand and save requests.
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// IntentService
	public Audio604074_PlaylistManager() {
		super("Audio604074_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone; only a load that is running or pending is marked
		// cancelled, while the expander is cancelled in either case.
		if (this.status != PlaylistStatus.SAVING) {
			if (	this.loader != null &&
					(	this.loader.isRunning() ||
						this.loader.isPending() )) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (	this.expander != null &&
				(	this.expander.isRunning() ||
					this.expander.isPending() )) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent works through intents one at a time and
		// would only see the cancel after the current job ends. The intent is still passed to
		// super and queued, where onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = null;
		long maxAgeMilliSecs;
		Playlist playlist = null;
		Intent loaderIntent;
		int filesResId = 0;
		int titlesResId = 0;
		int descriptionsResId = 0;
		int trackTypesResId = 0;
		boolean saveAfterExpanding = false;
		Resources resources = null;

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit defaults to 86,400,000 ms, which is 24 hours.
				maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (	filename != null &&
						!"".equals(filename) ) {
					playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
					// Since the .cancel is on another thread, we loosely check if we've
					// already been canceled before returning the playlist.
					if (this.cancelled == true ||
						(	this.loader != null &&
							this.loader.isCancelled() == true ) ||
						(	this.expander != null &&
							this.expander.isCancelled() == true )) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						// broadcastLoaded also makes this playlist the current one, which later
						// expand and save requests rely on.
						this.broadcastLoaded(filename, playlist);
					} else {
						loaderIntent = new Intent();
						loaderIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						loaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						loaderIntent.putExtra(EXTRA_STATUS, this.status.name());
						loaderIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(loaderIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is stored before the null check, so isLoadingOrExpanding reports true
				// for the whole request.
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist current = getCurrentPlaylist();
				if (current == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				// The id is kept aside so that every later error broadcast for this expand can
				// name the playlist.
				String playlistId = current.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes the first test; savePlaylist then rejects it and
				// reports ERROR_SAVING.
				if (	(	"".equals(filename) == false ) &&
						(	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true )) {
					saveAfterExpanding = true;
				} else {
					saveAfterExpanding = false;
				}
				if (this.cancelled == true) {
					playlist = null;
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, current.id);
					return;
				} else if (current != null && (resources = getResources()) != null) {
					// The expander takes the current playlist's id, title and metadata. The four
					// resource arrays are passed in parallel to build the expanded playlist.
					this.expander = new Playlist.PlaylistExpander(current.id, current.title);
					if (this.expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						this.expander.folder = current.folder;
						this.expander.imageUrl = current.imageUrl;
						this.expander.description = current.description;
						this.expander.author = current.author;
						playlist = this.expander.expand(
								files,
								titles,
								descriptions,
								trackTypes )
								.build();
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
				// Cancellation is checked before the result, so a cancelled expander reports
				// CANCELLED_EXPANDING even if it returned a playlist.
				if (	this.expander != null &&
						this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else if (playlist != null) {
					// Status turns EXPANDED before AudioService and receivers are told. An
					// optional save then moves it on to SAVING and then to SAVED or ERROR_SAVING.
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					this.broadcastExpanded(playlist);
					if (saveAfterExpanding) {
						this.savePlaylist(playlist, filename);						
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; when its input is invalid it ends with
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation happens in onStartCommand.
			}
		}
	}
	
	// Loader Methods
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		// A fresh loader per call lets a cancel intent reach exactly this load.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try {
				// The time is taken before loading, so the time the load takes does not count
				// towards the file's age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// If the loader was cancelled, the status stays LOADING and null is returned.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Example: now 1,000,000 and timestamp 900,000 give 100,000 ms, which is
					// within the 86,400,000 default, so the playlist is FRESH. A timestamp later
					// than now gives a negative difference and STALE, unless maxAge is 0 or less.
					long timeDiff = now - this.loader.timestamp;
					if (	maxAgeMilliSecs <= 0 ||
							(	timeDiff >= 0 &&
								timeDiff <= maxAgeMilliSecs)) {
						// AudioService gets the playlist before broadcastLoaded runs in
						// onHandleIntent, so the service sees it before receivers do.
						playlist = this.loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
						// Pass Playlist to Audioservice
						AudioService.onPlaylistLoaded(playlist);						
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, such as when nothing has been loaded yet, or a null or empty filename
		// falls through to the error path below.
		if (	playlist != null &&
				filename != null &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				// We return here to skip sending ACTION_ERROR
				// when everything did work.
				return;
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
			}
		}
		// Reached on invalid input or after an IOException, since the success path returns early.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	// Status is persisted in SharedPrefs so that other components can read it.
	private void writeStatus(String key, PlaylistStatus status)
	{
		// commit writes synchronously, so a readStatus call from another component right
		// afterwards sees the new value.
		SharedPreferences sharedPref = getSharedPreferences(LOADER_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(LOADER_PREFS_NAME, Context.MODE_PRIVATE);
		// Returns UNKNOWN when no status has ever been stored; valueOf throws
		// IllegalArgumentException if the stored name matches no enum constant.
		if (sharedPref != null && sharedPref.contains(STATUS_PREF)) {
			String statusName = sharedPref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first, and broadcastError reads it, so error broadcasts carry the
		// status just set.
		this.status = status;
		this.writeStatus(STATUS_PREF, status);
	}
	
	// Broadcast Methods

	private void broadcastSaved(String filename)
	{
		Intent loaderIntent = new Intent();
		loaderIntent.setAction(ACTION_PLAYLIST_SAVED);
		loaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loaderIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(loaderIntent);
	}
	
	private void broadcastLoaded(String filename, Playlist playlist)
	{
		if (playlist != null) {
			Intent loaderIntent = new Intent();
			loaderIntent.setAction(ACTION_PLAYLIST_LOADED);
			loaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so receivers calling getCurrentPlaylist
			// get the newly loaded one.
			setCurrentPlaylist(playlist);
			loaderIntent.putExtra(EXTRA_FILENAME, filename);
			loaderIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcaster.sendBroadcast(loaderIntent);
		}
	}
	
	private void broadcastExpanded(Playlist playlist)
	{
		if (playlist != null) {
			Intent loaderIntent = new Intent();
			loaderIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			loaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the shared playlist with the expanded one, so a later save request writes
			// the expanded version.
			setCurrentPlaylist(playlist);
			loaderIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcaster.sendBroadcast(loaderIntent);
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent loaderIntent = new Intent();
		loaderIntent.setAction(ACTION_ERROR);
		loaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell cancellation apart from load, expand or save failure only by this status
		// name, because every failure path uses the same action.
		loaderIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			loaderIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			loaderIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(loaderIntent);
	}
}
