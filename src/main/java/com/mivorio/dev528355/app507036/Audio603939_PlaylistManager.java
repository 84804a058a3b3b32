/*
 * Runs playlist work in the background: it loads a playlist file, expands the current playlist
 * with track data from resource string arrays, and saves it, then reports each outcome through
 * local broadcasts. Queued intents are handled one at a time on the IntentService worker thread. A
 * cancel intent is caught earlier, in onStartCommand on the main thread, which sets flags and
 * cancels the active loader or expander. Loads and expansions store their result in the static
 * currentPlaylist, which later expand and save intents read. Every status change is also written
 * to private shared preferences, so other components can query progress through readStatus and its
 * helpers.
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

/**
 * Asynchronously handles loading, expanding and saving of playlists, using the
 * {@link IntentService} class.
 */
public class Audio603939_PlaylistManager extends IntentService {
	// Actions the IntentService can perform
	private static final String ACTION_LOAD		= "com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND	= "com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE		= "com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.action.SAVE";
	/**
	 * Acted on in onStartCommand, before the intent is queued, so it takes effect while another
	 * intent is still being processed.
	 */
	private static final String ACTION_CANCEL	= "com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.action.CANCEL";

	// Parameters
	static final String EXTRA_FILENAME						= "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	/**
	 * createLoadIntent puts 0, which turns the age check off; a load intent without this extra
	 * gets one day (86400000 ms).
	 */
	static final String EXTRA_MAX_AGE_MILLISECS				= "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * This and the next three carry ids of string array resources read by the expand action; a
	 * missing extra reads as 0.
	 */
	static final String EXTRA_FILES_RES_ID					= "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID					= "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID			= "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID			= "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when the filename extra is not an empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING			= "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED	= "com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED	= "com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED		= "com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR				= "com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.broadcast.ERROR";
	/**
	 * Carries the name of the PlaylistStatus current at broadcast time.
	 */
	public static final String BROADCAST_ERROR_PARAMETER 	= "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_PARAMETER_PLAYLIST = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";

	// Shared preferences
	public static String getActionPrefix () {
		return "com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.";
	};

	/**
	 * Set in onCreate; every outcome broadcast goes through it, so receivers must register with
	 * LocalBroadcastManager.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it
	 * to decide whether to cancel.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// playlist shared between the handled intents
	private static Playlist currentPlaylist;
	
	/**
	 * Holds the loader of the latest load or save, so the main thread can cancel it; a save
	 * replaces the loader of an earlier load.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel intent; checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;

	public Audio603939_PlaylistManager() {
		super("Audio603939_PlaylistManager");
	}
	
	/**
	 * Convenience method for creating the load intent
	 * 
	 * @param context - context from which the method is called
	 * @param fileName - the name of the playlist file to load
	 */
	static Intent createLoadIntent (Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio603939_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 disables the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns a playlist only if the loader was neither cancelled nor failed and the file passes
	 * the age check; otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND, or
	 * left at LOADING after a cancel, which onHandleIntent detects. Example: with maxAgeMillis
	 * 86400000 and a file timestamp 90000000 ms before now, the age exceeds the limit, so the
	 * result is STALE; a timestamp later than now also counts as stale.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try{
				// Taken before load so the time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long playlistAge = now - loader.timestamp;
					if(maxAgeMillis > 0l && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						// playlist too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts the load.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void saveStatusPref (String key, PlaylistStatus status) {
		// Same preference file that readStatus reads; commit writes synchronously, so a readStatus
		// right after sees the new value.
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev528355.app507036.Audio603939.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if(e != null) {
				e.putString(key, status.name());
				e.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been stored under the key STATUS.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev528355.app507036.Audio603939.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
	}

	/**
	 * Updates the field used in broadcasts and the preference read by other components.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		this.saveStatusPref("STATUS", status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate () {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Only the cancel action is handled here; every intent, cancel included, is still queued
		// through super, and onHandleIntent ignores the cancel.
		if(intent != null){
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy () {
		// cancel playlist load or expansion, if any
		
		// don't cancel a save
		if(status != PlaylistStatus.SAVING && loader != null) {
			// Cancels the loader by setting its state directly; a pending or running expander is
			// cancelled below whatever the status is.
			if(loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio603939_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
				if(fileName == null || "".equals(fileName)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					// The error broadcast omits the filename extra when the filename is null.
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than NOT_LOADED; a cancelled expander from an
					// earlier expand also counts here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						// load cancelled
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if(playlist == null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING, as set by loadPlaylist.
						i.putExtra(BROADCAST_ERROR_PARAMETER, this.status.name());
						i.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(i);
					} else if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers that call getCurrentPlaylist
						// see the new playlist.
						setCurrentPlaylist(playlist);
						i.putExtra(EXTRA_FILENAME, fileName);
						i.putExtra(BROADCAST_PARAMETER_PLAYLIST, playlist.id);
						broadcaster.sendBroadcast(i);
					}
				}
			} else if (Audio603939_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = getCurrentPlaylist();
				if(playlistToExpand == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist playlist = null;
					// Kept for error broadcasts after the expansion.
					String currentPlaylistId = playlistToExpand.id;
					int filesResId = intent.getIntExtra(Audio603939_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio603939_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio603939_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResIds = intent.getIntExtra(Audio603939_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test; if the save flag is set, savePlaylist
					// then rejects it with ERROR_SAVING.
					if(!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(Audio603939_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Returns before any resources are read.
					if(cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if(playlistToExpand == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					} else {
						Resources resources = this.getResources();
						if(resources != null){
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if(expander != null) {
								// Each of the four ids must name an existing string array;
								// getStringArray throws Resources.NotFoundException for any other
								// id, including the default 0.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypeResIds);
									
								// The expander constructor takes only id and name, so the other
								// metadata is copied from the current playlist.
								expander.description = playlistToExpand.description;
								expander.album = playlistToExpand.album;
								expander.author = playlistToExpand.author;
								expander.imageUrl = playlistToExpand.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Expander cancellation is checked first, so a cancel during expansion reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if(expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told, then the current playlist is replaced, then the
						// broadcast is sent, and only then does the optional save run.
						AudioService.onPlaylistExpanded(playlist);
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						i.putExtra(BROADCAST_PARAMETER_PLAYLIST, playlist.id);
						broadcaster.sendBroadcast(i);
						if(saveAfterExpanding) {
							// The save moves the status on to SAVING, then to SAVED or
							// ERROR_SAVING, so the final stored status reflects the save.
							savePlaylist(playlist, fileName);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
			} else if (Audio603939_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Set early so that onDestroy during the save does not cancel the loader.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static current playlist holds; a null playlist leads to
				// ERROR_SAVING.
				savePlaylist(p, filename);
			} else if (Audio603939_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist, or a null or empty filename, yields ERROR_SAVING plus an error broadcast;
	 * otherwise the playlist is wrapped in a loader, written, and SAVED is broadcast.
	 */
	private void savePlaylist (Playlist playlistToSave, String filename) {
		if(playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the shared field; because the status is SAVING, onDestroy leaves it
			// alone.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if(loader != null) {
				try{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename) ;
				}catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Reads this.status, so callers set the status first; the filename and playlist id extras are
	 * added only when non-null.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(BROADCAST_ERROR_PARAMETER, this.status.name());
		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			i.putExtra(BROADCAST_PARAMETER_PLAYLIST, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	/**
	 * The filename extra is always added, but it is never null here because savePlaylist rejects a
	 * null filename first.
	 */
	private void broadcastSaved (String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}
}
