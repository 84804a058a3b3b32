/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, driven by LOAD, EXPAND, SAVE and CANCEL intent actions. onHandleIntent dispatches each
 * action: it calls loadPlaylist or savePlaylist, or builds an expanded playlist with a
 * Playlist.PlaylistExpander from four string-array resources. Results go out as local broadcasts
 * and, for loads and expansions, to AudioService. Every status change goes through setStatus,
 * which keeps it in a field and in private shared preferences, so readStatus and the is... helpers
 * can query it from other components. The last loaded or expanded playlist is kept in a static
 * field that EXPAND and SAVE read, while CANCEL is handled in onStartCommand on the main thread by
 * setting volatile flags the worker checks.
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
 * An {@link IntentService} used to load, expand or save a playlist in a worker thread.
 *
 * Methods used to launch intents and to read the stored {@link PlaylistStatus} are supplied.
 *
 */
public class Audio603990_PlaylistManager extends IntentService {

	/**
	 * Action names; onHandleIntent compares each incoming intent's action against them, and
	 * onStartCommand checks ACTION_CANCEL before the intent is queued.
	 */
	protected static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio603990.PlaylistManager.action.LOAD";
	protected static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio603990.PlaylistManager.action.EXPAND";
	protected static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio603990.PlaylistManager.action.SAVE";
	protected static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio603990.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions sent through the LocalBroadcastManager; LOADED and SAVED carry
	 * EXTRA_FILENAME, EXPANDED carries EXTRA_PLAYLIST_ID, and ERROR carries EXTRA_STATUS plus
	 * whichever of filename or id is non-null.
	 */
	protected static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio603990.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio603990.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio603990.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = "com.mivorio.dev528355.app507036.Audio603990.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Sent when a load ends without a playlist and without being cancelled; EXTRA_STATUS holds the
	 * reason and EXTRA_FILENAME the requested file.
	 */
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio603990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	protected static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Read with a one-day default when absent; a value of zero or less turns off the age check in
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
	// extras used to re-create the Expander
	protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when EXTRA_FILENAME is the empty string, so such an expansion never saves.
	 */
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds a PlaylistStatus name as produced by name(), so receivers can turn it back with
	 * valueOf.
	 */
	protected static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file holding the status under the key STATUS, written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio603990.PlaylistManager";
    
	/**
	 * Set by CANCEL in onStartCommand on the main thread and read by the worker thread, hence
	 * volatile; once true it stays true for this service instance, so later LOAD and EXPAND
	 * intents it handles end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The loader or expander in use, kept in fields so onStartCommand and onDestroy, on the main
	 * thread, can cancel it while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * 86,400,000 ms, used when a LOAD intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

	/**
	 * Static, so the playlist outlives this service instance and is shared with the static
	 * accessors; LOAD and EXPAND replace it, EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Created in onCreate; every broadcast helper uses it, so none of them may run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * This instance's copy of the status; broadcastError and the NOT_LOADED broadcast read it, so
	 * the status must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an IntentService.
	 */
	public Audio603990_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio603990_PlaylistManager");
	}
	
    /**
     * Builds a LOAD intent whose max age is 0, so loadPlaylist accepts the stored playlist however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio603990_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return(intent);
    }
    
    
    /**
     * Returns null when the file is missing, unreadable, too old, or the loader is cancelled or
     * failed. If the loader is cancelled the status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null){
    		try {
    			// Taken before load, so the time spent loading does not count towards the
    			// playlist's age.
    			long now = System.currentTimeMillis();
				
				loader.load(this, filename);

    			// A cancelled loader that has not failed matches neither this branch nor the
    			// failure branch, so the status stays LOADING and onHandleIntent replaces it with
    			// CANCELLED_LOADING.
    			if (!(loader.isCancelled() || loader.hasFailed())){

					// check to see if it's old and we care about that
					long playlistAge = now - loader.timestamp;
		    		// Example: with the default maximum 86,400,000 and a playlist saved two hours
		    		// earlier, playlistAge is 7,200,000 and it is accepted; a timestamp later than
		    		// now gives a negative age and ends as STALE unless the maximum is zero or
		    		// less.
		    		if ((maxAgeMillisecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs))){
						playlist = loader.read(this);
		    			
		    			setStatus(PlaylistStatus.FRESH);

		    			// AudioService is told here, before onHandleIntent stores the playlist as
		    			// current and sends the LOADED broadcast.
		    			AudioService.onPlaylistLoaded(playlist);
		    		}else{
		    			// couldn't load because it's too old
		    			setStatus(PlaylistStatus.STALE);
		    		}
    			}else if (loader.hasFailed()){
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException fnfe) {
    			// FileNotFoundException is caught before its superclass IOException, so a missing
    			// file is reported as NOT_FOUND rather than ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ioe){
				ioe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return(playlist);
    }
    
	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs 
			= contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null){
			if (prefs.contains("STATUS")){
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return(status);
	}
	
	
	/**
	 * Every ACTION_ and BROADCAST_ constant begins with this string.
	 */
	public static String getActionPrefix(){
		return("com.mivorio.dev528355.app507036.Audio603990.PlaylistManager.");
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or if save throws
	 * IOException, the status becomes ERROR_SAVING and an ERROR broadcast with the filename
	 * follows.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if ((playlist != null) && (filename != null) && !"".equals(filename)){
			// save the playlist under the required name
			
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the loader field while saving; onDestroy leaves it alone because the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null){
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				
				// Returning here skips the error path below, which every other route reaches.
				return;
				
			} catch (IOException ioe){
				ioe.printStackTrace();
			}
		}
		// failed to save (playlist or filename were null, or there was an I/O problem)
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);

	}
	
    private void setStatus(PlaylistStatus status){
    	// keep in this service, but also store in prefs
    	// (so other components can read it)
    	this.status = status;
    	
    	// saveStatus uses commit, which writes synchronously, so the stored value is in place when
    	// setStatus returns.
    	saveStatus("STATUS", status);
    }
	
	private void broadcastPlaylistSaved(String filename){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
    
	/**
	 * The first parameter is the preference key, not a status; setStatus always passes STATUS.
	 */
	private void saveStatus(String status, PlaylistStatus statusValue){
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null){
				editor.putString(status, statusValue.name());
				
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status, so callers set an ERROR_ or CANCELLED_ status first; a null
	 * filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null){
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null){
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
    
    static Playlist getCurrentPlaylist(){
    	return(currentPlaylist);
    }
    
    /**
     * These helpers read the stored status, so they reflect work in any instance of this service,
     * including a status left from an earlier run.
     */
    static boolean isExpanding(ContextWrapper contextWrapper){
    	return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
    	PlaylistStatus status = readStatus(contextWrapper);
    	
    	return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
    	PlaylistStatus status = readStatus(contextWrapper);
    	
    	return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
	public void onCreate() {
		super.onCreate();
		
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is cancelled when the service is destroyed, but a save is left to finish.
		if ((status != PlaylistStatus.SAVING) 
				&& (loader != null)
				&& (loader.isPending() || loader.isRunning())
				){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    final String action;
        final String filename; 

        final long maxAgeMillisecs;
        Playlist playlist;
        
        if (intent != null) {
            action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
            	
            	filename = intent.getStringExtra(EXTRA_FILENAME);
            	maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	
            	// A null or empty filename skips loading and reports ERROR_LOADING with an ERROR
            	// broadcast.
            	if ((filename != null) && !"".equals(filename)){
            		
            		playlist = loadPlaylist(filename, maxAgeMillisecs);
            		// Checked after loadPlaylist returns, so a cancel arriving during the load
            		// means the result is not stored as current and no LOADED broadcast is sent;
            		// CANCELLED_LOADING is reported instead.
            		if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())){
                		if (playlist != null){
                			if (playlist != null){
                				Intent broadcastIntent = new Intent();
                				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            					// Stored before the broadcast is sent, so receivers that call
            					// getCurrentPlaylist see this playlist.
            					currentPlaylist = playlist;
                				
                				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                				
                				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                				
                				broadcastManager.sendBroadcast(broadcastIntent);
                			}
                		}else{
                			// STATUS tells receivers why loading failed: STALE, NOT_FOUND or
                			// ERROR_LOADING.
                			Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            				
            				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                			
            				broadcastManager.sendBroadcast(broadcastIntent);
                		}
                		
            		}else{
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	
						broadcastError(filename, null);
            		}
            		
            	}else{
    		    	setStatus(PlaylistStatus.ERROR_LOADING);
    		    	
					broadcastError(filename, null);
            	}

            }else if (ACTION_EXPAND.equals(action)) {
            	// expand the current playlist using the track arrays from resources,
            	// optionally saving it using a specified filename
            	
	            setStatus(PlaylistStatus.EXPANDING);
	            
            	String playlistId;
            	String filenameToSave;
            	String[] FILES;
            	String[] TITLES;
            	String[] DESCRIPTIONS;
            	String[] TRACK_TYPES;
            	int filesResId;
            	int titlesResId;
            	int descriptionsResId;
            	int trackTypesResId;
            	boolean saveAfterExpanding;
            	Playlist sourcePlaylist;

            	// The source is kept apart because playlist is replaced by the expanded result.
            	sourcePlaylist = currentPlaylist;
        		playlist = sourcePlaylist;

        		if (playlist != null){
        			playlistId = playlist.id;
        			
        			// An absent resource id arrives as 0; all four must name string arrays for
        			// getStringArray below.
        			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
        			// A null filename is not the empty string, so the extra decides, and
        			// savePlaylist then reports ERROR_SAVING.
        			saveAfterExpanding = ("".equals(filenameToSave) ? false 
        								: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        			// A cancel already received skips expansion; the check further down then
        			// reports CANCELLED_EXPANDING.
        			if (cancelled){
	    				
	    				playlist = null;
        			
        			}else if (playlist != null){
            			final Resources resources;

            			resources = getResources();
                			
                		if (resources != null){
                			// Stored in the field before expanding so CANCEL or onDestroy can
                			// cancel it while expand runs.
                			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                			if (expander != null){
		            			// read the track arrays from resources
		            			FILES = resources.getStringArray(filesResId);
		            			TITLES = resources.getStringArray(titlesResId);
	            	    	    DESCRIPTIONS = resources.getStringArray(descriptionsResId);
	            	    	    TRACK_TYPES = resources.getStringArray(trackTypesResId);
	            	    	    
	            	    	    // copy the playlist's properties into the expander
	            	    	    expander.folder = playlist.folder;
	            	    	    expander.imageUrl = playlist.imageUrl;
	            	    	    expander.title = playlist.title;
	            	    	    expander.description = playlist.description;
	            	    	    
	            				// now build the playlist from the files, titles etc.
	            				playlist = expander.expand(FILES, TITLES, DESCRIPTIONS, TRACK_TYPES)
	            						.build();
	            				
                			}else{
    	            			playlist = null;
                			}
                    	}else{
	            			playlist = null;
            			}
        			}else{
            			playlist = null;
        			}
        		
        			// Checked after expansion, so a cancel arriving during expand wins over a
        			// finished result and nothing is stored or sent as EXPANDED.
        			if (cancelled || ((expander != null) && expander.isCancelled())){
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	
						// Only the id is sent, since an expansion has no source filename.
						broadcastError(null, playlistId);
				    	
						
        			}else if (playlist != null){
            			setStatus(PlaylistStatus.EXPANDED);

        				// AudioService is told before currentPlaylist is replaced and the
        				// broadcast sent.
        				AudioService.onPlaylistExpanded(playlist);

                		if (playlist != null){
            				Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            				currentPlaylist = playlist;
            				
            				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            				
            				broadcastManager.sendBroadcast(broadcastIntent);
                		}
        				
        				// Saving comes after the EXPANDED broadcast, and savePlaylist sends its
        				// own SAVED or ERROR broadcast.
        				if (saveAfterExpanding){
        					// save using the required filename
        					savePlaylist(playlist, filenameToSave);
        				}
        			}else{
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			
    					broadcastError(null, playlistId);
        			}
        		}else{
			    	// No current playlist to expand, so the error carries neither filename nor id.
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	
					broadcastError(null, null);
        		}

            }else if (ACTION_SAVE.equals(action)) {
	            // savePlaylist sets SAVING again and reports ERROR_SAVING if there is no current
	            // playlist or no filename.
	            setStatus(PlaylistStatus.SAVING);
	            
	            filename = intent.getStringExtra(EXTRA_FILENAME);
	        	
	        	// save the playlist under the required name
				savePlaylist(currentPlaylist, filename);
            }else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            	
           }
        }
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion already running in onHandleIntent instead of waiting behind it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())){
			cancelled = true;

			if (loader != null){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null){
				expander.cancel();
			}
			
			// onHandleIntent does nothing for ACTION_CANCEL, so all cancelling is done here.
			stopSelf();
		}
		
		// super queues the intent for onHandleIntent on the worker thread.
		return(super.onStartCommand(intent, flags, startId));
	}

	
	
}
