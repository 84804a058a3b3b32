/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome as
 * a local broadcast and keeping a status in shared preferences. A client sends an Intent whose
 * action picks a branch in onHandleIntent: LOAD runs loadPlaylist, EXPAND rebuilds the current
 * playlist from four string-array resources, and SAVE runs savePlaylist. The static
 * currentPlaylist passes a result from LOAD to later EXPAND or SAVE requests and to the static
 * accessors. Every status change goes through setStatus, so the static readStatus helpers can
 * answer from any context. CANCEL is caught in onStartCommand, which runs before the request is
 * queued, so it can flag work that is already running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio603803_PlaylistManager extends
        IntentService {
    // Fields
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance; it is replaced only after a successful LOAD or
     * EXPAND, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written by onStartCommand and onDestroy on the main thread and read
     * by onHandleIntent on the worker thread.
     */
    private volatile Playlist.PlaylistExpander currentExpander;
    private volatile Playlist.PlaylistLoader currentLoader;
    /**
     * Set only by a CANCEL request. LOAD checks it after loading and EXPAND checks it before
     * starting; nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * Holds the same value that setStatus last wrote to preferences; broadcastError and the
     * NOT_LOADED broadcast copy it into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Constants
    private static final String EXTRA_PREFIX = "com.mivorio.dev528355.app507036.PlaylistManager.";
    /**
     * Safe to use while the static fields are being initialised, because getActionPrefix only
     * concatenates literals and the action constants below are declared after this one. Action
     * names use this prefix, but extra keys use EXTRA_PREFIX, so clients must use these constants
     * rather than rebuild the strings.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    /**
     * Name of the preferences file; the status is stored under the bare key STATUS.
     */
    private static final String PREF_NAME_PREFIX = "com.mivorio.dev528355.app507036.Audio603803.PlaylistManager";
    private static final String PREF_STATUS_SUFFIX = "STATUS";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String NOTIFY_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOTIFY_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String NOTIFY_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String NOTIFY_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String NOTIFY_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +"extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +"extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +"extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +"extra.SAVE_AFTER_EXPANDING";

    public Audio603803_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio603803_PlaylistManager.class.getSimpleName());
    }

    /**
     * The status extra is read from the field, so each caller calls setStatus before this; every
     * call site in the class does so.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(NOTIFY_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {

        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. Cancelled loads leave
     * the status unchanged. A missing file sets NOT_FOUND and prints no stack trace.
     */
    private Playlist loadPlaylist(String filename, long maxAgePref) {
        // Kept in the field, not a local, so onStartCommand and onDestroy can mark it CANCELLED
        // while load is running.
        currentLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (currentLoader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // The time is taken before load. Example: maxAgePref 86,400,000 and a file stamped
                // two hours earlier gives age 7,200,000, so it is read as FRESH; a timestamp later
                // than now gives a negative age and counts as STALE.
                long now = System.currentTimeMillis();
                currentLoader.load(this, filename);
                if (!currentLoader.isCancelled() && !currentLoader.hasFailed()) {
                    long age = now - currentLoader.timestamp;
                    // A max age of zero or less turns off the age check; createLoadIntent relies
                    // on this.
                    if (maxAgePref <= 0 || (age >= 0 && age <= maxAgePref)) {
                        // If read throws an IOException, playlist stays null and the catch sets
                        // ERROR_LOADING, replacing the FRESH that is never reached.
                        playlist = currentLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (currentLoader.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress currentLoader is the save loader, so it is left running; an
        // expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (currentLoader != null) {
                if (currentLoader.isPending() || currentLoader.isRunning()) {
                    currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (currentExpander != null) {
            if (currentExpander.isPending() || currentExpander.isRunning()) {
                currentExpander.cancel();
            }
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
                // When the extra is absent the default max age is one day: 1000 × 60 × 60 × 24 =
                // 86,400,000 ms.
                final long maxAgePref = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgePref);
                    // Cancellation takes priority over a loaded playlist. Any of the three flags,
                    // including one on an expander left over from an earlier EXPAND in the same
                    // instance, reports CANCELLED_LOADING.
                    if (cancelled || (currentLoader != null && currentLoader.isCancelled())
                            || (currentExpander != null && currentExpander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(NOTIFY_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored only on success, so a failed load leaves the previous
                            // playlist in place for later EXPAND or SAVE requests.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(NOTIFY_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs an earlier successful LOAD or a call to setCurrentPlaylist; without
                // one it reports ERROR_EXPANDING with no playlist id.
                final Playlist origPlaylist = currentPlaylist;
                if (origPlaylist != null) {
                    final String origPlaylistId = origPlaylist.id;
                    Playlist playlist = null;
                    // The resource ids default to 0, so callers must supply all four arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename does not, so
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else {
                        if (origPlaylist != null) {
                            Resources r = getResources();
                            if (r != null) {
                        // The expander gets the original id and name here, and its title, author,
                        // description and album below, before expand and build produce the new
                        // playlist.
                        currentExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                                if (currentExpander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descResId);
                                    String[] types = r.getStringArray(typesResId);
                                    currentExpander.title = origPlaylist.title;
                                    currentExpander.author = origPlaylist.author;
                                    currentExpander.description = origPlaylist.description;
                                    currentExpander.album = origPlaylist.album;
                                    playlist = currentExpander.expand(files, titles, descriptions,
                                            types).build();
                                }
                            }
                        }
                    }
                    // A CANCEL that arrives during expand is reported with the original playlist's
                    // id.
                    if (currentExpander != null && currentExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before currentPlaylist is replaced and
                            // before the EXPANDED broadcast is sent.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(NOTIFY_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            if (saveAfter) {
                                // The save runs on the same worker thread, so its SAVED or error
                                // broadcast always follows the EXPANDED broadcast.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, origPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; savePlaylist replaces the SAVING status
                // with ERROR_SAVING if the playlist or filename is missing.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a CANCEL takes effect at once instead of waiting behind
        // the request being handled. The intent still goes to super, is queued, and reaches
        // onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (currentLoader != null) {
                currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (currentExpander != null) {
                currentExpander.cancel();
            }
            // Stopping the service also runs onDestroy, which repeats the cancellation for any
            // pending or running loader or expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing currentLoader lets onDestroy see this save and leave it running.
            currentLoader = new Playlist.PlaylistLoader(playlist);
            if (currentLoader != null) {
                try {
                    currentLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(NOTIFY_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREF_STATUS_SUFFIX, status);
    }

    static public String getActionPrefix() {
        return "com.mivorio.dev528355.app507036.Audio603803" +
                '.' +
                "PlaylistManager"
                + '.';
    }

    /**
     * The status is read from preferences, not from a running instance, so this works when the
     * service is not running. Every stored value comes from name(), which keeps valueOf from
     * failing; a missing key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME_PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS_SUFFIX)) {
               status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_SUFFIX, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets EXPAND and SAVE work on a playlist that did not come from LOAD.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio603803_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so any file that loads without failure is
        // accepted as FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
