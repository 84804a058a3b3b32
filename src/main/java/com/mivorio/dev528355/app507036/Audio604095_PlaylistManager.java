/*
 * Runs playlist loading, expansion and saving on the worker thread of an IntentService, recording
 * each phase as a PlaylistStatus in a volatile field and in private SharedPreferences, and
 * reporting each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and hands the result to AudioService. An expand builds a
 * new playlist from the static currentPlaylist plus four string-array resources, and can save it
 * afterwards. Cancel intents are caught in onStartCommand on the main thread, which sets flags
 * that the worker checks after loading or expanding. Static helpers let other components read the
 * persisted status and the shared current playlist.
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

public class Audio604095_PlaylistManager extends IntentService {
	/**
	 * Actions take the form ...Audio604095.PlaylistManager.action.LOAD, and broadcasts the form
	 * ...Audio604095.PlaylistManager.broadcast.PLAYLIST_LOADED. Extras use a separate prefix that
	 * lacks the Audio604095 segment.
	 */
	private static final String PACKAGE = "com.mivorio.dev528355.app507036.Audio604095.";
	static final String ACTION_PREFIX = PACKAGE + "PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.";
	private static final String PREFS_NAME = PACKAGE + "PlaylistManager";
	private static final String PLAYLIST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String ACTION_PLAYLIST_LOADED = PLAYLIST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = PLAYLIST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = PLAYLIST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR_LOADING = PLAYLIST_PREFIX + "ERROR";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * One day is 24*60*60*1000 = 86,400,000 ms. It applies only to load intents that carry no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This field is static, so it outlives any one service instance. It is replaced by
	 * setCurrentPlaylist and by successful load or expand broadcasts.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio604095_PlaylistManager() {
		super("Audio604095_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the file is read whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio604095_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null for a stale, missing, failed or cancelled load, setting the matching status in
	 * each case except cancellation. That case leaves LOADING in place for onHandleIntent to
	 * replace.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist ret = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The clock is read before load(), so the time spent loading does not count toward
				// the playlist's age.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long age = currentTimeMillis - playlistFile.timestamp;
					// Example: with maxAge 86,400,000 and a file 90,000,000 ms old, the result is
					// STALE and null. A timestamp in the future gives a negative age, which is
					// also STALE unless maxAge is 0 or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						ret = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(ret);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * with a context. It returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			ret = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio604095_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Only a SAVING status makes onDestroy leave the loader running. A null playlist or a null or
	 * empty filename skips straight to ERROR_SAVING and an error broadcast, and so does an
	 * IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean ok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the preference are updated together, so the broadcasts (which read the field)
	 * and the static checks (which read prefs) agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(final String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, unlike apply(), so the status is stored before
				// the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * These checks read only the stored value, so they can report a status left from an earlier
	 * run of the service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs when the queue is empty or after stopSelf. Any pending or running loader or expander is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// The loader is not cancelled while a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService delivers intents here one at a time on a single worker thread, so loads,
	 * expands and saves never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel signal wins, even if a playlist was read. The outcome is then
					// reported as CANCELLED_LOADING instead of loaded.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist expandedPlaylist;
				// Copied to a local so that a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String originalPlaylistId = playlist.id;
					// Any resource id missing from the intent defaults to 0.
					expandedPlaylist = expandPlaylist(playlist, intent.getIntExtra(EXTRA_FILES_RES_ID, 0), intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. With the flag true,
					// savePlaylist then receives null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, which currentPlaylist
							// also becomes in broadcastPlaylistExpanded.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							broadcastPlaylistExpanded(expandedPlaylist);
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before savePlaylist, which sets SAVING again only for valid input. A null
				// playlist or filename moves straight on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// No need to do anything as onStartCommand() has already
				// handled it.
			}
		}
	}

	/**
	 * Copies the original's metadata onto a new expander, feeds it the four resource arrays, and
	 * builds the result. It returns null when cancelled or when no Resources are available. The
	 * cancelled branch reads originalPlaylist.id, so callers must pass a non-null playlist.
	 */
	private Playlist expandPlaylist(final Playlist originalPlaylist, final int filesResId, final int titlesResId, final int descriptionsResId,
			final int tracktypesResId) {
		Playlist ret = null;
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, originalPlaylist.id);
		} else if (originalPlaylist != null) {
			final Resources resources = getResources();
			if (resources != null) {
				playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
				if (playlistExpander != null) {
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] tracktypes = resources.getStringArray(tracktypesResId);
					playlistExpander.source = originalPlaylist.source;
					playlistExpander.description = originalPlaylist.description;
					playlistExpander.imageUrl = originalPlaylist.imageUrl;
					playlistExpander.author = originalPlaylist.author;
					// expand() returns an expander, whose build() produces the new Playlist.
					final Playlist.PlaylistExpander expander = playlistExpander.expand(files, titles, descriptions, tracktypes);
					ret = expander.build();
				}
			}
		}
		return ret;
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Load, save and expand failures and cancellations all share one action, and the STATUS extra
	 * tells them apart. The filename and playlist id are attached only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR_LOADING);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is updated before sending, so receivers that call getCurrentPlaylist
			// see the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy. The cancel intent still goes to super, is queued, and later reaches the
	 * empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				// The loader is cancelled by setting its state directly, while the expander uses
				// its cancel() method.
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
