/*
 * An IntentService that loads, expands and saves a single shared playlist on its background worker
 * thread, one queued intent at a time. onHandleIntent dispatches on the intent action. Load reads
 * a file through a PlaylistLoader and rejects it if it is too old. Expand rebuilds the current
 * playlist from four string-array resources, and save writes the current playlist to a file.
 * Progress goes through setStatus into a volatile field and a SharedPreferences entry that
 * readStatus can read from any component, and outcomes go out as local broadcasts. Cancel requests
 * are caught in onStartCommand on the main thread and flag the loader and expander that the worker
 * is using.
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

public class Audio603909_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by the cancel action and never cleared, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * broadcastError reads this field, so each caller runs setStatus before broadcastError to
	 * report the right status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * getActionPrefix is a static method, so it is already callable while these static constants
	 * are being initialised.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio603909.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

    public static final String EXTRA_FILENAME =
            "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
    	"com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
    	"com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String BROADCAST_PLAYLIST_LOADED =
    	getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    	getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
	    getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		getActionPrefix() + "broadcast.ERROR";
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static so the loaded or expanded playlist outlives a single intent and a single service
     * instance; the getter and setter below share it with other classes.
     */
    private static Playlist currentPlaylist;
            
	public Audio603909_PlaylistManager(){
		super("Audio603909_PlaylistManager");
	}
	
    /**
     * Creates an intent that loads the given playlist file without checking
     * its age.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
        	Audio603909_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the age check in loadPlaylist, because that check only runs
        // when the limit is above 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    
    @Override
    public void onCreate(){
    	super.onCreate();
    	// Local broadcasts reach only receivers registered inside this app process.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// If the extra is absent, the limit defaults to 86,400,000 ms, which is one day.
            	final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            			86400000L);
                Playlist p = null;
            	// A missing or empty file name fails at once with ERROR_LOADING, and no loader is
            	// created.
            	if (fileName == null || "".equals(fileName)){
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(fileName, null);
            	}else{
	            	p = loadPlaylist(fileName, maxAgeMilliSecs);
	            	// This check runs after loading, so a cancel during the load reports
	            	// CANCELLED_LOADING even if a playlist was read, and currentPlaylist keeps its
	            	// old value.
	            	if (cancelled || loader != null && loader.isCancelled()
	            			|| expander != null && expander.isCancelled()){
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(fileName, null);
	            	}else{
	            		if (p != null){
	                		if(p != null){
				            		Intent i = new Intent();
				            		i.setAction(BROADCAST_PLAYLIST_LOADED);
				            		i.addCategory(Intent.CATEGORY_DEFAULT);
	                                // currentPlaylist is replaced only on a successful, unexpired
	                                // load.
	                                currentPlaylist = p;
	                                i.putExtra(EXTRA_FILENAME, fileName);
	                                i.putExtra(EXTRA_PLAYLIST_ID, p.id);
	                                broadcastManager.sendBroadcast(i);
	                		}
	            		}else{
		            		// A null result here means loadPlaylist left STALE, NOT_FOUND or
		            		// ERROR_LOADING, and the status extra tells receivers which one.
		            		Intent i = new Intent();
		            		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            		i.addCategory(Intent.CATEGORY_DEFAULT);
		            		i.putExtra(EXTRA_STATUS, status.name());
		            		i.putExtra(EXTRA_FILENAME, fileName);
		            		broadcastManager.sendBroadcast(i);
	            		}
	            	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the shared currentPlaylist, so a load or setCurrentPlaylist
                // must come first; otherwise the result is ERROR_EXPANDING.
                Playlist p = currentPlaylist;
            	if (p == null){
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
            	}else{
	                final String playlistId = p.id;
	                Playlist expandedPl = null;
	                // All four resource ids must be sent. Each defaults to 0, and 0 names no
	                // resource.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            	// Example: with the flag true and fileName null, saveAfter is true, but
	            	// savePlaylist then rejects the null name and reports ERROR_SAVING.
	            	final boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(
	            			EXTRA_SAVE_AFTER_EXPANDING, false);
	            	if (cancelled){
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, p.id);
	            		return;
	            	}else{
	                	if (p != null){
	                		final Resources res = this.getResources();
	                		if (res != null){
			            		// The expander takes only the id and name. The lines below copy
			            		// the rest of the metadata so the expanded playlist keeps it.
			            		expander= new Playlist.PlaylistExpander(p.id, p.name);
			            		if (expander != null){
				                    final String[] tracks = res.getStringArray(filesResId);
		                            final String[] titles = res.getStringArray(titlesResId);
			                        final String[] descriptions = res.getStringArray(descsResId);
					                final String[] trackTypes = res.getStringArray(trackTypesResId);
					                expander.description = p.description;
					                expander.imageUrl = p.imageUrl;
					                expander.author = p.author;
					                expander.shuffleMode = p.shuffleMode;
					                expandedPl= expander.expand(tracks, titles, descriptions, 
					                		trackTypes)
					                		.build();
			            		}else{
			            			expandedPl= null;
			            		}
	                		}
	                	}
	            	}
                	// A cancel that arrives while expand is running discards the result and keeps
                	// the old currentPlaylist.
                	if (expander != null && expander.isCancelled()){
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
                	}else{
                		if (expandedPl != null){
		            		setStatus(PlaylistStatus.EXPANDED);
		            		// AudioService is notified before the broadcast goes out and before
		            		// currentPlaylist is replaced.
		            		AudioService.onPlaylistExpanded(expandedPl);
		                    if(expandedPl != null){
			            		Intent i = new Intent();
			            		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            		i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPl;
                                i.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
			            		broadcastManager.sendBroadcast(i);
		                    }	                			
                			// The save runs on the same worker thread after the expanded
                			// broadcast, so the status goes EXPANDED, then SAVING, then SAVED or
                			// ERROR_SAVING.
                			if (saveAfter){
		                    	savePlaylist(expandedPl, fileName);
		                	}
                		}else{
	                		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                		broadcastError(null, playlistId);
                		}
                	}
            	}
            } else if (ACTION_SAVE.equals(action)){
            	setStatus(PlaylistStatus.SAVING);
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever currentPlaylist holds at this moment; null gives ERROR_SAVING.
            	savePlaylist(Audio603909_PlaylistManager.currentPlaylist, fileName);
            }else if (ACTION_CANCEL.equals(action)){
            	// Cancelling is handled in onStartCommand
            }
        }
		
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand()
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect even while the worker is busy with an earlier intent. The cancel intent itself
		// still reaches onHandleIntent, which does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())){
			cancelled = true;
        	if (loader != null){
        		loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null){
        		expander.cancel();
        	}
			// Stopping the service leads to onDestroy, which cancels the loader and expander again
			// if they are still running or pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy(){
        // The loader field also holds the saving loader set by savePlaylist, so the SAVING check
        // keeps a save from being cancelled.
        if (status != PlaylistStatus.SAVING // Can't cancel saving once it's started
        		&& loader != null 
        		&& (loader.isRunning() || 
        				loader.isPending())){
        	loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
    	if (expander != null 
    			&& (expander.isRunning()
                || expander.isPending())){
    		expander.cancel();
    	}
        
		super.onDestroy();
	}

    /**
     * Public and static so the static constants above can use it during class initialisation.
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev528355.app507036.Audio603909.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist(){
    	return currentPlaylist;
    }

	static void setCurrentPlaylist(Playlist playlist){
    	currentPlaylist = playlist;
    }
	
	 static boolean isExpanding(ContextWrapper context){
	    	return readStatus(context) == PlaylistStatus.EXPANDING;
	    }

	static boolean isLoadingOrExpanding(ContextWrapper context){
	    	PlaylistStatus stat = readStatus(context);
	    	return stat == PlaylistStatus.LOADING
	    		|| stat == PlaylistStatus.EXPANDING;
	    }
	
	static boolean isSavingOrExpanding(ContextWrapper context){
    	PlaylistStatus stat = readStatus(context);
    	return stat == PlaylistStatus.SAVING
    		|| stat == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * Reads the persisted status, which lets other components check progress without reaching this
	 * service. Stored values come only from saveStatusPref via name(), so valueOf maps them back
	 * to the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // With no stored entry, the result is UNKNOWN.
        if (prefs != null && prefs.contains(PREFS_STATUS)){
        	stat = PlaylistStatus.valueOf(
        			prefs.getString(PREFS_STATUS, 
        					PlaylistStatus.UNKNOWN.name()));
        }
    	return stat;
    }
	
	private void saveStatusPref(String prefKey, PlaylistStatus status){
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null){
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null){
		    	editor.putString(prefKey, status.name());
		    	// commit writes synchronously, so readStatus sees the new value as soon as
		    	// setStatus returns.
		    	editor.commit();
	    	}
        }
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
    	if (loader != null){
    		try {
                // now is taken before the load, so the age is measured from the start of the
                // request.
                final long now= System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()){
	                final long age= now - loader.timestamp;
	                // Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before
	                // now, age exceeds the limit, so the status is STALE and the result is null. A
	                // timestamp in the future gives a negative age and is also stale.
	                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)){
	                	// Out of date playlist.
	                	setStatus(PlaylistStatus.STALE);
	                }else{
	                    // This is the only path that returns a non-null playlist.
	                    playlist = loader.read(this);
	                	setStatus(PlaylistStatus.FRESH);
					    AudioService.onPlaylistLoaded(playlist);
	                }
                }else if (loader.hasFailed()){
	                setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
            }
    	}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName){
    	if (playlist != null 
    			&& fileName != null && !"".equals(fileName)){
        	setStatus(PlaylistStatus.SAVING);
    		// Replacing the loader field means onStartCommand and onDestroy now see the saving
    		// loader.
    		loader = new Playlist.PlaylistLoader(
    				playlist);
        	if (loader != null){
        		try{
            		loader.save(this, fileName);
            		setStatus(PlaylistStatus.SAVED);
            		broadcastSaved(fileName);
            		return;
        		}catch (IOException e){
        			e.printStackTrace();        			
        		}
        	}
    	}
		// Reached whenever the input is rejected or the save throws; a successful save returns
		// before this line.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);

	}
	
	/**
	 * Keeps the in-memory field and the persisted preference in step. The field feeds broadcasts,
	 * and the preference feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status){
		this.status= status;
		saveStatusPref(PREFS_STATUS, status);
	}
	
    private void broadcastSaved(String fileName){
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}
	
    private void broadcastError(String fileName, String playlistId){
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is the last value set through setStatus, such as ERROR_LOADING or
		// CANCELLED_EXPANDING.
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null){
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		// The file name and playlist id are added only when known. Expand errors pass the id, and
		// load and save errors pass the file name.
		if (playlistId != null){
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
}
