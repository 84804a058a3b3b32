/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. Every state change goes through
 * setStatus, which writes the volatile field and a SharedPreferences copy, so the static helpers
 * can query progress from any Context without holding the service. A load reads the file through a
 * PlaylistLoader, checks its age, notifies AudioService and publishes the result in the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus four string-array
 * resources, replaces currentPlaylist, and can chain a save. Cancel intents are caught in
 * onStartCommand on the main thread, so they can reach the loader or expander while onHandleIntent
 * is still running.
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

public class Audio604026_PlaylistManager extends IntentService {

	
    /**
     * Constantes définies pour l'application.
     */
	public static String getActionPrefix() { return "com.mivorio.dev528355.app507036.Audio604026.PlaylistManager."; }			
	
	/**
	 * Static, so it outlives each service instance; load and expand replace it, while expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it
	 * can differ from the persisted copy only before the first setStatus of an instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    private LocalBroadcastManager broadcaster;
    
    /**
     * Volatile because onStartCommand and onDestroy cancel these objects from the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Only ever set to true, in onStartCommand, so once set it stays set for this instance and
     * makes later loads and expands end as cancelled.
     */
    private volatile boolean cancelled;

	
	/* 
	 * ----------------------------------------------------------------------
	 * Méthodes statiques d'accès (à un AudioPlaylistManager en cours)
	 * ----------------------------------------------------------------------
	 */		
	
	// Renvoie si un processus de chargement (et/ou d'expansion) est en cours.
	static boolean isLoadingOrExpanding(ContextWrapper c) {		
		// The status is read from preferences rather than from an instance, so it reports the last
		// value written even after the service has stopped.
		PlaylistStatus s = readStatus(c);		
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));		
	}
			
	// Renvoie si un processus d'expansion est en cours.
	static boolean isExpanding(ContextWrapper c) {		
		PlaylistStatus s = readStatus(c);		
		return (s == PlaylistStatus.EXPANDING);		
	}
	
	// Renvoie si un processus de sauvegarde (et/ou d'expansion) est en cours.
	static boolean isSavingOrExpanding(ContextWrapper c) {		
		PlaylistStatus s = readStatus(c);		
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));		
	}

	// Valorise la playlist à utiliser.
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	// Renvoie la Playlist en cours.
	static Playlist getCurrentPlaylist() {		
		return currentPlaylist;
	}

	
    /**
     * Actions et extras définis pour l'application.
     */
    private static final String ACTION_LOAD_PLAYLIST = 
			"com.mivorio.dev528355.app507036.Audio604026.PlaylistManager.action.LOAD";	
    
    private static final String ACTION_EXPAND_PLAYLIST = 
    		"com.mivorio.dev528355.app507036.Audio604026.PlaylistManager.action.EXPAND";
        
    private static final String ACTION_SAVE_PLAYLIST = 
    		"com.mivorio.dev528355.app507036.Audio604026.PlaylistManager.action.SAVE";
    
    private static final String ACTION_CANCEL_PLAYLIST = 
    		"com.mivorio.dev528355.app507036.Audio604026.PlaylistManager.action.CANCEL";
        
    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RESID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RESID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Milliseconds; 0 or below turns the age check off, and when the extra is absent
     * onHandleIntent uses 86400000, that is 24 hours.
     */
    private static final String EXTRA_MAX_PLAYLIST_AGE_MS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
        
    /**
     * Carries PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    

    /**
     * Broadcasts.
     */
    public static final String BROADCAST_ERROR = 
    		"com.mivorio.dev528355.app507036.Audio604026.PlaylistManager.broadcast.ERROR";
    
    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
    		"com.mivorio.dev528355.app507036.Audio604026.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		"com.mivorio.dev528355.app507036.Audio604026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_PLAYLIST_SAVED =
    		"com.mivorio.dev528355.app507036.Audio604026.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED =
    		"com.mivorio.dev528355.app507036.Audio604026.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    
    /**
     * Stockage SharedPreferences.
     */
    private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio604026.PlaylistManager";
    
    /**
     * The status is stored as the enum constant's name under this key.
     */
    private static final String PLAYLIST_STATUS_KEY = "STATUS";

	
    public Audio604026_PlaylistManager() {
        super("Audio604026_PlaylistManager");
    }

    
    // ----------------------------------------------------------------------
    // Appel de l'action de chargement de playlist
    // ----------------------------------------------------------------------
    
    /**
     * Builds the intent that loads the specified Playlist. The maximum age
     * is set to 0, so the age of the stored Playlist is not checked.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; the fixed max age of 0 makes loadPlaylist skip
        // the age check.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio604026_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MS, 0L);
        return intent;
    }
      
	/**
	 * Returns the read playlist, or null with the reason left in status: NOT_FOUND, STALE or
	 * ERROR_LOADING; after a local cancel it returns null with status still LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {				
			try {
				// The time is taken before load, so the time spent loading is not counted in the
				// age.
				long currentMillis = System.currentTimeMillis();
				playlistFile.load(Audio604026_PlaylistManager.this, filename);
				// A local interruption returns without changing the status, and onHandleIntent
				// turns it into CANCELLED_LOADING; after a server interruption the status becomes
				// ERROR_LOADING and goes out in the NOT_LOADED broadcast.
				if (playlistFile.isCancelled() ||
						playlistFile.hasFailed()) {
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return p;
				}
				
				// With maxAge 3600000 and a timestamp 5000000 ms before currentMillis, age is
				// 5000000 and the result is STALE; a timestamp in the future gives a negative age,
				// which is also STALE.
				long age = currentMillis - playlistFile.timestamp;
				if (maxAge > 0) {
					if ((age < 0) || 
							(age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return p;				
					}
				}
							
				p = playlistFile.read(Audio604026_PlaylistManager.this);
				// FRESH is stored before AudioService is told, so a status query made from that
				// callback already sees the load as finished.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(p);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
		
	/**
	 * Returns UNKNOWN when nothing was ever stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
				
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, 
        		MODE_PRIVATE);
		if (prefs != null) {			
			if (prefs.contains(PLAYLIST_STATUS_KEY)) {
				String s = prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());				
				result = PlaylistStatus.valueOf(s);																	
			}
		}		
		
		return result;
	}
	

    // ----------------------------------------------------------------------
    // Appel de l'action de sauvegarde de playlist
    // ----------------------------------------------------------------------

	private void savePlaylist(final Playlist p, final String filename) {
		// A null playlist or a null or empty filename fails at once; broadcastError then leaves
		// out the filename extra when it is null.
		if ((p == null) ||
			(filename == null) ||
			("".equals(filename))) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		// SAVING must be set before the write starts, because onDestroy cancels the loader only
		// when the status is not SAVING.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(p);

		if (playlistFile == null) {				
			return;
		}
		
		try {
			// Success gives SAVED plus the SAVED broadcast; an IOException gives ERROR_SAVING plus
			// an error broadcast carrying the filename.
			playlistFile.save(Audio604026_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
    // ----------------------------------------------------------------------
    // Appel de l'action d'expansion de playlist
    // ----------------------------------------------------------------------

	
    /* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {		
		// The broadcaster must exist before any intent is handled, since every broadcast path
		// calls it without a null check.
		super.onCreate();
		
		// Obtention de l'instance LocalBroadcastManager.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

    
    /* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the save can finish; otherwise a running or
		// pending loader is marked CANCELLED, which loadPlaylist and onHandleIntent then report as
		// a cancelled load.
		if (status != PlaylistStatus.SAVING) {		
			if ((playlistFile != null) &&			
				(playlistFile.isRunning() || 
				playlistFile.isPending())) {			
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) &&
			(expander.isRunning() ||
			expander.isPending())) {			
			expander.cancel();
		}		
		
		super.onDestroy();
	}
	
	/**
     * In IntentService onHandleIntent is given the Intent which triggered
     * the startService call.
     */
    @Override
    protected void onHandleIntent(Intent intent) {    	
    	// IntentService calls this on one worker thread, one queued intent at a time, in the order
    	// they arrived.
    	if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding answers true for the whole
				// request, even for an empty filename.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);	
				final long max_age = 
						intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MS, 86400000L);
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist p = loadPlaylist(filename, max_age);
				// The flag wins over the outcome of loadPlaylist, even a FRESH read:
				// currentPlaylist is not updated and the client gets CANCELLED_LOADING.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// The expander tested here may be left over from an earlier expand in the same
				// instance; if that one was cancelled, this load is reported as cancelled too.
				if (((playlistFile != null) && (playlistFile.isCancelled())) ||
					((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (p != null) {
					Intent statusIntent = new Intent();
					statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// currentPlaylist is published before the broadcast, so receivers calling
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = p;
					
					statusIntent.putExtra(EXTRA_FILENAME, filename);
					statusIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					
					// Relai au client.
					broadcaster.sendBroadcast(statusIntent);
				
				} else {
					Intent statusIntent = new Intent();
					statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Here status holds NOT_FOUND, STALE or ERROR_LOADING as left by loadPlaylist.
					statusIntent.putExtra(EXTRA_STATUS, status.name());
					statusIntent.putExtra(EXTRA_FILENAME, filename);
					
					// Relai au client.
					broadcaster.sendBroadcast(statusIntent);					
				}
			
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);				
				
				Playlist p = null;
				
				// A local copy, so a setCurrentPlaylist call during the expansion does not change
				// which playlist is expanded.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					
					// All four ids are needed: an absent extra gives 0, which getStringArray
					// rejects with Resources.NotFoundException, and nothing here catches it.
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);				
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename or an absent flag gives false; a null filename passes the
					// first test, so with the flag set savePlaylist runs and reports ERROR_SAVING.
					boolean saveAfter = !("".equals(filename)) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Annulation demandée : l'expansion n'est pas lancée.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (expander != null) {								
								
								String[] filesName = r.getStringArray(filesResId);
								String[] titlesName = r.getStringArray(titlesResId);
								String[] descriptionsName = r.getStringArray(descriptionsResId);
								String[] trackTypesName = r.getStringArray(trackTypesResId);				
								
								// The new playlist keeps the source's metadata; only its tracks
								// come from the resource arrays.
								expander.author = playlist.author;
								expander.description = playlist.description;	
								expander.title = playlist.title;	
								expander.imageUrl = playlist.imageUrl;
								
								p = expander.expand(filesName, titlesName, 
										descriptionsName, trackTypesName).build();								
							}
						}
						
					}
					
					// Set when onStartCommand or onDestroy cancelled the expander during expand;
					// any result built is then dropped.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
						return;
					}

					if (p != null) {		
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; currentPlaylist is replaced by
						// it only afterwards.
						AudioService.onPlaylistExpanded(p);
					
						if (p != null) {
							Intent statusIntent = new Intent();
							statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces currentPlaylist before the broadcast,
							// so receivers read the new one.
							currentPlaylist = p;
							
							statusIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							
							// Relai au client.
							broadcaster.sendBroadcast(statusIntent);
						}
						
						// The save runs inside the same request, so the status goes from EXPANDED
						// to SAVING to SAVED or ERROR_SAVING before the next intent is handled.
						if (saveAfter) {
							savePlaylist(p, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);			
					}					
				} else {		
					// No playlist has been loaded or set, so there is nothing to expand and the
					// error broadcast has no filename or id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {					
				// savePlaylist sets SAVING again and turns a null currentPlaylist into
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));				
				
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {			
				// Handled in onStartCommand.
			}
		}
    }


    /**
     * Runs on the main thread before the intent is queued, which is why a cancel can reach work
     * already in progress; the cancel intent is still passed to super and queued.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if ((intent != null) &&
				(ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))) { 
    		cancelled = true;
    		if (playlistFile != null) {
    			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}    		
    		if (expander != null) {
    			expander.cancel();
    		}    			
    		// Stopping leads to onDestroy, which cancels any loader or expander still running or
    		// pending.
    		stopSelf();		
	    }
		
		return super.onStartCommand(intent, flags, startId);
	}


	/* 
     * ----------------------------------------------------------------------
     * Méthodes de diffusion dans le canal de retour (broadcast).
     * ----------------------------------------------------------------------
     */
    
	/*
	 * Poste une intention sur le canal de retour (broadcast), pour notifier une erreur passée.
	 */
    private void broadcastError(String filename, String playlistID) {   	
		// The status extra is taken from the field, so callers must call setStatus before this
		// method.
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
		statusIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			statusIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}		
			    	
		// Relai au client.
		broadcaster.sendBroadcast(statusIntent);
    }
    
	/*
	 * Poste une intention sur le canal de retour (broadcast), pour notifier une Playlist sauvegardée.
	 */
    private void broadcastPlaylistSaved(String filename) {   	
		// Unlike the error broadcast, this carries no status, only the filename passed to save.
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
		statusIntent.putExtra(EXTRA_FILENAME, filename);
			    	
		// Relai au client.
		broadcaster.sendBroadcast(statusIntent);
    }

    
    /* 
     * ----------------------------------------------------------------------
     * Méthodes de persistance d'état.
     * ----------------------------------------------------------------------
     */
 	
 	private void storeStatus(String key, PlaylistStatus status) {
 		// commit writes synchronously, so once setStatus returns, readStatus from any component in
 		// the process sees the new value.
 		SharedPreferences prefs = getSharedPreferences(
            	PREFS_NAME, MODE_PRIVATE);
 		if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {            
            	editor.putString(key, status.name());        	
            	editor.commit();
            }
 		}
 	}

    /**
     * Every status change should pass through here so the field and the persisted copy stay equal.
     */
    private void setStatus(PlaylistStatus s) {
    	status = s;
    	
    	storeStatus(PLAYLIST_STATUS_KEY, s);
    }
	
}
