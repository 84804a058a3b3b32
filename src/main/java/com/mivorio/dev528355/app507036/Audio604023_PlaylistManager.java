/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a named file,
 * expanding the current playlist from string-array resources, and saving it back to a file. Each
 * step records a PlaylistStatus both in an instance field and in private SharedPreferences, so the
 * static status checks can see progress without reaching the service. Results go out as local
 * broadcasts, and a successful load or expand stores its playlist in the static loadedPlaylist.
 * That stored playlist is what later EXPAND and SAVE requests work on, so one of them only
 * succeeds after a playlist has been stored. A cancel request is handled on arrival in
 * onStartCommand, not in the queue.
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
 * A {@link android.app.Service} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio604023_PlaylistManager extends IntentService {

    // Intent actions handled by this service
	private static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio604023.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio604023.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio604023.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio604023.PlaylistManager.action.CANCEL";
    
    /**
     * Name of the preferences file that holds the single status entry, so the last status outlives
     * the service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio604023.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Prefix for the broadcast action names, also returned by getActionPrefix; the extra keys use
     * their own separate prefix string.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev528355.app507036.Audio604023.PlaylistManager.";

    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";


	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered with it inside
	 * this process get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist (maxAgeMillis > 0 is false), so
	 * any readable file is accepted; a load intent without this extra gets the one-day default
	 * instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio604023_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * The stored string is passed to valueOf, which works because saveStatus always writes an enum
	 * name(); UNKNOWN is returned when no status was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(KEY_STATUS))
                return PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * The static field lets the playlist outlive destruction and recreation of the service, and
	 * lets callers seed the playlist that EXPAND and SAVE use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These checks read the persisted status, not the instance field, so they work from any
	 * component holding a ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Mirrors the last setStatus call and fills EXTRA_STATUS in error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by a cancel request and not reset in this class, so it holds for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

    /**
     * Creates the service with a named worker thread.
     */
    public Audio604023_PlaylistManager() {
        // The string names the worker thread.
        super("Audio604023_PlaylistManager");
    }
    
    
    /**
     * Makes a new loader on each call and keeps it in the field so cancel can reach it. Returns
     * null when the file is stale, missing, unreadable, failed or cancelled, and the status tells
     * these apart. A cancelled load that did not fail leaves the status at LOADING for
     * onHandleIntent to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		Playlist tempPlaylist = null;
        try {
        	// The time is taken before loading, so the age is measured from when the request
        	// started.
        	long currTime = System.currentTimeMillis();
        	loader.load(this, filename);
        	if (!loader.isCancelled() && !loader.hasFailed()) {
        		long fileAge = currTime - loader.timestamp;
        		// Example: currTime 90,000,000 and timestamp 1,000,000 give an age of 89,000,000
        		// ms, which is above the default 86,400,000, so the file is STALE. A timestamp
        		// after currTime gives a negative age, which also counts as stale.
        		if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
        			setStatus(PlaylistStatus.STALE);
        		} else {
        			tempPlaylist = loader.read(this);
        			setStatus(PlaylistStatus.FRESH);
					// AudioService is told before any broadcast is sent.
					AudioService.onPlaylistLoaded(tempPlaylist);
        		}
        	} else if (loader.hasFailed()) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
		} catch (FileNotFoundException fex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
        return tempPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips to ERROR_SAVING. On success the method
	 * returns early, so the error steps at the end run only on failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces the loader field; while the status is SAVING, onDestroy leaves this loader
    		// alone.
    		this.loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null) return;
    		try {
    			loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(filename);

    			return;
    		} catch (IOException ex) {
    			ex.printStackTrace();
    		}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

	/**
	 * Carries the current status name so receivers can tell which failure happened; filename and
	 * id are added only when present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Updates the field and the preferences together, so broadcasts and the static checks agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
	}
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the manager is ready for every
        // broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// A loader is not cancelled while saving, so a save in progress can finish; otherwise a
		// running or pending loader is marked CANCELLED directly.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isRunning() == true || this.loader.isPending() == true) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() == true || this.expander.isPending() == true) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// When the extra is absent the default is one day: 24 × 60 × 60 × 1000 =
            	// 86,400,000 ms.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
        		String intentPlaylistId = null;
				Playlist playlist;
				if (filename == null || "".equals(filename)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, intentPlaylistId);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading and wins over the result, even when a
					// playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, intentPlaylistId);
					} else if (playlist != null) {
						sendPlaylistLoadedBroadcast(filename, playlist);
	                } else {
						sendPlaylistNotLoadedBroadcast(filename);
	    			}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
            	// Takes a snapshot of the static playlist so that a later replacement does not
            	// affect this run.
            	final Playlist loadedPlaylist = Audio604023_PlaylistManager.this.loadedPlaylist;
            	String intentPlaylistId = null;
				Playlist playlist = null;
				if (loadedPlaylist != null) {
					intentPlaylistId = loadedPlaylist.id;
					// A missing resource-id extra reads as 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename keeps the flag, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						Resources res = loadedPlaylist == null ? null : getResources();
						if (res != null) {
							// The expander takes the id, name and metadata from the loaded
							// playlist, and the four resource arrays are passed to expand in
							// order.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] types = res.getStringArray(typesResId);
								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.album = loadedPlaylist.album;
								playlist = expander.expand(files, titles, descs, types).build();
							}
						}
					}
					// A cancelled expander is reported as CANCELLED_EXPANDING before any result is
					// looked at.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, intentPlaylistId);
					} else if (playlist != null) {
            			setStatus(PlaylistStatus.EXPANDED);
            			// AudioService is notified first. The broadcast then makes the expanded
            			// playlist the current one, and only after that comes the optional save.
            			AudioService.onPlaylistExpanded(playlist);
            			sendPlaylistExpandedBroadcast(playlist);
            			if (saveAfterExpanding) savePlaylist(playlist, filename);
                	} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, intentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current at the time this request is handled.
            	final Playlist loadedPlaylist = Audio604023_PlaylistManager.this.loadedPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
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
        return super.onStartCommand(intent, flags, startId);
    }
    
    
	/**
	 * Also stores the playlist statically, making it the target of later EXPAND and SAVE requests.
	 */
	private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        	loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
	}

	private void sendPlaylistNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
    	if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the stored one, so a later SAVE writes the expanded
			// version.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
