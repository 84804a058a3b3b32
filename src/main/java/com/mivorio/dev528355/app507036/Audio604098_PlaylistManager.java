/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent picks a branch by
 * action. A load reads a file through Playlist.PlaylistLoader and checks its age. An expand builds
 * a fuller playlist from four string-array resources with Playlist.PlaylistExpander. A save writes
 * out the current playlist. Every step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is helpers. The
 * latest loaded or expanded playlist lives in a static field, and cancel intents are intercepted
 * in onStartCommand before they are queued.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio604098_PlaylistManager extends IntentService {

	/**
	 * Prefix for every action and broadcast name, and also the name of the SharedPreferences file
	 * that holds the status.
	 */
	private static final String BASE_ACTION_NAME =
		"com.mivorio.dev528355.app507036.Audio604098.PlaylistManager.";
	public static final String ACTION_PREFIX = BASE_ACTION_NAME;

	public static final String ACTION_LOAD = BASE_ACTION_NAME +
		"action.LOAD";
	public static final String FILENAME_EXTRA = "com.mivorio.dev528355.app507036." +
		"PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev528355." +
		"app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Used only when a load intent carries no max-age extra; createLoadIntent always passes 0,
	 * which turns the age check off.
	 */
	public static final long MAX_AGE_MS = DateUtils.DAY_IN_MILLIS;
	public static final String PLAYLIST_LOADED_BROADCAST = BASE_ACTION_NAME +
		"broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = BASE_ACTION_NAME +
		"broadcast.PLAYLIST_NOT_LOADED";
	public static final String ERROR_BROADCAST = BASE_ACTION_NAME +
		"broadcast.ERROR";
	public static final String STATUS_EXTRA = "com.mivorio.dev528355.app507036." +
		"PlaylistManager.extra.STATUS";

	public static final String ACTION_SAVE = BASE_ACTION_NAME +
		"action.SAVE";

	public static final String ACTION_CANCEL = BASE_ACTION_NAME +
		"action.CANCEL";
	public static final String PLAYLIST_SAVED_BROADCAST = BASE_ACTION_NAME +
			"broadcast.PLAYLIST_SAVED";

	public static final String ACTION_EXPAND = BASE_ACTION_NAME + "action.EXPAND";
	public static final String PLAYLIST_EXPANDED_BROADCAST = BASE_ACTION_NAME +
		"broadcast.PLAYLIST_EXPANDED";
	public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev528355." +
		"app507036.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev528355." +
		"app507036.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev528355." +
		"app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev528355." +
		"app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev528355." +
		"app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Same string as BASE_ACTION_NAME. readStatus opens the preferences by this name while
	 * writeStatus uses BASE_ACTION_NAME, so both must stay equal or readers will see a different
	 * file.
	 */
	public static final String STATUS_PREFIX_NAME = BASE_ACTION_NAME;
	public static final String STATUS_NAME = "STATUS";

	public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev528355." +
		"app507036.PlaylistManager.extra.PLAYLIST_ID";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save so that onStartCommand, on the main thread, can cancel
	 * whichever loader is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance, which stops once its queue is empty;
	 * EXPAND and SAVE both start from it.
	 */
	private static Playlist loadedPlaylist;

	public Audio604098_PlaylistManager() {
		super("Audio604098_PlaylistManager");
	}

	/**
	 * The max age of 0 makes loadPlaylist skip the freshness check and return whatever the file
	 * holds.
	 */
	static Intent createLoadIntent(Context context, String filename) {


		Intent result = new Intent(ACTION_LOAD, null, context,
			Audio604098_PlaylistManager.class);

		// Pass in the filename and the fact that we have no "max age" time so
		// the loaded playlist is returned regardless of age.

		result.putExtra(FILENAME_EXTRA, filename);
		result.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

		return result;

	}

	/**
	 * Returns a playlist only when the loader was neither cancelled nor failed and the data is
	 * fresh enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * with status left at LOADING if the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// Be sure we have a loader

		Playlist result = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			// Try to load the playlist, noting the current time so we can
			// work out how old it is

			try {

				// The time is taken before load runs, so the age counts from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing the status here.
				if ((!loader.isCancelled()) && (!loader.hasFailed()) ) {

					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms ago,
					// loadMillis exceeds the limit, so the status is STALE and null is returned. A
					// negative age (a timestamp in the future) is also treated as stale.
					long loadMillis = now - loader.timestamp;

					// If they wanted a "fresh" playlist then we don't return it if
					// it's "too old"

					if ((maxAgeMillis > 0) &&
						((loadMillis < 0) || (loadMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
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

		return result;

	}

	/**
	 * Wraps the playlist in a new loader to write it. Success gives SAVED plus a saved broadcast.
	 * A null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// If they want to save for later, write it out to file. Be sure we
		// were asked to save it and that we have what we need to save it.

		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

		}

		// If we got this far, there was an error saving the file

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);

	}

	/**
	 * The field must be set before any broadcast, because sendErrorBroadcast and the not-loaded
	 * intent copy status.name().
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		writeStatus(STATUS_NAME, newStatus);

	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			STATUS_PREFIX_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_NAME)) {
				result = PlaylistStatus.valueOf(
					prefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;

	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * commit writes synchronously, so the status is persisted before the broadcast that follows
	 * it.
	 */
	private void writeStatus(String name, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(BASE_ACTION_NAME,
			MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}

	}

	private void sendSavedBroadcast(String filename) {

		Intent loadedIntent = new Intent();
		loadedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(loadedIntent);

	}

	/**
	 * STATUS_EXTRA lets receivers tell failure causes apart; filename and id are added only when
	 * known.
	 */
	private void sendErrorBroadcast(String filename, String id) {

		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			errorIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (id != null) {
			errorIntent.putExtra(PLAYLIST_ID_EXTRA, id);
		}

		broadcastManager.sendBroadcast(errorIntent);

	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component with a ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast method depends on this, so no intent can be handled before onCreate has
		// run.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// A save in progress is left alone so the file write is not interrupted; an active or
		// pending load and any expansion are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time, so the three branches never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// Sent a status that we're starting a load

				setStatus(PlaylistStatus.LOADING);

				// Get the name of the file to load

				final String filename = intent.getStringExtra(FILENAME_EXTRA);

				// Get the max "age" to allow for loading the playlist

				final long maxAgeMs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
					MAX_AGE_MS);

				// Be sure we have what it takes to load

				if ((filename != null) && (!"".equals(filename))) {

					// See if we can load the playlist and if so let the world
					// know we have done so.

					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation is checked after the load returns. The cancel flag, a cancelled
					// loader, or a cancelled expander left over from an earlier expand all give
					// CANCELLED_LOADING, even if a playlist came back.
					if (cancelled ||
						((loader != null) && (loader.isCancelled())) ||
						((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so receivers that call getCurrentPlaylist
								// get the new playlist.
								loadedPlaylist = playlist;
								loadedIntent.putExtra(FILENAME_EXTRA, filename);
								loadedIntent.putExtra(PLAYLIST_ID_EXTRA,
									playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// Reached for STALE, NOT_FOUND and ERROR_LOADING; the cause is carried
							// in STATUS_EXTRA.
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedIntent.putExtra(STATUS_EXTRA, status.name());
							loadedIntent.putExtra(FILENAME_EXTRA, filename);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}

					// If we got this far, the loaders have finished

				} else {

					// A missing or empty filename fails at once, without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);

				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				String id = null;
				if (playlist != null) {

					id = playlist.id;
					// An absent extra gives id 0, which Resources.getStringArray rejects with
					// Resources.NotFoundException.
					int filesId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descsId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int typesId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
					boolean saveForLater = false;
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					if (!"".equals(saveFilename)) {
						saveForLater = intent.getBooleanExtra(
							SAVE_AFTER_EXPANDING_EXTRA, false);
					}

					Playlist expandedPlaylist = null;
					Resources res;
					// A cancel that has already arrived stops the expansion before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					} else if ((playlist != null) &&
						((res = getResources()) != null)) {

						// Create an expander using the playlist's ID and
						// published date

						expander = new Playlist.PlaylistExpander(
							playlist.id, playlist.name);
						// The four arrays are treated as parallel columns of track data, and the
						// expander takes its metadata from the current playlist.
						if (expander != null) {

							// Get the data for the tracks

							String files[] = res.getStringArray(filesId);
							String titles[] = res.getStringArray(titlesId);
							String descriptions[] = res.getStringArray(descsId);
							String types[] = res.getStringArray(typesId);

							// Set the names we've defined

							expander.description = playlist.description;
							expander.imageUrl =
								playlist.imageUrl;
							expander.name =
								playlist.name;
							expander.author = playlist.author;

							expandedPlaylist = expander.
								expand(files, titles, descriptions, types).build();

						}

					}

					// If we got this far, the expander has finished. If
					// the canceller told us to stop our work, we'll still
					// come here but we won't save it or return it

					if ((expander != null) && (expander.isCancelled())) {
						// A cancel that arrives while expand runs still lets it finish, but the
						// result is dropped here: it is neither stored nor saved.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, id);
						return;
					}

					// On success, AudioService is notified, the expanded playlist replaces
					// loadedPlaylist, and a broadcast carries its id. An optional save then sends
					// its own saved or error broadcast.
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(
								PLAYLIST_EXPANDED_BROADCAST);
							expandedIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(
								PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveForLater) {
							savePlaylist(expandedPlaylist, saveFilename);
							return;
						}
					} else {
						// A null result means the resources could not be obtained or the expander
						// produced nothing.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, id);
					}

				} else {
					// Expanding needs a playlist that was loaded or set earlier; without one, no
					// id can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				// Saves whatever getCurrentPlaylist holds; a null playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand

			}

		}

	}

	/**
	 * Runs on the main thread before super queues the intent, so a cancel reaches a busy worker at
	 * once. The cancel intent is still queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation of any
				// loader or expander that is still active.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);

	}
}
