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
 * IntentService that loads, expands and saves one playlist on its worker thread, handling one
 * intent at a time and reporting each outcome as a local broadcast. Every status is also written
 * to shared preferences, so the static isX checks still answer after the service has stopped.
 */
public class Audio604103_PlaylistManager extends IntentService {
    /**
     * Shared prefix of every action and broadcast name, also returned by getActionPrefix() so
     * receivers can match on it.
     */
    private static final String mActionPrefix = "com.mivorio.dev528355.app507036.Audio604103.PlaylistManager.";
    /**
     * Name of the preferences file that holds the last status under the key STATUS.
     */
    private static final String mPreferencesName = "com.mivorio.dev528355.app507036.Audio604103.PlaylistManager";

    /**
     * The name of the {@link PlaylistStatus} representing the current status of the PlaylistManager.
     */
    protected static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";

    /**
     * The {@link String} representing the playlist ID being expanded, loaded or saved.
     */
    protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The {@link String} representing the playlist filename being loaded or saved.
     */
    protected static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";

    /**
     * The {@link Integer} representing the res ID of the array of file names.
     * If not specified, 0 is assumed.
     */
    protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The {@link Integer} representing the res ID of the array of titles.
     * If not specified, 0 is assumed.
     */
    protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The {@link Integer} representing the res ID of the array of descriptions.
     * If not specified, 0 is assumed.
     */
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The {@link Integer} representing the res ID of the array of track types.
     * If not specified, 0 is assumed.
     */
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Whether or not the playlist should be saved after it is expanded. The default is false.
     */
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The maximum age of a playlist, in milliseconds. If the playlist is found to be older than
     * this, then it isn't loaded. A value of 0 or less means no limit.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The {@link String} representing the action to load/expand/save/cancel a playlist.
     */
    protected static final String ACTION_LOAD = mActionPrefix + "action.LOAD";
    protected static final String ACTION_EXPAND = mActionPrefix + "action.EXPAND";
    protected static final String ACTION_SAVE = mActionPrefix + "action.SAVE";
    /**
     * ACTION_CANCEL is acted on in onStartCommand on the main thread, because onHandleIntent would
     * only see it after the intents queued before it had finished.
     */
    protected static final String ACTION_CANCEL = mActionPrefix + "action.CANCEL";

    /**
     * The {@link String} representing the action that is broadcast whenever a playlist
     * has been loaded, expanded, saved, or an error occurs. Each of these broadcasts
     * has extras identifying the filename or playlist ID that has changed, provides
     * the current status, and so on. Note that a NOT_LOADED status can be because the
     * playlist was too old, wasn't found or couldn't be read.
     */
    protected static final String BROADCAST_PLAYLIST_LOADED = mActionPrefix + "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = mActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED = mActionPrefix + "broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = mActionPrefix + "broadcast.ERROR";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = mActionPrefix + "broadcast.PLAYLIST_EXPANDED";

    // The current playlist
    private static Playlist currentPlaylist;

    // Used to broadcast messages
    private LocalBroadcastManager broadcastManager;

    // The current playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The loader used to read/write the playlist to storage
    private volatile Playlist.PlaylistLoader loader;

    // The PlaylistExpander used to expand the playlist
    private volatile Playlist.PlaylistExpander expander;

    // Indicate that the service is being cancelled
    private volatile boolean cancelled;

    /**
     * The name is given to the worker thread.
     */
    public Audio604103_PlaylistManager() {
        super("Audio604103_PlaylistManager");
    }
    
    /**
     * Creates an intent to load a playlist.
     */
    static Intent createLoadIntent(Context context, String playListFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604103_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playListFilename);

        // A max age of 0 means no age limit, so this load accepts a file of any age. Without this
        // extra, onHandleIntent falls back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file unless it is older than maxAgeMillisecs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null unless the file was read, not cancelled, not failed and within the age
        // limit. Status is left as FRESH, STALE, NOT_FOUND or ERROR_LOADING, and stays LOADING if
        // the read was cancelled.
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel the read while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from when the load
                // started.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.timestamp;
                    // With a limit set, a negative age (a file stamped in the future) counts as
                    // stale. Example: a limit of 86400000 and a file written 90000000 ms ago give
                    // STALE.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is passed on here.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (!loader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Reads the last stored status from the shared preferences, or
     * PlaylistStatus.UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences pref = context.getSharedPreferences(mPreferencesName, Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS"))
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    /**
     * Returns the prefix of the actions and broadcasts.
     */
    public static String getActionPrefix() {
        return mActionPrefix;
    }

    /**
     * Sets the playlist maintained by this class.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The static outlives each service instance, so the playlist set here is the one
        // ACTION_EXPAND and ACTION_SAVE later work on.
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist last loaded or expanded.
     * 
     * @return The Playlist object that is now maintained by this class
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether the stored status is EXPANDING.
     * 
     * @param context in case the activity was killed and the static information not retained
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the stored status is LOADING or EXPANDING.
     * 
     * @param context in case the activity was killed and the static information not retained
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns whether the stored status is SAVING or EXPANDING.
     * 
     * @param context in case the activity was killed and the static information not retained
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, because the service's context is not usable in the constructor.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loader or expander still at work, unless a save is running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

/**
 * Stores SAVED or ERROR_SAVING. A null playlist or a null or empty filename fails without touching
 * storage and broadcasts an error with the filename.
 */
private void savePlaylist(Playlist playlist, String filename) {
	if (playlist == null || filename == null || "".equals(filename)) {
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	} else {
        // SAVING is stored before the write so that onDestroy leaves this loader alone during the
        // write.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
				loader.save(this, filename);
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
 * Each change is written through to the preferences so readStatus sees it from any component.
 */
private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    putStatus("STATUS", status);
}

private void broadcastPlaylistSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
}

/**
 * commit() writes synchronously, so the stored status is current before any broadcast that
 * follows.
 */
private void putStatus(String key, PlaylistStatus statusToPut) {
    SharedPreferences sharedPref = getSharedPreferences(mPreferencesName, Context.MODE_PRIVATE);
    if (sharedPref != null) {
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor != null) {
            editor.putString(key, statusToPut.name());
            editor.commit();
        }
    }
}

/**
 * The error broadcast always carries the current status name. The filename and playlist ID are
 * added only when they are not null.
 */
private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
        broadcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcast);
}

@Override
protected void onHandleIntent(Intent intent) {
	// Runs on the worker thread, one intent at a time. A null intent is ignored.
	if (intent != null) {
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first so isLoadingOrExpanding is true while the file is read.
            setStatus(PlaylistStatus.LOADING);

        	final String playListFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Default age limit: 24 * 60 * 60 * 1000 = 86400000 ms, one day. Intents from
            // createLoadIntent pass 0 instead.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
            if ("".equals(playListFilename) || playListFilename == null) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playListFilename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(playListFilename, maxAge);
            // A cancel that arrived during the read wins over a successful read: the playlist is
            // dropped and does not become current.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playListFilename, null);
            } else if (playlist != null) {                    
                if (playlist != null) {

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current only after a successful, uncancelled load.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, playListFilename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, playListFilename);
                broadcastManager.sendBroadcast(broadcast);
            	return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expansion works on the playlist last loaded or set. If there is none, it ends with
            // an error broadcast.
            final Playlist collapsedPlaylist = currentPlaylist;
            if (collapsedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;
            
            // Taken from the collapsed playlist so that cancel and error broadcasts can still name
            // it.
            final String playlistId = collapsedPlaylist.id;
            
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; savePlaylist then stores ERROR_SAVING and
            // broadcasts an error.
            final boolean save = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
 
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, collapsedPlaylist.id);
                return;
            } else if (collapsedPlaylist != null) {
				final Resources res = getResources();
				if (res != null) {
					// Kept in the field so a cancel can reach it. The collapsed playlist's
					// metadata is copied onto it below.
					expander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.title);
					if (expander != null) {
						try {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						
						expander.description = collapsedPlaylist.description;
						expander.author = collapsedPlaylist.author;
						expander.link = collapsedPlaylist.link;
						expander.imageUrl = collapsedPlaylist.imageUrl;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}
            // A cancel during expansion discards the result, even if expand returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                
                // Called with the expanded playlist before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);
                                                            
                if (playlist != null) {                    
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // From here on, the expanded playlist is current, so a later ACTION_SAVE
                    // writes the expanded list.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                
                // The save runs on this same worker thread, so it finishes before the next queued
                // intent is handled.
                if (save)
                	savePlaylist(playlist, saveFilename);                	
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
        	final String playListFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves the static current playlist. If nothing was loaded it is null, which leads to
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, playListFilename);            
        } else if (ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand
        }
	}
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as soon as the intent arrives, while the worker may still be busy
    // with an earlier intent.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        // Never reset, so any later load handled by this instance reports CANCELLED_LOADING.
        cancelled = true;
        if (loader != null)
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
            expander.cancel();
        stopSelf();
    }
    // The cancel intent is still passed on and queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
