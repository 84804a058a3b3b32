/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, one
 * queued intent at a time, and reports each outcome as a local broadcast whose action starts with
 * AM_PREFIX. onHandleIntent picks the work by intent action: LOAD goes through loadPlaylist,
 * EXPAND builds a new playlist from string-array resources, and SAVE goes through savePlaylist.
 * Progress is kept as a PlaylistStatus, both in the volatile status field and in a private
 * SharedPreferences file, so readStatus and the isXxx helpers can check it from elsewhere. The
 * loaded or expanded playlist lives in the static currentPlaylist, which EXPAND and SAVE read. A
 * CANCEL intent is handled on the main thread in onStartCommand, and the worker checks the
 * resulting flags after loading or expanding.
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

public class Audio604065_PlaylistManager extends IntentService {
	
	/**
	 * A new loader is created for each load or save. The field is volatile because onStartCommand
	 * and onDestroy run on the main thread and change its state while the worker thread may be
	 * using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private static final String AM_PREFIX = 
	        "com.mivorio.dev528355.app507036.Audio604065.PlaylistManager.";
	private static final String AM_STATUS_PREF = "STATUS";
	/**
	 * Static, so it outlives one service instance while the process lives. It is set by
	 * playlistLoaded, by a successful EXPAND and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker in onHandleIntent after a
	 * load, and before an expand starts.
	 */
	private volatile boolean cancelled;
	
	public Audio604065_PlaylistManager() {
		super("Audio604065_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return AM_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * The intent is explicit, so it always reaches this service. An intent that lacks the max-age
	 * extra gets the one-day default from onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604065_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when loading is cancelled, fails, finds no file or finds a stale file, and sets
	 * a matching status in every case except cancellation. The time is read before load so that
	 * slow reading does not add to the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return result;
		}
		try {
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			// A cancelled loader returns null without setting a status, so the status stays
			// LOADING until onHandleIntent reports.
			if (! playlistFile.isCancelled()) {
				if (! playlistFile.hasFailed()) {
        			long age = now - playlistFile.timestamp;
        			// Example: with maxAgeMilliSecs 86,400,000 and a timestamp two days old, age
        			// is 172,800,000, which is over the limit, so the result is STALE. A negative
        			// age means the timestamp is in the future, and that is also treated as stale.
        			if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
        				setStatus(PlaylistStatus.STALE);
        				return result;
        			}
        			else {
        				result = playlistFile.read(this);
        				setStatus(PlaylistStatus.FRESH);
        				// AudioService hears about the result before onHandleIntent stores it in
        				// currentPlaylist and broadcasts it.
        				AudioService.onPlaylistLoaded(result);
        			}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	/**
	 * Reads the same preferences file that putStatus writes. It returns UNKNOWN when no status has
	 * been stored. valueOf throws IllegalArgumentException if the stored text is not a constant
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(Audio604065_PlaylistManager.AM_PREFIX, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(AM_STATUS_PREF)) {
    			result = PlaylistStatus.valueOf(prefs.getString(AM_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper){
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/*
	 *  returns true if the status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper){
		PlaylistStatus result = readStatus(wrapper);
		return (result == PlaylistStatus.LOADING) || (result == PlaylistStatus.EXPANDING);
	}
	
	/*
	 *  returns true if the status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper){
		PlaylistStatus result = readStatus(wrapper);
		return (result == PlaylistStatus.SAVING) || (result == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. An IOException
	 * during save falls through to the same error path. Only success returns early, after the
	 * SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Broadcasts copy the in-memory status into EXTRA_STATUS, so this must run before
	 * broadcastError or broadcastPlaylistNotLoaded.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(AM_STATUS_PREF, status);
	}
	
	private void broadcastError(String filename, String playlistId) {
    	Intent response = new Intent();
      	response.setAction(Audio604065_PlaylistManager.AM_PREFIX + "broadcast.ERROR");
      	response.addCategory(Intent.CATEGORY_DEFAULT);
      	response.putExtra(EXTRA_STATUS, status.name());
      	if (filename != null) {
      		response.putExtra(EXTRA_FILENAME, filename);
      	}
      	if (playlistId != null) {
      		response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      	}
      	// broadcastManager is set in onCreate, and these broadcasts stay inside the app process.
      	broadcastManager.sendBroadcast(response);
	}
	
	private void broadcastPlaylistLoaded(String filename, String playlistId) {
    	Intent response = new Intent();
      	response.setAction(Audio604065_PlaylistManager.AM_PREFIX + "broadcast.PLAYLIST_LOADED");
      	response.addCategory(Intent.CATEGORY_DEFAULT);
      	response.putExtra(EXTRA_FILENAME, filename);
      	response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      	broadcastManager.sendBroadcast(response);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
    	Intent response = new Intent();
      	response.setAction(Audio604065_PlaylistManager.AM_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
      	response.addCategory(Intent.CATEGORY_DEFAULT);
      	response.putExtra(EXTRA_STATUS, status.name());
      	response.putExtra(EXTRA_FILENAME, filename);
      	broadcastManager.sendBroadcast(response);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
    	Intent response = new Intent();
      	response.setAction(Audio604065_PlaylistManager.AM_PREFIX + "broadcast.PLAYLIST_EXPANDED");
      	response.addCategory(Intent.CATEGORY_DEFAULT);
      	response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      	broadcastManager.sendBroadcast(response);
	}
	
	private void broadcastSaved(String filename) {
    	Intent response = new Intent();
      	response.setAction(Audio604065_PlaylistManager.AM_PREFIX + "broadcast.PLAYLIST_SAVED");
      	response.addCategory(Intent.CATEGORY_DEFAULT);
      	response.putExtra(EXTRA_FILENAME, filename);
      	broadcastManager.sendBroadcast(response);
	}
	
	/**
	 * A null playlist leaves currentPlaylist unchanged and sends nothing.
	 */
	private void playlistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			currentPlaylist = playlist;
			broadcastPlaylistLoaded(filename, playlist.id);
		}
	}
	
	private void putStatus(String key, PlaylistStatus status) {
	    SharedPreferences prefs = getSharedPreferences(Audio604065_PlaylistManager.AM_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
	    		editor.putString(key, status.name());
	    		// commit writes at once, so readStatus sees the new status as soon as setStatus
	    		// returns. It blocks only the worker thread.
	    		editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy, which is how a CANCEL can
		// reach work already in progress. The intent is still passed to super, so it is also
		// queued.
		if ((intent != null)  && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			// causes the service to die when the current intent is processed
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked cancelled, unless the last status
		// was SAVING. The expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			// a save in progress is not cancelled
			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; //one day
	
	private static final String ACTION_LOAD =
			AM_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = 
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
    /**
     * Request the playlist to be expanded
     */
	private static final String ACTION_EXPAND =
			AM_PREFIX + "action.EXPAND";
	
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_SAVE =
			AM_PREFIX + "action.SAVE";

    /**
     * Cancel any in-progress tasks - applies to LOAD and EXPAND
     */
	private static final String ACTION_CANCEL =
			AM_PREFIX + "action.CANCEL";
	private static final String EXTRA_STATUS =
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives the one-day default; createLoadIntent passes 0 instead.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Any of the three cancellation sources wins over a loaded result. The loaded
					// playlist is then dropped, and an error broadcast is sent with status
					// CANCELLED_LOADING.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || 
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						playlistLoaded(filename, playlist);
					}
					else {
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on currentPlaylist, so an earlier successful LOAD or a call to
				// setCurrentPlaylist must come first. Otherwise the error broadcast carries
				// neither filename nor playlist id.
				Playlist target = getCurrentPlaylist();
				if (target != null) {
					String targetId = target.id;
					// A missing extra leaves 0, which is not a valid resource id, so
					// getStringArray below would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the flag is set and the filename is not empty. A null
					// filename passes this check, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist result = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, target.id);
						return;
					}
					else if (target != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(target.id, target.title);
							if (expander != null) {
		        		        String[] files = res.getStringArray(filesResId);
		        		        String[] titles = res.getStringArray(titlesResId);
		        		        String[] descriptions = res.getStringArray(descriptionsResId);
		        		        String[] trackTypes = res.getStringArray(trackTypesResId);
		        		        // These metadata fields are copied from the current playlist so
		        		        // the expanded result keeps them.
		        		        expander.author = target.author;
		        		        expander.genre = target.genre;
		        		        expander.album = target.album;
		        		        expander.imageUrl = target.imageUrl;
		        				result = expander.expand(files, titles, descriptions, trackTypes).build();
		        			}
						}
					}
					// A cancelled expander is reported as CANCELLED_EXPANDING even if it built a
					// result, and that result is then not stored.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, targetId);
					}
					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded result before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Audio604065_PlaylistManager.currentPlaylist = result;
							broadcastPlaylistExpanded(result);
						}
						// The save sets its own status, SAVED or ERROR_SAVING, so after an expand
						// with save the stored status is no longer EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, targetId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here as well as in savePlaylist, so onDestroy leaves the loader
				// alone for the whole save. With no current playlist, the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
 }
