/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with downloads handled by a bound AudioCacheService. onCreate either builds the
 * playlist from resource arrays or asks Audio604112_PlaylistManager to load or expand it. onStart
 * binds both services and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters them in the reverse role. The receivers and onServiceConnected keep the seek bar,
 * time labels, title and play/pause buttons in step with the service, but only while the service's
 * playlist is the same as this screen's `playlist`. Long-press menus start caching, ringtone
 * assignment behind a write-settings then storage permission chain, sharing, and a track-info
 * lookup shown through managed dialogs.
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

public class Audio604112 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Ids for the managed dialogs. showDialog with one of them reaches onCreateDialog once per
     * cached dialog, and onPrepareDialog on every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Permission request codes, also kept in pendingRequestType. They let
     * onRequestPermissionsResult and requestStoragePermissionForRingtone map a granted request to
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int PERMISSION_REQUEST_CONTEXTMENU_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CONTEXTMENU_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_CONTEXTMENU_ALARM_SOUND = 3;

    /**
     * Context-menu group ids. Each menu item's id is the track's playlist position, so
     * onContextItemSelected switches on the group and uses the id as the index.
     * onCreateItemContextMenu here adds only the track-info, ringtone, notification, alarm and
     * share groups.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_OFFLINE = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_CACHE = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_AUTOPLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_GROUP_REMOVE_CACHE = 19;

    /**
     * One static policy object shared by every instance. checkAccess asks it with the key "none".
     */
    private static MivorioActivity.AccessPolicy accessChecker = new MivorioActivity.AccessPolicy();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Passed to TrackLabels.getLabel as a fallback when no share text can be built from a track.
     * -1 is its starting value.
     */
    int selectedIndex = -1;

    /**
     * Local broadcast bus for the three receivers registered in onStart and removed in onStop.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    private static boolean shouldAutoPlay = true;

    /**
     * This screen's own playlist. isPlayingPlaylist compares it with the service's playlist to
     * decide whether service broadcasts and controls apply here. The playlist manager receiver
     * replaces it when a load or expansion finishes.
     */
    private Playlist playlist;
    /**
     * Re-found by id in refreshPlayerUi and nulled in onStop, so callers null-check it.
     */
    private SeekBar progressBar;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TrackInfoLoader pendingAd;
    /**
     * The refresh action item, or null when the menu isn't created yet or refresh isn't needed.
     * updateRefreshAction expands it immediately or defers that through refreshInProgress.
     */
    private MenuItem refreshItem;
    private int musicControlsColor;

    /**
     * Root of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it from the
     * trackInfo* fields below, which onSaveInstanceState stores and onCreate restores so the
     * dialog survives recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is set before showDialog(DIALOG_PROGRESS) because
     * onPrepareDialog reads it to start the lookup. It is cleared when the lookup ends or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. Cancelling the progress dialog and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewStatusHtml with a live stream's uri. A match lets onPrepareDialog skip the
     * network lookup. Saved and restored under the key "LastBad7Html".
     */
    volatile String lastStatusHtml;
    /**
     * True while the info dialog should be visible. The dialog's OK and cancel handlers reset it,
     * and onCreate uses it to choose the playlist max age.
     */
    boolean showingTrackInfo;

    /**
     * Set when playback of track 0 should start once both the playlist and the service exist.
     * onServiceConnected and refreshPlaylistView consume it and reset it to false.
     */
    private boolean autoPlayPending;
    /**
     * The ringtone request waiting on a permission, as one of the PERMISSION_REQUEST_* codes plus
     * a track index. -1 in either field means nothing is pending, and every dialog outcome and
     * permission result resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private boolean retainedInstance;

    /**
     * True when the playlist comes from Audio604112_PlaylistManager rather than being built
     * directly. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    private PlayerType playerMode = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Set when a refresh started before the menu existed. onCreateOptionsMenu then calls
     * updateRefreshAction to show the progress action.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item. Saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Last text passed to setTrackTitleText, kept even when no view exists. Several handlers
     * compare it with the no_track string so they don't overwrite a real title.
     */
    private String currentStatusText;

    /**
     * Tints for enabled and secondary controls. applyThemeColors overwrites both from the toolbar
     * theme or a supplied foreground colour.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound is set by onServiceConnected. serviceBinding marks a bind in flight. onStart
     * binds only when both are false, so a second onStart doesn't stack another binding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gates for the context-menu entries and the share action. All start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-time blink, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is read only on a
     * fresh create so recreation doesn't replay it, and it is consumed by whichever of
     * onServiceConnected or refreshPlaylistView sees both playlist and service first.
     */
    private int requestedAutoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles playlists, starts any pending autoplay
     * and syncs the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder exposes the service through serviceReference. The result is null-checked
            // below before the service is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs first so the controls reflect the service's state before playlists are swapped.
            refreshPlayerUi();

            // A service already paused on this playlist makes the current-time label blink, the
            // same as a Paused broadcast does.
            if (audioService != null && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                    blinker.start();
            }

            // Three cases. A service without tracks receives this playlist. A service holding the
            // same playlist hands its own instance back, so index and state come from the service
            // and the adapter shows them. A service playing another playlist is left alone.
            if (playlist != null && audioService != null) {
                final Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(newPlaylist);
                }
                // An explicit track index wins over autoPlayPending. Both are cleared so autoplay
                // happens once per request.
                if (requestedAutoPlayTrack >= 0) {
                    playTrack(requestedAutoPlayTrack);
                    requestedAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Sync shuffle/repeat icons with the current modes
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes. audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * Connection to AudioCacheService. cacheBound lets onStart bind once and onStop unbind only
     * what was bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The file is selected before merging the screen-specific cache file into it, so the
            // merge lands in the selected store.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio604112_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            pendingAd = null;
        }
    };

    /**
     * Reconciles cache entries for every playlist track with the files on disk and, when the
     * player is bound, with playback state. `activity` must be assigned before execute because
     * doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio604112 activity;

        @Override
        protected final Boolean doInBackground(final Object[] params) {
            if (activity.playlist == null || activity.audioCacheService == null)
                return Boolean.FALSE;

            // Both settings are read once per run. With the cache disabled every existence check
            // below fails, so downloaded entries get cleared.
            final boolean cacheEnabled = CacheSettings.isCacheEnabled();
            final boolean downloadQueueEnabled = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                // Capture these once before the loop
                final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                final AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                boolean dirty = false;

                final int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    // Checked at the top of each iteration so onStop's cancel(true) ends the walk
                    // between items.
                    if (isCancelled())
                        break;

                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    final String fromUri = item.uri;
                    final boolean isCurrentTrack = item.isSameAs(currentTrack);

                    if (activity.audioCacheService.isTracked(fromUri)) {
                        final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                        // An entry flagged downloaded keeps the flag only if caching is on, it has
                        // a file name and that file exists. For example, a deleted file or cache
                        // disabled turns the flag off and marks the run dirty.
                        if (cacheItem.downloaded) {
                            boolean assetExists = cacheEnabled && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!assetExists) {
                                activity.audioCacheService.setDownloaded(fromUri, false);
                                dirty = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean cachedFileExists = cacheEnabled && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (cachedFileExists)
                                activity.audioCacheService.setDownloaded(fromUri, true);
                            else
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);

                            dirty = true;
                        }

                        // Start any queued downloads
                        final CacheItem.CacheState status = cacheItem.state;
                        // Queued entries start downloading only with auto-download enabled, and
                        // only for cacheable, non-live items.
                        if (downloadQueueEnabled && status == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream())
                                activity.audioCacheService.startDownload(item.uri);
                        }
                        else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                            if (!isCurrentPlaylist || !isCurrentTrack) {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }
                    }

                    // Reflect current playback state for the current track in the cache
                    if (isCurrentPlaylist && isCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                            activity.audioCacheService.setStatus(fromUri,
                                    activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                            dirty = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                            dirty = true;
                        }
                    }
                }

                return dirty;
            }

            // No-service path
            boolean dirty = false;
            final int count = activity.playlist.size();
            for (int i = 0; i < count; i++) {
                if (isCancelled())
                    break;

                final AudioItem item = activity.playlist.getItem(i);
                if (item == null)
                    continue;

                final String fromUri = item.uri;
                if (!activity.audioCacheService.isTracked(fromUri))
                    continue;

                final CacheItem entry = activity.audioCacheService.getCacheItem(fromUri);
                if (entry.downloaded) {
                    boolean assetExists = cacheEnabled && activity.audioCacheService != null &&
                            entry.fileName != null && entry.fileName.length() > 0 &&
                            new File(activity.audioCacheService.getFilePath(entry.fileName)).exists();
                    if (!assetExists) {
                        activity.audioCacheService.setDownloaded(fromUri, false);
                        dirty = true;
                    }
                }
                else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean cachedFileExists = cacheEnabled && activity.audioCacheService != null &&
                            entry.fileName != null && entry.fileName.length() > 0 &&
                            new File(activity.audioCacheService.getFilePath(entry.fileName)).exists();
                    if (cachedFileExists)
                        activity.audioCacheService.setDownloaded(fromUri, true);
                    else
                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);

                    dirty = true;
                }
            }
            return dirty;
        }

        @Override
        protected final void onPostExecute(final Boolean dirty) {
            if (isCancelled())
                return;

            if (dirty && activity.recyclerView != null) {
                final RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to Audio604112_PlaylistManager broadcasts. It adopts a loaded or expanded playlist,
     * falls back to expanding when nothing could be loaded, and stops the refresh progress on
     * expansion end or error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev528355.app507036.Audio604112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before `playlist` is replaced. It is true when the service holds no
                // playlist or holds the one this screen had.
                final boolean playing = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Captured before the swap so the new playlist carries the current modes. The
                // getters' fallbacks read `playlist`.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist p = Audio604112_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Gives the service the new instance while keeping its current track selected.
                    // See syncServicePlaylist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded playlist back to Audio604112_playlist.json.
                    savePlaylistFile();

                    // Repeats the handoff for the case where the service held this screen's
                    // playlist or none at all.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayerUi();

                    // Blink the time display while paused
                    if (audioService != null && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev528355.app507036.Audio604112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found nothing usable falls back to building the playlist from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev528355.app507036.Audio604112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playing = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist p = Audio604112_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the refresh progress stops either
                // way.
                clearRefreshAction();
            }
            else if ("com.mivorio.dev528355.app507036.Audio604112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev528355.app507036.Audio604112.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String strStatus = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name PlaylistStatus
                    // doesn't define. Only ERROR_EXPANDING changes anything here.
                    final PlaylistStatus status = PlaylistStatus.valueOf(strStatus);

                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        clearRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies service broadcasts to the controls. Every broadcast is ignored while another
     * playlist is playing, so another screen's playback doesn't drive this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action))
            {
                final String statusName = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing, so
                // senders must include it.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusName);

                switch (state)
                {
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetCurrentTimeBlink();
                        break;

                    // A track being prepared shows its title and a pause button, and resets the
                    // bar and time to 0:00 until playback reports a position.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetCurrentTimeBlink();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Paused hides the pause button and starts the current-time blink. Playing,
                    // Preparing and Stopped stop the blink through resetCurrentTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    case Stopped:
                        // The bar is looked up again because onStop nulls the cached reference.
                        if (progressBar == null)
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetCurrentTimeBlink();
                        // A title already showing no_track is kept. Any other title is blanked
                        // once playback stops.
                        if (currentStatusText == null || currentStatusText.equals(getString(R.string.no_track)))
                            ;
                        else
                            setTrackTitleText("");

                        break;

                    default:
                        break;
                }

                // Row icons depend on playback state, so every state change redraws the list.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null) {
                    // The position is in the same units as the bar's max, which refreshPlayerUi
                    // sets from getDuration, and is formatted as text with TimeFormatter.
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. While stopped, a new text is blanked
                // unless no_track is showing, the same rule as the Stopped branch above.
                if (status == null || status.length() == 0)
                    status = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (currentStatusText == null || currentStatusText.equals(getString(R.string.no_track)))
                        ;
                    else
                        status = "";
                }
                setTrackTitleText(status);
            }
            else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action))
            {
                // Errors replace the title text. A broadcast without a message is ignored.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Shows refresh progress by expanding the action view. Without a menu item yet,
     * refreshInProgress records the request for onCreateOptionsMenu.
     */
    private void updateRefreshAction()
    {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    private void clearRefreshAction()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshInProgress = false;
    }

    /**
     * Rebuilds the whole control strip. The bar is enabled only while the service plays this
     * playlist; otherwise everything resets to 0:00 and no_track. It is called on start, connect,
     * playlist load and each new track.
     */
    private void refreshPlayerUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                progressBar.setEnabled(true);
                // Before preparation there is no duration, so only the bar is zeroed and the time
                // labels keep their text.
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());

                    // The service's title replaces the current one only when no title view is
                    // cached or no_track is showing. playTrack nulls trackTitleView so a newly
                    // started track always gets its title here.
                    if (trackTitleView == null || currentStatusText == null || currentStatusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());

                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position is known, shown as 0:00. The duration
                    // uses the same -1 rule for the total label.
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    currentPosition = audioService.getDuration();
                    setTotalTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

                    // Starts the once-a-second progress loop only while playing. progressUpdater
                    // keeps re-posting itself until playback stops.
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000L);
                } else {
                    progressBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is the service's. Updates
                // from broadcasts arrive with fromUser false and don't echo back as seeks.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(seekPosition);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying() ? true : false);
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                resetCurrentTimeBlink();
                // With nothing of this playlist playing, the list is redrawn so no row keeps a
                // playing indicator.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static current-playlist slot before the
     * SAVE intent starts, so the save works on this instance.
     */
    private void savePlaylistFile()
    {
        final Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604112.PlaylistManager.action.SAVE", null, this, Audio604112_PlaylistManager.class);
        final String filename = "Audio604112_playlist.json";
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);

        Audio604112_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and forces the label visible, since a stop mid-blink could otherwise leave
     * it hidden.
     */
    private void resetCurrentTimeBlink()
    {
        if (blinker == null || currentTimeView == null)
            return;

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds "title (artist, album, year)" using only the parts present, with the uri appended for
     * remote items, and wraps the result in the listening_to string. For title "Song", artist "A",
     * no album and year "1999" the inner text is "Song (A, 1999)". An item without a title uses
     * its uri, or "" when that is empty too.
     */
    private String describeNowPlaying(final AudioItem item)
    {
        final String title;
        if (item != null) {
            if (item.title == null || item.title.length() == 0) {
                if (item.uri == null || item.uri.length() == 0)
                    title = "";
                else
                    title = item.uri;
            }
            else {
                final String nowPlaying = item.title;

                final boolean artistAvailable = (item.artist != null && item.artist.length() > 0);
                final boolean albumAvailable = (item.album != null && item.album.length() > 0);
                final boolean yearAvailable = (item.year != null && item.year.length() > 0);

                String message;
                if (artistAvailable || albumAvailable || yearAvailable) {
                    message = nowPlaying + " (";

                    if (artistAvailable) {
                        message += item.artist;
                        if (albumAvailable)
                            message += ", " + item.album;
                        if (yearAvailable)
                            message += ", " + item.year;
                    }
                    else if (albumAvailable) {
                        message += item.album;
                        if (yearAvailable)
                            message += ", " + item.year;
                    }
                    else if (yearAvailable) {
                        message += item.year;
                    }

                    message += ')';
                }
                else {
                    message = nowPlaying;
                }

                if (item.isRemote())
                    message += (message.length() > 0 ? " " : "") + item.uri;

                title = message;
            }
        }
        else {
            title = "";
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Asks the playlist manager to read Audio604112_playlist.json, passing the caller's maximum
     * age in milliseconds. The outcome arrives as a PlaylistManagerReceiver broadcast.
     */
    private void loadPlaylistFile(final long maxAgeMillisecs)
    {
        final Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604112.PlaylistManager.action.LOAD", null, this, Audio604112_PlaylistManager.class);
        final String filename = "Audio604112_playlist.json";
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track position. -1 means the item isn't one of this screen's
        // track entries, so super handles it.
        final int i = item.getItemId();
        if (i == -1)
            return super.onContextItemSelected(item);

        int handled = -1;
        Intent intent;
        int nextRequestCode;
        switch (item.getGroupId()) {
            // Download-then-play: a PendingIntent that plays track i on AudioService is given to
            // the cache service, directly when bound or through a DOWNLOAD intent when not.
            // Separate IdGenerator request codes keep this PendingIntent and the nested load
            // PendingIntent from matching earlier ones, because PendingIntents with the same
            // request code and equal intents are reused.
            case CONTEXT_MENU_GROUP_CACHE:
                if (playlist != null)
                {
                    final AudioItem playItem = playlist.getItem(i);
                    if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream())
                    {
                        nextRequestCode = IdGenerator.next();

                        final Playlist pl = playlist;
                        final String trackTitle = playItem.title;

                        final Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", i);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (pl != null)
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", pl.id);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio604112_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", trackTitle);

                        // The play request also carries a PendingIntent that reloads the saved
                        // playlist file. The playlist id and manager prefix travel with it as
                        // extras.
                        final Intent loadIntent = Audio604112_PlaylistManager.createLoadIntent(this, "Audio604112_playlist.json");
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent pendingIntent = PendingIntent.getService(this, nextRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null)
                                audioCacheService.download(playItem.uri, false, true, pendingIntent);
                            else {
                                intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", playItem.uri);
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            buildEventName();
                            getString(R.string.Audio604112_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604112");
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Download for offline use without autoplay. The DOWNLOAD intent fallback sets
            // AUTOPLAY false and has no play intent.
            case CONTEXT_MENU_GROUP_CACHE_OFFLINE:
                if (playlist != null)
                {
                    final AudioItem playItem = playlist.getItem(i);
                    if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.startDownload(playItem.uri);
                        else
                        {
                            intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", playItem.uri);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service. With it unbound this choice does nothing.
            case CONTEXT_MENU_GROUP_CANCEL_CACHE:
                if (playlist != null && audioCacheService != null)
                {
                    final AudioItem playItem = playlist.getItem(i);
                    if (playItem != null)
                        audioCacheService.cancelDownload(playItem.uri);
                }
                break;

            // Deletes the cached copy directly when bound, or through a DELETE intent to the cache
            // service otherwise.
            case CONTEXT_MENU_GROUP_REMOVE_CACHE:
                if (playlist != null)
                {
                    final AudioItem playItem = playlist.getItem(i);
                    if (playItem != null)
                    {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", playItem.uri);
                            startService(intent);
                        }
                        else
                            audioCacheService.deleteCacheEntry(playItem.uri);
                    }
                }
                break;

            // Setting a system sound first needs write-settings access, which canWriteSettings
            // reports as granted below Android M. Then requestStoragePermissionForRingtone checks
            // storage access before setAsRingtone runs. The same chain serves the notification and
            // alarm groups below.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (!ringtoneMenuEnabled)
                    break;

                if (canWriteSettings())
                    requestStoragePermissionForRingtone(PERMISSION_REQUEST_CONTEXTMENU_RINGTONE, i);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_CONTEXTMENU_RINGTONE, i);
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (!notificationMenuEnabled)
                    break;

                if (canWriteSettings())
                    requestStoragePermissionForRingtone(PERMISSION_REQUEST_CONTEXTMENU_NOTIFICATION, i);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_CONTEXTMENU_NOTIFICATION, i);
                break;

            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (!alarmMenuEnabled)
                    break;

                if (canWriteSettings())
                    requestStoragePermissionForRingtone(PERMISSION_REQUEST_CONTEXTMENU_ALARM_SOUND, i);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_CONTEXTMENU_ALARM_SOUND, i);
                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if (!shareMenuEnabled)
                    break;

                // The share sheet opens only when an item produced a subject. Otherwise a toast
                // explains the missing playlist or item.
                intent = null;
                if (playlist != null)
                {
                    final AudioItem playItem = playlist.getItem(i);
                    if (playItem != null) {
                        String subject = describeNowPlaying(playItem);
                        if (subject.length() == 0)
                            subject = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));

                        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                        intent = sendIntent;
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (intent != null)
                    startActivity(intent);
                break;

            // Both groups start track i on the service through playTrack.
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_AUTOPLAY:
                playTrack(i);
                buildEventName();
                getString(R.string.Audio604112_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604112");
                break;

            // Pause applies only when the pressed row is the current track of the service's
            // playlist. Retries and auto-resume are turned off first so the pause holds.
            case CONTEXT_MENU_GROUP_PAUSE_TRACK:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                    {
                        audioService.retryCount = 0;

                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_STOP_TRACK:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Resets the saved position. The current track also seeks to 0, while any other track
            // only has its stored cache position zeroed. handled becomes 1 only when something
            // changed, and only then is the list redrawn.
            case CONTEXT_MENU_GROUP_RESET_TRACK:
                handled = 0;
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setPosition(playlist.getUri(i), 0);
                        handled = 1;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(playlist.getUri(i), 0);
                        handled = 1;
                    }


                    if (handled != 0)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // The item is stored before showing the progress dialog because onPrepareDialog reads
            // pendingItem to start the lookup.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    final AudioItem playItem = playlist.getItem(i);
                    if (playItem != null)
                    {
                        pendingItem = playItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its preconditions skipped the action.
        return true;
    }

    @Override
    protected final void applyColors(final int controlsColor, final int foregroundColor) {
        if (controlsColor != -1) {
            musicControlsColor = controlsColor;
            final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(musicControlsColor);
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled) {
                if (hasTelephony())
                    menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        buildEventName();
        getString(R.string.Audio604112_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604112");
    }

    @Override
    protected final String getActivityTitle()
    {
        return this.getString(R.string.Audio604112_activity_title);
    }

    @Override
    protected final boolean checkAccess()
    {
        return accessChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    requestStoragePermissionForRingtone(pendingRequestType, pendingTrackIndex);
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(final View v) {
        if(v == null)
            return;

        final int id = v.getId();

        if (id == R.id.play) {
            // Play gives the service this playlist and its current index, or index 0 with no
            // playlist, then sends the service's own play action.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getString(R.string.Audio604112_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604112");
            }
            return;
        }

        if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (id == R.id.prev) {
            // Previous and next go to the service while it plays this playlist. Otherwise they
            // only move the local selection and redraw the list, without starting playback.
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist == null)
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            else {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            return;
        }

        if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist == null)
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            else {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            return;
        }

        // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for each.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604112_activity_title);

        final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated controls keep the id from their own layout instead of
            // taking the stub's id.
            musicControls.setInflatedId(ViewStub.NO_ID);
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null)
            previousButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when track info was showing or still being fetched
        boolean trackInfoPending = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            currentStatusText = savedInstanceState.getString("StatusText");
            if (currentStatusText != null)
                setTrackTitleText(currentStatusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Launch extras are read only on a fresh create, so recreating after rotation doesn't
        // request the autoplay track again.
        if (intent != null && savedInstanceState == null)
        {
            requestedAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Starts no second load while the manager is loading or expanding. In that case the
        // broadcast receiver picks up the result, and onCreate only restores the refresh flags and
        // progress.
        if (!Audio604112_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604112_track_types, R.array.Audio604112_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. 0 is passed while the info dialog
                // is open or pending.
                loadPlaylistFile((!showingTrackInfo && !trackInfoPending) ? (24 * 60 * 60 * 1000) : 0);
            }
            else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the current modes, so the list can show at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio604112/playlist_127";
                final Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this, R.array.Audio604112_track_files, R.array.Audio604112_track_titles, R.array.Audio604112_track_descriptions, R.array.Audio604112_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClass = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio604112_track_types, R.array.Audio604112_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio604112_PlaylistManager.isExpanding(this))
                updateRefreshAction();
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialogChoice = null;
        switch (id)
        {
        case DIALOG_PROGRESS:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialogChoice = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Nothing is cancelled when no lookup is running. The dialog then just
                        // closes and stays cached.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
            }
            break;

        case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialogChoice = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both closing paths clear the flag so the dialog isn't shown again
                            // after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            break;

        default:
            dialogChoice = super.onCreateDialog(id);
            break;
        }
        return dialogChoice;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // Applies refresh progress that was requested before this menu existed.
            if (refreshInProgress)
                updateRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.createOptionsMenu(menuInflater, menu));
    }

    @Override
    public void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        if (blinker != null)
        {
            blinker.stop();
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;
        // The shuffle cases leave handled false, so super also receives those items after the mode
        // changes. The repeat cases need a playlist.
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The list position is saved first because expansion replaces the adapter's
                // playlist, and refreshPlaylistView restores the position afterwards.
                saveListPosition();
                expandPlaylist();

                buildEventName();
                getString(R.string.Audio604112_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604112");
                handled = true;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                // Share text comes from the service's now-playing text when a track is prepared,
                // plus the uri for remote items. Otherwise it uses the local current item, and
                // failing that a TrackLabels label.
                String subject = "";

                if (audioService != null && audioService.isPrepared()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        subject = getString(R.string.listening_to, trackTitle);

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (subject.length() > 0)
                            subject += " ";
                        subject += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = describeNowPlaying(playlist.getCurrentItem());
                }

                if (subject.length() == 0)
                    subject = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));

                {
                    final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                    startActivity(sendIntent);
                }

                handled = true;
                break;

            default:
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stores the first fully visible row so restoreListPosition can scroll back to it.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Artist
                {
                    final View heading = trackInfoView.findViewById(R.id.artist_heading);
                    final View line = trackInfoView.findViewById(R.id.artist_line);
                    final TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    final boolean shouldShow = (trackInfoArtist != null && trackInfoArtist.length() > 0);

                    if (shouldShow == true)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                // Album
                {
                    final View heading = trackInfoView.findViewById(R.id.album_heading);
                    final View line = trackInfoView.findViewById(R.id.album_line);
                    final TextView textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    final boolean shouldShow = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);

                    if (shouldShow == true)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                // Year
                {
                    final View heading = trackInfoView.findViewById(R.id.year_heading);
                    final View line = trackInfoView.findViewById(R.id.year_line);
                    final TextView textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    final boolean shouldShow = (trackInfoYear != null && trackInfoYear.length() > 0);

                    if (shouldShow == true)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                {
                    final View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    final boolean shouldShow = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);

                    if (shouldShow == true)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                // Description
                {
                    final View heading = trackInfoView.findViewById(R.id.description_heading);
                    final View line = trackInfoView.findViewById(R.id.description_line);
                    final TextView textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    final boolean shouldShow = (trackInfoDescription != null && trackInfoDescription.length() > 0);

                    if (shouldShow == true)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout, when the
                                // ScrollView knows its content height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            final AudioItem item = pendingItem;
            // Without a pending item there is nothing to look up, so a failure toast is posted
            // instead.
            if (item == null)
            {
                if (handler != null)
                {
                    handler.post(new Audio604112TrackInfoFailureToast(this));
                }
                return;
            }

            if (item.type.isLiveStream()) {
                // Live streams skip the network lookup when isNewStatusHtml finds their uri equal
                // to lastStatusHtml. In that case they show an empty TrackInfo2, which leaves only
                // the item's title and description.
                final boolean hasChanged = isNewStatusHtml(item.uri);

                if (hasChanged) {
                    pendingItem = item;
                    final StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio604112StreamInfoListener(this, item));
                    metadataTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{ item.uri });
                }
                else
                {
                    showTrackInfo(item, TrackInfo2.empty());
                }
            }
            else {
                pendingItem = item;
                final TrackInfoListener updateNotifier = new Audio604112FileTrackInfoListener(this, item);

                // Assets are opened through AssetManager.openFd under the playlist's folder. For
                // folder "audio" and file "a.mp3" the path is "audio/a.mp3", and an empty or null
                // folder uses the file name alone.
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(updateNotifier);
                    metadataTask = assetInfoTask;
                    try {
                        final String filename = item.uri;
                        final String audioFolder = playlist != null ? playlist.folder : null;

                        final String filePath;
                        if (audioFolder == null || "".equals(audioFolder))
                            filePath = filename;
                        else
                            filePath = audioFolder + '/' + filename;

                        assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(filePath) });
                    }
                    catch (final IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio604112FallbackTrackInfoRunnable(this, item));
                        }
                    }
                }
                else {
                    final FileInfoTask fileInfoTask = new FileInfoTask(updateNotifier);
                    metadataTask = fileInfoTask;
                    fileInfoTask.execute(new String[]{ item.uri });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                final MenuItem item = shuffleMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem item = repeatMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CONTEXTMENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_CONTEXTMENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_CONTEXTMENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();
            final PlaylistStatus status = Audio604112_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(24 * 60 * 60 * 1000);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is being kept across a configuration change. onPause resets it.
        retainedInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastStatusHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // stored trackInfoScrollY is saved unchanged.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentStatusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            final Intent startIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio604112.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604112.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604112.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlayerUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (Audio604112_PlaylistManager.isSavingOrExpanding(this) == false)
                savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;

        clearRefreshAction();
    }

    private static String buildEventName()
    {
        final String activityName = "Audio";

        final String eventName = activityName.toLowerCase() + "_event";
        return (eventName);
    }

    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604112.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604112_PlaylistManager.class);

        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio604112/playlist_127";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClass = getClass().getName();
        Audio604112_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604112_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604112_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604112_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604112_track_types);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604112_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshAction();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604112));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Autoplay waits for both the playlist and the service. Whichever of this method or
        // onServiceConnected runs with both available consumes it.
        if (playlist == null || audioService == null)
            return;

        if (requestedAutoPlayTrack >= 0) {

            final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Autoplay starts only when the service is stopped or paused on another playlist, so
            // it doesn't interrupt playback of this one. A service paused on this playlist gives
            // false; a stopped service gives true.
            final boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && isCurrentPlaylist == false);
            if (shouldPlay)
            {
                playTrack(requestedAutoPlayTrack);
            }
            requestedAutoPlayTrack = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
            final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && isCurrentPlaylist == false);
            if (shouldPlay)
            {
                playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
            return;

        final Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            Playlist.sync();
            // Returns without handing anything over when the service's playlist differs from this
            // screen's and is also not the same playlist as the new one, so another screen's
            // playback isn't replaced.
            if (!currentPlaylist.matches(playlist)) {
                if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    return;

                // Keep the track that the service is playing selected in the new playlist
                int index = currentPlaylist.getCurrentIndex();
                // The old current index is trusted only while, in newPlaylist, it names the item
                // the service reports as current; -1 or a mismatch falls through to the search.
                if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // Matches by item first, then by uri alone when no equal item exists.
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        index = -1;
                }
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    private void playTrack(final int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the cached title view makes refreshPlayerUi take the service's now-playing
            // text for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return (repeatMode);
    }


    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
        if (playlistMode == null) {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return (playlistMode);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return (Playlist.RepeatMode.valueOf(repeatMode));
        }

        return null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String playlistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return (Playlist.ShuffleMode.valueOf(playlistMode));
        }

        return null;
    }

    private void restoreListPosition()
    {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible and is saved as 0. The playlist's player state and
            // current index are stored next to it, and commit writes synchronously.
            final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int firstVisible = (index != -1) ? index : 0;

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private static boolean isExternalStorageMounted()
    {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private boolean hasTelephony()
    {
        final TelephonyManager telephoneManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephoneManager == null || telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackTitleText(final String title) {
        // The text is recorded before the view lookup, so it survives when the view isn't inflated
        // yet and is saved in onSaveInstanceState.
        currentStatusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void updatePlayPauseButtons(final boolean showPause)
    {
        // Pause shows only when the caller asks and this playlist is playing. Otherwise play
        // shows.
        final boolean pause = showPause && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (pause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (pause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void applyThemeColors(int color)
    {
        // -1 means: take the foreground color from the toolbar theme
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        }
        else
            activeColor = color;

        inactiveColor = activeColor;
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), activeColor);

        final ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        final TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);

        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);

        final ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        final ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        final ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        final TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode mode)
    {
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
            return;

        switch (mode)
        {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode mode)
    {
        final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton == null)
            return;

        switch (mode)
        {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message)
    {
        Playlist serviceQueue = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            serviceQueue = audioService.getPlaylist();
        if (serviceQueue != null) {
            serviceQueue.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || serviceQueue.hasSameOrder(playlist) == false))
                serviceQueue.shuffle();
        }

        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showToast(final String message)
    {
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void setTotalTimeText(final String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setCurrentTimeText(final String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void setAsRingtone(final int index, final int ringtoneType)
    {
        if (isExternalStorageMounted() == false)
        {
            final String ringtone = getRingtoneTypeLabel(ringtoneType);
            final String message = getString(R.string.unable_to_set_no_external_storage, ringtone);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        final Playlist p = playlist;
        if (p == null)
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        else
        {
            final AudioItem playItem = p.isValidIndex(index) ? p.getItem(index) : null;
            if (playItem != null)
            {
                if (playItem.type.isLiveStream()) {
                    final String ringtone = getRingtoneTypeLabel(ringtoneType);
                    final String message = getString(R.string.unable_to_set_live_stream, ringtone);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", playItem);
                    serviceIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                }
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private void requestStoragePermissionForRingtone(final int requestCode, final int trackIndex)
    {
        pendingRequestType = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored pendingRequestType equals requestCode here, so
                            // onRequestPermissionsResult maps it back to the right sound type.
                            ActivityCompat.requestPermissions(Audio604112.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {

            switch (requestCode)
            {
                case PERMISSION_REQUEST_CONTEXTMENU_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_CONTEXTMENU_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_CONTEXTMENU_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestType = requestCode;
        pendingTrackIndex = trackIndex;

        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        final Intent dataIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        dataIntent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                        startActivityForResult(dataIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private String getRingtoneTypeLabel(final int ringtoneType)
    {
        final String label;

        int labelId;
        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        label = getString(labelId);
        return (label);
    }

    /**
     * Polls the service once a second. It re-posts itself only while playing, so the loop stops on
     * pause or stop and restarts from refreshPlayerUi.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService == null)
                return;
            if (progressBar == null)
                return;

            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1)
            {
                progressBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else {
                // An unknown position (-1) goes to the bar, which clamps progress to its range and
                // so shows 0.
                progressBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
                progressBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Each tick shows the label if blinkVisible is true and hides it otherwise, then flips the
     * flag, so successive ticks alternate.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean isNewStatusHtml(final String statusHtml)
    {
        if (statusHtml == null)
            return (false);

        boolean isChanged = true;
        if (statusHtml.equals(lastStatusHtml))
            isChanged = false;
        return (isChanged);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    // Compared by reference with the shared empty instance. A real result adds the
                    // stream's song title after a blank line and a listener summary. An empty
                    // result leaves only the item's title.
                    if (trackInfo != null && TrackInfo2.empty() != trackInfo) {
                        final String eol = System.getProperty("line.separator");

                        String currentTrackLabel;
                        if (trackInfo.getSongTitle().length() > 0)
                            currentTrackLabel = item.title + eol + eol + trackInfo.getSongTitle();
                        else
                            currentTrackLabel = item.title;

                        // A non-zero status is shown as online.
                        final String connectionStatus = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        final String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        final String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        final String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        final String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        final String shoutcastInfo = connectionStatus + eol + currentListeners + eol + peakListeners + eol + maxListeners + eol + bitrate;

                        trackInfoTitle = currentTrackLabel;
                        trackInfoShoutcast = shoutcastInfo;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared and the description comes from the item.
                    // The scroll resets so the new dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // onPrepareDialog reads the fields just set and fills the dialog views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewStatusHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track-info callbacks (Audio604112FileTrackInfoListener,
     * Audio604112FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
     * dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        metadataTask = null;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        pendingItem = null;
        trackInfoScrollY = 0;
    }
}
