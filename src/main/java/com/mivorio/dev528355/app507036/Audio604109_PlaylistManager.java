/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL intents. Each step records a PlaylistStatus in a volatile field and in shared
 * preferences under one key, so the static helpers can read it from any context, and each outcome
 * goes out as a local broadcast. A loaded or expanded playlist becomes the static currentPlaylist,
 * which EXPAND and SAVE later read; if it is still null they report ERROR_EXPANDING or
 * ERROR_SAVING. CANCEL is acted on in onStartCommand on the main thread, so it can flag a loader
 * or expander that is already running on the worker.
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

public class Audio604109_PlaylistManager extends IntentService {
	
    /**
     * Shared by all instances and kept after the service is destroyed; written by broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by handleAction_Cancel and never reset here, so once true every later LOAD or
     * EXPAND on this instance reports a cancel.
     */
    private volatile boolean cancelled;
    
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio604109_PlaylistManager() {
        super("Audio604109_PlaylistManager");
    }
    
    /**
     * Returns UNKNOWN when the key was never written; otherwise the name stored by persistStatus,
     * which valueOf turns back into a constant and rejects if it matches none.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
        if (sharedPref != null) {
            boolean pref = sharedPref.contains("STATUS");
            if (pref) {
            	result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
    	return result;
    }
    
    /**
     * Like the two helpers below, re-reads the persisted status on each call rather than the
     * instance field, so it works without a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }      
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }       
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
    }    
    
    /**
     * Because the max age is put explicitly, the 24 hour default in onHandleIntent never applies
     * to intents built here; the filename is not checked until onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {

    	// A max age of 0 disables the staleness check.
    	long maxAge = 0; 
    	
        Intent i = new Intent(ACTION_LOAD, null, context, Audio604109_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		return i;
    }

	/**
	 * A null playlist or a null or empty filename skips the save and falls through to
	 * ERROR_SAVING, as does an IOException. Replacing the loader field lets a later cancel reach
	 * this save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
	            try {
	                loader.save(this, filename);
	                setStatus(PlaylistStatus.SAVED);
	                broadcastSaved(filename);
	                return;
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
            }
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}	    	
	
	/**
	 * Returns the playlist only when the status ends FRESH; STALE, NOT_FOUND, ERROR_LOADING or a
	 * silent cancel all return null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
            try {
            	// The time is taken before load, so the age measures the stored timestamp against
            	// the start of this load.
            	long ms = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel that does not throw leaves the status at LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                	// Example with maxAge 86400000: a timestamp 90000000 ms before the start gives
                	// 90000000, which is over the limit, so STALE. A timestamp in the future gives
                	// a negative age, which is also treated as stale.
                	long millis = ms - loader.timestamp;
                	if (maxAge > 0 && (millis < 0 || millis > maxAge)) {
                		setStatus(PlaylistStatus.STALE);
                	} else {
                        result = loader.read(this); 
                		setStatus(PlaylistStatus.FRESH);
                		// The audio service is told before onHandleIntent checks for a cancel, so
                		// it can receive a playlist that is then reported as cancelled.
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
	
	/**
	 * The field is set first, because broadcastError and broadcastNotLoaded read it right after
	 * this call.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		persistStatus(STATUS, aStatus);
	}		

    private void persistStatus(String key, PlaylistStatus value) {
        final SharedPreferences sharedPref = getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }	   	

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}	   	    

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
  		// Sends the current status field, so callers call setStatus before this method.
  		intent.putExtra(EXTRA_STATUS, status.name());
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
        // Every broadcast method uses this manager, so they all depend on onCreate having run.
        broadcastManager  = LocalBroadcastManager.getInstance( this );
    }	    	
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than on the queue because queued intents wait behind the running
            // one; the CANCEL intent itself still reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
            	handleAction_Cancel();
            }        
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	// While saving, the loader is not flagged, so a save in progress runs to completion; a
    	// running expander is still cancelled.
    	if (status != PlaylistStatus.SAVING) {
	        if (loader != null && (loader.isPending() || loader.isRunning())) {
	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }   		
    	}
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
    }    
    
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default of 24 hours applies only when the extra is absent.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	if (filename != null && !"".equals(filename)) {
            		Playlist result = loadPlaylist(filename, maxAge);
                	// Any cancel flag on the service, loader or expander turns the outcome into
                	// CANCELLED_LOADING even if the load succeeded; currentPlaylist is then left
                	// unchanged.
                	if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                		if (result != null) {
                			broadcastLoaded(filename, result);
                		} else {
                			// The receiver learns why from the status extra: STALE, NOT_FOUND,
                			// ERROR_LOADING, or LOADING after a silent cancel.
                			broadcastNotLoaded(filename);
                		}
                	} else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}  
                	return;
            	}
            	// Reached only when the filename is null or empty.
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action) ) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Only an empty filename forces the flag off. A missing filename is null,
                	// which passes this test, so the save is attempted and then fails in
                	// savePlaylist with ERROR_SAVING.
                	boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                	Playlist result = null;
            		// A cancel that came earlier stops this intent before the expander is created.
            		if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);
                    	return;
            		} else {
                		if (playlist != null) {
                			Resources resources = getResources();
                			if (resources != null) {
                    			// The four arrays are passed to expand together; the expander
                    			// takes only the id and name, so the other fields are copied from
                    			// the current playlist below.
                    			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    			if (expander != null) {
                        			String[] files = resources.getStringArray(filesResId);
                            		String[] titles = resources.getStringArray(titlesResId);
                            		String[] descriptions = resources.getStringArray(descriptionsResId);
                            		String[] trackTypes = resources.getStringArray(trackTypesResId);
                            		expander.description = playlist.description;
                            		expander.repeatMode = playlist.repeatMode;
                            		expander.shuffleMode = playlist.shuffleMode;
                            		expander.imageUrl = playlist.imageUrl;
                                	
                                	result = expander.expand(files, titles, descriptions, trackTypes).build();
                    			}
                			}
                		}
            		}
                	// Checked after expand returns, so a cancel during expansion discards the
                	// built result.
                	if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);
            		} else {
                		if (result != null) {
                			setStatus(PlaylistStatus.EXPANDED);
                    		// Status becomes EXPANDED before broadcastExpanded; if a save follows,
                    		// it moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    		AudioService.onPlaylistExpanded(result);
                            broadcastExpanded(filename, result, saveAfterExpanding);
                		} else {
                    		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    		broadcastError(null, playlist.id);
                		}
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action) ) {
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action) ) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }
	
    /**
     * Runs on the main thread. The loader is flagged by setting its state directly, while the
     * expander is told to cancel; stopSelf then ends the service once the current work returns.
     */
    private void handleAction_Cancel() {
        cancelled = true;
        if (loader != null) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
        	expander.cancel();
        }
        stopSelf();
    }	

    private void broadcastLoaded(String filename, Playlist playlist) { 
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only a successful, uncancelled load reaches this point, so it is the only load path that
        // changes currentPlaylist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

    private void broadcastExpanded(String filename, Playlist playlistResult, boolean saveAfterExpanding) { 
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlistResult;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistResult.id);
		broadcastManager.sendBroadcast(intent);
		// The save runs after the broadcast on the same worker thread, so receivers see EXPANDED
		// before any save broadcast.
		if (saveAfterExpanding) {
			savePlaylist(playlistResult, filename);
		}
	}    

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
  		intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}    

    static Playlist getCurrentPlaylist() {
 		return currentPlaylist;
 	}   
    
    static void setCurrentPlaylist(Playlist aPlaylist) {
    	currentPlaylist = aPlaylist;
 	}
    
    /**
     * The returned string is the common start of every ACTION_ constant below.
     */
    public static String getActionPrefix() {
    	return PREFS_PREFIX + ".";
    }

	/**
	 * 1000 × 60 × 60 × 24 = 86400000 ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    
	private static final String PREFS_PREFIX = "com.mivorio.dev528355.app507036.Audio604109.PlaylistManager";
    private static final String STATUS = "STATUS";
    
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PREFS_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PREFS_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFS_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PREFS_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_ERROR = PREFS_PREFIX + ".broadcast.ERROR";

	private static final String ACTION_LOAD = PREFS_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFS_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFS_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFS_PREFIX + ".action.CANCEL";

	/**
	 * Extras use a different prefix from the action strings, so getActionPrefix does not cover
	 * them.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";	
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";	
	
	private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
}
