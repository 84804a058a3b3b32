/*
 * Runs playlist jobs one at a time on the worker thread of an Android IntentService: it loads a
 * playlist file, expands the current playlist from string-array resources, saves it back to a
 * file, and cancels whatever is running. Each job records its progress as a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so the static readers such as
 * isLoadingOrExpanding can check it from any component. Results go out as local broadcasts, and
 * the static currentPlaylist carries a loaded playlist into later expand and save jobs. Cancel
 * intents are handled in onStartCommand on the main thread, so they can reach a job that is
 * already running on the worker.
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

public class Audio603967_PlaylistManager extends IntentService {
	
	private static final String	ACTION_LOAD	= "com.mivorio.dev528355.app507036.Audio603967.PlaylistManager.action.LOAD";
	private static final String	ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio603967.PlaylistManager.action.EXPAND";
	private static final String	ACTION_SAVE	= "com.mivorio.dev528355.app507036.Audio603967.PlaylistManager.action.SAVE";
	private static final String	ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio603967.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID" ;
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio603967.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio603967.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev528355.app507036.Audio603967.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.mivorio.dev528355.app507036.Audio603967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio603967.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String PREFS_KEY = "com.mivorio.dev528355.app507036.Audio603967.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Mirrors the last status written through setStatus; broadcastError and the not-loaded
	 * broadcast send its name so receivers can tell which failure happened.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander playlistBuilder;
	
	private volatile boolean cancelled;
	
	/**
	 * Shared by every instance and job: a successful load sets it, a successful expand replaces it
	 * with the expanded result, and ACTION_SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist; 
	
	public Audio603967_PlaylistManager() {
		super("Audio603967_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
				context,
				Audio603967_PlaylistManager.class
			);
		
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A max age of 0 turns off the staleness check in loadPlaylist, so an intent built here
		// loads a file of any age. An intent with no max-age extra gets the one-day default in
		// onHandleIntent instead.
		final long defaultMaxAgeMillis = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillis);
		
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. On cancel no
	 * status is set, so it stays LOADING from the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist rv = null;
		
		this.playlistStore = new PlaylistLoader();
		if(playlistStore == null) return rv;
		
		try {
			// The time is taken before the load, so any time the load spends does not count toward
			// the file's age.
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
				
			if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
				// aborted
				if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			else {
			
				// Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now give
				// an age of 90,000,000, which is over the limit, so the result is STALE. A
				// timestamp later than now gives a negative age, which is also treated as stale.
				long age = now - playlistStore.timestamp;

				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					//STALE
					setStatus(PlaylistStatus.STALE);
				}
				else {
				
					// A fresh file is only read after the age check passes, and AudioService is
					// told about it before the caller broadcasts.
					rv = playlistStore.read(this);
					
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(rv);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return rv;
	}

	/**
	 * Reads the persisted status, so the answer reflects the last write from any instance of the
	 * service. With no stored value the result is UNKNOWN, and valueOf throws if the stored name
	 * matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREFS_KEY_STATUS))) {
			rv = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return rv;
	}
	
	/**
	 * Matches the start of the ACTION_ and BROADCAST_ names, but not the extra keys, which use a
	 * prefix without Audio603967.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev528355.app507036.Audio603967.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Updates the field and the preferences together, so the in-memory and persisted status match
	 * after each call.
	 */
	private void setStatus(PlaylistStatus value)
	{
		this.status = value;
		putStatus(PREFS_KEY_STATUS, value);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean rv = false;
		
		PlaylistStatus status = readStatus(contextWrapper);
		rv = 
			(status == PlaylistStatus.LOADING)  ||
			(status == PlaylistStatus.EXPANDING);
		
		return rv;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean rv = false;
		
		PlaylistStatus status = readStatus(contextWrapper);
		rv = 
			(status == PlaylistStatus.SAVING)  ||
			(status == PlaylistStatus.EXPANDING);
		
		return rv;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING before anything is
	 * written. On success the status moves from SAVING to SAVED and a saved broadcast names the
	 * file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		playlistStore = new PlaylistLoader(playlist);
		if (playlistStore == null) return;
		
		try {
			playlistStore.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}

	private void putStatus(String prefsKey, PlaylistStatus value) {

		SharedPreferences prefs = this.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs == null) return;
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		
		editor.putString(prefsKey, value.name());
		// commit writes synchronously, so once setStatus returns a readStatus call from elsewhere
		// already sees the new value.
		editor.commit();
	}
	
	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status must be set before this call, because its name is the only hint the receiver
		// gets about which step failed.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The broadcast manager must exist before any job runs, because each branch of
		// onHandleIntent sends through it. IntentService calls onCreate before it delivers
		// intents.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// The loader is not marked cancelled while the status is SAVING, so a save that is still
		// running when the service is destroyed keeps going. The expander is cancelled in every
		// case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if ((playlistStore.isRunning() || playlistStore.isPending())) {
					playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistBuilder != null) {
			if ((playlistBuilder.isRunning() || playlistBuilder.isPending())) {
				playlistBuilder.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// LOADING is persisted first, so isLoadingOrExpanding is true for the whole load,
				// including the validation below.
				setStatus(PlaylistStatus.LOADING);

				String filename	= intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1 * 60 * 60 * 24 * 1000 is 86,400,000 ms, one day, and it applies
				// only when the intent has no max-age extra.
				long maxAgeMillis	= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 60 * 60 * 24 * 1000); 
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel from onStartCommand may arrive while loadPlaylist runs, so any of the
				// three flags turns the outcome into CANCELLED_LOADING. In that case nothing is
				// broadcast as loaded or not loaded.
				if (!(cancelled || 
					(playlistStore != null && playlistStore.isCancelled()) ||
					(playlistBuilder != null && playlistBuilder.isCancelled())
				)) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// The loaded playlist becomes the input for later expand and save jobs.
						currentPlaylist = playlist;

						broadcast.putExtra(EXTRA_FILENAME, filename);
						if (playlist != null) {
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						}

						broadcastManager.sendBroadcast(broadcast);
					}
					else {
						Intent broadcast = new Intent();
						
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// The status says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {

				// Expanding needs an earlier successful load or setCurrentPlaylist, because it
				// reads currentPlaylist. If that is null the job ends with ERROR_EXPANDING and a
				// broadcast without a filename or id.
				setStatus(PlaylistStatus.EXPANDING);
				
				String playlistId = null;
				
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}
				
				playlistId = playlist.id;
					
				if (playlist != null) {
					
					// Each of the four resource IDs defaults to 0 when its extra is missing, so
					// the caller has to supply all four for getStringArray to resolve them.
					int filesResId 			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId 		= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId 	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId 	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename. A null filename still
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFilename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist rv = null;
					
					if (cancelled) {
						rv = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						
						Resources resources = getResources(); 
						if (resources != null) {
							
							this.playlistBuilder = 
								new PlaylistExpander(playlist.id, playlist.name);
							
							if ((playlistBuilder != null)) {
								String[] files = 
									resources.getStringArray(filesResId);
						
								String[] titles = 
									resources.getStringArray(titlesResId);
					
								String[] descriptions = 
									resources.getStringArray(descriptionsResId);
					
								String[] trackTypes = 
									resources.getStringArray(trackTypesResId);
					
								// These fields are copied onto the expander so the built playlist
								// keeps the loaded playlist's link, folder, description and image.
								playlistBuilder.link = playlist.link;
								playlistBuilder.folder = playlist.folder;
								playlistBuilder.description = playlist.description;
								playlistBuilder.imageUrl = playlist.imageUrl;
									
								rv = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel that reaches the expander during expand turns the result into
					// CANCELLED_EXPANDING, even if build returned a playlist.
					boolean isExpanding = 
						playlistBuilder != null && playlistBuilder.isCancelled(); 
					if (isExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					// if playlist did not expand
					if (rv == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						// signifies success
						setStatus(PlaylistStatus.EXPANDED);
						// Gets the expanded playlist.
						AudioService.onPlaylistExpanded(rv);
						
						if (rv != null) {
							Intent broadcast = new Intent();
							
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the loaded one, so a later
							// ACTION_SAVE writes the expanded version.
							currentPlaylist = rv;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, rv.id);

							broadcastManager.sendBroadcast(broadcast);
						}
						
						// The save runs only after the expanded broadcast is sent, so receivers
						// hear EXPANDED before SAVING and SAVED.
						if (saveAfterExpanding) {
							savePlaylist(rv, saveFilename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and may replace it with ERROR_SAVING if no
				// playlist is loaded or the filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	/**
	 * Runs on the main thread when the intent arrives, not in queue order, so a cancel can reach
	 * the job that is running now. The volatile fields let the worker thread see the flag and
	 * state changes. The intent is still passed to super and queued, and its branch in
	 * onHandleIntent does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
