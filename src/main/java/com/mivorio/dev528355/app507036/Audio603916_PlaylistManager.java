/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can poll progress through the static readStatus helpers.
 * The playlist in use lives in a static field. A successful load or expand replaces it, and the
 * expand and save actions read it, so a load or setCurrentPlaylist must come first. A cancel
 * intent is caught in onStartCommand on the main thread, which flags the volatile cancelled field
 * and stops the current loader or expander.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev528355.app507036.Playlist.PlaylistExpander;
import com.mivorio.dev528355.app507036.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio603916_PlaylistManager extends IntentService {
	
	static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio603916.PlaylistManager." ;
	static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast." ;
	static final String PREF_NAME = "com.mivorio.dev528355.app507036.Audio603916.PlaylistManager" ;
	
	static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager." ;
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD" ;
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND" ;
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE" ;
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME" ;
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID" ;
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID" ;
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID" ;
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID" ;
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING" ;
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID" ;
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS" ;
	/**
	 * When this extra is absent, a load uses 86400000 ms (one day) as the maximum age; zero or a
	 * negative value turns the staleness check off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS" ;
	
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED" ;
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED" ;
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED" ;
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED" ;
	static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR" ;
	
	/**
	 * Key in the PREF_NAME preferences under which the status constant's name is stored.
	 */
	static final String PREF_STATUS = "STATUS" ;
	
	private LocalBroadcastManager broadcaster ;
	
	/**
	 * Written by a cancel intent on the main thread and read on the worker thread, hence volatile;
	 * nothing in this class resets it, so it stays set for the life of this instance.
	 */
	private volatile boolean cancelled ;
	/**
	 * Replaced for each load or save, and reached from onDestroy and onStartCommand on the main
	 * thread so those can cancel it.
	 */
	private volatile PlaylistLoader loader ;
	private volatile PlaylistExpander expander ;
	
	/**
	 * Static, so it is shared across service instances and with callers of getCurrentPlaylist; it
	 * is not volatile.
	 */
	private static Playlist sharedPlaylist ;
	/**
	 * In-memory copy of the last status set; the not-loaded and error broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
	
	public Audio603916_PlaylistManager() {
		super("Audio603916_PlaylistManager");
	}
	
	
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist ;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist ;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException if the
	 * stored string names no constant. For example, a stored "SAVING" yields SAVING.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN ;
		
		SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE) ;
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) ;
			}
			
		}
		return status ;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx) ;

		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true ;
		}
		return false ;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING) ;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx) ;
		
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true ;
		}
		return false ;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX ;
	}
	
	/**
	 * Returns an intent for loading a playlist.
	 * 
	 * @param ctx context
	 * @param filename filename of playlist
	 * @return load intent
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio603916_PlaylistManager.class) ;
		loadIntent.putExtra(EXTRA_FILENAME, filename) ;
		// A maximum age of 0 disables the staleness check, so a load started from this intent is
		// never reported as STALE.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L) ;
		return loadIntent ;
	}
	
	@Override
	public void onCreate() {
		super.onCreate() ;
		// Every broadcast helper depends on this, so those helpers must only run after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this) ;
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Only cancel loading if we are not in the middle of saving.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				// The loader is cancelled by setting its state field directly; the expander below
				// is cancelled whatever the status.
				loader.state = PlaylistLoader.LoaderState.CANCELLED ;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel() ;
		}
		
		super.onDestroy() ;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction() ;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING) ;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME) ;
				// Defaults to one day when the extra is missing, unlike createLoadIntent, which
				// sends 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L) ;
				
				// A null or empty filename skips loading and reports ERROR_LOADING with no
				// filename-specific status.
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAge) ;
					// Also counts an expander cancelled by an earlier cancel intent. The error
					// broadcast then carries CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING) ;
						broadcastError(filename, null) ;
					}
					else if (result != null) {
						broadcastLoaded(filename, result) ;
					}
					else {
						// The broadcast carries whatever status loadPlaylist set, for example
						// STALE, NOT_FOUND or ERROR_LOADING.
						broadcastNotLoaded(filename) ;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING) ;
					broadcastError(filename, null) ;
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING) ;
				
				// Reads the static once, so every later step works on the same playlist even if
				// another thread replaces it.
				final Playlist playlist = sharedPlaylist ;
				Playlist result = null ;
				String playlistId = null ;
				if (playlist != null) {
					playlistId = playlist.id ;
					
					// Missing extras default to 0. doExpand passes these ids to getStringArray,
					// which throws Resources.NotFoundException for an id it cannot find, and
					// nothing here catches it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0) ;
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0) ;
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0) ;
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0) ;
					final String filename = intent.getStringExtra(EXTRA_FILENAME) ;
					
					// A null filename passes the empty-string test. With the flag set,
					// savePlaylist then rejects it and reports ERROR_SAVING after the expand
					// succeeded.
					final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ;

					// A cancel that arrived before this intent ran stops here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
						broadcastError(null, playlist.id) ;
						return ;
					}
					else {
						result = doExpand(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId) ;
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
						broadcastError(null, playlistId) ;
					}
					else if (result != null) {
						// Order: status EXPANDED, then AudioService is notified, then the
						// broadcast (which also replaces the static playlist), then the optional
						// save, which moves the status on to SAVING and then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED) ;
						AudioService.onPlaylistExpanded(result) ;
						broadcastExpanded(playlistId, result) ;
						if (saveAfterExpand) {
							savePlaylist(result, filename) ;
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING) ;
						broadcastError(null, playlistId) ;
					}
				}
				else {
					// With no current playlist, playlistId is still null, so the error broadcast
					// carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING) ;
					broadcastError(null, playlistId) ;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Set before savePlaylist so that an onDestroy during the save leaves the loader
				// running.
				setStatus(PlaylistStatus.SAVING) ;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME) ;
				final Playlist playlist = sharedPlaylist ;
				
				savePlaylist(playlist, filename) ;
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier intent.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Set here so that cancel is read when onHandleIntent from other intents are run.
				cancelled = true ;
				
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED ;
				}
				
				if (expander != null) {
					expander.cancel() ;
				}
				// stopSelf() with no start id stops the service even with intents still queued.
				stopSelf() ;
			}
		}
		
		// The cancel intent is queued too; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Expands a lightweight playlist with the track details from resources.
	 * 
	 * @param lightweight lightweight playlist to expand
	 * @param filesResId resource id for tracks (paths/urls)
	 * @param titlesResId resource id for titles
	 * @param descriptionsResId resource id for descriptions
	 * @param trackTypesResId resource id for track types
	 * @return the expanded playlist, or null
	 */
	private Playlist doExpand(final Playlist lightweight, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
		final Resources res = getResources() ;
		Playlist expanded = null ;
		if (res != null) {
			// Stored in the field before expansion begins, so a cancel or onDestroy can reach it
			// mid-expansion.
			expander = new PlaylistExpander(lightweight.id, lightweight.title) ;
			if (expander != null) {
				final String[] src = res.getStringArray(filesResId) ;
				final String[] titles = res.getStringArray(titlesResId) ;
				final String[] desc = res.getStringArray(descriptionsResId) ;
				final String[] types = res.getStringArray(trackTypesResId) ;
				// A local reference keeps the chained calls on this expander even if the field is
				// reassigned.
				final PlaylistExpander current = expander ;
				current.description = lightweight.description ;
				current.imageUrl = lightweight.imageUrl ;
				current.author = lightweight.author ;
				current.link = lightweight.link ;
				expanded = current.expand(src, titles, desc, types).build() ;
			}
		}
		
		return expanded ;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false ;
		// A null playlist or a null or empty filename falls through to the ERROR_SAVING broadcast
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING) ;
			
			// Held in the field, but onDestroy leaves it alone while the status is SAVING.
			loader = new PlaylistLoader(playlist) ;
			if (loader != null) {
				try {
					loader.save(this, filename) ;
					saved = true ;
				}
				catch (IOException ioe) {
					saved = false ;
					ioe.printStackTrace() ;
				}
				
				if (saved) {
					setStatus(PlaylistStatus.SAVED) ;
					broadcastSaved(filename) ;
				}
			}
		}
		// Covers both rejected arguments and an IOException from save.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING) ;
			broadcastError(filename, null) ;
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist loaded = null ;
		
		loader = new PlaylistLoader() ;
		if (loader != null) {
			PlaylistStatus loadStatus ;
			try {
				// Taken before load, so load time is not counted toward the playlist's age.
				final long now = System.currentTimeMillis() ;
				
				loader.load(this, filename) ;
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The playlist's age. Example: maxAgeMS 86400000 with a timestamp 90000000 ms
					// before now gives 90000000 > 86400000, so STALE and null. A timestamp in the
					// future gives a negative age and is also stale.
					final long loadTime = now - loader.timestamp ;
					
					if (maxAgeMS > 0 && (loadTime < 0 || loadTime > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE) ;
						return loaded ;
					}
					// Read only after the age check passes; AudioService is then told of the new
					// playlist.
					loaded = loader.read(this) ;
					setStatus(PlaylistStatus.FRESH) ;
					AudioService.onPlaylistLoaded(loaded) ;
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING) ;
				}
				return loaded ;
			}
			catch (FileNotFoundException fnfe) {
				loadStatus = PlaylistStatus.NOT_FOUND ;
			}
			catch (IOException ioe) {
				ioe.printStackTrace() ;
				loadStatus = PlaylistStatus.ERROR_LOADING ;
			}
			
			setStatus(loadStatus) ;
		}
		return loaded ;
	}
	
	/**
	 * The field and the preference are updated together; commit writes synchronously, so
	 * readStatus from another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus ;
		saveStatus(PREF_STATUS, newStatus) ;
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE) ;
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit() ;
			if (prefsEdit != null) {
				prefsEdit.putString(key, status.name()) ;
				prefsEdit.commit() ;
			}
		}
	}
	
	private void broadcastSaved(final String filename) {
		Intent savedIntent = new Intent() ;
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED) ;
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
		savedIntent.putExtra(EXTRA_FILENAME, filename) ;
		
		broadcaster.sendBroadcast(savedIntent) ;
	}
	
	/**
	 * Broadcast expanded playlist
	 * 
	 * @param expandedPlaylist fully parsed playlist with all details included
	 */
	private void broadcastExpanded(final String playlistId, final Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent expandedIntent = new Intent() ;
			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED) ;
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
			// Replaces the shared playlist before sending, so receivers calling getCurrentPlaylist
			// get the expanded one. The id sent comes from expandedPlaylist.
			sharedPlaylist = expandedPlaylist ;
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id) ;
			
			broadcaster.sendBroadcast(expandedIntent) ;
		}
	}
	
	private void broadcastLoaded(final String filename, final Playlist loaded) {
		if (loaded != null) {
			Intent loadedIntent = new Intent() ;
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED) ;
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
			// Set before the broadcast so receivers can fetch the loaded playlist at once.
			sharedPlaylist = loaded ;
			loadedIntent.putExtra(EXTRA_FILENAME, filename) ;
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id) ;
			
			
			broadcaster.sendBroadcast(loadedIntent) ;
		}
	}
	
	private void broadcastNotLoaded(final String filename) {
		Intent notLoadedIntent = new Intent() ;
		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED) ;
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
		// Carries the latest status set by loadPlaylist, such as STALE or NOT_FOUND, so receivers
		// can tell why nothing loaded.
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name()) ;
		notLoadedIntent.putExtra(EXTRA_FILENAME, filename) ;
		
		broadcaster.sendBroadcast(notLoadedIntent) ;
	}
	
	private void broadcastError(final String filename, String playlistId) {
		Intent errorIntent = new Intent() ;
		errorIntent.setAction(BROADCAST_ERROR) ;
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
		errorIntent.putExtra(EXTRA_STATUS, status.name()) ;
		// Each optional extra is added only when non-null, so receivers must allow for either one
		// being missing.
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename) ;
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId) ;
		}
		broadcaster.sendBroadcast(errorIntent) ;
	}
	
}
