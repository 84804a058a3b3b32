/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, recording each
 * phase as a PlaylistStatus in both a volatile field and private SharedPreferences so static
 * helpers can query progress from any ContextWrapper. onHandleIntent dispatches on the action:
 * load reads a file through Playlist.PlaylistLoader and checks its age, expand builds a new
 * playlist from four string-array resources through Playlist.PlaylistExpander, and save writes the
 * current playlist. Outcomes go out as local broadcasts, and the static currentPlaylist is
 * replaced whenever a load or expand succeeds. Cancel requests are acted on in onStartCommand on
 * the main thread, which flags the running loader or expander so the worker notices and reports
 * the cancellation.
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
 * IntentService queues intents and handles them one at a time on its worker thread, so load,
 * expand and save requests never run side by side within one instance; only cancel acts at once,
 * through onStartCommand.
 */
public class Audio603987_PlaylistManager extends IntentService {
		/**
		 * Action and broadcast names begin with the string returned by getActionPrefix; the extra
		 * keys below use a shorter prefix that lacks the class segment.
		 */
		private static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio603987.PlaylistManager.action.LOAD";
		private static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio603987.PlaylistManager.action.SAVE";
		private static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio603987.PlaylistManager.action.CANCEL";
		private static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio603987.PlaylistManager.action.EXPAND";
		
		private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio603987.PlaylistManager.broadcast.PLAYLIST_LOADED";
		private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio603987.PlaylistManager.broadcast.PLAYLIST_SAVED";
		private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio603987.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		private static final String BROADCAST_ERROR = "com.mivorio.dev528355.app507036.Audio603987.PlaylistManager.broadcast.ERROR";
		private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio603987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		
		private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
		private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
		private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
	    /**
	     * Preference file holding the last status, so readStatus can see it from other components
	     * and after this service has been destroyed.
	     */
	    private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio603987.PlaylistManager";
	    private static final String PREF_STATUS = "STATUS";
		private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";

		private LocalBroadcastManager broadcaster;
		/**
		 * Written on the main thread by onStartCommand and read on the worker thread, hence
		 * volatile; it is only ever set to true, so after one cancel every later load or expand in
		 * the same instance reports cancellation.
		 */
		private volatile boolean cancelled;
		/**
		 * Mirrors the value most recently persisted by setStatus; error and not-loaded broadcasts
		 * send its name so receivers learn why.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		private volatile Playlist.PlaylistLoader playlistStorage;
		private volatile Playlist.PlaylistExpander playlistExpander;
		
	    public static String getActionPrefix() {
	    	return "com.mivorio.dev528355.app507036.Audio603987.PlaylistManager.";
	    }
	    
		/**
		 * Static so it outlives the service instance; set by both broadcast helpers and
		 * setCurrentPlaylist, and read as the input of expand and save.
		 */
		private static Playlist currentPlaylist;
		
	    public Audio603987_PlaylistManager() {
	        super("Audio603987_PlaylistManager");
	    }
	
	    /**
	     * These checks read the persisted status rather than the field, because callers hold no
	     * reference to the running service.
	     */
	    static boolean isLoadingOrExpanding(ContextWrapper context) {
	    	PlaylistStatus status = readStatus(context);
			return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		}

	    static boolean isSavingOrExpanding(ContextWrapper context) {
	    	PlaylistStatus status = readStatus(context);
			return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		}

	    static boolean isExpanding(ContextWrapper context) {
	    	PlaylistStatus status = readStatus(context);
			return status == PlaylistStatus.EXPANDING;
		}

		/**
		 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
		 * the age limit is above zero; an intent without this extra gets one day instead.
		 */
		static Intent createLoadIntent(Context context, String filename) {
	        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603987_PlaylistManager.class);
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	        return intent;
	    }
	    
		/**
		 * The status extra lets one error broadcast cover loading, expanding, saving and
		 * cancellation failures; filename and id are attached only when known.
		 */
		private void broadcastError(String filename, String playlistId) {
	    	// Construct an Intent tying it to the ACTION (arbitrary event namespace)
	    	Intent broadcastIntent = new Intent();
	    	broadcastIntent.setAction(BROADCAST_ERROR);
	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    	if (filename != null)
	        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    	if (playlistId != null)
	        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    	// Broadcasts the Intent
			broadcaster.sendBroadcast(broadcastIntent);
		}

	    /**
	     * commit writes synchronously, so a readStatus call made right after setStatus returns
	     * already sees the new value.
	     */
	    private void storeStatus(String key, PlaylistStatus status) {
		    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString(key, status.name());
					editor.commit();
				}
			}
		}

		private void setStatus(PlaylistStatus status) {
			this.status = status;
		    storeStatus(PREF_STATUS, status);
		}
		
	    private void broadcastSaved(String filename) {
	    	// Construct an Intent tying it to the ACTION (arbitrary event namespace)
	    	Intent broadcastIntent = new Intent();
	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    	// Broadcasts the Intent
			broadcaster.sendBroadcast(broadcastIntent);
		}
	    
	    /**
	     * A null playlist, a null or empty filename, or an IOException all fall through to
	     * ERROR_SAVING; only a completed save reaches SAVED and the saved broadcast.
	     */
	    private void savePlaylist(Playlist playlist, String filename) {
			if (playlist != null && filename != null && !"".equals(filename)) {
				// Save the playlist in local storage
				setStatus(PlaylistStatus.SAVING);
				try {
					playlistStorage = new Playlist.PlaylistLoader(playlist);
					if (playlistStorage != null) {
						playlistStorage.save(this, filename);
					
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
						
						return;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
	    	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
	    }

	    /**
	     * The clock is read before the file is opened, so time spent loading does not count
	     * towards the age. Returns null for STALE, NOT_FOUND, ERROR_LOADING and cancellation; on
	     * cancellation the status stays LOADING and onHandleIntent reports it.
	     */
	    private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
	    	Playlist result = null;
	    	
			playlistStorage = new Playlist.PlaylistLoader();
			if (playlistStorage != null) {
				try {
					long now = System.currentTimeMillis();
					playlistStorage.load(this, filename);
					// If open was cancelled, no status is set here and null is returned. If it
					// failed, the status is ERROR_LOADING and null is returned.
					if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
						long ageFromSaveMillisecs = now - playlistStorage.timestamp;
						// Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms ago,
						// the age exceeds the limit, so the status is STALE and nothing is read; a
						// negative age, from a timestamp in the future, counts as stale too.
						if (maxAgeMillisecs > 0 && (ageFromSaveMillisecs < 0 || ageFromSaveMillisecs > maxAgeMillisecs)) {
					    	setStatus(PlaylistStatus.STALE);
							return result;
						}
						// Load playlist from local storage if it's fresh enough
						result = playlistStorage.read(this);
						// AudioService hears of the new playlist here, before the loaded broadcast
						// is sent from onHandleIntent.
						setStatus(PlaylistStatus.FRESH);
						// Tell the audio service that the current playlist has changed
						AudioService.onPlaylistLoaded(result);
					} else if (!playlistStorage.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} catch (FileNotFoundException e) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
		    		setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		
			return result;
	    }

		@Override
		public void onCreate() {
			super.onCreate();

		    // Construct our Intent broadcaster
			broadcaster = LocalBroadcastManager.getInstance(this);
		}

		/**
		 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
		 * IllegalArgumentException if the stored name matches no constant.
		 */
		static PlaylistStatus readStatus(ContextWrapper context) {
			 PlaylistStatus result = PlaylistStatus.UNKNOWN;
			 SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			 if (prefs != null) {
				 if (prefs.contains(Audio603987_PlaylistManager.PREF_STATUS)) {
					 String statusName = prefs.getString(Audio603987_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name());
					 result = PlaylistStatus.valueOf(statusName);
				 }
			 }
			 return result;
		}

		static void setCurrentPlaylist(Playlist playlist) {
			currentPlaylist = playlist;
		}

		/**
		 * Runs on the main thread while the worker may be busy, which is why cancel is handled
		 * here instead of in onHandleIntent; the intent is still passed to super, so it is queued
		 * and later reaches onHandleIntent, where it does nothing.
		 */
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			if (intent != null) {
				final String action = intent.getAction();
				if (ACTION_CANCEL.equals(action)) {
					cancelled = true;
					if (playlistStorage != null) {
						playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (playlistExpander != null) {
						playlistExpander.cancel();
					}
		            stopSelf();
				}
			}
			
			return super.onStartCommand(intent, flags, startId);
		}

		/**
		 * currentPlaylist is assigned before sending, so a receiver calling getCurrentPlaylist
		 * sees the new playlist; the broadcast itself carries only its id.
		 */
		private void broadcastPlaylist(String filename, Playlist playlist) {
	    	// Construct an Intent tying it to the ACTION (arbitrary event namespace)
	    	Intent broadcastIntent = new Intent();
	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio603987_PlaylistManager.currentPlaylist = playlist;
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	// Broadcasts the Intent
	    	broadcaster.sendBroadcast(broadcastIntent);
		}

		private void broadcastExpandedPlaylist(Playlist playlist) {
	    	// Construct an Intent tying it to the ACTION (arbitrary event namespace)
	    	Intent broadcastIntent = new Intent();
	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio603987_PlaylistManager.currentPlaylist = playlist;
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	// Broadcasts the Intent
			broadcaster.sendBroadcast(broadcastIntent);
		}

	    /**
	     * The status extra tells receivers whether the file was STALE, NOT_FOUND or hit
	     * ERROR_LOADING.
	     */
	    private void broadcastPlaylistNotLoaded(String filename) {
	    	// Construct an Intent tying it to the ACTION (arbitrary event namespace)
	    	Intent broadcastIntent = new Intent();
	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    	// Broadcasts the Intent
			broadcaster.sendBroadcast(broadcastIntent);
		}

		static Playlist getCurrentPlaylist() {
			return currentPlaylist;
		}
		
		/**
		 * A loader is left alone while SAVING, so an unfinished save is not cut short; a pending
		 * or running expander is always cancelled.
		 */
		@Override
		public void onDestroy() {
			if (status != PlaylistStatus.SAVING) {
				if (playlistStorage != null
				&& (playlistStorage.isRunning() || playlistStorage.isPending()))
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null
			&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
				playlistExpander.cancel();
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
					// Without the extra the limit defaults to 86400000 ms, which is 24 hours.
					final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
					if (filename == null || "".equals(filename)) {
				    	setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					} else {
						Playlist p = loadPlaylist(filename, maxAgeMillisecs);
						// Cancellation overrides the load result, whether it came from the flag,
						// the loader state or the expander.
						if (cancelled
						|| (playlistStorage != null && playlistStorage.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					    	setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else {
							if (p != null) {
								broadcastPlaylist(filename, p);
							} else {
								broadcastPlaylistNotLoaded(filename);
							}
						}
					}
				} else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);

		    		// Expansion needs a playlist already set by a load, an earlier expand or
		    		// setCurrentPlaylist.
		    		final Playlist oldPlaylist = currentPlaylist;
		    		if (oldPlaylist == null) {
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
		    		}

					Playlist result = null;
		    		final String playlistId = oldPlaylist.id;
	                // A missing id defaults to 0, which getStringArray rejects with
	                // Resources.NotFoundException.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string disables saving: a null filename with the flag set
					// still leads to savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		    		if (cancelled) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// These fields are not passed to the constructor, so they are
								// copied from the old playlist before expand runs.
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.album = oldPlaylist.album;
								playlistExpander.author = oldPlaylist.author;
								playlistExpander.imageUrl = oldPlaylist.imageUrl;

								result = playlistExpander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancellation takes precedence over any result the expander returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
            	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		    	broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. The broadcast below then
						// replaces currentPlaylist with the expanded one.
						AudioService.onPlaylistExpanded(result);
						
						broadcastExpandedPlaylist(result);
						// Saving starts only after the expanded broadcast, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
					}
				} else if (ACTION_SAVE.equals(action)) {
					// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
					// ERROR_SAVING.
					setStatus(PlaylistStatus.SAVING);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(currentPlaylist, filename);
				} else if (ACTION_CANCEL.equals(action)) {
					// Nothing to do here; onStartCommand already handled the cancel request.
				}
			}
		}
	}
