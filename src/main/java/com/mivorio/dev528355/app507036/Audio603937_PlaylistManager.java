/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a fuller playlist from four string-array resources on top of the
 * current one, and SAVE writes the current playlist to a file. Each outcome goes out as a local
 * broadcast, and each step is also written as a status name to private shared preferences, so
 * readStatus and the is* helpers can answer from any context. The static loadedPlaylist is shared
 * state: successful LOAD and EXPAND replace it, and EXPAND and SAVE read it, so they need an
 * earlier load or setCurrentPlaylist. CANCEL is handled on the main thread in onStartCommand,
 * which sets a flag and cancels the active loader and expander; the worker checks these after its
 * step finishes.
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

public class Audio603937_PlaylistManager extends IntentService {

	/**
	 * Last status set through updateStatus. It is volatile because the worker thread writes it
	 * while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader from the most recent load or save, replaced on each one. CANCEL and onDestroy mark
	 * its state CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared here, so any LOAD or EXPAND that this instance handles
	 * afterwards reports a cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives service instances. Receivers of PLAYLIST_LOADED and PLAYLIST_EXPANDED
	 * fetch the playlist from here through getCurrentPlaylist, because the broadcast itself
	 * carries only the id.
	 */
	private static Playlist loadedPlaylist;

	public Audio603937_PlaylistManager() {
		super("Audio603937_PlaylistManager");
	}

	/**
	 * Keeps the field and the preference in step; saveStatusToPrefs uses commit, so the write
	 * finishes before the next step runs.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs("STATUS", status);
	}

	/**
	 * Includes the current status name so a receiver can tell which failure happened. The file
	 * name and playlist id are added only when they are non-null.
	 */
	private void sendError(String fileName, String id) {
		Intent intent = new Intent();
		intent
				.setAction("com.mivorio.dev528355.app507036.Audio603937.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS",
				status.name());
		if (fileName != null) {
			intent
					.putExtra(
							"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
							fileName);
		}
		if (id != null) {
			intent
					.putExtra(
							"com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID",
							id);
		}

		broadcaster.sendBroadcast(intent);
	}

	private void sendPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent
				.setAction("com.mivorio.dev528355.app507036.Audio603937.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent
				.putExtra(
						"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
						fileName);

		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast. Every send path runs only after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in SAVING is left alone so a write that is under way is not cancelled. A
		// running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				else if (playlistFile.isPending()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning()) {
				expander.cancel();
			}
			else if (expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev528355.app507036.Audio603937.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev528355.app507036.Audio603937.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the default is 1000*60*60*24 = 86,400,000 ms, which is
				// one day.
				long maxFileAgeMillis = intent.getLongExtra(
						"com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000 * (60 * (60 * 24))));
				// A missing or empty name fails at once, without creating a loader.
				if (fileName == null || "".equals(fileName)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					sendError(fileName, null);
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxFileAgeMillis);
					// Any one of the three cancellation signals turns the result into
					// CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled
							&& (playlistFile == null || !playlistFile
									.isCancelled())
							&& (expander == null || !expander
									.isCancelled())) {
						// A null result means loadPlaylist set STALE, NOT_FOUND, ERROR_LOADING or
						// left LOADING. That status is what NOT_LOADED reports.
						if (playlist != null) {
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2
										.setAction("com.mivorio.dev528355.app507036.Audio603937.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so that receivers calling
								// getCurrentPlaylist see the new playlist.
								loadedPlaylist = playlist;
								intent2
										.putExtra(
												"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
												fileName);
								intent2
										.putExtra(
												"com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID",
												playlist.id);

								broadcaster.sendBroadcast(intent2);
							}
						}
						else {
							Intent intent2 = new Intent();
							intent2
									.setAction("com.mivorio.dev528355.app507036.Audio603937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							intent2
									.putExtra(
											"com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS",
											status.name());
							intent2
									.putExtra(
											"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
											fileName);

							broadcaster.sendBroadcast(intent2);
						}
					}
					else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(fileName, null);
					}
				}
			}
			else {
				if ("com.mivorio.dev528355.app507036.Audio603937.PlaylistManager.action.EXPAND".equals(action)) {
					updateStatus(PlaylistStatus.EXPANDING);
					// EXPAND works on whatever playlist is currently loaded; with none, it ends in
					// ERROR_EXPANDING with no id.
					Playlist playlist = Audio603937_PlaylistManager
							.getCurrentPlaylist();
					if (playlist != null) {
						String id = playlist.id;
						// Each of the four ids must name a string-array resource; any missing
						// extra defaults to 0.
						int filesResId = intent.getIntExtra(
								"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", 0);
						int titlesResId = intent.getIntExtra(
								"com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descriptionsResId = intent.getIntExtra(
								"com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int typesResId = intent.getIntExtra(
								"com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						String fileName = intent.getStringExtra(
						"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME");
						// A save follows only when the flag is true and the name is not empty. A
						// null name passes this test, but savePlaylist then rejects it with
						// ERROR_SAVING.
						boolean savePlaylist = !"".equals(fileName)
								&& intent.getBooleanExtra(
										"com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						Playlist expanded = null;

						// An earlier CANCEL stops the expansion before any resources are read.
						if (cancelled) {
							updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
							sendError(null, playlist.id);
							return;
						}
						else if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								// Stored in the field so that CANCEL or onDestroy can cancel it
								// while expand runs.
								expander = new Playlist.PlaylistExpander(playlist.id,
										playlist.name);
								if (expander != null) {
									files = resources
											.getStringArray(filesResId);
									titles = resources
											.getStringArray(titlesResId);
									descriptions = resources
											.getStringArray(descriptionsResId);
									String[] typesStr = resources
											.getStringArray(typesResId);
									
									// Metadata is copied from the current playlist; only the track
									// data comes from the resources.
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.author = playlist.author;
									expander.album = playlist.album;
									expanded = expander.expand(files,
											titles, descriptions, typesStr).build();
								}
						
							}
						}

						// A cancellation during expand wins over a built result, so the expanded
						// playlist is discarded.
						if (expander != null && expander.isCancelled()) {
							updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
							sendError(null, id);
						}
						else {
							if (expanded != null) {
								updateStatus(PlaylistStatus.EXPANDED);
								// AudioService receives the expanded playlist before the broadcast
								// and before any save.
								AudioService.onPlaylistExpanded(expanded);
								if (expanded != null) {
									Intent intent2 = new Intent();
									intent2
											.setAction("com.mivorio.dev528355.app507036.Audio603937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
									intent2
											.addCategory(Intent.CATEGORY_DEFAULT);
									loadedPlaylist = expanded;
									intent2
											.putExtra(
													"com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID",
													expanded.id);

									broadcaster.sendBroadcast(intent2);
								}
								if (savePlaylist) {
									savePlaylist(expanded, fileName);
								}
							}
							else {
								updateStatus(PlaylistStatus.ERROR_EXPANDING);
								sendError(null, id);
							}
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						Audio603937_PlaylistManager.this.sendError(null, null);
					}
				}
				else if ("com.mivorio.dev528355.app507036.Audio603937.PlaylistManager.action.SAVE".equals(action)) {
					// SAVE has no cancellation check of its own, and onDestroy leaves a SAVING
					// loader running.
					updateStatus(PlaylistStatus.SAVING);
					savePlaylist(Audio603937_PlaylistManager.getCurrentPlaylist(), intent
							.getStringExtra(
							"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME"));
				}
				else if ("com.mivorio.dev528355.app507036.Audio603937.PlaylistManager.action.CANCEL".equals(action)) {
				}
			}

			return;
		}
		else {
			return;
		}
	}

	/**
	 * Common prefix of every action string this service handles.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev528355.app507036.Audio603937.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status has ever been written. Otherwise it returns the last name
	 * that updateStatus stored, which may belong to an earlier instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.mivorio.dev528355.app507036.Audio603937.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev528355.app507036.Audio603937.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Lets other code provide the playlist that EXPAND and SAVE use without running a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio603937_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads from preferences rather than the field, so it works without a reference to the running
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(
				"com.mivorio.dev528355.app507036.Audio603937.PlaylistManager.action.LOAD",
				null, context, Audio603937_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
				fileName);
		intent.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS",
				(long) 0);
		return intent;
	}

	/**
	 * Validates, wraps the playlist in a new loader that replaces playlistFile, and writes it. The
	 * outcome is SAVED with PLAYLIST_SAVED, or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			sendError(fileName, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistLoader(playlist);

		if (playlistFile != null) {
			try {
				playlistFile.save(this, fileName);
				updateStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(fileName);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				sendError(fileName, null);
			}
		}
	}

	/**
	 * Returns null for a stale, failed, cancelled, missing or unreadable file; only a fresh file
	 * is read and passed to AudioService. A cancelled load sets no status here, so it stays
	 * LOADING until onHandleIntent reports the cancellation.
	 */
	private Playlist loadPlaylist(String fileName, long maxFileAgeMillis) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				// The time is taken before load, so time spent reading the file does not count
				// toward its age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: with the default max age of 86,400,000 and a timestamp two hours
					// before now, age = 7,200,000, which is FRESH. A future timestamp gives a
					// negative age, which counts as STALE whenever the max age is positive.
					long age = now - playlistFile.timestamp;

					// a max age of zero or less accepts a file of any age
					if (maxFileAgeMillis <= 0 || (age >= 0 && age <= maxFileAgeMillis)) {
						playlist = playlistFile.read(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
		
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass; a missing file gets its own
				// NOT_FOUND status.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
}
