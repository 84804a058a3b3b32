/*
 * Runs playlist loading, expansion and saving one request at a time on the worker thread of an
 * IntentService, chosen by the Intent action. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers can report progress to
 * other components without holding a service instance. Results go out as local broadcasts, and the
 * playlist produced by a load or expansion is kept in a static field that later expand and save
 * requests read. Cancel requests are acted on in onStartCommand, before queueing, by flagging this
 * service and the active loader or expander.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audio603941_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for every action and broadcast name; getActionPrefix exposes it so receivers
	 * can build matching filters.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev528355.app507036.Audio603941.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";


	/**
	 * Broadcasts are sent only through LocalBroadcastManager, so they reach receivers in this
	 * process alone.
	 */
	private static final String BROADCAST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	private static final String BROADCAST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Preferences file holding the persisted status; readStatus and writeStatus must use the same
	 * name and key.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.Audio603941.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * replaces these objects on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled; // set when a cancel Intent has been received
	/** The last known status of the PlaylistManager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives this service instance and is what ACTION_EXPAND and
	 * ACTION_SAVE operate on.
	 */
	private static Playlist loadedPlaylist;

	public Audio603941_PlaylistManager() {
		super("Audio603941_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an Intent without this
	 * extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent;

		intent = new Intent(ACTION_LOAD, null, context, Audio603941_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return(intent);
	}

	/**
	 * Returns the loaded playlist, or null when the file is stale, missing, unreadable or the load
	 * was cancelled; the status records which. For a cancelled load no status is set here, and
	 * onHandleIntent reports the cancellation.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist;
		
		playlist = null;

		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// playlist's age.
				final long timestamp = System.currentTimeMillis();
				
				fileLoader.load(this, filename);
				if(!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					// see if it should be considered too old to load
					final long age = timestamp - fileLoader.timestamp;
					// A negative age (file timestamp later than now) is treated as stale too. For
					// example, with a one-day limit of 86,400,000 ms and a file saved two days
					// ago, the age is 172,800,000 ms and the playlist is not read.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						// stale playlist
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = fileLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the playlist before the LOADED broadcast is
						// sent from onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must precede the IOException handler, because FileNotFoundException is a
				// subclass and would otherwise be caught as a generic loading error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return(playlist);
	}

	/**
	 * Falls back to UNKNOWN when no status has yet been written to the preferences.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus playlistStatus;
		SharedPreferences preferences;

		playlistStatus = PlaylistStatus.UNKNOWN;

		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if((preferences != null) && preferences.contains(PREF_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return(playlistStatus);
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, is not attempted and ends in ERROR_SAVING with
	 * an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success;
		
		success = false;
		// ask PlaylistLoader to do the saving
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					// throws IOException if there is some kind of I/O error
					fileLoader.save(this, filename);
					// Only reached when save returned without throwing, so the shared failure
					// branch below covers every IOException.
					success = true;

					// if we get here, the playlist was saved
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets both the in-memory field, read by onDestroy and the broadcasts, and the persisted copy,
	 * read by the static query methods.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PREF_STATUS, newStatus);
	}

	private void broadcastSaved(final String filename) {
		Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(final String key, final PlaylistStatus value) {
		SharedPreferences preferences;

		preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences != null) {
			final SharedPreferences.Editor editor;

			editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so setStatus must be called first for receivers to tell a
	 * cancellation from a load, expand or save failure.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Lets callers check from outside the service, through the persisted status, whether a load or
	 * expansion is under way.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus;

		playlistStatus = readStatus(context);
		return((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus;

		playlistStatus = readStatus(context);
		return((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// IntentService calls onCreate before any onHandleIntent, so the broadcast manager is
		// ready for every handler.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// apply 'cancelled' status to loader/expander
		if((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isRunning() || fileLoader.isPending())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// LOAD path: mark LOADING, load, then report exactly one outcome: cancelled, loaded or
			// not loaded.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Absent extra means a one-day limit, while createLoadIntent passes 0 to disable
				// it.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist;
					
					playlist = loadPlaylist(filename, maxAge);
					
					// check if I've been marked as cancelled while loading or if the loader/expander is marked as cancelled
					if(cancelled || (fileLoader != null && fileLoader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
						if(playlist != null) {
							final Intent broadcast;

							broadcast = new Intent();
							broadcast.setAction(BROADCAST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						// Reached for STALE, NOT_FOUND and ERROR_LOADING; the status extra tells
						// receivers which one applies.
						final Intent broadcast;

						broadcast = new Intent();
						broadcast.setAction(BROADCAST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND path: needs a previously loaded playlist and fills it from four
				// string-array resources named by the Intent extras.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist sourcePlaylist;
				Playlist playlist;

				String playlistId;
				final int filesResId;
				final int titlesResId;
				final int descResId;
				final int trackTypeResId;
				String filename;
				boolean saveAfterExpanding;

				sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// Missing resource ids default to 0, which is passed unchanged to
					// getStringArray.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving after expansion; a null filename still
					// reads the flag, and savePlaylist then reports the save error.
					saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					// all the handling of broadcasting errors & completion messages is handled below
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						final Resources resources;

						resources = sourcePlaylist != null ? getResources() : null;
						if (resources != null) {
							String[] files;
							String[] titles;
							String[] desc;
							String[] trackTypes;

							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
							if (expander != null) {
								// load files & titles arrays
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								desc = resources.getStringArray(descResId);
								trackTypes = resources.getStringArray(trackTypeResId);

								// Copies metadata from the source playlist so the expanded
								// playlist keeps its folder, description, image and author.
								expander.folder = sourcePlaylist.folder;
								expander.description = sourcePlaylist.description;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.author = sourcePlaylist.author;

								playlist = expander.expand(files, titles, desc, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// check if the expander has been cancelled while expanding
					if((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						// I'm finished expanding (or no one's told me to cancel), so send the status then the playlist
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(playlist);

							if(playlist != null) {
								final Intent broadcast;

								broadcast = new Intent();
								broadcast.setAction(BROADCAST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaces the shared playlist, so a later ACTION_SAVE writes the
								// expanded version.
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcast);
							}
							
							// The optional save runs after the EXPANDED broadcast and moves the
							// status on to SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							// there was an error expanding the playlist
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVE path: writes whatever playlist is currently held in the static field.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename;

				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancel is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the Intent is queued, so a cancel takes effect while a long
	 * load or expansion is still running on the worker thread.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null) {
			final String action;
	
			action = intent.getAction();
	
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
	
				// Stops the service, and onDestroy then marks any remaining loader or expander as
				// cancelled.
				stopSelf();
			}
		}

		// Passing the Intent on still queues it; onHandleIntent ignores ACTION_CANCEL.
		return(super.onStartCommand(intent, flags, startId));
	}
}
