/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step goes through setStatus, which
 * keeps the status both in a field and in private shared preferences, so the static status queries
 * can read it without a service instance. The last loaded or expanded playlist lives in a static
 * field: LOAD and EXPAND replace it on success, and EXPAND and SAVE read it, so those two need an
 * earlier LOAD or setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the active loader or expander through volatile fields.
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

public class Audio604105_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below is this prefix plus a suffix, so receivers must build
     * their filters from the same prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev528355.app507036.Audio604105.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BC_PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";
    private static final String BC_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BC_PLAYLIST_EXPANDED = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BC_PLAYLIST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";
    private static final String BC_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Key for the status name inside the preferences file; readStatus and persistStatus must open
     * that file under the same name for the static queries to see what the service wrote.
     */
    private static final String STATUS_KEY = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns and updates them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and not cleared anywhere in this class, so later LOAD or EXPAND
	 * intents handled by the same instance also take the cancelled branch.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives the service instance, which stops once its intent queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcastManager;

	public Audio604105_PlaylistManager() {
		super("Audio604105_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, overriding the 24-hour default
	 * that onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604105_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or flagged with an
	 * error. For cancel, the caller's LOADING status is left in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist returnValue = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
            try {
                // Taken before the load so age is measured from when the request began; with
                // maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms earlier, timeSinceLoad
                // is 90,000,000, the bound fails, and the result is STALE with a null playlist.
                long timestamp = System.currentTimeMillis();
                loader.load(Audio604105_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loaderTimestamp = loader.timestamp;
                    // A negative age means the clock was set back; such a file counts as stale.
                    long timeSinceLoad = timestamp - loaderTimestamp;
                    if (maxAgeMillis <= 0 || (timeSinceLoad >= 0 && timeSinceLoad <= maxAgeMillis)) {
                        // The file is read only after the age check passes; AudioService hears of
                        // the playlist before onHandleIntent sends PLAYLIST_LOADED.
                        returnValue = loader.read(Audio604105_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(returnValue);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return returnValue;
	}

	/**
	 * Read status from preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev528355.app507036.Audio604105.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException for a string that is not a constant name;
			// only persistStatus writes this key, and it always stores an enum name.
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        Audio604105_PlaylistManager.currentPlaylist = playlist;
    }

	private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the shared loader field lets a CANCEL in onStartCommand reach the save,
            // while onDestroy leaves the loader alone as long as the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Audio604105_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error tail; an IOException falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is set first, then written with commit, which finishes before returning, so
		// static readers see the new status before any broadcast that follows.
		persistStatus(STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BC_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev528355.app507036.Audio604105.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor ed = sharedPreferences.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BC_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, which lets receivers tell ERROR_LOADING,
        // CANCELLED_LOADING, ERROR_EXPANDING, CANCELLED_EXPANDING and ERROR_SAVING apart.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

	/**
	 * @return Returns the _last_ loaded (or expanded) playlist stored in memory.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// Answers from the persisted value, so it needs no running service and reports whichever
		// status was written last.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
	    // Don't cancel loading if saving
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is written before the filename check so static queries report it for the
			// whole time the file is being read.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only to intents built without createLoadIntent,
				// which always supplies 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation wins over the result: even a successfully read playlist is
					// dropped and reported as CANCELLED_LOADING, and this branch also fires if an
					// expander was cancelled.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BC_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only on a successful load; the
                                // failure path below leaves the previous one in place.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcast);
							}
						} else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BC_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra tells receivers why loading failed: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist is held in the static field, not on
				// anything in the intent.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
	                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The flag is read whenever filename is not the empty string, including when
                    // it is null; a null filename with the flag set reaches savePlaylist, which
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
	    				Resources res = null;
						if (playlist != null) {
		    				res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
					                // The four IDs default to 0 when their extras are missing, and
					                // getStringArray throws Resources.NotFoundException for an ID
					                // with no resource, so callers must supply every one.
					                String[] files = res.getStringArray(filesResourceId);
					                String[] titles = res.getStringArray(titlesResourceId);
					                String[] descriptions = res.getStringArray(descriptionsResourceId);
					                String[] trackTypes = res.getStringArray(trackTypesResourceId);
									// Metadata is copied from the source playlist onto the
									// expander before build, so the expanded playlist keeps the
									// same description, album, author and image.
									expander.description = playlist.description;
									expander.album = playlist.album;
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
					            	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after expand returns because onStartCommand can cancel the expander
					// while it runs; a cancelled expansion is reported even if a playlist was
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told and PLAYLIST_EXPANDED is sent before the
                            // optional save, so a later save failure does not undo them; the
                            // status then moves on to SAVING and SAVED or ERROR_SAVING.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BC_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcast);
							}

							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// No playlist has been loaded or set yet, so there is nothing to expand and
					// the error carries neither filename nor ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static field holds; if nothing has been loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, whereas
			// onHandleIntent waits behind queued jobs, so cancelling here reaches a job already in
			// progress; the intent still goes to super and later arrives in onHandleIntent, where
			// it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
    	return super.onStartCommand(intent, flags, startId);
    }
 }
