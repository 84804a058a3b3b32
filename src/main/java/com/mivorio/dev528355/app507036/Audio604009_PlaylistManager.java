/*
 * An IntentService that loads, expands and saves a playlist on its worker thread in response to
 * LOAD, EXPAND and SAVE actions, and reports each outcome as a local broadcast. Each step records
 * a PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * helpers can query progress from other components. The loaded or expanded playlist is kept in a
 * static field shared across service instances. EXPAND and SAVE work on whatever that field holds
 * and report an error when it is null, so a successful LOAD or a call to setCurrentPlaylist must
 * come first. CANCEL is intercepted in onStartCommand on the main thread, where it sets a flag,
 * cancels the active loader and expander, and stops the service.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;


public class Audio604009_PlaylistManager extends IntentService {

	
	/**
	 * Holds the loader from the most recent load or save; onDestroy and CANCEL cancel it by
	 * writing its state directly.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static so it outlives a single service instance; it is replaced only by a successful load, a
	 * successful expand or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the expander from the most recent EXPAND; after expanding, its cancelled state is what
	 * separates a cancellation from a failure.
	 */
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing here resets it once it is set.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last status written to prefs; broadcastError reads it for the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
	 * age is above 0; a LOAD intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604009.PlaylistManager.action.LOAD", null, context, Audio604009_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);	// Don't check age.
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is not
	 * stale; otherwise it returns null, leaving the reason in status for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        	return null;

    	Playlist result = null;
        try {
        	
        	// Check to see if too old.
        	long startMillis = System.currentTimeMillis();
        	
	        loader.load(this, filename);
			
			// A cancelled load sets no status here, which leaves LOADING in place until
			// onHandleIntent sees the cancellation and records CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()){
				result = null;
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			else{
				// For example, with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms
				// before the start, elapsed exceeds the limit and STALE is set without reading; a
				// timestamp later than the start gives a negative value and is also STALE.
				long elapsedMillis = startMillis - loader.timestamp;
				if ((maxAgeMillis > 0) && ((elapsedMillis < 0) || (elapsedMillis > maxAgeMillis)))
					setStatus(PlaylistStatus.STALE);
				else{
					result = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

        return result;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// An absent key yields UNKNOWN; a stored name must match an enum constant, because valueOf
		// throws otherwise.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev528355.app507036.Audio604009.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	public Audio604009_PlaylistManager() {
		super("Audio604009_PlaylistManager");
	}
	
	/**
	 * The action and broadcast names used here start with this string; the extra keys use a
	 * different prefix.
	 */
	public static String getActionPrefix(){
		return "com.mivorio.dev528355.app507036.Audio604009.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING;
	 * success returns early, and an IOException falls through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if ((playlist != null)
				&& (filename != null) && !"".equals(filename))
		{			
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast.
				broadcastSaved(filename);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Broadcast
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus in other components sees each status before the
	 * next step begins.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		putStatus("STATUS", status);	
	}
	
	private void broadcastSaved(String filename){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev528355.app507036.Audio604009.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		// Store in prefs.
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev528355.app507036.Audio604009.PlaylistManager", MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so every caller sets the status before broadcasting.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev528355.app507036.Audio604009.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}


	/**
	 * These helpers read prefs rather than the field, so they report the last recorded status even
	 * when no instance is running.
	 */
	static boolean isExpanding(ContextWrapper context){
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// Set before any intent is handled, since every broadcast path uses it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){
		// The loader is left alone while a save is in progress; a running or pending expander is
		// cancelled either way.
		if (status != PlaylistStatus.SAVING)
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((builder != null) && (builder.isRunning() || builder.isPending()))
			builder.cancel();

		super.onDestroy();
	}
	
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev528355.app507036.Audio604009.PlaylistManager.action.LOAD".equals(action)){
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L*60*60*24);
				// An absent or empty filename is reported as ERROR_LOADING without trying to load.
				if ((filename != null) && !"".equals(filename)){
					
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked before the result, so a load that returned a
					// playlist is still reported as cancelled if the flag, the loader or the
					// expander says so.
					if (cancelled || ((loader != null) && (loader.isCancelled())) || ((builder != null) && builder.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// Broadcast.
						broadcastError(filename, null);
					}
					else if (playlist != null){
						
						if (playlist != null){
							// Broadcast.
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev528355.app507036.Audio604009.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending so that receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;	// Static.
							broadcast.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else{
						// Broadcast.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev528355.app507036.Audio604009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						broadcast.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
	
					}
					
				}
				else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Broadcast
					broadcastError(filename, null);
				}
				
			}
			else if ("com.mivorio.dev528355.app507036.Audio604009.PlaylistManager.action.EXPAND".equals(action)){
				setStatus(PlaylistStatus.EXPANDING);

				// Works on the shared static playlist, so it expands whatever the last load,
				// expand or setCurrentPlaylist left there.
				Playlist playlistToExpand = currentPlaylist;	// Static.
				if (playlistToExpand == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	
					// Broadcast
					broadcastError(null, null);
				}
				else{
					
					String playlistId = playlistToExpand.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename also passes this test, in which case a requested save later
					// ends in ERROR_SAVING inside savePlaylist.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
					
						Playlist expandedPlaylist = null;
						
						// An earlier CANCEL stops here before any resources are read; the return
						// skips the remaining status handling.
						if (cancelled){
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							// Broadcast
							broadcastError(null, playlistToExpand.id);
							return;
						}
						else if (playlistToExpand != null){
							Resources res = getResources();
							if (res != null){
								// The expander starts from the current playlist's id and name,
								// gets its description, image, author and album, and is then given
								// four parallel arrays from resources.
								builder = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
								if (builder != null){
									String[] expFilenames = res.getStringArray(filesResId);
									String[] expTitles = res.getStringArray(titlesResId);
									String[] expDescriptions = res.getStringArray(descsResId);
									String[] expTrackTypes = res.getStringArray(trackTypesResId);
									
									builder.description = playlistToExpand.description;
									builder.imageUrl = playlistToExpand.imageUrl;
									builder.author = playlistToExpand.author;
									builder.album = playlistToExpand.album;
								
									expandedPlaylist = builder.expand(expFilenames, expTitles, 
									expDescriptions, expTrackTypes).build();									
								}
							}
						}
						
						// As in LOAD, cancellation takes priority over any playlist the expander
						// built.
						if ((builder != null) && builder.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							// Broadcast.
							broadcastError(null, playlistId);
						}
						else if (expandedPlaylist != null){
								setStatus(PlaylistStatus.EXPANDED);

								// AudioService is notified before the static playlist is replaced
								// and the EXPANDED broadcast goes out.
								AudioService.onPlaylistExpanded(expandedPlaylist);
								
								if (expandedPlaylist != null){
									// Broadcast.
									Intent broadcast = new Intent();
									broadcast.setAction("com.mivorio.dev528355.app507036.Audio604009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = expandedPlaylist;	// Static.
									broadcast.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
									broadcastManager.sendBroadcast(broadcast);
								}
	
								// Saving runs on the same worker thread after the EXPANDED
								// broadcast, moving the status on to SAVING and then SAVED or
								// ERROR_SAVING.
								if (saveAfterExpanding){
									savePlaylist(expandedPlaylist, filename);
								}
						}
						else{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							// Broadcast
							broadcastError(null, playlistId);
						}
				}
				
			}
			else if ("com.mivorio.dev528355.app507036.Audio604009.PlaylistManager.action.SAVE".equals(action)){
				// savePlaylist sets SAVING again itself; setting it here also covers the time
				// spent reading the intent.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
				
					Playlist playlist = currentPlaylist;
					savePlaylist(playlist, filename);
	
			}
			else if ("com.mivorio.dev528355.app507036.Audio604009.PlaylistManager.action.CANCEL".equals(action)){
				// Cancelling is handled in onStartCommand.
			}
			
		}

	}
	
    @Override
	public int onStartCommand (Intent intent, int flags, int startId){
    	if (intent != null){
	    	final String action = intent.getAction();
	    	if ("com.mivorio.dev528355.app507036.Audio604009.PlaylistManager.action.CANCEL".equals(action)){
	    		cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
	    	}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

}
