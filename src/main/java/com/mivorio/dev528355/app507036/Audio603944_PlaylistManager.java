/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and records progress as a status in private shared
 * preferences. onHandleIntent dispatches on the intent action. A load reads a file through a
 * PlaylistLoader and checks its age, an expand builds a playlist from four string-array resources
 * plus the metadata of the held playlist, and a save writes the held playlist to a file. The held
 * playlist lives in a static field that outlives instances; it is set after an uncancelled load or
 * expansion and is exposed through static helpers. Cancel intents are acted on in onStartCommand
 * on the main thread, by setting volatile flags and states that the worker checks after each step.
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

public class Audio603944_PlaylistManager extends IntentService {

	/**
	 * Replaced for every load and every save, and read from the main thread by cancel and destroy
	 * handling, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created per expand request and not cleared afterwards, so the cancellation check in the load
	 * path also sees an expander left by an earlier expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Last value passed to setStatus; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel intent and not reset anywhere in this class, so later load and expand
	 * requests handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static because IntentService destroys its instance once the queue is empty; written by a
	 * successful load, by an expansion and by setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Returns null when the playlist is stale, missing, failed to load or was cancelled. If the
	 * loader ends cancelled, the status is left as LOADING; if it fails, it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before the file is read, so age counts from the start of this call. A
				// timestamp later than now gives a negative age, which counts as stale unless the
				// age check is off.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A limit of zero or less turns the age check off. With the default of
					// 86,400,000 ms, a file stamped 90,000,000 ms before now is STALE and null is
					// returned.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = this.loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService receives the playlist here, before onHandleIntent checks
						// for cancellation or broadcasts anything.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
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
	
	public Audio603944_PlaylistManager() {
		// The name given to super names the worker thread.
		super("Audio603944_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast helper depends on this, and onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs at once on the main thread, while
			// queued intents wait for the current one; this is how a running load or expansion
			// gets stopped.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent still goes to super, so it is also queued and later reaches
		// onHandleIntent, whose cancel branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		
		// While saving, the loader is left as is, so a save in progress is not marked cancelled; a
		// pending or running load is.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename;
			Intent broadcastIntent;
			Playlist playlist;
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives the one-day default, while createLoadIntent sends 0, which
				// turns the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEF_MAX_PLAYLIST_AGE);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
				
					// short-circuit standard completion if playlist was cancelled
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						// Cancellation overrides whatever status loadPlaylist set, even if a
						// playlist was read; that playlist is then neither broadcast nor stored.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Success case -- a playlist was loaded
							broadcastPlaylistLoadSuccess(filename, playlist);
						} else {
							// Without cancellation a null playlist means STALE, NOT_FOUND or
							// ERROR_LOADING, and receivers tell them apart by the status extra.
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once, so the whole expansion uses one playlist even if the static field is
				// replaced meanwhile.
				final Playlist loaded = loadedPlaylist;
				
				// nothing to expand
				if (loaded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				playlist = null;
				
				// Kept for the error broadcasts after expansion.
				String expandedPlaylistId = loaded.id;
				
				// All four ids must be supplied; a missing one reads as 0, which getStringArray
				// cannot resolve, so it throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces saving off. A null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				
				// Only a cancel that arrived before this point is caught here; a later one reaches
				// the expander through onStartCommand.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				} else {
					Resources res = getResources();
					
					if (res != null) {
						this.expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
						
						if (this.expander != null) {
							final String[] filenames = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descs = res.getStringArray(descResId);
							final String[] types = res.getStringArray(typesResId);
							
							// The held playlist's metadata is set on the expander before expand
							// and build run.
							this.expander.description = loaded.description;
							this.expander.imageUrl = loaded.imageUrl;
							this.expander.link = loaded.link;
							this.expander.author = loaded.author;
							
							playlist = this.expander.expand(filenames, titles, descs, types).build();
						}
					}
					
				}
				
				// cancelled during expansion?
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService gets the expanded playlist. It is stored just below.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The held playlist changes only after an uncancelled expansion that
						// produced a playlist, so the next expand or save works on the expanded
						// one.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if (saveAfterExpanding) {
						// Runs on this worker thread before the next queued intent, and its status
						// overwrites EXPANDED.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is held at this moment; if none is held, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty filename ends with ERROR_SAVING, and the filename
		// extra is sent only when it is non-null.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, so a cancel intent can set its state, while onDestroy
			// leaves it alone when status is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			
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
	 * Stores the playlist as the held one before sending, so a receiver acting on the broadcast
	 * finds it through getCurrentPlaylist.
	 */
	private void broadcastPlaylistLoadSuccess(String filename, Playlist playlist) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
		
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
		
	}
	
	/**
	 * The status extra comes from the field, so setStatus must run first, and every caller does
	 * that; filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Every status change goes through here, so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus; // update local status
		putStatus(PREF_NAME_STATUS, newStatus); // persist status
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, and all callers run on the worker thread, so
				// readStatus elsewhere sees the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	/** Constants **/
	
	/** Intent actions **/
	// Actions handled by this service
	public static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.action.CANCEL";
	
	// Broadcasts that will be sent from this process
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** Extras **/
	public static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Expanding extras **/
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** Shared Preferences **/
	private static final String SHARED_PREF_NAME = "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager";
	
	/**
	 * Key under which the status name is stored in the preference file.
	 */
	private static final String PREF_NAME_STATUS = "STATUS";
	
	
	/**
	 * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
	 */
	public static final long DEF_MAX_PLAYLIST_AGE = 1000L*60L*60L*24L;
	
	
	
	/** Utility methods **/
	static Intent createLoadIntent(Context ctx, String filename) {
		// A limit of 0 turns the staleness check off, so a load started with this intent never
		// ends STALE.
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio603944_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Gives UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_NAME_STATUS)) {
			// valueOf throws IllegalArgumentException for a name that is not a constant; putStatus
			// stores name(), so stored values match.
			status = PlaylistStatus.valueOf(pref.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix() {
		// The result matches the start of every action and broadcast constant, but not the extra
		// constants, which use a shorter stem.
		return String.valueOf(SHARED_PREF_NAME) + ".";
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Replaces the playlist that later expand and save requests work from.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
}
