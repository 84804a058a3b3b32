/*
 * Loads, expands and saves a playlist on an IntentService worker thread, keeps the result in a
 * static current playlist that other classes read and set, and reports each outcome through local
 * broadcasts. onHandleIntent dispatches on the intent action: LOAD reads a file through a
 * PlaylistLoader and checks its age, EXPAND builds a larger playlist from four string-array
 * resources through a PlaylistExpander, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers can report progress to other components. CANCEL is acted on in onStartCommand on
 * the main thread, because an IntentService hands queued intents to onHandleIntent only one at a
 * time.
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

public class Audio603821_PlaylistManager extends IntentService {
	
    /**
     * Shared across service instances and callers. A successful load or expand replaces it, and
     * SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;	
	private volatile Playlist.PlaylistExpander expander;	
    private LocalBroadcastManager broadcastManager;
	/**
	 * Set only to true, from onStartCommand. The worker checks it after a load and before an
	 * expand, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrored into SharedPreferences by setStatus. broadcastError and the not-loaded broadcast
	 * copy its current name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio603821_PlaylistManager() {
        super("Audio603821_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist skip the age check. An intent without this extra would get
     * the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
    	final Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio603821_PlaylistManager.class);
    	loadIntent.putExtra(EXTRA_FILENAME, filename);
    	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return loadIntent;
    }
    
	/**
	 * Returns null when the loader is cancelled or reports an error, or the file is too old,
	 * missing or unreadable. Only a cancel leaves the status unchanged here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
        	playlist = null;
        } else {
        	try {
        		// The time is taken before loading, so the age is measured from when the load
        		// started.
        		final long now = System.currentTimeMillis();
				loader.load(this, filename);
	        	if (loader.isCancelled() || loader.hasFailed()) {
	        		playlist = null;	   
	        		if (loader.hasFailed()) {
	        			setStatus(PlaylistStatus.ERROR_LOADING);
	        		}
	        	} else {	        		
	        		final long fileAge = now - loader.timestamp;
	        		// With maxAgeMillis 86400000 and a file timestamp 90000000 ms in the past,
	        		// fileAge is 90000000 and the result is STALE. When a limit is set, a negative
	        		// age from a future timestamp also fails.
	        		final boolean fileAgeOk = (maxAgeMillis <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillis));
	        		if ((fileAgeOk)) {
	        			playlist = loader.read(this);
	        			setStatus(PlaylistStatus.FRESH);
	                    // AudioService is told before the method returns, and currentPlaylist is
	                    // set later by onHandleIntent.
	                    AudioService.onPlaylistLoaded(playlist);
	        		} else {
	        			playlist = null;
	            		setStatus(PlaylistStatus.STALE);
	        		}
	        	}
			} catch (FileNotFoundException e) {
				playlist = null;
        		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
	}
	
	/**
	 * Reads the status last persisted by any instance, even one that is no longer running, and
	 * returns UNKNOWN when nothing is stored. Enum valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains(KEY_STATUS)) {
	        	final String value = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
	            result = PlaylistStatus.valueOf(value);
        	}
        }
		return result;
	}

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean success = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
	    	// SAVING is set here as well as in the SAVE branch, so the expand-then-save path also
	    	// reports it.
	    	setStatus(PlaylistStatus.SAVING);
			// Storing the loader in the field lets onDestroy see it, and onDestroy leaves a loader
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) {
	    		return;
	    	} else {
	    		try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					success = true;
				} catch (IOException e) {					
					e.printStackTrace();
				}
	    	}
		}
		if (!success) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
    }
    
    /**
     * The field and the preference are updated together, so callers must set the status before
     * broadcasting, because broadcasts read the field.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus(KEY_STATUS, status);
    }
    
    private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);  
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null) {
    		final SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit() writes synchronously, so readStatus sees the new value as soon as
    			// setStatus returns.
    			editor.commit();
    		}
        }      
    }

    /**
     * Either identifier may be null and is then left out of the intent. The status extra is always
     * present.
     */
    private void broadcastError(String filename, String playlistName) {
		final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistName != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
    	}
		broadcastManager.sendBroadcast(broadcastIntent);  
    }

    static boolean isExpanding(ContextWrapper ctx) {
    	return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }   

    /**
     * Both checks read the persisted value rather than the field, so they work from any component
     * holding a ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	final PlaylistStatus status = readStatus(ctx);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }   
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	final PlaylistStatus status = readStatus(ctx);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }   
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
    public void onCreate() {
        super.onCreate();	
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while a save is running, so destroying the service does
		// not cut off a save.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {	    	
    	if (intent != null) {
    		final String action = intent.getAction();
    		// CANCEL is handled here, before super queues the intent, because onHandleIntent may
    		// still be busy with a load or expand. The queued CANCEL intent later does nothing
    		// there.
    		if (ACTION_CANCEL.equals(action)) {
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
    	final int result = super.onStartCommand(intent, flags, startId);
    	return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Without the extra, files older than one day (86400000 ms) are treated as stale.
        		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    	    	Playlist loadedPlaylist = null;
				if ((filename != null) && (!"".equals(filename))) {
	        		loadedPlaylist = loadPlaylist(filename, maxAge);
	        		// Cancellation is checked after loading and takes precedence over any result,
	        		// so a cancelled load never becomes the current playlist.
	        		if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    	    	broadcastError(filename, null);
						return;
	        		}
				} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
	    	    	broadcastError(filename, null);
					return;
				}
	        	// On success the static playlist is replaced before the LOADED broadcast, so
	        	// receivers can read it through getCurrentPlaylist.
	        	if (loadedPlaylist != null) {
					setCurrentPlaylist(loadedPlaylist);
	    	    	if (loadedPlaylist != null) {
	    	    		final Intent broadcastIntent = new Intent();
	    	        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    	        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    	        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.name);
	    	    		broadcastManager.sendBroadcast(broadcastIntent);    	    		    	    		
	    	    	}
	        	} else {
	        		final Intent broadcastIntent = new Intent();
	            	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	// The status here is the one loadPlaylist left, such as STALE or NOT_FOUND.
	            	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	            	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        		broadcastManager.sendBroadcast(broadcastIntent);    	        		
	        	}
	        	return;
        	} else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);    	
		    	// Expanding works on whatever a prior load or expand stored. With none, the branch
		    	// below reports ERROR_EXPANDING with no identifiers.
		    	final Playlist playlistToExpand = getCurrentPlaylist();
				String playlistName = null;
		    	Playlist expandedPlaylist = null;
		    	String filename = null;
		    	boolean saveAfterExpanding = false;
				if (playlistToExpand != null) {
		    		playlistName = playlistToExpand.name;
			        // Each missing id defaults to 0, and getStringArray(0) throws
			        // Resources.NotFoundException, so callers must supply all four ids.
			        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);			    		
			        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);					        
			        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);					        
			        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);					        
			        filename = intent.getStringExtra(EXTRA_FILENAME);
			        // A null filename passes this test, and savePlaylist then reports
			        // ERROR_SAVING.
			        saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			    	if (cancelled) {
			    		expandedPlaylist = null;
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	    	broadcastError(null, playlistToExpand.name);
	        	    	return;
			    	} else {
				    	if (playlistToExpand == null) {
				    		expandedPlaylist = null;
				    	} else {
				    		final Resources res = getResources();
				    		if (res == null) {
				    			expandedPlaylist = null;
				    		} else {
					    		// The expander takes the name and title from the source playlist,
					    		// and the remaining metadata is copied onto it below.
					    		expander = new Playlist.PlaylistExpander(playlistToExpand.name, playlistToExpand.title);
					    		if (expander == null) {
					    			expandedPlaylist = null;
					    		} else {
						    		String [] files = res.getStringArray(filesResId);
						    		String [] titles = res.getStringArray(titlesResId);
						    		String [] descriptions = res.getStringArray(descriptionsResId);
						    		String [] trackTypes = res.getStringArray(trackTypesResId);
									expander.description = playlistToExpand.description;
									expander.imageUrl = playlistToExpand.imageUrl;
									expander.author = playlistToExpand.author;
									expander.album = playlistToExpand.album;
									// The four arrays are passed together to expand, and build
									// produces the new playlist.
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();				    			        
							    	}		    						    			
				    		}
				    	}
			    	}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
    	        // A cancel raised while expanding wins over a finished result, and the playlist is
    	        // then discarded.
    	        if ((expander != null) && (expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	        	broadcastError(null, playlistName);
    	        	return;
    	        } else {
    	        	if (expandedPlaylist != null) {
        	        	setStatus(PlaylistStatus.EXPANDED);
        	        	// Receives the expanded playlist. currentPlaylist is
        	        	// switched to the expanded one only below.
        	        	AudioService.onPlaylistExpanded(expandedPlaylist);
        	        	if (expandedPlaylist != null) {
        	        		final Intent broadcastIntent = new Intent();
        	            	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	            	// The current playlist is replaced only after AudioService has been
        	            	// notified.
        	            	currentPlaylist = expandedPlaylist;
        	            	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.name);
        	        		broadcastManager.sendBroadcast(broadcastIntent);    	        		        	        		
        	        	}
						// The save uses the expanded playlist and the intent's filename, and
						// reports through savePlaylist's own broadcasts.
						if (saveAfterExpanding) {
    						savePlaylist(expandedPlaylist, filename);
						}
    	        	} else {
    	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
    	    	    	broadcastError(null, playlistName);
    	        	}
    	        }
    	        return;
        	} else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
    	    	final Playlist playlistToSave = getCurrentPlaylist();
    	    	// If nothing has been loaded or expanded, the null playlist leads to ERROR_SAVING.
    	    	savePlaylist(playlistToSave, intent.getStringExtra(EXTRA_FILENAME));
        	} else if (ACTION_CANCEL.equals(action)) {
        		// cancelling is handled in onStartCommand
			}
    	}
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev528355.app507036.Audio603821.PlaylistManager.";
	}

	/**
	 * Shared by putStatus and readStatus, so the persisted status lives in one private preferences
	 * file.
	 */
	public static final String PREF_FILE = "com.mivorio.dev528355.app507036.Audio603821.PlaylistManager";

    public static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    				
    
    public static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio603821.PlaylistManager.action.CANCEL"; 
    public static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio603821.PlaylistManager.action.SAVE"; 
    public static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio603821.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio603821.PlaylistManager.action.LOAD";

    public static final String BROADCAST_ERROR = "com.mivorio.dev528355.app507036.Audio603821.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio603821.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio603821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio603821.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio603821.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
    /**
     * The single preference key under which the status enum name is stored.
     */
    public static final String KEY_STATUS = "STATUS";
}
