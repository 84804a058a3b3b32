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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * <h3>Intent actions</h3>
 * <h4>ACTION_LOAD</h4>
 * Loads a {@link Playlist} from a file.
 * <h5>Intent extras</h5>
 * <strong>FILENAME</strong> - The filename of the playlist file to load.
 * <strong>MAX_AGE_MILLISECS</strong> - Optional. The maximum age in milliseconds of the playlist file.
 * Playlists older than this aren't loaded. This extra is ignored if 0 or less.
 * Default value is one day.
 * <h5>Broadcast Actions</h5>
 * <strong>PLAYLIST_LOADED</strong> - Loading the Playlist was successful.
 * <strong>PLAYLIST_NOT_LOADED</strong> - Loading the Playlist was not successful.
 *
 * <h4>ACTION_EXPAND</h4>
 * Expands the current {@link Playlist} with the tracks listed in string array resources.
 * <h5>Intent extras</h5>
 * <strong>FILES_RES_ID</strong> - int extra. String array for file names.
 * <strong>TITLES_RES_ID</strong> - int extra. String array for titles.
 * <strong>DESCRIPTIONS_RES_ID</strong> - int extra. String array for descriptions.
 * <strong>TRACK_TYPES_RES_ID</strong> - int extra. String array for track type names.
 * <strong>FILENAME</strong> - Optional. The filename to save the expanded playlist as.
 * <strong>SAVE_AFTER_EXPANDING</strong> - Optional boolean extra. Saves the expanded playlist.
 * <h5>Broadcast Actions</h5>
 * <strong>PLAYLIST_EXPANDED</strong> - Expanding the playlist was successful.
 *
 * <h4>ACTION_SAVE</h4>
 * Saves the current {@link Playlist} to a file.
 * <h5>Intent extras</h5>
 * <strong>FILENAME</strong> - Mandatory. The filename to save the file as.
 * <h5>Broadcast Actions</h5>
 * <strong>PLAYLIST_SAVED</strong> - Saving the playlist was successful.
 *
 * <h3>Other broadcasts</h3>
 * <strong>ERROR</strong> - Broadcast when a task fails or is cancelled.
 */
public class Audio603978_PlaylistManager extends IntentService {
	/**
	 * onHandleIntent dispatches on exact equality with these strings, so a sender using any other
	 * spelling is silently ignored.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.action.CANCEL";

	/**
	 * Every action and broadcast name starts with the string returned by getActionPrefix, so
	 * receivers can match all results by that prefix; keep them in step.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys leave out the Audio603978 segment, so unlike the action names they do not start
	 * with getActionPrefix.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status is also persisted here, so readStatus can report it from any context, even after this
	 * service instance is gone.
	 */
	private static final String PREF_NAME = "com.mivorio.dev528355.app507036.Audio603978.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance; ACTION_EXPAND and ACTION_SAVE act on whatever
	 * an earlier task stored here, and fail while it is null.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These are written by onStartCommand on the main thread and read by the worker thread running
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio603978_PlaylistManager() {
		super("Audio603978_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check off; leaving the extra out would apply the one-day
	 * default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio603978_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the header first to check its age, then the body. Returns null when stale, missing,
	 * unreadable, or cancelled or finished after the header; a cancel leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Create a new PlaylistLoader to load the playlist
		loader = new Playlist.PlaylistLoader();
		// If we managed to create a PlaylistLoader
		if (loader != null) {
			try {
				// Get the current time
				long now = System.currentTimeMillis();
				// Try to load the file header
				loader.load(this, filename);
				// If the load hasn't been cancelled and hasn't already finished
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Work out the age of the playlist as per the file header
					long playlistAge = now - loader.timestamp;
					// If we're enforcing a maxAge and the playlist is too old
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						// Also reached for a future timestamp (negative age). With the one-day
						// default of 86400000, a file written 25 hours ago (90000000 ms) lands
						// here.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Completely load the playlist
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Set the playlist as the current playlist in AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch must stay first or it
				// would never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing was written. valueOf throws if the stored name no longer
	 * matches a PlaylistStatus constant, so renaming a constant affects old preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Get the playlist manager's shared preferences
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			// If a status has been saved
			if (prefs.contains(PREF_STATUS)) {
				// Return the previously saved status
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Keeps the field used in broadcasts and the persisted copy read by readStatus equal; always
	 * set status through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		// Get the playlist manager's shared preferences
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			// Get an editor for them
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Write the value
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * Only non-null filename and playlist id are added, so receivers must cope with either being
	 * absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller waiting on either
	 * also waits on an expand.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a local broadcast manager so we can broadcast completion/error broadcasts
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While status is SAVING the loader is left alone; otherwise a pending or running loader is
	 * marked cancelled.
	 */
	@Override
	public void onDestroy() {
		// If a playlist loader is running
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// Cancel it
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// If a playlist expander is running
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Cancel it
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * onHandleIntent runs queued tasks one at a time on a worker thread, so a cancel handled there
	 * would only run after the task it targets. The flag is never cleared, so loads queued behind
	 * it report as cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Flag that we've been cancelled
				cancelled = true;
				// If a loader is in progress
				if (loader != null) {
					// Ensure it exits soon
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// If an expansion is in progress
				if (expander != null) {
					// Cancel it
					expander.cancel();
				}
				// Stop this service
				stopSelf();
			}
		}
		// super still queues the intent, so ACTION_CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles all tasks being handled by this service.
	 * @param intent Contains details of the task to be handled.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// If the intent isn't null
		if (intent != null) {
			// Get the action being performed
			final String action = intent.getAction();
			// If we're handling a load action
			if (ACTION_LOAD.equals(action)) {
				// Set before anything else so isLoading is true for the whole task.
				setStatus(PlaylistStatus.LOADING);
				// Get the filename of the playlist file to load
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Get the maximum age of the playlist (per its headers), one day by default
				long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// If we have a filename
				if (filename != null && !"".equals(filename)) {
					// Load the playlist file into a Playlist Object, honouring the max age requested
					Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
					// If not cancelled, and the loader didn't exist or didn't start cancelling
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							// And the expander doesn't exist or didn't start cancelling
							(expander == null || !expander.isCancelled())) {
						// If we have a playlist
						if (playlist != null) {
							// Create a broadcast Intent for the load result
							Intent broadcastIntent = new Intent();
							// Indicates what broadcast action this is
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the playlist
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							// Add the playlist ID to the broadcast object
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// Broadcast that the loading succeeded
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							// We failed to load.
							// Create a broadcast Intent for the failure
							Intent broadcastIntent = new Intent();
							// Indicates what broadcast action this is
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason loadPlaylist set: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							// Broadcast that the loading failed
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// If we were cancelled
					} else {
						// Also reached when loading succeeded but a cancel arrived meanwhile; the
						// playlist is then neither stored as shared nor broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast we've been cancelled
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename fails before any file is touched.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				String filename = null;
				boolean saveAfter = false;
				// Set before checking the shared playlist, so both isLoading and isSaving report
				// true during the expand.
				setStatus(PlaylistStatus.EXPANDING);
				// Get the playlist to be expanded
				Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist != null) {
					String playlistId = originalPlaylist.id;
					// Get the identifiers of the arrays in /res/values/ that hold the data we need
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// All four array extras are needed: a missing one yields 0, which is not a
					// valid resource id for getStringArray.
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Find out whether we're saving as well as expanding
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING. Only an empty string skips saving
					// silently.
					saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					// If we have a playlist object
					else if (originalPlaylist != null) {
						// Get the app's resources
						Resources resources = getResources();
						if (resources != null) {
							// Create an object that will expand the playlist
							expander = new Playlist.PlaylistExpander(
									originalPlaylist.id, originalPlaylist.title);
							// If we were able to create an expander
							if (expander != null) {
								// Get the string arrays we need from the resources
								String[] files = resources.getStringArray(filesArrayId);
								String[] titles = resources.getStringArray(titlesArrayId);
								String[] descriptions = resources.getStringArray(descriptionsArrayId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								// Set some other properties into the local expander
								expander.description = originalPlaylist.description;
								// The expander is built from id and title only, so the rest of the
								// metadata is copied across here.
								expander.imageUrl = originalPlaylist.imageUrl;
								expander.author = originalPlaylist.author;
								expander.link = originalPlaylist.link;
								// Expand the playlist's contents
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// If we weren't cancelled
					if (expander == null || !expander.isCancelled()) {
						// If we've got an expanded playlist object
						if (playlist != null) {
							// AudioService gets the expanded playlist, which becomes the shared
							// playlist below.
							setStatus(PlaylistStatus.EXPANDED);
							// Notify AudioService that the playlist was expanded
							AudioService.onPlaylistExpanded(playlist);
							// Create a broadcast Intent
							Intent broadcastIntent = new Intent();
							// Set the Action of the broadcast
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the playlist
							setCurrentPlaylist(playlist);
							// Add the playlist ID to the broadcast object
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// Broadcast the success result
							broadcastManager.sendBroadcast(broadcastIntent);
							// If we're saving as well as expanding
							if (saveAfter) {
								// Runs after the EXPANDED broadcast, so receivers see that first,
								// then PLAYLIST_SAVED or an error, and the final status is SAVED
								// or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// Broadcast the failure
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is shared; with none, or without a filename, the result
				// is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				// Get the filename to save as
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Only a completed save returns early; a null playlist, null or empty filename or IOException
	 * all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		try {
			if (playlist != null && filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Write the playlist to a file
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
