/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action.
 * LOAD goes through loadPlaylist and ends in a LOADED, NOT_LOADED or ERROR broadcast. EXPAND and
 * SAVE work on the static lastPlaylist, which a successful load or expansion replaces. Every step
 * records a PlaylistStatus in both a field and shared preferences, so the static readStatus
 * helpers can report progress to other components. CANCEL is acted on in onStartCommand on the
 * main thread, which sets flags that the worker checks between steps.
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

@SuppressWarnings({ "deprecation" })
public class Audio603961_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.action.CANCEL";

	// ERROR broadcasts always carry EXTRA_STATUS and, when known, the filename or playlist ID.
	private static final String BROADCAST_ERROR = "com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// When this extra is absent, LOAD uses 24 hours. A value of 0 or less turns off the age check
	// in loadPlaylist.
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio603961.PlaylistManager";

	// This is volatile because the worker thread writes it while onDestroy reads it on the main
	// thread.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Both are volatile because onStartCommand and onDestroy cancel them on the main thread while
	// the worker thread may be inside load or expand.
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

    private static final String STATUS_KEY = "STATUS";
    
	// This is static, so it outlives any one service instance. EXPAND and SAVE read it; a
	// successful load, a successful expansion or setCurrentPlaylist replaces it.
	private static Playlist lastPlaylist = null;

	// Only a CANCEL intent sets this, in onStartCommand, and the shown code never clears it, so it
	// only matters for the rest of this instance's life.
	private volatile boolean cancelled;

	public Audio603961_PlaylistManager() {
		super("Audio603961_PlaylistManager");
	}

	// The max age is set to 0, so the load accepts the stored playlist however old its timestamp
	// is.
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, ctx,
				Audio603961_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	// Returns the playlist only when it loaded, was not cancelled and passed the age check. In
	// every other case it returns null, and the status field says why: STALE, NOT_FOUND,
	// ERROR_LOADING, or LOADING left as set on cancel.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	    Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the age is measured from when loading started
				// rather than when it finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				final boolean canceled = loader.isCancelled();
				final boolean failedToLoad = loader.hasFailed();
				// On cancel the status stays as the caller set it, LOADING. A load failure sets
				// ERROR_LOADING, and that value goes out in the NOT_LOADED broadcast.
				if (!canceled && !failedToLoad) {
					// For example, a timestamp 3,600,000 ms before now with a 24-hour limit
					// (86,400,000 ms) counts as fresh. A timestamp in the future gives a negative
					// age, which is treated as stale.
					long playlistAge = now - loader.timestamp;
					if (maxAgeMillis > 0
							&& (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before the LOADED
						// broadcast is sent from onHandleIntent.
						AudioService.onPlaylistLoaded(p);
					}
				} else if (failedToLoad) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

    // Reads the persisted value rather than the field, so any context can query it even when no
    // service instance exists. A missing key gives UNKNOWN. A stored string that matches no
    // constant name makes valueOf throw IllegalArgumentException.
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Every ACTION_ and BROADCAST_ name starts with this prefix, and PREFS_NAME is the same text
    // without the final dot. The EXTRA_ names use a different prefix.
    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app507036.Audio603961.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist lastPlaylist) {
		Audio603961_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	// A null playlist, or a null or empty filename, skips saving. An IOException from save falls
	// through to the same ERROR_SAVING status and error broadcast. Only success returns early,
	// after the SAVED status and broadcast.
	private void savePlaylist(Playlist p, String filename)
    {
        boolean proceed = p != null && filename != null && !filename.equals("");
        if (proceed) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
                    return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			} else {
				return;
			}
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// Every status change goes through here, so the field and the stored copy stay equal.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        saveStatus(STATUS_KEY, status);
	}

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast sent after it. A receiver that calls readStatus therefore
                // sees the matching value.
                editor.commit();
            }
        }
    }

    // This sends the current status field, so callers must call setStatus before calling this
    // method, as every call site here does.
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    // This is true only for the two persisted states set at the start of LOAD and EXPAND, until a
    // later step overwrites them.
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager. It is set here because onCreate runs before
		// any intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left alone so that teardown does not cut off a write. A load or
		// expansion is marked cancelled only while it is still running or pending.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
                boolean cancellable = loader.isRunning() || loader.isPending();
	            if (cancellable) {
		            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
			}		
		}
		if (expander != null) {
	        boolean cancellable = expander.isRunning() || expander.isPending();
            if (cancellable) {
                expander.cancel();
            }
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L); // 24 hrs

                Playlist playlist = null;

                boolean isValidFilename = filename != null && !filename.equals("");
				if (isValidFilename) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                // The service-wide cancel flag and the loader's own state are both checked. A
                // cancel can arrive through either of them.
                boolean notCancelled = (!cancelled && (loader == null || !loader.isCancelled()));
                boolean loadingAllowed =  notCancelled && (expander == null || !expander.isCancelled());
                if (isValidFilename) {
                    if (loadingAllowed) {
                        // A null playlist leads to NOT_LOADED carrying the status loadPlaylist
                        // left behind, such as STALE or NOT_FOUND. A cancel was already routed to
                        // the CANCELLED_LOADING branch.
                        if (playlist != null && notCancelled) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so a receiver that
                            // calls getCurrentPlaylist gets this playlist.
                            lastPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
			} else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the last loaded or set playlist. With none, it ends in
                // ERROR_EXPANDING with neither filename nor ID.
                setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = lastPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save runs only when the flag is set and the filename is not empty. A
                    // null filename passes this check, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived earlier stops the work before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.album = playlist.album;
                                // The four string arrays come from resource IDs in the intent.
                                // Each extra that is absent defaults to 0.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // This local variable shadows the field. It reflects only the expander's own
                    // state, set by cancel() from onStartCommand or onDestroy during expand.
                    final boolean cancelled = expander != null && expander.isCancelled();
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // broadcast expanded
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces lastPlaylist, so a later SAVE or
                            // EXPAND works on the expanded version.
                            lastPlaylist = expandedPlaylist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        if (saveAfterExpanding) {
                            // The save happens after the EXPANDED broadcast. Its own SAVED or
                            // ERROR broadcast follows as a separate event.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				Playlist playlist = lastPlaylist;
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	// This runs on the main thread before the intent is queued, so CANCEL reaches a load or
	// expansion that the worker thread is still handling. The intent still goes to super and is
	// then ignored in onHandleIntent.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancel checks for
				// anything still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
