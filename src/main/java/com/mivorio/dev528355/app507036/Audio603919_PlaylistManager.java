/*
 * Runs playlist work one request at a time on the IntentService worker thread. onHandleIntent
 * takes a load, expand or save action, hands it to loadPlaylist, the expander or savePlaylist, and
 * reports the outcome as a local broadcast whose action is getActionPrefix() plus a broadcast
 * name. Each step records a PlaylistStatus both in a field and in private shared preferences under
 * "STATUS", which readStatus and the isXxx helpers read back. The loaded or expanded playlist
 * lives in a static field that later expand and save requests read, so both need an earlier
 * successful load or a setCurrentPlaylist call. A cancel request is seen in onStartCommand on the
 * main thread, which flags the loader and expander that the worker thread checks afterwards.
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

/**
 * Loads, expands and saves playlists in the background.
 * 
 * @see android.app.IntentService
 */
public class Audio603919_PlaylistManager extends IntentService {
	// Actions this Service can respond to	
    private static final String ACTION_LOAD 	= "com.mivorio.dev528355.app507036.Audio603919.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND 	= "com.mivorio.dev528355.app507036.Audio603919.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE 	= "com.mivorio.dev528355.app507036.Audio603919.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL 	= "com.mivorio.dev528355.app507036.Audio603919.PlaylistManager.action.CANCEL";
    
    // Parameters
    private static final String EXTRA_FILENAME = 		"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = 			"com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =	"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =	"com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =	"com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When a load intent lacks this extra, onHandleIntent falls back to ONE_DAY_MILLISECS;
     * createLoadIntent sends 0, which accepts a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
  
    // Broadcasts this Service can send
    private static final String BROADCAST_SUFFIX = "broadcast.";
    /**
     * Sent actions are getActionPrefix() followed by one of these names, e.g.
     * "com.mivorio.dev528355.app507036.Audio603919.PlaylistManager.broadcast.PLAYLIST_LOADED".
     */
    private static final String BROADCAST_PLAYLIST_LOADED	=       BROADCAST_SUFFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 	BROADCAST_SUFFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 		BROADCAST_SUFFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = 			BROADCAST_SUFFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = 					BROADCAST_SUFFIX + "ERROR";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long ONE_DAY_MILLISECS = 86400000;
    /**
     * Written on the worker thread by onHandleIntent and read on the main thread by onStartCommand
     * and onDestroy; volatile makes each write visible across those threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a cancel request sets this, it stays true for the life of this service instance;
     * onHandleIntent checks it after a load and before an expand.
     */
    private volatile boolean cancelled;
    
    // Scope of the name should be unique.
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev528355.app507036.Audio603919.PlaylistManager";
    /**
     * Holds the last value passed to setStatus; error and not-loaded broadcasts copy its name, and
     * onDestroy reads it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // LocalBroadcastManager used to send broadcasts within this app only.
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives any one service instance and is shared by later requests and by the
     * static accessors.
     */
    private static Playlist currentPlaylist;
    
    public Audio603919_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Audio603919_PlaylistManager");
    }

    /**
     * Builds an intent that makes this service load the given playlist file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603919_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist skip the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Loads the playlist file unless it is older than maxAgeMillis
    // (a maxAgeMillis of 0 or less accepts any age).
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	PlaylistStatus status;
    	Playlist playlist = null;
    	// The new loader is stored in the field so that a cancel request or onDestroy can mark it
    	// CANCELLED while load() runs.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	            // The time is taken before load(), so age is measured from when the request
	            // started rather than from when loading ended.
	            long now = System.currentTimeMillis();
	            loader.load(this, filename);
	            // If the loader was cancelled, the status stays as the caller left it
	            // (LOADING from onHandleIntent) and null is returned; a failed load sets ERROR_LOADING.
	            if (loader.hasFailed() && !loader.isCancelled()) {
	            	status = PlaylistStatus.ERROR_LOADING;
	            	setStatus(status);
	            }
	            if (!loader.isCancelled() && !loader.hasFailed()) {
	            	// Example: with the default limit of 86,400,000, a timestamp 2 hours old gives
	            	// 7,200,000 and the playlist is FRESH; one 25 hours old gives 90,000,000 and
	            	// is STALE. A timestamp in the future gives a negative age, which counts as
	            	// STALE unless maxAgeMillis is 0 or less.
	            	long ageMillis = now - loader.timestamp;
		            if (maxAgeMillis <= 0 || 
		                        (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
		            	playlist = loader.read(this);
			            // FRESH is set even when read returns null; onHandleIntent then sends
			            // PLAYLIST_NOT_LOADED carrying FRESH.
			            status = PlaylistStatus.FRESH;
		            	setStatus(status); 
		            	// playlist can be null.
		            	AudioService.onPlaylistLoaded(playlist);
		            } else {
		                status = PlaylistStatus.STALE;
		            	setStatus(status);           	
		            }
	            }       	
	        } catch (FileNotFoundException e) {
	            // This catch has to come before the IOException catch because
	            // FileNotFoundException is a subclass and would otherwise be unreachable.
	            status = PlaylistStatus.NOT_FOUND;
            	setStatus(status);          	
	        } catch (IOException e) {
	            e.printStackTrace();
	            status = PlaylistStatus.ERROR_LOADING;
            	setStatus(status);          	
	        }
    	}
        // The result is non-null only on the FRESH path; STALE, NOT_FOUND, failed and cancelled
        // loads all return null.
        return playlist;
    }
    
    /**
    * Returns the current PlaylistStatus from shared preferences.
    */
    static PlaylistStatus readStatus(ContextWrapper cxt) {
    	// If nothing has been stored yet, UNKNOWN is returned; the stored text must match a
    	// PlaylistStatus constant, which setStatus ensures by writing name().
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = cxt.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
    	if (sp != null) {
    		if (sp.contains("STATUS")) {
    			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		} 
    	}
    	return status;
    }

    public static String getActionPrefix() {
    	// Broadcast actions are built from this prefix; it matches the start of the ACTION_
    	// constants up to "action.".
    	return "com.mivorio.dev528355.app507036.Audio603919.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	// This replaces the shared playlist that the next ACTION_SAVE or ACTION_EXPAND will use.
    	currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// Starting at true means a null playlist, a null or empty filename, and an IOException all
    	// end in ERROR_SAVING with an error broadcast.
    	boolean error = true;
    	if (playlist != null && filename != null && !"".equals(filename)) {    			
    		setStatus(PlaylistStatus.SAVING);
    		// The loader is kept in the field while saving; onDestroy leaves it alone because the
    		// status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist); 
    		if (loader == null) {
    			return;
    		}
			try {
				loader.save(this, filename);
	    		// SAVED is set and the broadcast sent only after save() returns without throwing.
	    		setStatus(PlaylistStatus.SAVED);
	    		sendPlaylistSavedBroadcast(filename);  	
	    		error = false;
			} catch (IOException e) {
				e.printStackTrace();
			} 
    	}    	
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
    }    	

    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        // Each change is persisted right away, so readStatus in another component sees the same
        // value as the field.
        saveStatusPref("STATUS", status);
    }
    
    /**
     * Broadcasts an intent that indicates the playlist was saved.
     */
    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
    * Save a status.
    */
    private void saveStatusPref(String prefKey, PlaylistStatus aStatus) {
    	SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
    	if (sp != null) {
    		Editor ed = sp.edit();
    		if (ed != null) {
    			ed.putString(prefKey, aStatus.name());
    			// commit() writes synchronously; when called from onHandleIntent, the value is on
    			// disk before the next step runs.
    			ed.commit();
    		}
    	}
    }
    
    // Broadcast intent to indicate an error occurred, with the current
    // status and, when given, the filename or playlist id.
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status last set, such as ERROR_SAVING or CANCELLED_LOADING, so receivers can
        // tell which operation failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper cxt) {
    	// These static helpers read the persisted status rather than the field, so callers need no
    	// service instance.
    	return (readStatus(cxt) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cxt) {
    	PlaylistStatus ps = readStatus(cxt);
        return (ps == PlaylistStatus.LOADING
        		|| ps == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cxt) {
    	PlaylistStatus ps = readStatus(cxt);
        return (ps == PlaylistStatus.SAVING
        		|| ps == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any broadcast; onCreate always runs before onStartCommand and
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is not interrupted; a loader is cancelled only while it is running or
    	// pending.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isRunning() || loader.isPending())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }

    /**
     * @see android.app.IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Implements ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE according to 
    	// the given action.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	PlaylistStatus aStatus = null;
            	// LOADING is written first; loadPlaylist leaves it in place when the load is
            	// cancelled, until the cancellation branch below replaces it.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day is treated as STALE.
                final long maxAgeMillis = intent.getLongExtra(
                        	EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                	// Cancellation is checked before the result, so a cancelled request reports
                	// CANCELLED_LOADING even if a playlist came back.
                	if (cancelled 
                			|| (loader != null && loader.isCancelled()) 
                			|| (expander != null && expander.isCancelled())) { 
                		// Send broadcast indicating something was cancelled.
                		aStatus = PlaylistStatus.CANCELLED_LOADING;
                		setStatus(aStatus);
                		sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                    	if (playlist != null) { 
	                		Intent broadcast = new Intent();
	                		broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
	                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                		// The shared playlist is replaced only when a load succeeds; failed
	                		// loads keep the previous one.
	                		currentPlaylist = playlist;
	                		broadcast.putExtra(EXTRA_FILENAME, filename);                		
	                		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                		broadcastManager.sendBroadcast(broadcast); 
                    	}                    	
                    	return;
                    } else {
                		// Broadcast there was not a playlist to load.
                		// Send an intent with filename and status.
                		Intent broadcast = new Intent();
                		broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                		// ERROR_LOADING, or FRESH with a null read.
                		broadcast.putExtra(EXTRA_STATUS, status.name());
                		broadcast.putExtra(EXTRA_FILENAME, filename); 
                		broadcastManager.sendBroadcast(broadcast);  
                		return;
                	}
                } else {
                	// Reached when the filename extra is missing or empty.
                	status = PlaylistStatus.ERROR_LOADING;
            		setStatus(status);
            		sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	// EXPANDING is persisted before the current playlist is checked, so isExpanding
            	// reports true briefly even when the expansion then fails.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist current = currentPlaylist;
	        	if (current != null) {
	    			// The id is kept so that error broadcasts can name the playlist being
	    			// expanded.
	    			String playlistId = current.id;
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // Saving needs the flag and a filename that is not the empty string; a missing
	                // filename still passes this check and then fails inside savePlaylist with
	                // ERROR_SAVING.
	                boolean save = !"".equals(filename) && intent.getBooleanExtra(
	                		EXTRA_SAVE_AFTER_EXPANDING, false);
	                Playlist newPlaylist = null;
	                if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		sendErrorBroadcast(null, current.id);
	            		return;
	                } else if (current != null) {
	                    Resources res = getResources();
	                    if (res != null) { 
	                		
	                		// The expander is stored in the field so that a cancel request
	                		// arriving during expand() can reach it.
	                		expander = new Playlist.PlaylistExpander(
	                				current.id,
	                				current.name);
	                		
		        			if (expander != null) {
		        				String[] files = res.getStringArray(filesResId);
		        				String[] titles = res.getStringArray(titlesResId);
		        				String[] descriptions = res.getStringArray(descriptionsResId);
		        				String[] trackTypes = res.getStringArray(trackTypesResId);
		        				
		        				// Specify settings for the new playlist.
		        				expander.description = (current.description);
		        				expander.shuffleMode = (current.shuffleMode);
		        				expander.repeatMode = (current.repeatMode);
		        				expander.imageUrl = (current.imageUrl);
		        				
		        				// Expand the current playlist.
		        				newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		        			}
	                    }
	                }
	                // A cancel that arrives during expansion takes priority over any playlist
	                // built before it was noticed.
	                if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		sendErrorBroadcast(null, playlistId);
	                } else if (newPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);            		
	            		AudioService.onPlaylistExpanded(newPlaylist);
	                	if (newPlaylist != null) {
	                		Intent broadcast = new Intent();
	                		broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
	                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                		// After this, a following ACTION_SAVE saves the expanded list rather
	                		// than the loaded one.
	                		currentPlaylist = newPlaylist;
	                		broadcast.putExtra(EXTRA_PLAYLIST_ID, 
	                				newPlaylist.id);
	                		broadcastManager.sendBroadcast(broadcast);   		
	                	}  
	                	if (save) {
	                		// Saving happens after the EXPANDED broadcast, so receivers get
	                		// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
	                		savePlaylist(newPlaylist, filename);
	                	}
	        		} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		sendErrorBroadcast(null, playlistId);
	        		}
	    		} else {
            		// No playlist had been loaded or set, so there was nothing to expand.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendErrorBroadcast(null, null);
	    		}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again itself, but goes straight to ERROR_SAVING when
            	// currentPlaylist or the filename is missing.
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// onStartCommand runs on the main thread while the worker may still be busy, so
            	// these flags reach a job already in progress; stopSelf() without an id then stops
            	// the service even with requests still queued.
            	cancelled = true;
            	if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    	    	if (expander != null) {
        			expander.cancel();
    			}
            	stopSelf();
            }
        }
        // Passing the intent on queues it for onHandleIntent, so a cancel intent arrives there too
        // and falls through to its empty branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
