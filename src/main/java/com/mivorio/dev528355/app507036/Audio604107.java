/*
 * Runs a playlist screen. It shows tracks from resource arrays, drives a bound AudioService for
 * playback and a bound AudioCacheService for downloads, and keeps the on-screen controls in step
 * with both. Both services are bound in onStart and unbound in onStop, and three local broadcast
 * receivers live over the same window, turning state, position, title and playlist-load events
 * into updates of the seek bar, time labels, title and list. The playlist is either built directly
 * from the resource arrays or loaded and expanded by Audio604107_PlaylistManager, which receives
 * and returns the list through its static current-playlist slot while its results arrive as
 * broadcasts. Shuffle and repeat modes are kept in shared preferences and copied to both the local
 * and the service's playlist. Setting a track as ringtone, notification or alarm sound runs a
 * chain of write-settings and storage-permission steps that carries the choice in
 * pendingRingtoneType and pendingTrackIndex.
 */
package com.mivorio.dev528355.app507036;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click, context-menu and item-click listener for its own views and for the
 * PlaylistAdapter, so every user action arrives through onClick, onCreateItemContextMenu,
 * onContextItemSelected or onItemClick.
 */
public class Audio604107 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    // Context menu groups; the first three also serve as permission request codes.
    private static final int GROUP_SET_AS_SOUND_RINGTONE = 1;
    private static final int GROUP_SET_AS_SOUND_NOTIFICATION = 2;
    private static final int GROUP_SET_AS_SOUND_ALARM = 3;
    private static final int GROUP_SHARE_LISTENING_TO = 4;
    /**
     * Each group id goes into a context menu item as its group, while the item id carries the list
     * position; onContextItemSelected switches on the group to choose the action.
     */
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * The download, cache and playback groups from here on are handled in onContextItemSelected
     * like the others.
     */
    private static final int GROUP_QUEUE_DOWNLOAD = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_STREAM = 14;
    private static final int GROUP_PLAY_MEDIA = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_CLEAR_TRACK = 18;
    private static final int GROUP_DELETE_CACHED_COPY = 19;

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog path. Preparing GET_INFO is what
     * starts a track info lookup, and TRACK_INFO shows the result once it arrives.
     */
    private static final int DIALOG_AUDIO_TRACK_INFO = 2;
    private static final int DIALOG_AUDIO_GET_INFO = 3;
    /**
     * Request code given to startActivityForResult for the system write-settings screen and
     * matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean enabled = true;

    /**
     * Registered in onStart and unregistered in onStop on the local broadcast manager, so service
     * events reach the controls only while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every event is dropped unless the service's playlist is this activity's playlist, so
            // playback of another list never moves these controls.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold the name of a PlaybackState constant: valueOf below
                // throws for any other string and for a missing extra.
                String stateCode =
                        intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                int playerType =
                        intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateCode);

                switch (state) {
                    // A new track is about to start, so position and time go back to zero and the
                    // pause button shows; the title is taken from the service when it is bound.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // updateControls reloads duration, position and title and, while the service
                    // plays, starts the once-a-second progress polling.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position shown and makes the current-time label blink
                    // through blinkController.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // Stopped can arrive after onStop cleared seekBar, so the view is looked
                        // up again before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked only while it shows something other than the
                        // no_track text, so a no_track message stays on screen.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Any state change redraws every row, so the list reflects the new playback state.
                RecyclerView.Adapter r = recyclerView.getAdapter();
                if (r != null) {
                    r.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                // The position shares its unit with the seek bar's max, which updateControls sets
                // from getDuration.
                if (seekBar != null) {
                    int pos = intent.getIntExtra(
                            "com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    // Hide the text while stopped if a title is showing.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    // An empty or missing title falls back to the no_track text.
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; a message-less error leaves the title as it
                // was.
                String msg = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");

                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Takes results from Audio604107_PlaylistManager. The new list is not in the broadcast itself
     * but is read back from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so the comparison is with the old local
                // list. It can only become true when audioService is non-null, which is what
                // guards the audioService calls further down.
                boolean reloadedSamePlaylist = false;
                if (audioService != null) {
                    reloadedSamePlaylist =
                            audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist);
                }
                // Modes are read before the swap, since currentShuffleMode and currentRepeatMode
                // fall back to the local playlist when preferences are unavailable, and that
                // fallback must see the list in use so far.
                Playlist.RepeatMode rm = currentRepeatMode();
                Playlist.ShuffleMode sm = currentShuffleMode();
                Playlist p = Audio604107_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // adoptPlaylist hands the list to the service and carries its playing index
                    // over; refreshList then points the adapter at it and runs any pending
                    // auto-play.
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // Saved again so the playlist file matches the list just adopted, modes
                    // included.
                    savePlaylist();

                    // The service is switched to the new list only when it had none or was on this
                    // same list; a service playing another list keeps its own.
                    if (reloadedSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();
                    // The controls were just redrawn, so a paused track of this list has to start
                    // blinking again.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh animation that the EXPANDED or ERROR
                // branch stops.
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without savePlaylist, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean reloadedSamePlaylist = false;
                if (audioService != null) {
                    reloadedSamePlaylist =
                            audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode rm = currentRepeatMode();
                Playlist.ShuffleMode sm = currentShuffleMode();
                Playlist p = Audio604107_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (reloadedSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed as a PlaylistStatus name; only ERROR_EXPANDING has an
                // effect here, ending the spinner that expandPlaylist started.
                String statusName =
                        intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Bridges a StreamInfoTask result into showTrackInfo. An error still opens the dialog, with
     * TrackInfo2.empty(), so only the item's own title and description appear.
     */
    private class AudioInfoLoadedCallback implements StreamInfoTask.ResultListener {

        private final AudioItem item;
        private final Audio604107 activity;

        AudioInfoLoadedCallback(Audio604107 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(TrackInfo2 entry) {
            activity.showTrackInfo(item, entry);
        }

        @Override
        public void onError(String url, int code) {
            activity.showTrackInfo(item, TrackInfo2.empty());
        }
    }

    /**
     * When run on a handler it discards the get-info progress dialog, so a lookup that cannot go
     * ahead leaves no spinner on screen.
     */
    private class TrackInfoErrorRunnable implements Runnable {
        private final Audio604107 activity;

        public TrackInfoErrorRunnable(Audio604107 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (activity != null) {
                activity.removeDialog(DIALOG_AUDIO_GET_INFO);
            }
        }
    }

    /**
     * When run it opens the track info dialog with TrackInfo2.empty(), so only the item's own
     * title and description show.
     */
    private class AudioInfoFallbackRunnable implements Runnable {
        private final AudioItem item;
        private final Audio604107 activity;

        public AudioInfoFallbackRunnable(Audio604107 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            if (activity != null) {
                activity.showTrackInfo(item, TrackInfo2.empty());
            }
        }
    }

    /**
     * Reconciles each playlist track's cache record with the files on disk and with the service's
     * playback state on a background thread, then redraws the list once on the UI thread if any
     * record changed. isCancelled is checked before each track, so a cancel from onStop ends the
     * pass early, and AsyncTask then skips onPostExecute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio604107 activity;
        @Override
        protected Boolean doInBackground(Void... ignored) {
            // Set by any record change; onPostExecute redraws the list only when it is true.
            boolean needRefresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching off every downloaded mark counts as stale, because retained below
                // also needs this flag.
                boolean preserveCachedFiles = CacheSettings.isCacheEnabled();
                boolean startQueuedDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Service is running.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the service's playlist the current item is AudioItem.empty(), so
                    // isSameAs finds no playing track in this list.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        // A null entry is skipped and the loop goes on with the next index.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isPlaying = item.isSameAs(currentItem);

                        // Make sure any files marked as being tracked are actually there.
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // A record marked downloaded is kept only when caching is on, it names
                            // a file, and that file exists. Example: caching on, fileName set,
                            // file removed from storage: retained is false, the mark is cleared
                            // and the list is redrawn.
                            if (cacheItem.downloaded) {
                                boolean retained =
                                        preserveCachedFiles
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && activity.audioCacheService != null
                                                && new File(activity.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists();
                                if (!retained) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    needRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Mark the file as not downloaded if it isn't there, otherwise
                                // as downloaded.
                                boolean retained =
                                        preserveCachedFiles
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && activity.audioCacheService != null
                                                && new File(activity.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists();
                                if (!retained) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                // Either outcome changes the record, so a redraw is always needed
                                // here.
                                needRefresh = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads start only with auto-download on and only for
                            // cacheable tracks that are not live streams.
                            if (startQueuedDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else {
                                // Reset items left playing or streaming that are no longer current.
                                boolean isStale =
                                        (state == CacheItem.CacheState.PLAYING
                                                || state == CacheItem.CacheState.STREAMING)
                                                && (!isCurrentPlaylist || !isPlaying);
                                if (isStale) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }

                        // The track the service holds gets its live status: STREAMING or PLAYING
                        // while playing, PAUSED while paused; any other service state leaves the
                        // record untouched.
                        if (isCurrentPlaylist && isPlaying) {
                            CacheItem.CacheState state = CacheItem.CacheState.NONE;
                            boolean updateCacheState = false;
                            if (activity.audioService.isPlaying()) {
                                state =
                                        activity.audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING;
                                updateCacheState = true;
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                                updateCacheState = true;
                            }
                            if (updateCacheState) {
                                activity.audioCacheService.setStatus(uri, state);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Service is not running; act on the items in the cache only.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        // Make sure any files marked as being tracked are actually there.
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.downloaded) {
                                boolean retained =
                                        preserveCachedFiles
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && activity.audioCacheService != null
                                                && new File(activity.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists();
                                if (!retained) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    needRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Mark the file as not downloaded if it isn't there, otherwise
                                // as downloaded.
                                boolean retained =
                                        preserveCachedFiles
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && activity.audioCacheService != null
                                                && new File(activity.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists();
                                if (!retained) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return needRefresh;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean refreshNeeded) {
            // Redraws only when the background pass reported a change and the task was not
            // cancelled; the adapter may still be unset if refreshList has not run yet.
            if (!isCancelled() && refreshNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter r = activity.recyclerView.getAdapter();
                if (r != null) {
                    r.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * These flags decide which context menu entries and whether the share action appear;
     * onContextItemSelected checks the same flags again when an entry is chosen.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showContextShare = true;
    private boolean showShareAction = true;
    /**
     * Toggled by the blink runnable on each tick; false means the next tick hides the label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo uses it to bring
     * results from background tasks onto the UI.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private int backgroundColor;
    /**
     * Default tints, used until applyThemeColors sets accent and secondary colors from the theme
     * or from applyColors.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Shared by every instance; checkAccess asks it whether this screen may open.
     */
    private static MivorioActivity.AccessPolicy accessPolicy = new MivorioActivity.AccessPolicy();

    /**
     * Holds the text last given to the title view, even while that view is missing. The receivers
     * compare it with the no_track string, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Index handed to TrackLabels.getLabel when a share text has to fall back to a generic label.
     */
    int currentTrackIndex = -1;
    /**
     * Track to start once both the playlist and the service are ready, taken from the launching
     * intent's AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Sound-type group and list position carried through the permission steps. -1 in both means no
     * request is in progress, and every step that finishes or refuses a request resets them.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Asks for the first track to play once ready; onCreate sets it false, and refreshList or the
     * service connection clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * Whether the resource arrays describe a list that Audio604107_PlaylistManager must expand; it
     * decides whether the list is loaded, saved and refreshed through the manager.
     */
    private boolean playlistExpandable;
    /**
     * serviceBound follows the playback connection, while serviceBinding marks a bind already
     * requested, so onStart does not bind twice before the connection arrives.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;
    /**
     * Follows the cache connection: set on connect, cleared on disconnect or unbind.
     */
    private boolean cacheBound;
    /**
     * Asks for the refresh animation to start once the menu item exists; startRefreshAnimation
     * sets it and onCreateOptionsMenu acts on it.
     */
    private boolean startProgressWhenReady;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Refresh item of the options menu, or null when the menu has none; expanding its action view
     * is the refresh animation.
     */
    private MenuItem refreshMenuItem;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    /**
     * Background cache pass, cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so each new message replaces the text already shown.
     */
    private Toast toast = null;

    /**
     * The setters look these views up lazily; onStop nulls trackTitleView and seekBar so the next
     * update finds them again.
     */
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Fields shown by the track info dialog. showTrackInfo fills them, onSaveInstanceState saves
     * them and onCreate restores them, so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info the get-info dialog is fetching. It is saved across recreation so the lookup
     * can start again, and it is cleared when a result is shown or the lookup is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri for which no new lookup is made; isNewHtml compares against it. It is volatile so
     * a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be on screen; onPrepareDialog fills the dialog
     * only then, and OK or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Set when a non-configuration instance is retained, cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingPlaylistLoader;

    /**
     * The flag is set first and cleared only if the menu item already exists; otherwise
     * onCreateOptionsMenu calls this again once it has found the item.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = true;


        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Also drops a deferred start, so a later menu creation does not restart an animation that has
     * already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager reads the list from its static current-playlist slot, so the slot must be filled
     * before the service is started.
     */
    private void savePlaylist() {
        Intent i = new Intent(
                "com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.action.SAVE", null,
                this, Audio604107_PlaylistManager.class);
        i.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                "Audio604107_playlist.json");
        Audio604107_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * The blink may have left the label invisible, so stopping also forces it visible.
     */
    private void stopBlinking() {
        if (blinkController == null || timeCurrentView == null) {
            return;
        }

        blinkController.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when showPause is true and the service
     * plays this activity's playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean isThisPlaylist = showPause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is found on first use; while it is missing the call changes nothing.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * statusText changes even when the view is missing, so the no_track comparisons and the saved
     * state follow the intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and for a ringtone a device with a phone radio. Each failure shows a long toast
     * and stops. On success SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type. type must be one of the three RingtoneManager types, as soundTypeLabel
     * throws for any other value.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                // Don't allow users to set live streams.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, soundTypeLabel(type)),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                Intent i = new Intent(this, SetRingtoneService.class);
                i.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
                i.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                i.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);
                startService(i);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Both buttons share buttonHandler, which tells them apart by its which argument; a back press
     * or an outside tap goes to cancelHandler instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener buttonHandler,
            DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonHandler)
                .setNegativeButton(android.R.string.cancel, buttonHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Can be called from any thread. The lookup task and pending item are dropped at once, and the
     * rest runs on the main thread through handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first, so only the info dialog remains.
                    removeDialog(DIALOG_AUDIO_GET_INFO);

                    String shoutcast = "";
                    // A null info or the TrackInfo2.empty() value gives just the item title and no
                    // stream section. Otherwise a non-empty song title goes under the item title
                    // after two line breaks: item title T and song S give T, a blank line, then S.
                    if (info != null && info != TrackInfo2.empty()) {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? item.title + eol + eol + info.getSongTitle()
                                : item.title;
                        // Stream section, one entry per line: online or offline depending on
                        // whether status is non-zero, then current and unique listeners, peak,
                        // maximum and bitrate.
                        shoutcast =
                                getString(info.status != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                        + eol
                                        + getString(
                                                R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners)
                                        + eol
                                        + getString(
                                                R.string.metadata_peak_listeners, info.peakListeners)
                                        + eol
                                        + getString(
                                                R.string.metadata_max_listeners, info.maxListeners)
                                        + eol
                                        + getString(
                                                R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new dialog starts at the top; onPrepareDialog scrolls to this offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio604107.this.showDialog(DIALOG_AUDIO_TRACK_INFO);
                    Audio604107.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the muted secondary color, while SHUFFLE tints the icon
     * already shown in the accent color. A missing button leaves nothing to do.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int color;
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Turning shuffle on reorders the local list. The service's list is reshuffled only when it no
     * longer has the local order, so the two stay in step when they already match. The mode is
     * committed under PLAYLIST_MODE, which currentShuffleMode reads first.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the muted color, ONE_TRACK the repeat-one icon in the
     * accent color, and ALL_TRACKS the plain repeat icon in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv == null) {
            return;
        }
        int color;
        switch (mode) {
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Service, local playlist, icon and the REPEAT_MODE preference are all set, so the mode holds
     * whether or not the service is bound; a null or empty message skips the toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * primaryColor -1 asks for the accent to come from the toolbar theme's contrast color; if that
     * theme attribute resolves to 0, accentColor keeps its previous value. secondaryColor starts
     * equal to the accent and is muted against the toolbar theme color when that theme exists.
     * Play, pause, prev, next, title and times take the accent, and the shuffle and repeat
     * indicators take the secondary color.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int theme =
                    ThemeUtils.resolveResourceId(
                            this,
                            R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor =
                        ThemeUtils.contrastColor(
                                ThemeUtils.themeColor(
                                        this,
                                        theme));
                accentColor = primaryColor;
            }
        }
        else {
            this.accentColor = primaryColor;
        }

        secondaryColor = accentColor;
        int theme =
                ThemeUtils.resolveResourceId(
                        this,
                        R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor =
                    ThemeUtils.getMutedColor(
                            ThemeUtils.themeColor(
                                    this,
                                    theme), accentColor);
        }

        // Apply the theme color to the player controls and indicators.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * First step of a sound request when the app may not change system settings: the choice is
     * stored, then a confirm dialog offers the system screen. Its result comes back to
     * onActivityResult with WRITE_SETTINGS_REQUEST_CODE, which goes on with the stored values;
     * declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {

        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings screen for this app only.
                                intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step. With WRITE_EXTERNAL_STORAGE granted, the sound is set at once. Otherwise the
     * permission is requested, after a rationale dialog when the system asks for one. The request
     * code is the group id itself: GROUP_SET_AS_SOUND_ALARM is 3, and onRequestPermissionsResult
     * maps 3 back to TYPE_ALARM.
     */
    private void requestStoragePermissionThenSet(int type, int trackIndex) {

        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale after an earlier refusal that did not choose never
            // to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingRingtoneType, which holds
                                        // type from the call that opened this dialog.
                                        ActivityCompat.requestPermissions(
                                                Audio604107.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Group ids map to RingtoneManager types; any other value sets nothing.
        switch (type) {
            case GROUP_SET_AS_SOUND_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case GROUP_SET_AS_SOUND_NOTIFICATION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case GROUP_SET_AS_SOUND_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The request is finished here, so the pending pair goes back to -1.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected final void applyColors(int primaryColor, int secondaryColor) {
        // primaryColor -1 leaves the controls' background as it is; secondaryColor is passed on as
        // the accent, where -1 again means the theme's own color.
        if (primaryColor != -1) {
            backgroundColor = primaryColor;
            LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Every entry uses its action as group id and the row position as item id, and
        // onContextItemSelected reads both back. Rows outside the playlist get no entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(
                        GROUP_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on a device with a phone radio, the same condition
            // under which setAsSound refuses a ringtone.
            if (showRingtoneOption && isCellularDevice()) {
                contextMenu.add(
                        GROUP_SET_AS_SOUND_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                contextMenu.add(
                        GROUP_SET_AS_SOUND_NOTIFICATION,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                contextMenu.add(
                        GROUP_SET_AS_SOUND_ALARM,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (showContextShare) {
                contextMenu.add(
                        GROUP_SHARE_LISTENING_TO,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604107_activity_title);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices are ignored; any other starts the track and logs a Play event.
        if (index < 0) return;
        playTrack(index);
        buildEventName();
        getString(R.string.Audio604107_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604107");
    }

    /**
     * True for a non-null url that differs from lastBadHtml; onPrepareDialog uses it to choose
     * between fetching stream info and showing the dialog with empty info.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected final boolean checkAccess() {
        return
                accessPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * On connect the service object comes from the binder's reference. selectFile picks the shared
     * cache file before mergeCache is called with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio604107_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingPlaylistLoader = null;
        }
    };

    /**
     * Each tick toggles the current-time label. Starting from blinkVisible false, the first tick
     * hides the label, the second shows it, and so on.
     */
    private BlinkTimer blinkController = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * On connect the controls are redrawn, then the service's list and the local list are
     * reconciled. An empty service list gets the local one, while a service already on the same
     * list keeps its copy, which becomes the local list and the adapter's. A requested auto-play
     * then starts, with autoPlayTrack taking precedence over autoPlayPending.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updateControls();

            if (audioService != null) {
                // If this playlist is running and is paused, make the status display blink.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // Add the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(newPlaylist)) {
                    // The service's copy of the same playlist replaces the local one.
                    playlist = newPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
                    if (a != null) {
                        a.setPlaylist(newPlaylist);
                    }
                }

                // Auto-play here needs a local playlist; without one the request waits for
                // refreshList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // These save/load play modes and have to be handled even if the service
            // isn't running.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Polls the service once a second and reposts itself only while it plays, so pausing or
     * stopping ends the loop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The seek bar is looked up again on each call. With the service on this playlist the bar is
     * enabled and, once the track is prepared, its max becomes the duration and the labels show
     * position and duration, where -1 shows 0:00. Otherwise every control returns to the no-track
     * state and the list is redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when none is known yet or it
                    // reads no_track, so an error or blanked title stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only on this playlist; setProgress calls from
                // code also reach this listener, but with fromUser false.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setTimeCurrent(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // The button choice follows the service: pause while it plays, play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter r = recyclerView.getAdapter();
                if (r != null) {
                    r.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mode preferences live in one named file, apart from the getPreferences file that holds the
     * list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev528355.app507036.AudioActivity", MODE_PRIVATE);
    }

    /**
     * SEQUENTIAL when nothing is stored. The stored string must be a ShuffleMode name, because
     * valueOf throws otherwise; applyShuffleMode writes it with mode.name().
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        return prefs == null
            ? null
            : Playlist.ShuffleMode.valueOf(
                  prefs.getString("PLAYLIST_MODE",
                                  Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * OFF when nothing is stored; values come from applyRepeatMode through mode.name().
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        return prefs == null
            ? null
            : Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name()));
    }

    /**
     * The saved preference wins. The playlist, then the service, then SEQUENTIAL are used only
     * when preferences are unavailable.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as for shuffle, with OFF as the last fallback.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int dflt = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(dflt);
            }
        }
    }

    /**
     * The first fully visible row is saved, or 0 when none is fully visible and the manager
     * returns -1. The playlist's player state and current index are saved with it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int start = 0;
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex != -1) {
                start = topIndex;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", start);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Moves the local cursor first, then needs both an adapter row and a bound service. The whole
     * playlist goes to the service before the play intent carries the index. trackTitleView is
     * cleared so the next title update looks it up again. If the service is not yet bound, the
     * same intent binds it and the controls update on connection.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (a != null) {
            item = a.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent service = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            service.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);

            startService(service);
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(service, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * True only when a service and a local list exist and isSamePlaylist matches them; most
     * control paths check it before acting on the service.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Maps a RingtoneManager type to its label string; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeLabel(int type) {
        int labelId = -1;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return
                "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from the resource arrays through Audio604107_PlaylistManager. An expander
     * holding name, source, current modes and owner class goes into the manager's static slot, and
     * the intent passes the array ids, the save file and a save-after-expanding flag. The result
     * comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and both stop the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent i = new Intent(
                "com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio604107_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio604107/playlist_124";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio604107_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio604107_track_files);
        i.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio604107_track_titles);
        i.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio604107_track_descriptions);
        i.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio604107_track_types);
        i.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                "Audio604107_playlist.json");
        i.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * Hands newList to the service unless the service is on a different list; Playlist.sync runs
     * first. When the service's list differs from the local one but is the same list as newList,
     * its playing track is carried over so playback keeps its place.
     */
    private void adoptPlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newList)) {
                        return;
                    }
                    // Carry the currently playing track over to the new list.
                    int index = current.getCurrentIndex();
                    // The old index is kept only while, in newList, it points at the service's
                    // current item. Otherwise that item is looked up in newList, first as an item
                    // and then by uri. The result is -1 when the service has no current item or
                    // the track is gone.
                    if (index == -1
                            || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) {
                                index = newList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index moves newList's cursor; otherwise the cursor stays where
                    // it was.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    /**
     * Creates the adapter on the first call and otherwise points it at the current list, then
     * applies the saved scroll position. Auto-play runs only if the service is stopped, or paused
     * on another list, so a list paused here is not restarted. autoPlayTrack is cleared whether or
     * not it played.
     */
    private void refreshList() {
        RecyclerView r = recyclerView;
        if (r == null) {
            return;
        }
        if (r.getAdapter() == null) {
            r.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio604107));
        } else {
            PlaylistAdapter a = (PlaylistAdapter)r.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null &&
            audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }

            }
            autoPlayPending = false;
        }
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; read-only or missing storage
     * gives false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before VERSION_CODES.M, write-settings access is not a runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isCellularDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On return from the settings screen, canWriteSettings is checked instead of resultCode,
        // and the stored request goes on to the storage step only when both pending values are
        // set.
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {

                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {

                        requestStoragePermissionThenSet(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        Intent service = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        service.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        service.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        startService(service);

                        buildEventName();
                        getString(R.string.Audio604107_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio604107");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent service = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(service);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent service = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(service);
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent service;
                        service = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(service);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter r = recyclerView.getAdapter();
                        if (r != null) {
                            r.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent service;
                        service = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(service);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter r = recyclerView.getAdapter();
                        if (r != null) {
                            r.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        applyShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        applyShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each press advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                    // toast for the new mode.
                    switch (currentRepeatMode()) {
                        case OFF:
                            applyRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            applyRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            applyRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Group id selects the action and item id is the list position; an id of -1 goes to super.
        // Branches that fall back to a service intent set intent, which is started once after the
        // switch, and play actions log a single event at the end.
        int listIndex = item.getItemId();
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        boolean sendPlayEvent = false;
        switch (item.getGroupId()) {
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_AUDIO_GET_INFO);
                    }
                }
                break;

            case GROUP_SET_AS_SOUND_RINGTONE:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {

                        requestStoragePermissionThenSet(GROUP_SET_AS_SOUND_RINGTONE, listIndex);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_AS_SOUND_RINGTONE, listIndex);
                    }
                }
                break;

            case GROUP_SET_AS_SOUND_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {

                        requestStoragePermissionThenSet(GROUP_SET_AS_SOUND_NOTIFICATION, listIndex);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_AS_SOUND_NOTIFICATION, listIndex);
                    }
                }
                break;

            case GROUP_SET_AS_SOUND_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {

                        requestStoragePermissionThenSet(GROUP_SET_AS_SOUND_ALARM, listIndex);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_AS_SOUND_ALARM, listIndex);
                    }
                }
                break;

            case GROUP_SHARE_LISTENING_TO:
                if (showContextShare) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(listIndex);
                        if (shareItem != null) {
                            String listeningTo = buildTrackLabel(shareItem);
                            // An empty label falls back to the generic label for
                            // currentTrackIndex.
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(
                                        R.string.listening_to,
                                        TrackLabels.getLabel(this, currentTrackIndex));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;

            case GROUP_QUEUE_DOWNLOAD: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(listIndex);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                    // Live streams are not cached.
                    break;
                }

                // Both PendingIntents get fresh request codes from IdGenerator.next, because
                // PendingIntent matching ignores extras and equal codes would hand back an
                // existing one.
                int cookie = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;
                Intent pi = new Intent(
                        "com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
                pi.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", listIndex);
                pi.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    pi.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                pi.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio604107_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    pi.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                }
                // The play intent also carries a PendingIntent built by createLoadIntent for the
                // saved playlist file.
                Intent playlistIntent =
                        Audio604107_PlaylistManager
                                .createLoadIntent(
                                        this,
                                        "Audio604107_playlist.json");
                pi.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                PendingIntent playIntent = PendingIntent.getService(this, cookie, pi, 0);
                if (playIntent != null) {
                    // With the cache service bound the download starts directly with the play
                    // intent; otherwise a DOWNLOAD intent carrying autoplay and that intent is
                    // started after the switch.
                    if (audioCacheService != null) {
                        audioCacheService.download(
                                audioItem.uri, false, true, playIntent);
                    } else {
                        intent =
                            new Intent(
                                    "com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                        intent.putExtra(
                                "com.mivorio.dev528355.app507036.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra(
                                "com.mivorio.dev528355.app507036.extra.AUTOPLAY",
                                true);
                        intent.putExtra(
                                "com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT",
                                playIntent);
                    }
                    sendPlayEvent = true;
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG)
                            .show();
                }
                break;
            }

            case GROUP_DOWNLOAD: {
                if(playlist == null) {
                    break;
                }

                AudioItem dlItem = playlist.getItem(listIndex);
                if (dlItem == null || !dlItem.isCacheable() || dlItem.type.isLiveStream()) {
                    // Live streams are not cached.
                    break;
                }

                // Same fallback as for queued downloads, but without autoplay.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(dlItem.uri);
                } else {
                    intent =
                            new Intent(
                                    "com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                    intent.putExtra(
                            "com.mivorio.dev528355.app507036.extra.FROM_URI",
                            dlItem.uri);
                    intent.putExtra(
                            "com.mivorio.dev528355.app507036.extra.AUTOPLAY",
                            false);
                }
                break;
            }

            case GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if(playlist == null || audioCacheService == null) {
                    break;
                }

                AudioItem cancelItem = playlist.getItem(listIndex);
                if (cancelItem != null) {
                    audioCacheService.cancelDownload(cancelItem.uri);
                }
                break;
            }

            case GROUP_DELETE_CACHED_COPY: {
                if (playlist == null) {
                    break;
                }
                AudioItem deleteItem = playlist.getItem(listIndex);
                if (deleteItem == null) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.deleteCacheEntry(deleteItem.uri);
                } else {
                    intent =
                        new Intent(
                                "com.mivorio.dev528355.app507036.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                    intent.putExtra(
                            "com.mivorio.dev528355.app507036.extra.FROM_URI",
                            deleteItem.uri);
                }
                break;
            }

            case GROUP_PLAY_STREAM:
            case GROUP_PLAY_MEDIA:
                playTrack(listIndex);
                sendPlayEvent = true;
                break;

            case GROUP_CLEAR_TRACK:
                // Rewinds the track, whether it is playing or only cached.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the current track of the service's list the player seeks to 0 and the
                    // saved position is reset; on any other track only the saved position is
                    // reset, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(listIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(listIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(listIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case GROUP_PAUSE_TRACK:
                // Pause and stop act only on the row that is the current track of the list the
                // service plays; the service intent is sent after the switch.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(listIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                }
                break;

            case GROUP_STOP_TRACK:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(listIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    intent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (intent != null) {
            startService(intent);
        }

        if (sendPlayEvent) {
            buildEventName();
            getString(R.string.Audio604107_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio604107");
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604107_activity_title);

        // The controls come from a ViewStub; if inflation returns nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, so the inflated root keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are wired to onClick here, after inflation, since findViewById finds them only
        // then.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // The recycler and its layout manager must exist before refreshList or restoreListPosition
        // run below.
        recyclerView =
                (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean retainingTrackInfo = false;

        // Restored values use the keys written in onSaveInstanceState; a pending lookup item also
        // counts as retained track info.
        if (savedInstanceState != null) {
            retainingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = retainingTrackInfo;
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                retainingTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        // The auto-play request is read only on a fresh start, so recreation does not play the
        // track again.
        if (i != null && savedInstanceState == null) {

            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);

            i.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request goes out and its
        // broadcast will deliver the list. playlistExpandable is computed only on a fresh start;
        // otherwise the restored value stands.
        if (Audio604107_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio604107_track_types,
                        R.array.Audio604107_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio604107_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio604107_track_types,
                    R.array.Audio604107_track_files);
            // An expandable list is loaded from its save file with a maximum age of 24 hours: 24 *
            // 60 * 60 * 1000 = 86,400,000 ms. With the info dialog shown or retained, the age
            // passed is 0.
            if (playlistExpandable) {
                needRefreshAction = true;
                long durationMillisecs = 0;
                if (!showingTrackInfo && !retainingTrackInfo) {
                    durationMillisecs = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(durationMillisecs);
            } else {
                // A fixed list is built at once from the four resource arrays with the current
                // modes and then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio604107/playlist_124";

                expander = expander.addTracks(
                        this,
                        R.array.Audio604107_track_files,
                        R.array.Audio604107_track_titles,
                        R.array.Audio604107_track_descriptions,
                        R.array.Audio604107_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // Volume keys control the music stream whether or not a service is running.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogNumber) {
        Dialog dialog;

        switch (dialogNumber) {
            case DIALOG_AUDIO_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_AUDIO_GET_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_AUDIO_GET_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogNumber);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The running lookup and the blink timer are stopped before the activity goes, and the
        // service reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (blinkController != null) {
            blinkController.stop();
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio604107_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604107");
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(mode, null);
                break;
            }

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            case R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null && title.length() > 0) &&
                         !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildTrackLabel(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo =
                            getString(
                                    R.string.listening_to,
                                    TrackLabels.getLabel(
                                            this, currentTrackIndex));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(share);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogNumber, Dialog d) {

        super.onPrepareDialog(dialogNumber, d);
        switch (dialogNumber) {
            case DIALOG_AUDIO_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    View ah = trackInfoView.findViewById(R.id.artist_heading);
                    View al = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (ah != null) {
                            ah.setVisibility(View.VISIBLE);
                        }
                        if (al != null) {
                            al.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (ah != null) {
                            ah.setVisibility(View.GONE);
                        }
                        if (al != null) {
                            al.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View ab = trackInfoView.findViewById(R.id.album_heading);
                    View al2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (ab != null) {
                            ab.setVisibility(View.VISIBLE);
                        }
                        if (al2 != null) {
                            al2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (ab != null) {
                            ab.setVisibility(View.GONE);
                        }
                        if (al2 != null) {
                            al2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yh = trackInfoView.findViewById(R.id.year_heading);
                    View yl = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yh != null) {
                            yh.setVisibility(View.VISIBLE);
                        }
                        if (yl != null) {
                            yl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yh != null) {
                            yh.setVisibility(View.GONE);
                        }
                        if (yl != null) {
                            yl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View sh = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View sl = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sh != null) {
                            sh.setVisibility(View.VISIBLE);
                        }
                        if (sl != null) {
                            sl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sh != null) {
                            sh.setVisibility(View.GONE);
                        }
                        if (sl != null) {
                            sl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View dh = trackInfoView.findViewById(R.id.description_heading);
                    View dl = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (dh != null) {
                            dh.setVisibility(View.VISIBLE);
                        }
                        if (dl != null) {
                            dl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                        } else {
                            break;
                        }

                        // The scroll is posted so it runs after the dialog's views are laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (dh != null) {
                            dh.setVisibility(View.GONE);
                        }
                        if (dl != null) {
                            dl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_AUDIO_GET_INFO: {
                // Preparing GET_INFO starts the lookup. With no pending item the progress dialog
                // is removed through a posted runnable.
                AudioItem item = pendingTrackItem;
                if (item == null) {
                    if (this.handler != null) {
                        this.handler.post(new Audio604107TrackInfoErrorRunnable(this));
                    }
                    break;
                }

                // For live streams, a uri equal to lastBadHtml shows empty info without a request,
                // and any other uri starts a StreamInfoTask.
                if (item.type.isLiveStream()) {
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(
                                item, TrackInfo2.empty());
                    } else {
                        this.pendingTrackItem = item;
                        AudioItemListener callback = new AudioItemListener(this, item);
                        StreamInfoTask downloader = new StreamInfoTask(callback);
                        this.trackInfoTask = downloader;
                        downloader.execute(new String[] {item.uri});
                    }
                } else {
                    this.pendingTrackItem = item;
                    com.mivorio.dev528355.app507036.AudioInfoLoadedCallback callback = new com.mivorio.dev528355.app507036.AudioInfoLoadedCallback(this, item);
                    // Assets open a file descriptor under the playlist folder for AssetInfoTask,
                    // and if opening fails the lookup is cleared and the dialog shows the item's
                    // own data. Other items go to FileInfoTask by uri.
                    if (item.isAsset()) {
                        AssetInfoTask taskA =
                                new AssetInfoTask(callback);
                        trackInfoTask = taskA;
                        try {
                            // Prefix the playlist folder, if any.
                            String uri = item.uri;
                            String path = playlist != null ? playlist.folder : null;
                            // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A null
                            // or empty folder uses the uri as is, as does a missing playlist.
                            String assetPath = path != null && !"".equals(path) ? path + "/" + uri : uri;
                            taskA.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(
                                        new com.mivorio.dev528355.app507036.AudioInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask metaTask = new FileInfoTask(callback);
                        trackInfoTask = metaTask;
                        metaTask.execute(new String[] {item.uri});
                    }
                }
                break;
            }
            default:
                // Do nothing.
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi;
        SubMenu sm;
        MenuItem mi2;
        mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            sm = mi.getSubMenu();
            if (sm != null) {
                int modeId = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                mi2 = sm.findItem(modeId);
                if (mi2 != null) {
                    mi2.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            sm = mi.getSubMenu();
            if (sm != null) {
                int modeId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    default:
                    case OFF:
                        break;
                }
                mi2 = sm.findItem(modeId);
                if (mi2 != null) {
                    mi2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        switch (requestCode) {
            case GROUP_SET_AS_SOUND_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(
                            pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_SET_AS_SOUND_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(
                            pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_SET_AS_SOUND_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status =
                    Audio604107_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is retained across a configuration change; onPause clears the
        // mark.
        Object savedState;
        retainingInstance = true;
        savedState = super.onRetainCustomNonConfigurationInstance();
        return savedState;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);

            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                        audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, intentFilter);
            }
        }

        // Controls are drawn now from whatever is bound; the connection callback draws them again
        // once the service arrives.
        updateControls();
    }

    /**
     * Results come back as manager broadcasts handled by PlaylistManagerReceiver;
     * PLAYLIST_NOT_LOADED there leads on to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent =
                new Intent(
                        "com.mivorio.dev528355.app507036.Audio604107.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio604107_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                "Audio604107_playlist.json");
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Puts album, artist and year in brackets after the title, in that order and skipping empty
     * parts, then appends the uri for remote items; without a title the uri alone is used.
     * Example: title Song, album Live, no artist, year 1999, local item gives Song (Live, 1999).
     * The result is always wrapped in the listening_to string, even when empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean utilizingAlbum = album != null && album.length() > 0;
                boolean utilizingArtist = artist != null && artist.length() > 0;
                boolean utilizingYear = year != null && year.length() > 0;

                if (utilizingAlbum || utilizingArtist || utilizingYear) {
                    trackLabel = title + " (";
                    if (utilizingAlbum) {
                        trackLabel += album;
                        if (utilizingArtist) {
                            trackLabel += ", " + artist;
                        }
                        if (utilizingYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (utilizingArtist) {
                        trackLabel += artist;
                        if (utilizingYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (utilizingYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                } else {
                    trackLabel = title;
                }

                if (item.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }

        trackLabel = getString(R.string.listening_to, trackLabel);

        return trackLabel;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio604107_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called by the track-info callbacks once the lookup has ended: the finished task is dropped so
     * cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(DIALOG_AUDIO_TRACK_INFO);
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }
}
