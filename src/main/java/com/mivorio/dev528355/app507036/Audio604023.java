/*
 * Shows one playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloaded
 * copies. onStart binds both services and registers three local broadcast receivers, and onStop
 * saves the playlist, unbinds the services and unregisters the receivers. The playlist is built
 * straight from resource arrays, or it is loaded or expanded by the Audio604023_PlaylistManager
 * service, whose result broadcast swaps it in, syncs it to AudioService and rebinds the list.
 * Shuffle and repeat modes live in SharedPreferences and take precedence over the playlist and
 * service values. Track info and ringtone actions run through dialogs and permission callbacks
 * that park their state in fields between steps.
 */
package com.mivorio.dev528355.app507036;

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

import com.mivorio.dev528355.app507036.Playlist.RepeatMode;
import com.mivorio.dev528355.app507036.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport and mode buttons wired in onCreate, and as the
 * PlaylistAdapter's row-click and context-menu callback, so list rows and buttons end up in the
 * methods of this one class.
 */
public class Audio604023 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered on the local broadcast manager from onStart to onStop for the two
     * SetRingtoneService result actions that follow the service started by setAsRingtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result needs any handling here.
            if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Keeps the controls in step with AudioService broadcasts. Its onReceive reads and writes the
     * activity's seekBar, statusText and views directly, and it is live only between onStart and
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String nowPlaying;
            String action = intent.getAction();
            // This check runs before the action is read, so position, text and error broadcasts
            // are dropped too while the service is unbound or plays a playlist that isSamePlaylist
            // does not match.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as the name of a PlaybackState constant; valueOf throws
                // IllegalArgumentException for a name that is not a constant and
                // NullPointerException when the extra is missing.
                String stateString = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                // A new track is starting: the title comes from the service, the pause button
                // shows, blinking stops, and the bar and time go back to 0:00 until the first
                // POSITION_CHANGED arrives.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing: {
                    // refreshPlaybackUi rereads duration and position and schedules
                    // progressUpdater, so the bar advances between position broadcasts.
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                }
                // The play button comes back and the current time starts blinking; the blink runs
                // until stopBlink is called on the next Preparing, Playing or Stopped state.
                case Paused:
                    updatePlayPauseButtons(false);
                    blinker.start();
                    break;
                case Stopped:
                    // onStop nulls seekBar, so a broadcast that arrives before refreshPlaybackUi
                    // has run again would otherwise find no bar to reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // A real title is cleared to an empty string, while the no-track text is left
                    // in place, so a stopped player shows either nothing or the no-track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // After any state change every row is rebound, so whatever the adapter draws from
                // playback state is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0, which moves the bar to the start and the
                // time text to its formatted zero.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlaying = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no-track string. When the service is stopped and
                // a real title is showing, the title is blanked instead, which matches what the
                // Stopped case does.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place; a broadcast without a message leaves
                // the title unchanged.
                nowPlaying = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (nowPlaying != null) {
                    setTrackTitle(nowPlaying);
                }
            }
        }
    }

    /**
     * Handles Audio604023_PlaylistManager results. LOADED and EXPANDED install the manager's
     * current playlist, NOT_LOADED falls back to expanding from resources, and an expansion error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasPlaying;

            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio604023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced. It is true when the service has no
                // playlist, or holds one that isSamePlaylist matches with the list about to be
                // swapped out; in both cases the service is given the new object below.
                wasPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap because getRepeatMode and getShuffleMode can
                // fall back to the current playlist; the loaded list then inherits the user's
                // modes rather than the ones saved in its file.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio604023_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the new list to the service. The
                    // wasPlaying branch sets it again and resets retryCount, which also covers a
                    // service that had no playlist at all.
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED branch saves here. The expand request sets
                    // SAVE_AFTER_EXPANDING, so the EXPANDED branch below leaves saving to the
                    // manager.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // As in onServiceConnected, a service paused on this list restarts the blink
                    // after refreshPlaybackUi has redrawn the controls.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinker.start();
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio604023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved file, so the list is rebuilt from the resource arrays
                // through the manager, and its answer comes back as PLAYLIST_EXPANDED or ERROR.
                requestPlaylistExpand();
            } else if ("com.mivorio.dev528355.app507036.Audio604023.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                wasPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio604023_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is stopped whether or not the manager returned a playlist.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev528355.app507036.Audio604023.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.Audio604023.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as a PlaylistStatus constant name. Only ERROR_EXPANDING acts,
                // by stopping the spinner that requestPlaylistExpand started; a name that is not a
                // constant makes valueOf throw.
                String statusCodeString = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (statusCodeString != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(statusCodeString);
                    switch (statusCode) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles AudioCacheService entries with the files
     * on disk and with what AudioService is playing. It reads the activity's playlist,
     * cacheService and audioService fields from the worker thread and returns a Boolean change
     * flag for onPostExecute. onStop cancels it through cacheSyncTask.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio604023 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            String uri;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (playlist != null && cacheService != null) {
                // With caching off, keepOnDevice is false, so every tracked entry flagged
                // downloaded is unflagged below and each counts as a change.
                boolean keepOnDevice = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service plays this playlist, its current item is the one compared
                    // against each row; otherwise rows are compared against AudioItem.empty(), and
                    // the later checks also require playingCurrent.
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current = playingCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int length = playlist.size();
                    // isCancelled is tested on each step, so cancel(true) from onStop ends the
                    // scan at the next row.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (cacheService.isTracked(uri)) {
                                CacheItem entry = cacheService.getCacheItem(uri);
                                // A downloaded entry stays downloaded only if caching is enabled,
                                // fileName is non-empty and the file at
                                // cacheService.getFilePath(fileName) exists; any other case clears
                                // the flag.
                                if (entry.downloaded) {
                                    boolean validCache;
                                    validCache = keepOnDevice ?
                                        cacheService != null && entry.fileName != null &&
                                        entry.fileName.length() > 0 && new File(cacheService.getFilePath(entry.fileName)).exists() :
                                        false;
                                    if (!validCache) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validCache;
                                    validCache = keepOnDevice ?
                                        cacheService != null && entry.fileName != null &&
                                        entry.fileName.length() > 0 && new File(cacheService.getFilePath(entry.fileName)).exists() :
                                        false;
                                    if (validCache) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = entry.state;
                                // With auto-download on, a queued entry starts downloading if the
                                // item is cacheable and not a live stream; this branch does not
                                // set changed.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                           cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrent || !isCurrent) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. This runs outside the
                            // isTracked check, so it is applied to untracked URIs as well.
                            if (playingCurrent && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no AudioService bound, only the file checks run; play marks are left as
                    // they are, since there is no current item to compare against.
                    int length = playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem entry = cacheService.getCacheItem(uri);
                                if (entry.downloaded) {
                                    boolean validCache;
                                    validCache = keepOnDevice ?
                                        cacheService != null && entry.fileName != null &&
                                        entry.fileName.length() > 0 && new File(cacheService.getFilePath(entry.fileName)).exists() :
                                        false;
                                    if (!validCache) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validCache;
                                    validCache = keepOnDevice ?
                                        cacheService != null && entry.fileName != null &&
                                        entry.fileName.length() > 0 && new File(cacheService.getFilePath(entry.fileName)).exists() :
                                        false;
                                    if (validCache) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object changed) {
            RecyclerView.Adapter adapter;
            if (!isCancelled() && ((Boolean)changed).booleanValue() && recyclerView != null &&
                (adapter = recyclerView.getAdapter()) != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }


    private static boolean shouldLog = true;

    /**
     * Static, so one policy object serves every instance of this activity; checkAccess passes it
     * this activity and the fixed argument "none".
     */
    private static MivorioActivity.AccessPolicy playbackPolicy = new MivorioActivity.AccessPolicy();

    /**
     * The last primary color given to applyColors, painted on the music_controls bar.
     */
    private int backgroundColor;
    /**
     * Copy of the text last passed to setTrackTitle. Comparisons with the no-track string tell a
     * real title from the default, and the value is saved and restored across recreation.
     */
    private String statusText;

    /**
     * Set in onServiceConnected from the binder and nulled in onDestroy. Binding is asynchronous,
     * so most methods check it for null before use.
     */
    private AudioService audioService;
    /**
     * Set in cacheServiceConnection.onServiceConnected; when it is null, the context-menu download
     * and delete actions start AudioCacheService with intents instead of calling it.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation read in onCreate; -1 from the constructor until then.
     */
    private int displayRotation;
    /**
     * Passed to TrackLabels.getLabel when the share text is empty; -1 from the constructor.
     */
    int playbackIndex;
    /**
     * Set false in onCreate. When true, track 0 plays once both the playlist and the service are
     * present, through onServiceConnected or setupPlaylistAdapter.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    /**
     * These fields feed the track-info dialog (id 2). showTrackInfo and the lookup callbacks fill
     * them, onPrepareDialog reads them, and they are saved in onSaveInstanceState and restored in
     * onCreate so a reopened dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured on save, reapplied in
     * onPrepareDialog, and set to 0 when a new lookup's dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is showing; the dialog's OK and cancel handlers clear it, and onCreate
     * uses it to pick a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog(3), saved across recreation, and cleared when the lookup ends or is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so that the progress dialog's cancel and onDestroy can stop it with
     * cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * Action (1 ringtone, 2 notification, 3 alarm) waiting for a permission answer, paired with
     * pendingTrackIndex for the row; -1 in both means nothing is waiting.
     */
    private int pendingPermissionCode;
    private int pendingTrackIndex;
    /**
     * URI that hasNewHtml compares against: a live stream with this URI skips the network lookup.
     * It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private TrackInfoLoader cacheConnectionHandle;
    /**
     * Read from PodcastPreferences in each onStart; STREAM from the constructor until then.
     */
    private PlayerType playerType;

    private Toast toast;
    /**
     * Accent tint for buttons, title and times, and for the shuffle and repeat indicators when
     * their mode is on. applyThemeColors sets it, as it does secondaryColor, which tints the
     * indicators when their mode is off.
     */
    private int accentColor;
    private int secondaryColor;
    private Playlist playlist;
    /**
     * True when the resource track list has to be expanded by the playlist manager. It decides
     * loading in onCreate, reloading in onRestart and saving in onStop, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Kept so that restoreScrollPosition and saveScrollPosition can move to, and read, the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The options menu's refresh item, whose action view the spinner expands or collapses. It is
     * null before the menu is built and when refresh is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start requested before the menu existed; onCreateOptionsMenu replays it,
     * and the value is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set from playlistExpandable in onCreate
     * and saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * True while the AudioService connection is live. onStop unbinds only when it is set and then
     * clears it, as it does bindRequested.
     */
    private boolean serviceBound;
    /**
     * Set as soon as a bind is issued, so onStart does not bind a second time while the first
     * connection is still pending.
     */
    private boolean bindRequested;
    /**
     * Switches for the ringtone, notification, alarm and share context entries and the share
     * action item. The constructor sets them true, and the menu code reads each one before adding
     * or acting on its entry.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * This view and the ones below are looked up lazily with findViewById; onStop nulls seekBar
     * and trackTitleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The visibility that the next blink tick applies: true gives VISIBLE, false gives INVISIBLE.
     */
    private boolean blinkVisible;

    /**
     * Created in the constructor, which the framework runs on the main thread, so posted runnables
     * (dialog swaps and fallback toasts) run on that thread.
     */
    private final Handler mainHandler;

    /**
     * Row to start on, taken from the launching intent's "AutoPlayTrack" extra on a fresh start;
     * -1 means none. Whichever of onServiceConnected and setupPlaylistAdapter first finds both the
     * playlist and the service consumes it.
     */
    private int autoPlayTrack;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes out of the binder's serviceReference; the null checks
            // below let the rest of the method tolerate a null result.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            // The controls are redrawn before the playlists are reconciled, so they reflect
            // whatever list the service held at connect time.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                blinker.start();
            }
            // An empty service adopts the activity's list. A service already on the same playlist
            // hands its own object to the activity and the adapter, so both share one instance and
            // one current index.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A requested start row wins over autoPlayPending. Both are cleared after playing
                // so the start happens once; e.g. AutoPlayTrack 2 plays row 2 on the first connect
                // only.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn on each connect because getShuffleMode and getRepeatMode
            // can fall back to the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Assigned before the two file calls, which run on every connect: selectFile with
            // "audio_cache.dat" first, then mergeCache with "Audio604023_cache.dat".
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio604023_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last reference; onStart binds again because cacheServiceBound
            // is now false.
            cacheServiceBound = false;
            cacheConnectionHandle = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Ticks that arrive before the time view has been found change nothing, and
            // blinkVisible does not flip either.
            if (currentTimeView != null) {
                TextView textview = currentTimeView;

                int visibility;
                if (blinkVisible) {
                    // INVISIBLE keeps the text's layout space, so the controls row doesn't shift
                    // while blinking.
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                textview.setVisibility(visibility);
                // The flag flips after it is applied, so the ticks alternate VISIBLE, INVISIBLE,
                // VISIBLE and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself on the seek bar one second later while the
     * service is playing; the chain ends once playback stops or the service or bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int position = audioService.getCurrentPosition();
            // getCurrentPosition returns -1 when there is no position, and the time text then
            // reads 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            // Rescheduling depends on isPlaying at the moment of each run, so a pause ends the
            // chain after at most one more tick.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };


    /**
     * Field defaults are set here: -1 marks "none" for the indexes, rotation and request codes,
     * and the five menu switches start enabled.
     */
    public Audio604023() {
        toast = null;
        accentColor = 0xdfffffff;
        secondaryColor = 0xdfffffff;
        playlistExpandable = false;
        serviceBound = false;
        bindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
        playbackIndex = -1;
        mainHandler = new Handler();
        displayRotation = -1;
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        autoPlayTrack = -1;
    }

    /**
     * If the menu is not built yet, progressWhenReady records the request so onCreateOptionsMenu
     * can start the spinner later; otherwise the refresh item's action view expands now and the
     * pending flag is cleared.
     */
    private void startRefreshSpinner() {
        boolean delayedStart;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            delayedStart = false;
        } else {
            delayedStart = true;
        }
        progressWhenReady = delayedStart;
    }

    /**
     * Also clears progressWhenReady, so a collapse requested before the menu exists cancels a
     * pending start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Brings the bar, times, title and play/pause buttons in line with the service. When the
     * service plays this playlist the bar is enabled, and once the service is prepared its max is
     * the duration. When the service plays another list or is unbound, everything resets to 0:00,
     * no-track and a disabled bar.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop nulls the cached bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when no title is shown or the
                    // no-track string is, so an error message written by the receiver stays
                    // visible.
                    if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    // A duration of -1 shows 0:00 as the total time.
                    int duration = audioService.getDuration();
                    String durationText;
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTimeText(durationText);
                    // progressUpdater is scheduled only while playing; while paused, the bar stays
                    // at the position read above.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // A service that is not yet prepared leaves the bar at 0 with its old max.
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. Only user drags seek, and only while
                // the service plays this list; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(value);
                            }
                            setCurrentTimeText(TimeFormatter.format(value));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // isPlaying is checked again inside updatePlayPauseButtons together with
                // isPlayingCurrentPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Rows are redrawn so they no longer reflect another list's playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the playlist in the manager's static current-playlist slot and then starts the SAVE
     * action with the JSON file name; the slot is filled first so it holds this list before the
     * service runs.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev528355.app507036.Audio604023.PlaylistManager.action.SAVE", null, this, Audio604023_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604023_playlist.json");
        Audio604023_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // Leaves the time text visible, so a blink stopped mid-cycle doesn't keep it
            // hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the sentence shared for a row. The title is followed by album, artist and year in
     * parentheses, and remote items add their URI. An untitled item uses its URI alone, and a null
     * item gives an empty argument. The text is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the parts that are present are joined, with ", " between them. Title
                // "Song", album empty, artist "Band", year "1999" gives "Song (Band, 1999)"; title
                // "Song" with nothing else stays "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    String extra = title + " (";
                    if (hasAlbum) {
                        extra = extra + album;
                        if (hasArtist) {
                            extra = extra + ", " + artist;
                        }
                        if (hasYear) {
                            extra = extra + ", " + year;
                        }
                    } else if (hasArtist) {
                        extra = extra + artist;
                        if (hasYear) {
                            extra = extra + ", " + year;
                        }
                    } else if (hasYear) {
                        extra = extra + year;
                    }
                    title = extra + ")";
                }
                nowPlaying = title;
                // A remote item appends a space and its URI, so the shared text carries the
                // stream's address after the title.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            } else {
                // Without a title, the URI is used as it is, even for remote items; with neither,
                // the argument is the empty string.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[] { nowPlaying });
    }

    /**
     * Asks the manager to load the saved JSON playlist; maxAge is passed as MAX_AGE_MILLISECS. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, and
     * NOT_LOADED leads to requestPlaylistExpand.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev528355.app507036.Audio604023.PlaylistManager.action.LOAD", null, this, Audio604023_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604023_playlist.json");
        loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Final step of every lookup path. It clears the task and the pending item at once, then on
     * the main thread fills the dialog fields and replaces the progress dialog (3) with the info
     * dialog (2). info may be null or TrackInfo2.empty() when there is no stream data.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast;
                    String lineSeparator;
                    String text;
                    // The stream's song title is added under the item title, after a blank line,
                    // only when info is real and its song title is non-empty; otherwise the title
                    // is just item.title.
                    if (info == null || (info == TrackInfo2.empty() || info.getSongTitle().length() <= 0)) {
                        trackInfoTitle = item.title;
                    } else {
                        lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                    }
                    // Stream figures become a multi-line block: status, current and unique
                    // listeners, peak, max, then bitrate. A status of 0 reads as offline and any
                    // other value as online.
                    if (info != null && info != TrackInfo2.empty()) {
                        lineSeparator = System.getProperty("line.separator");
                        if (info.status != 0) {
                            text = getString(R.string.metadata_status_online);
                        } else {
                            text = getString(R.string.metadata_status_offline);
                        }
                        shoutcast = text + lineSeparator;
                        text = getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
                        });
                        text = shoutcast + text + lineSeparator;
                        text = text + getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(info.peakListeners)
                        }) + lineSeparator;
                        text = text + getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(info.maxListeners)
                        }) + lineSeparator;
                        shoutcast = text + getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(info.bitrate)
                        });
                    } else {
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared because this path does not fill them;
                    // onPrepareDialog then hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog once and runs onPrepareDialog before each
                    // show, and that method reads the fields just set.
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // Hands the new playlist to the service, carrying over the current track and state.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // The activity's own playlist field is not touched here; only the service's list and the
        // loaded list's index and state change.
        if (audioService != null && loadedPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();
                // When the service's list matches the activity's current one, the index is left
                // alone. When it differs and isSamePlaylist also rejects the loaded list, the
                // method returns and the service keeps its own list.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The old index is kept only while, in the loaded list, it points at the item
                    // the service is actually on. Otherwise the item is looked up in the loaded
                    // list, first as an item and then by URI, so a re-expanded or reordered list
                    // lands on the same track.
                    int trackNum = oldPlaylist.getCurrentIndex();
                    if (trackNum == -1 || !AudioItem.areSame(loadedPlaylist.getItem(trackNum), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackNum = loadedPlaylist.indexOf(currentItem);
                            if (trackNum == -1) {
                                trackNum = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackNum = -1;
                        }
                    }
                    // If the lookup fails (e.g. -1 when the item is missing from the loaded list),
                    // isValidIndex rejects it and the loaded list keeps the index it came with.
                    if (loadedPlaylist.isValidIndex(trackNum)) {
                        loadedPlaylist.setCurrentIndex(trackNum);
                    }
                }
                // The player state is copied so that the adopted list reports the same state as
                // the service it replaces.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Places a new playlist, built with the current modes and no tracks, in the manager's slot,
     * then starts the EXPAND action. The four track arrays travel as resource ids, together with
     * the JSON file name and SAVE_AFTER_EXPANDING. The result is a PLAYLIST_EXPANDED or ERROR
     * broadcast, and the spinner runs until one of them arrives.
     */
    private void requestPlaylistExpand() {
        Intent expandIntent = new Intent("com.mivorio.dev528355.app507036.Audio604023.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604023_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio604023/playlist_85";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Playlist expanderPlaylist = expander.build();
        Audio604023_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604023_track_files);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604023_track_titles);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604023_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604023_track_types);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604023_playlist.json");
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Shows the playlist in the list, restores the saved scroll row, and then handles a pending
     * auto-play. A start request plays only if the service is stopped, or paused on another list,
     * so a track already playing or paused on this list is not restarted.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604023));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The row saved by saveScrollPosition is restored each time the list is rebound, including
        // after a refresh or a load broadcast.
        restoreScrollPosition();


        // With no service yet, a start request stays pending for onServiceConnected.
        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // A start row is cleared even when it does not play; e.g. autoPlayTrack 4 with the
            // service paused on this same list leaves playback alone but still sets autoPlayTrack
            // to -1.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * The modes live in a named preferences file, while the scroll row uses getPreferences, which
     * is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: saved preference, then playlist, then service, then OFF. readSavedRepeatMode yields
     * OFF when nothing is stored, so the later fallbacks are reached only if getPrefs returns
     * null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL last; the stored default is also SEQUENTIAL, so
     * the fallbacks matter only without preferences.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private RepeatMode readSavedRepeatMode() {
        RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs == null)
            repeatMode = null;
        else {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            String savedMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(savedMode);
        }
        return repeatMode;
    }

    private ShuffleMode readSavedShuffleMode() {
        ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs == null)
            shuffleMode = null;
        else {
            // The shuffle mode is stored under "PLAYLIST_MODE"; a name that is not a ShuffleMode
            // constant makes valueOf throw.
            String savedMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(savedMode);
        }
        return shuffleMode;
    }

    /**
     * Nothing moves until layoutManager exists; with nothing saved, the list scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1, meaning that no row is fully visible (for example an empty list), is stored as
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the row is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The check used throughout: the service is bound, the activity has a playlist, and
     * isSamePlaylist matches it with the service's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * OFF shows the plain icon in the secondary color, ONE_TRACK the repeat-one icon in the accent
     * color, and ALL_TRACKS the plain icon in the accent color. A view that cannot be found is
     * skipped.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        int color;
        if (imageView != null) {
            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it with the secondary color; SHUFFLE keeps the current
     * icon and only tints it with the accent color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        int color;
        if (button != null) {
            switch (shuffleMode) {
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
    }

    /**
     * Applies the mode to the activity's list and to the service's list, updates the indicator,
     * saves the mode under PLAYLIST_MODE and optionally shows a toast. Turning shuffle on
     * reshuffles the activity's list first.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist oldPlaylist = null;
        if (audioService != null)
            oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            oldPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE &&
                    (playlist == null ? true : (oldPlaylist.hasSameOrder(playlist) ? false : true))) {
                oldPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * The service gets the mode through setRepeatMode, while shuffle is written onto its playlist;
     * both modes are saved to the same preferences file.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * OK and Cancel both call onClickListener, which tells them apart by the which argument; back
     * or an outside touch goes to onCancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only while the service plays this list, so when it plays another list the
        // play button shows here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                // Exactly one of the two buttons shows when
                // both exist.
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml; while lastBadHtml is null, every non-null
     * URI counts as new.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * action is 1, 2 or 3 (ringtone, notification, alarm) and doubles as the permission request
     * code; trackIndex is the playlist row. Both are parked in the pending pair so the asynchronous
     * dialog and permission results can carry on.
     */
    private void requestStoragePermission(int action, int trackIndex) {
        pendingPermissionCode = action;
        pendingTrackIndex = trackIndex;
        // When the permission is already granted, the action runs at once and the pair is cleared;
        // otherwise the pair waits for the dialog or for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial without "don't ask again", so the explanation dialog
            // comes first and OK then sends the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        // Any other
                        // answer, like a cancel, clears the pending request.
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the parked action, so onRequestPermissionsResult
                            // dispatches on 1, 2 or 3 and reads the row from pendingTrackIndex.
                            ActivityCompat.requestPermissions(Audio604023.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingPermissionCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        default:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, action);
                return;
            }
        }
        // Codes other than 1 to 3 change nothing except clearing the parked pair below.
        switch (action) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The first step when system settings are not writable. OK opens the write-settings screen for
     * this package with request code 50, and onActivityResult continues to the storage step if
     * writing is then allowed; cancel drops the parked pair.
     */
    private void requestWriteSettingsPermission(final int action, int rowId) {
        pendingPermissionCode = action;
        pendingTrackIndex = rowId;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                    break;

                default:
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * One Toast is created on first use and reused, with only its text changed.
     */
    private void showToast(String message) {
        // A null or empty message shows nothing, and the previous toast is left as it was.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * color -1 means the accent is taken from the toolbar theme's text color; when no toolbar
     * theme resolves, accentColor keeps its previous value. The secondary color is derived from
     * the toolbar theme and the accent, or equals the accent without a theme.
     * updateRepeatIndicator and updateShuffleIndicator may later retint the indicators.
     */
    private void applyThemeColors(int color) {
        int toolbarTheme = 0;

        if (color == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        secondaryColor = accentColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }


        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only when shared
        // storage is mounted read-write.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid row, a non-live item and, for
     * ringtones, telephony, and stops at the first failure with a long toast. Then
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsRingtone(int track, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                               getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (playlist.isValidIndex(track)) {
            item = playlist.getItem(track);
        } else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                               getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds are allowed
        // without telephony.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException with the value in the message, e.g. "Invalid type: 7".
     */
    private String getRingtoneTypeName(int typeId) {
        int resId = 0;
        switch (typeId) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException(new StringBuilder()
                    .append("Invalid type: ").append(typeId).toString());
        }
        return getString(resId);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist's current index, looks the row up through the adapter, and if there is an
     * item hands the list to the service and starts its play action with TRACK_INDEX. Without a
     * bound service the index still moves, but nothing plays.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(track);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", track);
            startService(intent);
            // Cleared so that setTrackTitle looks the title view up again.
            trackTitleView = null;
            // When not yet bound, the play intent is also used to bind, and onServiceConnected
            // refreshes the controls; when bound, they are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText changes even when the view cannot be found, so it still records the title
        // that should be shown.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean canWriteSettings() {
        // Before Android M this permission is granted at install, so only M and later ask
        // Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as none,
        // which hides the ringtone entry and blocks ringtone setting.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void doRefreshAction() {
        // The scroll row is saved before the rebuild so that setupPlaylistAdapter can restore it
        // when PLAYLIST_EXPANDED arrives.
        saveScrollPosition();
        requestPlaylistExpand();
        getEventName();
        getString(R.string.Audio604023_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio604023");
    }

    @Override
    protected final void applyColors(int primaryColor, int secondaryColor) {
        // A primary of -1 leaves the bar background unchanged; the secondary color goes to
        // applyThemeColors, where -1 means it is taken from the toolbar theme.
        if (primaryColor != -1) {
            backgroundColor = primaryColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int rowId) {
        // Rows that are not valid get no entries. Each entry carries the row as its item id and
        // the action as its group id, and onContextItemSelected switches on the group.
        if (playlist == null || !playlist.isValidIndex(rowId)) return;
        AudioItem audioItem = playlist.getItem(rowId);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_GROUP_TRACK_INFO, rowId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in setAsRingtone; track info
        // is offered only when the row has an item.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, rowId, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, rowId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_ALARM, rowId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE, rowId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position goes to playTrack, which returns if
        // the adapter has no item there.
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getString(R.string.Audio604023_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604023");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604023_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        return playbackPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Context-menu group ids. Groups 1 to 3 also serve as the action codes of
     * requestStoragePermission and as permission request codes, and onContextItemSelected repeats
     * 1 to 4 and 6 as literals.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
    /**
     * Request code of the write-settings screen; requestWriteSettingsPermission passes the same
     * value, 50, as a literal.
     */
    private static final int REQUEST_APP_SETTINGS = 50;

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the ad into contentAdLayout after the superclass refresh, just as onCreate loads
        // it.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen: if writing is now allowed and a request is parked,
        // it continues to the storage step with the same action and row; otherwise the parked pair
        // is dropped.
        if (requestCode == REQUEST_APP_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
        // Play hands the service this playlist and starts it at the playlist's current index, or 0
        // without a playlist, with player type 0.
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackNum = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackNum);
                intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio604023_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604023");
            }
            return;

        case R.id.pause:
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return;

        // Prev and next go to the service while it plays this list; otherwise they only move the
        // playlist's index and redraw, without starting playback.
        case R.id.prev:
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;

        case R.id.next:
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;

        case R.id.indicator_shuffle:
            // Shuffle toggles between the two modes; anything other than SEQUENTIAL turns it off.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;

        case R.id.indicator_repeat:
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row and the group id is the action; an item id of -1 is left
        // to the superclass.
        int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
        case 1:
            if (!ringtoneMenuEnabled) return true;
            // When system settings cannot be written, the write-settings step runs first;
            // otherwise the flow goes straight to the storage permission step.
            if (canWriteSettings()) {
                requestStoragePermission(1, track);
            } else {
                requestWriteSettingsPermission(1, track);
            }
            break;
        case 2:
            if (!notificationMenuEnabled) return true;
            if (canWriteSettings()) {
                requestStoragePermission(2, track);
            } else {
                requestWriteSettingsPermission(2, track);
            }
            break;
        case 3:
            if (!alarmMenuEnabled) return true;
            if (canWriteSettings()) {
                requestStoragePermission(3, track);
            } else {
                requestWriteSettingsPermission(3, track);
            }
            break;
        // Track info parks the item and opens the progress dialog; onPrepareDialog(3) starts the
        // lookup for it.
        case 6:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(track);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        case 4:
            if (!shareMenuEnabled) return true;
            Intent intent = null;
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(track);
                if (audioItem != null) {
                    // buildNowPlayingText always wraps its text in listening_to; when that result
                    // is empty, TrackLabels.getLabel supplies the argument instead.
                    String nowPlaying = buildNowPlayingText(audioItem);
                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to,
                                              TrackLabels.getLabel(this, playbackIndex));
                    }
                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
                startActivity(intent);
            }
            break;
        // Builds a PendingIntent that plays this row from AudioService and carries a second
        // PendingIntent that reloads the saved playlist. That bundle goes to the cache service as
        // the download's autoplay action, either by a direct call or by a DOWNLOAD intent when the
        // service is not bound. Each PendingIntent takes a fresh IdGenerator request code so that
        // earlier ones are not matched and reused.
        case MENU_GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(track);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    int requestCode = IdGenerator.next();
                    final Playlist currentPlaylist = playlist;
                    final String title = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", track);
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio604023_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio604023_PlaylistManager.createLoadIntent(this, "Audio604023_playlist.json");
                    int loadRequestCode = IdGenerator.next();
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getString(R.string.Audio604023_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio604023");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Only cacheable items that are not live streams are downloaded, with AUTOPLAY false when
        // the request goes by intent.
        case MENU_GROUP_DOWNLOAD:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(track);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.startDownload(audioItem.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        case MENU_GROUP_CANCEL_DOWNLOAD:
            // Cancelling needs the bound cache service; there is no intent fallback.
            if (playlist != null && cacheService != null) {
                final AudioItem audioItem = playlist.getItem(track);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case MENU_GROUP_PLAY:
        case MENU_GROUP_STREAM:
            playTrack(track);
            getEventName();
            getString(R.string.Audio604023_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio604023");
            break;
        case MENU_GROUP_PAUSE:
            // Pause and stop act only on the row the service is currently on in this playlist;
            // retryCount and auto-resume are reset first.
            if (audioService != null && playlist != null &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))) {
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case MENU_GROUP_STOP:
            if (audioService != null && playlist != null &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))) {
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case MENU_GROUP_RESTART:
            // For the current row, the service seeks to 0 and the cache's saved position resets.
            // For other rows only the saved position resets, which needs the cache service. Rows
            // are redrawn when either reset happened.
            if (audioService != null && playlist != null) {
                boolean reset = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(track), 0);
                    }
                    reset = true;
                } else if (cacheService != null) {
                    cacheService.setPosition(playlist.getUri(track), 0);
                    reset = true;
                }
                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case MENU_GROUP_DELETE_DOWNLOAD:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(track);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCacheEntry(audioItem.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }


    /**
     * Inflates the controls, wires the buttons and the list, and restores track-info and menu
     * state from a saved bundle. It then obtains a playlist: with the manager idle, an expandable
     * list is loaded from its saved file and any other list is built directly from the arrays;
     * with the manager busy, its result broadcast is awaited.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio604023_activity_title);
        // The controls come from a ViewStub; setInflatedId(View.NO_ID) lets the inflated
        // layout keep its own id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Unlike the controls, recyclerView is used without a null check here and in later
        // methods.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gotOldInfo;
        // A saved pending lookup counts as earlier info too, and later forces a max age of 0.
        if (savedInstanceState != null) {
            gotOldInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gotOldInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gotOldInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gotOldInfo = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio604023_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists load first from the saved file; if the manager reports NOT_LOADED,
            // the receiver expands them.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604023_track_types, R.array.Audio604023_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge;
                // maxAge is 0 when track info was showing or pending in the saved state, and the
                // fixed nonzero limit otherwise.
                maxAge = !showingTrackInfo && !gotOldInfo ? 0x5265c00L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Lists that do not need expanding are built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio604023/playlist_85";
                expander = expander.addTracks(this, R.array.Audio604023_track_files, R.array.Audio604023_track_titles, R.array.Audio604023_track_descriptions, R.array.Audio604023_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                setupPlaylistAdapter();
            }
        } else {
            // The manager is already loading or expanding. On a fresh start refreshNeeded still
            // follows expandability, and the spinner starts if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio604023_track_types, R.array.Audio604023_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio604023_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means the accent color is taken from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info view, built once and refilled by onPrepareDialog each time it
        // is shown; dialog 3 is the indeterminate progress dialog shown during a lookup.
        switch (id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            Dialog dialog = builder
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
            return dialog;
        case 3:
            final ProgressDialog progressDlg = new ProgressDialog(this);
            progressDlg.setMessage(getString(R.string.getting_track_info));
            progressDlg.setIndeterminate(true);
            progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel cleans up only while a task exists; removeDialog(3) makes the next
                    // showDialog(3) build a new dialog.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDlg;
        default:
            break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh stays in the menu only when refreshNeeded, and a spinner request made before the
        // menu existed is replayed here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The lookup and the blink are stopped so that neither keeps running against this
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selectionMade = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            doRefreshAction();
            break;
        // The shuffle items report not handled, so the superclass also gets them; the repeat items
        // count as handled only when there is a playlist.
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            selectionMade = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            selectionMade = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                selectionMade = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                selectionMade = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                selectionMade = false;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case R.id.share:
            // When the service is prepared, its now-playing text is used, plus the URI for a
            // remote current item; otherwise the playlist's current item goes through
            // buildNowPlayingText. An empty result falls back to TrackLabels.
            String nowPlaying = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                nowPlaying = buildNowPlayingText(currentItem);
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                        TrackLabels.getLabel(this, playbackIndex));
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", nowPlaying);
            startActivity(intent);
            break;
        default:
            selectionMade = false;
            break;
        }
        // When selectionMade is false, the superclass decides the return value.
        return selectionMade || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row is saved on each pause and restored whenever setupPlaylistAdapter runs.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For id 2, each of artist, album, year, stream figures and description shows its heading,
        // divider and text only when non-empty, and hides all three otherwise; the title falls
        // back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                View valueView = trackInfoView.findViewById(R.id.title_text);
                if (valueView != null) {
                    TextView textView = (TextView)valueView;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(R.string.track_has_no_title);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                valueView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        TextView textView = (TextView)valueView;
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        TextView textView = (TextView)valueView;
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        TextView textView = (TextView)valueView;
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        TextView textView = (TextView)valueView;
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                valueView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        TextView textView = (TextView)valueView;
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // For id 3 the lookup starts here. Live streams use StreamInfoTask, assets use
            // AssetInfoTask on an opened descriptor, and other items use FileInfoTask; each stores
            // its task in trackInfoTask for cancelling.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml skips the network fetch and shows
                    // the dialog with empty info.
                    if (hasNewHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        StreamInfoTask.ResultListener loader = new Audio604023StreamInfoListener(this, audioItem);
                        StreamInfoTask task = new StreamInfoTask(loader);
                        trackInfoTask = task;
                        task.execute(new String[] {audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                    return;
                }
                pendingTrackInfoItem = audioItem;
                TrackInfoListener loader = new Audio604023FileTrackInfoListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(loader);
                    trackInfoTask = task;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under playlist.folder when one is set; folder "music"
                        // and uri "a.mp3" open "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(uri);
                        task.execute(new AssetFileDescriptor[] {afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Audio604023FallbackTrackInfoRunnable(this, audioItem));
                        }
                    }
                } else {
                    FileInfoTask task = new FileInfoTask(loader);
                    trackInfoTask = task;
                    task.execute(new String[] {audioItem.uri});
                }
            } else if (mainHandler != null) {
                // With no item to look up, a failure toast runnable is posted.
                mainHandler.post(new Audio604023TrackInfoFailureToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes; any repeat mode other than
        // ONE_TRACK and ALL_TRACKS checks off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = shuffleMode == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    repeatItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the actions from requestStoragePermission.
        // An empty grantResults counts as denied.
        switch (requestCode) {
        // The row comes from pendingTrackIndex, parked when the request was made; a refusal does
        // nothing beyond clearing the pair below.
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The parked pair is cleared after every result, including codes handed to the superclass.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the stopped state, for an expandable list, the manager's saved status
        // decides: EXPANDED re-expands from resources and SAVED reloads with the fixed max age;
        // any other status leaves the list as it is.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio604023_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(0x5265c00L);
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
        // Marks a configuration-change recreation; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones onCreate reads, including "LastBad7Html". The dialog's
        // scroll is taken from the live view only while it is showing, so a closed dialog keeps
        // its old offset.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first is pending; the START action is
        // sent with player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so every start registers it once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio604023.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604023.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604023.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are redrawn after registering, even before the service connects, so they
        // start in the unbound state.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding, so a save
        // does not race an expansion that saves on its own.
        if (playlistExpandable && !Audio604023_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) interrupts the cache scan, whose loop also stops at the next isCancelled
        // check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulled so that the next start looks these views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Called by the track-info callbacks (Audio604023FileTrackInfoListener,
     * Audio604023FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
     * dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(2);
    }
}
