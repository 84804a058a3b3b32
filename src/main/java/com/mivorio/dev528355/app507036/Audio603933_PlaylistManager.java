/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and answers each with a local broadcast. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so other components can poll it through readStatus.
 * Loaded or expanded playlists travel through the static loadedPlaylist rather than inside the
 * broadcast intent. Cancel requests are acted on in onStartCommand on the main thread, which flags
 * the running loader or expander while the worker is still busy.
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

public class Audio603933_PlaylistManager extends IntentService {
	public Audio603933_PlaylistManager() {
		super("Audio603933_PlaylistManager");
	}

	/**
	 * Preferences file that holds only the STATUS key, written by saveStatus and read by
	 * readStatus.
	 */
	private static final String SHARED_PREFERENCES_FILENAME = "com.mivorio.dev528355.app507036.Audio603933.PlaylistManager";
	public static String getActionPrefix() {
		return "com.mivorio.dev528355.app507036.Audio603933.PlaylistManager.";
	}
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies it when the
	 * age limit is above zero.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio603933_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	// Extras use a prefix without the "Audio603933." part.
	static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS = "STATUS";

	/**
	 * Static so the playlist outlives this service instance, which is torn down once its queue is
	 * empty. EXPAND and SAVE read it; broadcastPlaylistLoaded and broadcastPlaylistExpanded write
	 * it.
	 */
	private static Playlist loadedPlaylist;
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
    /**
     * These helpers read the persisted status, so any component with a ContextWrapper can check
     * progress without talking to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string always comes from name()
	 * in saveStatus, so valueOf gets a constant name back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPref =
			context.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (sharedPref == null || !sharedPref.contains(STATUS))
			return defaultValue;
		return PlaylistStatus.valueOf(sharedPref.getString(STATUS, defaultValue.name()));
	}

	/**
	 * In-memory copy of the last setStatus value; broadcasts report it and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand on the main thread cancels these while the worker thread is
	 * using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing shown resets this flag, so it stays set for the rest of this service
				// instance.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled, so an in-progress save can finish.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms,
				// one day.
				final long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null filename is omitted from the error broadcast because broadcastError skips
				// null values.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
				// even if a playlist came back.
				if (cancelled || loader != null && loader.isCancelled() ||
					expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
					broadcastPlaylistLoaded(filename, playlist);
				else
					broadcastPlaylistNotLoaded(filename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Copied into a local so a concurrent setCurrentPlaylist cannot swap the playlist
				// during expansion.
				final Playlist originalPlaylist = loadedPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String originalPlaylistId = originalPlaylist.id;

				// The four resource ids name parallel string arrays that are passed to expand
				// together, and all of them must be supplied.
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this check, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding =
					!"".equals(filename) &&
						intent.getBooleanExtra(Audio603933_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist resultPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				}
				else {
                    if (originalPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander carries over the original's id, title and metadata,
                            // then builds a new playlist from the resource arrays.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = originalPlaylist.description;
                                expander.author = originalPlaylist.author;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expander.link = originalPlaylist.link;
                                final Playlist.PlaylistExpander expanded = expander.expand(files, titles, descriptions, trackTypes);
                                resultPlaylist = expanded.build();
                            }
                        }
                    }
				}
				// As with loading, cancellation wins over a non-null result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				else if (resultPlaylist != null) {
					// Order matters: the status is set first, AudioService is notified, then the
					// broadcast stores the result in loadedPlaylist, and only after that does the
					// optional save run.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist.
					AudioService.onPlaylistExpanded(resultPlaylist);
					broadcastPlaylistExpanded(resultPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(resultPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is in loadedPlaylist; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns null on stale, not-found, failed or cancelled loads, and the status set here tells
	 * them apart. now is taken before load, so age is measured from the start of the request.
	 * Example: with a max age of 86,400,000 and a timestamp 25 hours old, the age is 90,000,000,
	 * which is over the limit, so the status is STALE and null is returned. A timestamp in the
	 * future gives a negative age, which is also treated as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
		try {
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			Playlist playlist = null;
			// A cancelled loader returns null with the status still LOADING; a loader with an error
			// sets ERROR_LOADING.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				final long age = now - loader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					setStatus(PlaylistStatus.STALE);
				else {
					// The playlist is read only after the age check passes, so stale data is never
					// parsed.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
        return null;
	}

	/**
	 * Replaces the loader field with one that wraps the playlist. A successful save returns early.
	 * Invalid input or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
                return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus on another thread sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences sharedPref =
			getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (sharedPref == null)
			return;
		final SharedPreferences.Editor editor = sharedPref.edit();
		if (editor == null)
			return;
		editor.putString(key, value.name());
		editor.commit();
	}

	/**
	 * loadedPlaylist is assigned before sendBroadcast so receivers find it through
	 * getCurrentPlaylist. playlist must be non-null.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the playlist itself through getCurrentPlaylist().
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * EXTRA_STATUS tells receivers why no playlist came back, for example STALE or NOT_FOUND.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow for either
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}
}
