/*
 * A background service that loads, expands, saves and cancels playlists on request, reporting each
 * result through local broadcasts and storing its status in shared preferences. Queued intents are
 * handled one at a time on a worker thread by onHandleIntent, while a cancel intent is caught
 * earlier in onStartCommand and sets flags that the worker checks around loading and expanding.
 * The loaded or expanded playlist is kept in a static field, so an expand or save only has
 * something to work on after a load or setCurrentPlaylist has set it. Static helpers read the
 * stored status so other components can check progress.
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

public class Audio603889_PlaylistManager extends IntentService {

	static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.extra.";
	public static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio603889.PlaylistManager.";
	static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * ACTION_PREFIX without its trailing dot, used as the shared preferences file name.
	 */
	static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	static final String KEY_STATUS = "STATUS";
	
	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the loader of the current load or, after savePlaylist, the loader used for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand and never cleared here, so once set it stays true for this
	 * service instance and later queued load and expand intents report cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives a service instance, which is destroyed once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	public Audio603889_PlaylistManager() {
		super("Audio603889_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; stored values are always enum names written by
	 * writeStatus, which valueOf parses back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the file is accepted however old it
	 * is; without this extra the default is 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio603889_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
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
    	// While saving, the loader field holds the save loader, so it is not cancelled; the
    	// expander is cancelled in every status.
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
            final String filename;
            
            if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			
    			filename = intent.getStringExtra(EXTRA_FILENAME);
    			// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to
    			// long.
    			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); //24 hours
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			
    			Playlist playlist = loadPlaylist(filename, maxAge);
    			
				// Checked after loadPlaylist returns, so a cancelled load does not replace
				// currentPlaylist even if a playlist was read, although AudioService has already
				// been told of it.
				if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
                	if (playlist != null) {
    	            	final Intent broadcast = new Intent();
    	        		broadcast.setAction(ACTION_PLAYLIST_LOADED);
    	        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	        		// currentPlaylist is set before the broadcast so receivers can fetch the
    	        		// playlist through getCurrentPlaylist.
    	        		currentPlaylist = playlist;
    	        		broadcast.putExtra(EXTRA_FILENAME, filename);
    	        		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	        		broadcastManager.sendBroadcast(broadcast);
                	}
	            } else {
		        	final Intent broadcast = new Intent();
		        	broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
	        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                // Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND, so
	                // receivers can tell why nothing was loaded.
	                broadcast.putExtra(EXTRA_STATUS, status.name());
	                broadcast.putExtra(EXTRA_FILENAME, filename);
	                broadcastManager.sendBroadcast(broadcast);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = currentPlaylist;
            	String playlistId = null;
            	if (playlist != null) {
            		playlistId = playlist.id;
            	} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
            	// Missing extras default to 0, which is never a valid resource ID, so
            	// getStringArray would throw; all four arrays must be supplied.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			
    			filename = intent.getStringExtra(EXTRA_FILENAME);
    			boolean doSave = false;
    			// A null filename passes this test, so doSave can be true; savePlaylist then
    			// rejects the null name and reports ERROR_SAVING.
    			if (!"".equals(filename)) {
    				doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			}

    			// A cancelled expansion is reported once and stops here
    			Playlist expanded;
    			// Cancellation requested before expansion starts is reported here without building
    			// an expander.
    			if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlist.id);
	                return;
    			} else if (playlist != null) {
        			Resources res = getResources();
        			if (res != null) {
        				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        				if (expander != null) {
		        			String[] files = res.getStringArray(filesResId);
		        			String[] titles = res.getStringArray(titlesResId);
		        			String[] descriptions = res.getStringArray(descriptionsResId);
		        			String[] trackTypes = res.getStringArray(trackTypesResId);
		        			expander.folder = playlist.folder;
		        			expander.description = playlist.description;
		        			expander.imageUrl = playlist.imageUrl;
		        			expander.author = playlist.author;
		        			expanded =
		        					expander.expand(files, titles, descriptions, trackTypes)
		        					.build();
        				} else {
        					expanded = null;
        				}
            		} else {
            			expanded = null;
            		}
        		} else {
        			expanded = null;
        		}

        		// Covers a cancel that arrived from onStartCommand while expand was running.
        		if (expander != null && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlistId);
    				return;
		        }
        		if (expanded != null) {
    				// If doSave is set, savePlaylist later overwrites this with SAVED or
    				// ERROR_SAVING.
    				setStatus(PlaylistStatus.EXPANDED);
    				
    				// AudioService gets the expanded playlist, before currentPlaylist is
    				// replaced.
    				AudioService.onPlaylistExpanded(expanded);
    				
    				if (expanded != null) {
	                	final Intent broadcast = new Intent();
	            		broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
	            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		currentPlaylist = expanded;
	            		broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	            		broadcastManager.sendBroadcast(broadcast);
	                }
        		
	                if (doSave) {
	                	savePlaylist(expanded, filename);
		            }
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, playlistId);
        		}

        	} else if (ACTION_SAVE.equals(action)) {
    			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
    			// ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
    			
    			filename = intent.getStringExtra(EXTRA_FILENAME);

    			savePlaylist(currentPlaylist, filename);
    			
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            } 
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader and expander while the worker is still busy with an earlier intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        	if (expander != null) {
        		expander.cancel();
            }
			// The cancel intent is still passed to super and queued; onHandleIntent then does
			// nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Keeps the field and the stored preference in step, so the static readStatus helpers see the
	 * same status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Puts the current status into the broadcast, so callers call setStatus first to report the
	 * right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
    	final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
    		broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Age is measured from the time before loading. Example: checkAge 86,400,000 and a timestamp
	 * 25 hours old gives age 90,000,000, so the result is STALE and null is returned. A negative
	 * age also counts as stale. A cancelled load leaves status unchanged and a failed one sets
	 * ERROR_LOADING; both return null.
	 */
	private Playlist loadPlaylist(final String filename, final long checkAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Timestamp taken before load, so time spent loading does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (checkAge <= 0 || (age >= 0 && age <= checkAge)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told here, before onHandleIntent checks for cancellation
						// and broadcasts the result.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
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
		return playlist;
	}

	/**
	 * Each path except a successful save falls through to ERROR_SAVING: a null playlist, a null or
	 * empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
  		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, and status is SAVING by now, so onDestroy leaves this
			// save running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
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
	 * commit writes synchronously, so a readStatus call made right after setStatus returns sees
	 * the new value.
	 */
	private void writeStatus(String key, PlaylistStatus state) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edits = prefs.edit();
			if (edits != null) {
				edits.putString(key, state.name());
				edits.commit();
			}
		}
	}
	
}
