/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued request at a
 * time. Progress is recorded as a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so other components can poll it through the static readers. onStartCommand
 * handles cancel requests on the main thread before they are queued, flagging the service and
 * cancelling the current loader or expander. Results go out as local broadcasts carrying filename,
 * playlist id or status extras. The loaded playlist sits in a static field that expand reads, so a
 * successful load must come before an expand.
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

public class Audio603874_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is what getCurrentPlaylist and the
	 * expand and save actions read.
	 */
	private static Playlist loadedPlaylist;
	private static final String actionPrefix = "com.mivorio.dev528355.app507036.Audio603874.PlaylistManager.";
	private static final String extraPrefix = "com.mivorio.dev528355.app507036.PlaylistManager.extra.";
	/**
	 * Public so other components can open the same preferences file, where the status is kept
	 * under the key "STATUS".
	 */
	public static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio603874.PlaylistManager";
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand cancels these from the main thread while onHandleIntent is
     * using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio603874_PlaylistManager() {
        super("Audio603874_PlaylistManager");
    }

	public static String getActionPrefix() {
		return actionPrefix;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; storeStatus writes enum names, so
	 * valueOf maps the stored string back to a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Reads the persisted value rather than the instance field, so it can be called without a
	 * reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist aLoadedPlaylist) {
		loadedPlaylist = aLoadedPlaylist;
	}

	private void storeStatus(String key, PlaylistStatus aStatus) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, aStatus.name());
				// commit writes synchronously, so the stored status is already updated when
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		storeStatus("STATUS", aStatus);
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so any stored playlist is
     * accepted; intents without this extra get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603874_PlaylistManager.class);
        intent.putExtra(extraPrefix + "FILENAME", filename);
        intent.putExtra(extraPrefix + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		// LOADING is stored before the filename is checked, so pollers see activity even
        		// for a request that fails at once.
        		setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(extraPrefix + "FILENAME");
        		// Default maximum age is one day.
        		long maxAgeMillisecs = intent.getLongExtra(extraPrefix + "MAX_AGE_MILLISECS", 86400000L);
        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// The expander field keeps its value from an earlier expand in this instance, so a
				// cancelled expander also ends a later load as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
    				return;
				}

				if (playlist != null) {
                    if (playlist != null) {
                		Intent i = new Intent();
                		i.setAction(ACTION_PLAYLIST_LOADED);
                    	i.addCategory(Intent.CATEGORY_DEFAULT);
                    	// Set before the broadcast, so receivers that call getCurrentPlaylist get
                    	// the new playlist.
                    	loadedPlaylist = playlist;
                    	i.putExtra(extraPrefix + "FILENAME", filename);
                    	i.putExtra(extraPrefix + "PLAYLIST_ID", playlist.id);
                    	broadcastManager.sendBroadcast(i);
                    }
                } else {
        			// Status already set in loadPlaylist, but need to broadcast error.
            		Intent i = new Intent();
            		i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                	i.addCategory(Intent.CATEGORY_DEFAULT);
                	// Carries the reason left by loadPlaylist, for example NOT_FOUND, STALE or
                	// ERROR_LOADING.
                	i.putExtra(extraPrefix + "STATUS", status.name());
                	i.putExtra(extraPrefix + "FILENAME", filename);
                	broadcastManager.sendBroadcast(i);
                }
			} else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
        		// This local shadows the static field and keeps the playlist as it was before
        		// expansion.
        		Playlist loadedPlaylist = Audio603874_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                String filename = null;
                boolean saveAfterExpanding = false;
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					// The four ids default to 0, so the caller must supply every array resource
					// for the expansion.
					int filesResId = intent.getIntExtra(extraPrefix + "FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(extraPrefix + "TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(extraPrefix + "DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(extraPrefix + "TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra(extraPrefix + "FILENAME");
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING. An empty filename turns the save off.
					saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(extraPrefix + "SAVE_AFTER_EXPANDING", false);

					// This checks the cancel flag before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
									loadedPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = loadedPlaylist.description;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.author = loadedPlaylist.author;
								expander.album = loadedPlaylist.album;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand wins over a built playlist, which is then discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
				}
				// Playlist stays null when no playlist was loaded or resources were unavailable.
				// In that case playlistId in the error broadcast may be null.
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist; the static field is switched to it
					// only afterwards.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_EXPANDED);
						i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						Audio603874_PlaylistManager.setCurrentPlaylist(playlist);
						i.putExtra(extraPrefix + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					// The status then moves on from EXPANDED to SAVING and then SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
        		}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds. A null playlist or filename gives
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(extraPrefix + "FILENAME"));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
            }
        }
    }

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone, so a save is not marked cancelled. Pending or
		// running loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isPending())
				) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId){
	    if (intent != null) {
	    	String action = intent.getAction();
		    // Handled here because onHandleIntent would only see the cancel after the current job
		    // finished. The intent is still passed to super and queued, where onHandleIntent
		    // ignores it.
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
	    return super.onStartCommand(intent,flags,startId);
	}
	
	/**
	 * On success this sends PLAYLIST_SAVED, and on bad input or an IOException it sends ERROR with
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		} else {
    		setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onStartCommand and onDestroy reach the save in
            // progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
				try {
					if (loader != null) {
						loader.save(Audio603874_PlaylistManager.this, filename);
					}
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
            }
		}
	}

	/**
	 * Returns null unless the stored playlist loaded without error and is fresh. Each failure path
	 * leaves its own status, and a cancel leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
			try {
                // Taken before load, so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
				if (loader != null) {
					loader.load(Audio603874_PlaylistManager.this, filename);
				}
                if (loader != null && (loader.isCancelled() || loader.hasFailed())) {
                    // A cancelled or failed load leaves the playlist null.
                    if (loader.hasFailed() && !loader.isCancelled()) {
                        // A cancelled load sets no status here; the caller's cancel check then
                        // sets CANCELLED_LOADING.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    boolean fresh = true;
                    if (maxAgeMillisecs > 0) {
                        long age = now - loader.timestamp;
                        // With maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
                        // which is above the limit, so the result is STALE and null. A timestamp
                        // in the future gives a negative age and is also stale.
                        if (age < 0 || age > maxAgeMillisecs) {
                            fresh = false;
                        }
                    }
                    if (fresh) {
                        if (loader != null) {
							playlist = loader.read(Audio603874_PlaylistManager.this);
						}
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it in the
                        // static field.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass. A missing file is reported
                // as NOT_FOUND rather than a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
    	return playlist;
    }

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(extraPrefix + "FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Reads the status field at send time, so every caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) { 
		Intent i = new Intent();
		i.setAction(actionPrefix + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(extraPrefix + "STATUS", status.name());
		if (filename != null) {
			i.putExtra(extraPrefix + "FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra(extraPrefix + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
}
