/*
 * Loads, expands and saves playlists on the service's worker thread, and reports each outcome
 * through local broadcasts. Each step records a status both in a volatile field and in private
 * SharedPreferences, so the static query helpers can read it from other components. A load reads a
 * file through Playlist.PlaylistLoader, checks its age and publishes the result as the static
 * current playlist. An expand builds a fuller playlist from that current one plus four
 * string-array resources, replaces it, and may then save it, while a save writes whatever is
 * current. Expand and save therefore need a prior load or setCurrentPlaylist call, and a cancel is
 * acted on in onStartCommand on the main thread rather than in the worker queue.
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

public class Audio603946_PlaylistManager extends IntentService {
    /**
     * Actions accepted by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand, and
     * onHandleIntent does nothing for it.
     */
    private static final String ACTION_CANCEL =
        "com.mivorio.dev528355.app507036.Audio603946.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD =
        "com.mivorio.dev528355.app507036.Audio603946.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.mivorio.dev528355.app507036.Audio603946.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.mivorio.dev528355.app507036.Audio603946.PlaylistManager.action.SAVE";

    /**
     * Actions of the broadcasts sent through LocalBroadcastManager, so only receivers in this
     * process get them; each one carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_ACTION_PLAYLIST_LOADED =
        "com.mivorio.dev528355.app507036.Audio603946.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
        "com.mivorio.dev528355.app507036.Audio603946.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED =
        "com.mivorio.dev528355.app507036.Audio603946.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev528355.app507036.Audio603946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_ERROR =
        "com.mivorio.dev528355.app507036.Audio603946.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys read by onHandleIntent; when a resource-ID extra is absent it defaults to 0.
     */
    static final String EXTRA_FILENAME =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, which only enforces positive ages,
     * so the file is accepted however old it is; without this extra, onHandleIntent would apply
     * its one-day default of 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio603946_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The loader and the expander are created on the worker thread but cancelled from
     * onStartCommand and onDestroy on the main thread, so both threads read these fields.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance in the process; load, expand and save all
     * read or replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Computes age as the current time minus the saved timestamp, for example a maxAge of 86400000
     * and a file saved two days ago gives 172800000, which marks it STALE and returns null. A
     * negative age from a future timestamp is also stale. If the loader is cancelled or failed,
     * the method returns null and leaves the status as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
        // Assigned to the field before loading, so a cancel arriving mid-load can reach it.
        fileStore = new Playlist.PlaylistLoader();
        
        if (fileStore != null) {
            try {
            	long currentTimeMillis = java.lang.System.currentTimeMillis();
                fileStore.load(this, filename);
                if ((!fileStore.isCancelled()) && (!fileStore.hasFailed())) {
                    long savedTimeMillis = fileStore.timestamp;
                    long age = currentTimeMillis - savedTimeMillis;
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {
                        // Playlist too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only after it passes the age check, and it reaches
                        // AudioService before onHandleIntent sends the loaded broadcast.
                        playlist = fileStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass; a
                // missing file gives NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file and "STATUS" key that writeStatus uses, and returns UNKNOWN
     * if no status was ever written. valueOf throws if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
        		"com.mivorio.dev528355.app507036.Audio603946.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            String statusKey = "STATUS";
            if (prefs.contains(statusKey)) {
                String statusString = prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name());
                returnValue = PlaylistStatus.valueOf(statusString);
            }
        }

        return returnValue;
    }

    public static String getActionPrefix() {
    	return "com.mivorio.dev528355.app507036.Audio603946.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename fails at once with ERROR_SAVING.
        // An empty filename is still put in the error broadcast, since broadcastError only skips
        // nulls.
        if ((playlist == null) ||
                (filename == null) ||
                ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist and replaces fileStore; onDestroy leaves it running
            // while the status is SAVING.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Keeps the field and the persisted copy in step, so both the broadcast extras and the static
     * helpers see the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	writeStatus("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	intent.putExtra(EXTRA_FILENAME, filename);
    	
    	broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev528355.app507036.Audio603946.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
            edit.putString(key, status.name());
            // commit writes synchronously, so a readStatus from another component right after sees
            // the new value.
            edit.commit();
        }
    }
    }

    /**
     * EXTRA_STATUS carries the current status name, so callers set the failure status before
     * calling; the filename and the playlist ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    	    intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistID != null) {
    	    intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    	}
    	
    	broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The static helpers read the persisted status, not the field, because callers hold no
     * instance. A status left from an earlier run stays until the next setStatus, so if the
     * process dies while LOADING, isLoadingOrExpanding still returns true.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    public Audio603946_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent one intent at a time.
        super("Audio603946_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless a save is under way, so an in-progress
        // write is not cut off; the expander is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) &&
                (fileStore != null) &&
                (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
    }    

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted first, so isLoadingOrExpanding reports it for the whole
            	// load, including the filename check.
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                		86400000L);
                
                if ((filename == null) || ("".equals(filename))) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
	                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	                
	                // Combines the service flag with the loader's and the expander's own cancelled
	                // state; the expander checked here may be left over from an earlier expand in
	                // this instance.
	                boolean cancelled = this.cancelled;
	            	if (!cancelled) {
	            		if ((fileStore != null) && (fileStore.isCancelled())) {
	            			cancelled = true;
	            		} else {
	            			if ((expander != null) && (expander.isCancelled())) {
	            				cancelled = true;
	            			}
	            		}
	            	}
	            	if (cancelled) {
		                setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
	            	} else if (playlist == null) {
		                // Only a status still at LOADING becomes ERROR_LOADING; STALE or NOT_FOUND
		                // from loadPlaylist is kept, so a stale file sends PLAYLIST_NOT_LOADED
		                // with STALE in EXTRA_STATUS.
		                if (status == PlaylistStatus.LOADING) {
		                    setStatus(PlaylistStatus.ERROR_LOADING);
		                }
		                Intent broadcast = new Intent();
		                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                
		                broadcast.putExtra(EXTRA_STATUS, status.name());
		                broadcast.putExtra(EXTRA_FILENAME, filename);
		                
		                broadcastManager.sendBroadcast(broadcast);
	            	} else if (playlist != null) {
			        	Intent broadcast = new Intent();
			            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        	
			            // The new playlist becomes current before the broadcast goes out, so
			            // receivers calling getCurrentPlaylist get it.
			            setCurrentPlaylist(playlist);

		                broadcast.putExtra(EXTRA_FILENAME, filename);
		                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        	
			        	broadcastManager.sendBroadcast(broadcast);
		            }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist playlist = null;
            	
            	Playlist collapsedPlaylist = Audio603946_PlaylistManager.getCurrentPlaylist();
            	String playlistID = null;
            	if (collapsedPlaylist != null) {
            		playlistID = collapsedPlaylist.id;
                	// A resource ID of 0 is not a valid resource, so getStringArray throws if any
                	// array extra is missing.
                	int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename passes this check, and if the save flag is set, savePlaylist
                	// then reports ERROR_SAVING.
                	boolean saveAfterExpanding = ((!"".equals(filename)) && 
                    		(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

	            	// Cancellation is checked once before building; the early return skips every
	            	// later broadcast except the error.
	            	if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, collapsedPlaylist.id);
	    				return;
	            	} else {
	    		        if (collapsedPlaylist != null) {
	    		        	Resources res = getResources();
	    		        	if (res != null) {
	                            // Stored in the field before expanding so a cancel can reach it;
	                            // author, image, album and genre are copied over because the
	                            // constructor takes only the ID and name.
	                            expander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.name);
	    		        		if (expander != null) {
	    		        		    String[] files = res.getStringArray(filesResID);
	    		        			String[] titles = res.getStringArray(titlesResID);
	    		        			String[] descriptions = res.getStringArray(descriptionsResID);
	    		        			String[] trackTypes = res.getStringArray(trackTypesResID);
	    		        			
	    		        			expander.author = collapsedPlaylist.author;
	    		        			expander.imageUrl = collapsedPlaylist.imageUrl;
	    		        			expander.album = collapsedPlaylist.album;
	    		        			expander.genre = collapsedPlaylist.genre;
	    		        			
	    		        			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	    		        		}
	    		        	}
	    		        }
	            	}
	            	
                	// An expander cancelled during expand wins even if a playlist was built.
                	if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                	} else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService receives the expanded playlist, not the collapsed one.
                        AudioService.onPlaylistExpanded(playlist);
                        
                		if (playlist != null) {
                			Intent broadcast = new Intent();
                			broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                			
                			// The expanded playlist replaces the collapsed one as current, so a
                			// following ACTION_SAVE writes the expanded version.
                			setCurrentPlaylist(playlist);

                			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);            			
                			broadcastManager.sendBroadcast(broadcast);
                		}
                		
                        if (saveAfterExpanding) {
                        	// Runs on the same worker thread after the broadcast; the status moves
                        	// from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        	savePlaylist(playlist, filename);
                        }
                	} else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                	}
            	} else {
    				// With no current playlist, expanding fails with no filename or playlist ID in
    				// the error broadcast.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);

            	// Saves whatever is current at the time this intent is handled, collapsed or
            	// expanded; savePlaylist sets SAVING again.
            	Playlist playlist = getCurrentPlaylist();
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel can
        // mark the running loader or expander while the worker is busy. stopSelf leads to
        // onDestroy, which cancels them as well.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	
	            if (fileStore != null) {
	                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null) {
	            	expander.cancel();
	            }
	            stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
