/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent's action. Each step records a PlaylistStatus in a field and in
 * private SharedPreferences, so the static helpers can report progress to other components.
 * Results go out as local broadcasts carrying the file name, playlist id or status name. The
 * current playlist lives in a static field: a load sets it, an expand reads and replaces it, and a
 * save writes it out. Cancel requests are handled in onStartCommand on the main thread, which sets
 * flags that the worker checks between steps.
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

public class Audio604013_PlaylistManager extends IntentService {
    static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio604013.PlaylistManager.";
	// One day in milliseconds
	private static final long DEFAULT_MAX_AGE = 86400000L;

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Resource ids of the string arrays used when expanding; a missing extra reads as 0.
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS = "com.mivorio.dev528355.app507036.Audio604013.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
   /**
    * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
    * runs on the worker thread; it always matches the last value written to preferences by this
    * instance.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Static so the playlist outlives a service instance, which stops between requests;
    * setCurrentPlaylist and getCurrentPlaylist share it.
    */
   private static Playlist loadedPlaylist;
   private volatile PlaylistLoader playlistLoader;
   private volatile PlaylistExpander playlistExpander;
   private LocalBroadcastManager broadcastManager;
   /**
    * Set only by a cancel request and never reset, so once set every later load or expand handled
    * by this instance is treated as cancelled.
    */
   private volatile boolean cancelled;
	
	/**
	 * Names the worker thread after this service.
	 */
	public Audio604013_PlaylistManager() {
		super("Audio604013_PlaylistManager");
	}

	/**
	 * Returns an Intent that will load the playlist with the specified file name.
	 * A max age of 0 disables the staleness check.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604013_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns a playlist only when the status ends as FRESH; otherwise it returns null and the
	 * status says why (NOT_FOUND, STALE, ERROR_LOADING, or still LOADING when cancelled).
	 */
	private Playlist loadPlaylist(String fileNameOnly, long maxAgeMillis) {
		Playlist playlist = null;

		// Kept in a field rather than a local so onStartCommand and onDestroy can mark an
		// in-progress load as cancelled.
		playlistLoader = new PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				long playlistAge;
				// Captured before the load, so the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, fileNameOnly);
				// A cancelled open leaves the status at LOADING, a failed one sets ERROR_LOADING;
				// both return null.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Example: with maxAgeMillis 86400000, a timestamp 100000 ms before now gives
					// age 100000 and loads; a timestamp in the future gives a negative age and is
					// treated as STALE.
					playlistAge = now - playlistLoader.timestamp;
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
		        	    // AudioService is told about the playlist before onHandleIntent sends the
		        	    // loaded broadcast.
		        	    AudioService.onPlaylistLoaded(playlist);
					}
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

	/**
	 * Returns UNKNOWN when nothing was ever saved; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored name is not a constant of the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			PREFS, MODE_PRIVATE);

		if (prefs != null && 
			prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			retStatus = PlaylistStatus.valueOf(statusName);
		}
		
		return retStatus;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		Audio604013_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last status written even when
	 * no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcast methods rely on this manager, and onCreate always runs before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so shutdown does not mark the save as cancelled;
		// an expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Carry out the work requested by the Intent.
	 * 
	 * @param intent The work to carry out.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName;
		String playlistId;
		String action;
		long maxAge;
		Playlist playlist;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		boolean saveAfterExpanding;
		
		if (intent != null) {
			action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the file name is checked, so an empty name goes
				// LOADING then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// DEFAULT_MAX_AGE applies only when the extra is absent; createLoadIntent always
				// supplies 0.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAge);
					
		            // Checked after loading returns, so a cancel wins even if a playlist was read;
		            // that playlist is discarded and the error broadcast carries
		            // CANCELLED_LOADING.
		            if (cancelled == true ||
		                    (playlistLoader != null && playlistLoader.isCancelled() == true) ||
		                    (playlistExpander != null && playlistExpander.isCancelled() == true)) {
				        setStatus(PlaylistStatus.CANCELLED_LOADING);
				        broadcastError(fileName, null);
		            }
		            else if (playlist != null) {
			            if (playlist != null) {
			            	// Stored before the broadcast so receivers calling getCurrentPlaylist
			            	// see the new playlist.
			            	loadedPlaylist = playlist;
							Intent doneIntent = new Intent();
							doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							doneIntent.putExtra(EXTRA_FILENAME, fileName);
							doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(doneIntent);
			            }
		            }
		            else {
		            	Intent doneIntent = new Intent();
		            	doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            	doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	// Tells listeners why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
		            	doneIntent.putExtra(EXTRA_STATUS, status.name());
		            	doneIntent.putExtra(EXTRA_FILENAME, fileName);
		            	broadcastManager.sendBroadcast(doneIntent);
		            }
				}
				else {
					// Reached for a null or empty file name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist from the last successful load or expand; with
				// none, it fails with ERROR_EXPANDING and an error broadcast with no file name or
				// id.
				playlist = loadedPlaylist;
	            if (playlist != null) {
					playlistId = playlist.id;
	            	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);

					// Only an empty name turns saving off; with a null name and the flag set,
					// savePlaylist rejects the name and reports ERROR_SAVING.
					if ("".equals(fileName)) {
	                    saveAfterExpanding = false;
					}
	                else {
	                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                }

					// A cancel already received stops the expand before any resources are read.
					if (this.cancelled == true) {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlist.id);
			            return;
					}
	                else if (playlist != null) {
	    				Resources res = getResources();
	    				if (res != null) {
		    				String[] titles = null;
		    				String[] descriptions = null;
		    				String[] trackTypes = null;
		    				String[] files = null;
		    				Playlist oldPlaylist = playlist;
		    				
		                    playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
		                    if (playlistExpander != null) {
		    					files = res.getStringArray(filesResId);
		    					titles = res.getStringArray(titlesResId);
		    					descriptions = res.getStringArray(descriptionsResId);
		    					trackTypes = res.getStringArray(trackTypesResId);
		    					
		    					// The rebuilt playlist keeps the old playlist's shuffle, repeat,
		    					// description and image settings.
		    					playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
		    					playlistExpander.repeatMode = oldPlaylist.repeatMode;
		    					playlistExpander.description = oldPlaylist.description;
		    					playlistExpander.imageUrl = oldPlaylist.imageUrl;
		    					
		                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		                    }
		                    else {
		                    	playlist = null;
		                    }
	    				}
	    				else {
	    					playlist = null;
	    				}
	                }
	                else {
	                	playlist = null;
	                }

		            // The expander can be cancelled from the main thread while expand runs, which
		            // yields CANCELLED_EXPANDING even though a playlist may have been built.
		            if (playlistExpander != null && playlistExpander.isCancelled() == true) {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlistId);
		            }
		            else if (playlist != null) {
			            setStatus(PlaylistStatus.EXPANDED);

						// AudioService is notified first, and the static playlist is replaced only
						// on success, so a failed expand keeps the previous one.
						AudioService.onPlaylistExpanded(playlist);
			            
			            if (playlist != null) {
							Intent doneIntent = new Intent();
							doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            	loadedPlaylist = playlist;
							doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(doneIntent);
			            }
			            // Saving after the broadcast moves the status EXPANDED, then SAVING, then
			            // SAVED or ERROR_SAVING.
			            if (saveAfterExpanding) {
			            	savePlaylist(playlist, fileName);
			            }
		            }
		            else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
		            }
	            }
	            else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	            }
			}
			
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
	            // A null current playlist makes savePlaylist report ERROR_SAVING.
	            playlist = loadedPlaylist;
	            fileName = intent.getStringExtra(EXTRA_FILENAME);
	            
	            savePlaylist(playlist, fileName);
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// The cancel work was already done in onStartCommand; the queued intent needs
				// nothing more here.
				;
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach a load or expand
	 * the worker is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
        }
        
		// Every intent, cancel included, is handed to IntentService to be queued for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Null playlist, null or empty file name and IOException all end in ERROR_SAVING with an error
	 * broadcast naming the file.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;

		if (playlist != null &&
			fileName != null &&
			!"".equals(fileName)) {

			setStatus(PlaylistStatus.SAVING);
	        // Replaces the loader field, so onDestroy then sees this saving loader.
	        playlistLoader = new PlaylistLoader(playlist);
	        if (playlistLoader == null) {
	        	return;
	        }
				
			try  {
				playlistLoader.save(this, fileName);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        
		if (saved == false) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The field and the preference are updated together so broadcasts and readStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		putStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent doneIntent = new Intent();
		doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(doneIntent);
	}

	private void putStatus(String tag, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(tag, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status, so callers must call setStatus before sending the error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
