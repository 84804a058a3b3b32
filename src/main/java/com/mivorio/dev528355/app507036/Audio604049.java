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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button and receives row clicks and context-menu
 * creation from PlaylistAdapter. The list shown comes from the playlist field. When the service
 * already holds a playlist that isSamePlaylist reports as equal, the activity adopts the service's
 * instance, so both sides share one current index and one shuffle order.
 */
public class Audio604049 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean autoStartEnabled = true;

    /**
     * Static, so every instance of this activity shares one policy object; checkAccess asks it
     * with the key "none".
     */
    private static MivorioActivity.AccessPolicy adController = new MivorioActivity.AccessPolicy();
    /**
     * Set in onCreate before any other method reads it; most callers use it without a null check.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    private Playlist playlist;
    /**
     * Index given to TrackLabels.getLabel to build fallback share text when no track text can be
     * assembled.
     */
    int selectedIndex = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) a permission flow is working towards,
     * or -1 when none. It must outlive the system settings screen and the permission dialog so the
     * request can resume afterwards. Every cancel, deny or completed path sets it back to -1.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist row paired with pendingRequestType. It is set and cleared together with that field,
     * and -1 means no pending request.
     */
    private int pendingTrackIndex = -1;
    /**
     * Set when the binder connects and cleared only in onDestroy. Almost every path checks it for
     * null first, because clicks and broadcasts can arrive before the connection completes.
     */
    private AudioService audioService;
    /**
     * True between the cache service connecting and onStop unbinding it; onStart binds again only
     * while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader infoLoader;
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active controls and active mode indicators. applyThemeColor replaces the initial
     * value from the given colour or from the toolbar theme.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive mode indicators, derived in applyThemeColor from the accent and the
     * toolbar theme's secondary text colour.
     */
    private int secondaryColor = -536870913;
    /**
     * Background colour last applied to the music controls bar in applyColors.
     */
    private int controlsBackgroundColor;
    /**
     * Local (in-process) broadcasts only. It is set in onCreate so that onStart can register the
     * three receivers and onStop can unregister them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by the connection callback and cleared in onStop after unbinding. playTrackAt and
     * onStart read it to decide whether a new bind is needed.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection callback fires, so a second
     * onStart or playTrackAt in that gap does not bind twice. onStop clears it only together with
     * serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * When true, whichever of refreshTrackList or onServiceConnected first sees both a playlist
     * and a service plays track 0 and then clears the flag. autoPlayTrack takes priority when it
     * is set.
     */
    private boolean autoPlayPending;
    /**
     * This flag and the next three each gate one context-menu entry twice: whether it is added and
     * whether a pick of it is acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown on the action bar or
     * removed from the menu.
     */
    private boolean shareMenuActive = true;
    /**
     * Last text passed to setTrackTitleText, kept even when the view is missing. It is compared
     * with the no_track string to decide whether to overwrite the title, and it is saved as
     * "StatusText".
     */
    private String trackTitleText;
    /**
     * The refresh item from the current options menu, or null when refreshNeeded is false or no
     * menu exists yet. startRefreshAction and stopRefreshAction touch it only when non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was requested while no menu item existed; onCreateOptionsMenu
     * starts the progress once the item is found. Saved across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshProgressShown;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists, because
     * only those can be expanded again.
     */
    private boolean refreshNeeded;
    private boolean retainedForConfig;

    // Playlist expanding fields:
    private boolean playlistExpandable;

    /**
     * The three receivers are non-null only while registered, that is between onStart and onStop;
     * the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so that a pass does not outlive the bound cache service it
     * reads.
     */
    private CacheSyncTask cacheSyncTask;

    // Track information related fields:
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info description. It is captured in onSaveInstanceState,
     * restored in onPrepareDialog and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Texts shown by the track-info dialog. setTrackInfo fills them, onPrepareDialog hides each
     * row whose text is empty, and onSaveInstanceState keeps them across recreation.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Item whose information is being looked up. It is set before showDialog(3) starts the lookup,
     * saved as "GettingTrackInfo", and cleared when the result is shown or the lookup is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri compared in differsFromLastHtml: a live stream whose uri equals it skips the network
     * lookup. volatile makes a write from a background thread visible to the UI thread.
     */
    volatile String lastBadHtml;


    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tells the blink runnable which visibility to apply on its next tick.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Bound to the thread that creates the activity, the main thread, so track-info results from
     * background callbacks are posted through it to touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display read in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    // Track to play automatically once the playlist and service are ready:
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. The service is reached through the binder's serviceReference,
     * which can yield null; every later use checks audioService for null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            ServiceBinder servicebinder = (ServiceBinder) ibinder;
            audioService = (AudioService) servicebinder.serviceReference.get();
            serviceBound = true;

            // Runs first so that the controls reflect the service's state before the playlist is
            // reconciled below.
            refreshPlaybackUi();
            Playlist servicePlaylist;

            // A service already paused on this playlist resumes the blinking time display that the
            // paused state shows.
            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // Reconciles playlists. If the service holds a non-empty playlist equal to ours, we
            // adopt its instance and push it to the adapter. If the service holds none or an empty
            // one, ours is handed over. A different non-empty playlist in the service is left
            // alone.
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;

                        // Auto-resume is switched off whenever the activity takes the playlist,
                        // here and in playTrackAt and the pause, stop and restart menu actions.
                        audioService.setAutoResume(false);

                        PlaylistAdapter playlistadapter = (PlaylistAdapter) trackList.getAdapter();
                        if (playlistadapter != null)
                            playlistadapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    audioService.setAutoResume(false);
                }

                // An explicit track from the launch intent wins over the generic
                // play-from-the-start request, and both are consumed here so refreshTrackList will
                // not replay them.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Refreshed after the playlist swap because getCurrent*Mode can fall back to the
            // playlist's own fields.
            updateShuffleIndicator(getCurrentShuffleMode());
            updateRepeatIndicator(getCurrentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the shared cache file first and then
     * merges this activity's own cache file into it; mergeCache comes second so it works against
     * the selected file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            ServiceBinder servicebinder = (ServiceBinder) ibinder;
            audioCacheService = (AudioCacheService) servicebinder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio604049_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            // The loader depends on the cache service, so it is dropped along with it.
            infoLoader = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips the current-time label between visible and invisible. With ticks
                // at a steady interval the label shows on one tick and hides on the next, which is
                // the paused indicator; stopTimeBlink leaves it visible.
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run reposts itself after 1000 ms only
     * if the service is still playing, so pausing or stopping ends the loop. refreshPlaybackUi
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // A position of -1 means the service has none to report; setProgress clamps the value
            // to the bar's range, so the bar shows its start and the label reads "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {

                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Applies AudioService broadcasts to the controls. Every action is ignored unless the
     * service's playlist is this activity's playlist, so another screen's playback does not change
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws for
                // any other string, and for null.
                AudioService.PlaybackState playbackstate = AudioService.PlaybackState.valueOf(state);
                switch (playbackstate) {
                    default:
                        break;
                    // Preparing starts a new track, so the position resets to 0:00, the pause
                    // button shows and any pause blink stops.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing re-reads duration, position and title from the service, which also
                    // restarts the once-a-second progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // onStop nulls seekBar, so it is looked up again here. The title is blanked
                    // unless it already reads no_track, so a "no track" message survives a stop.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopTimeBlink();
                        if (trackTitleText != null)
                            if (!trackTitleText.equals(getString(R.string.no_track)))
                                setTrackTitleText("");
                        break;
                }
                // Redraws every row so the per-row play state follows the new service state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty or missing text becomes the no_track string. A non-empty text that arrives
            // while the service is stopped becomes "" unless the title already reads no_track. For
            // example, stopped with title "Song A" and new text "Song B", the title line is
            // cleared.
            if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    if (trackTitleText != null)
                        if (!trackTitleText.equals(getString(R.string.no_track)))
                            text = "";
                setTrackTitleText(text);
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // The service's error message replaces the title line; a missing message leaves the
            // title as it was.
            if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitleText(message);
                return;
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
            if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action))
                return;
            if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action))
                return;
        }

    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the manager's current playlist
     * and sync it with the service, NOT_LOADED falls back to expanding from resources, and ERROR
     * ends refresh progress when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                Playlist loadedPlaylist;
                boolean pushToService;
                // Decided before the playlist field is replaced, against the old playlist. For
                // example, with a service that holds nothing it is true, and with a service that
                // holds a different playlist it is false, so that playback is not replaced.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))
                    pushToService = false;
                else
                    pushToService = true;
                // Read before the swap because the loaded playlist's own modes are overwritten
                // with the user's current modes.
                Playlist.RepeatMode repeatmode = getCurrentRepeatMode();
                Playlist.ShuffleMode shufflemode = getCurrentShuffleMode();
                loadedPlaylist = Audio604049_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // syncServicePlaylist keeps the service's current track when the service holds
                    // this playlist; the extra setPlaylist below then runs only for the cases
                    // chosen above.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());
                    // A loaded playlist is written back through the manager right away.
                    savePlaylistFile();
                    if (pushToService) {
                        audioService.setPlaylist(playlist);

                        audioService.retryCount = 0;
                    }
                    // The controls are refreshed after the swap, and a service paused on this
                    // playlist restarts the blink before returning.
                    refreshPlaybackUi();
                    if (audioService != null && isServicePlayingPlaylist())
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                                return;
                            }
                        }
                }
                return;
            }
            if ("com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file came back from LOAD, so the playlist is rebuilt from the
                // resource arrays.
                expandPlaylist();
                return;
            }
            // Handled like LOADED except that no save is requested here, because expandPlaylist
            // asked the manager to save after expanding, and the refresh progress is ended.
            if ("com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean pushToService;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))
                    pushToService = false;
                else
                    pushToService = true;
                Playlist.RepeatMode repeatmode = getCurrentRepeatMode();
                Playlist.ShuffleMode shufflemode = getCurrentShuffleMode();
                Playlist expandedPlaylist = Audio604049_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());
                    if (pushToService) {
                        audioService.setPlaylist(playlist);

                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAction();
                return;
            }
            if ("com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            return;

            }
            if ("com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant for valueOf. Only
                // ERROR_EXPANDING ends the refresh progress; a missing status ends nothing.
                String status = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch (playliststatus) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                    }
                    return;
                }
            }
        }

    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Both doInBackground and onPostExecute dereference this field, so it must be set before
         * execute.
         */
        Audio604049 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever any cache record is altered, so onPostExecute knows whether
            // the list needs redrawing.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead of its current item, so no row counts as the current track.
                    boolean servicePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each pass so that cancel(true) from onStop
                    // stops it between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            String uri = audioitem.uri;
                            boolean isCurrent = audioitem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
                                // Brings the downloaded flag in line with the disk. A flagged item
                                // whose file is gone, or any flagged item while caching is off, is
                                // unflagged. An unflagged item in state DOWNLOADED is flagged if
                                // its file exists and otherwise reset to NONE.
                                if (cacheitem.downloaded) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheitem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheitem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Reads the state from the cache item as fetched above.
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // With auto-download allowed, a QUEUED item starts downloading,
                                // but only if it can be cached and is not a live stream.
                                if (downloadAllowed && cachestate == CacheItem.CacheState.QUEUED) {
                                    if (audioitem.isCacheable() && !audioitem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioitem.uri);
                                    }
                                } else if ((cachestate == CacheItem.CacheState.PLAYING
                                        || cachestate == CacheItem.CacheState.STREAMING) && (!servicePlaying || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track takes its status from the service:
                            // STREAMING or PLAYING while it plays, PAUSED while paused. If it is
                            // neither playing nor paused, the record is left as it is.
                            if (servicePlaying && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded-flag reconciliation runs; no
                    // play states are touched and no downloads start.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            String uri = audioitem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheitem.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheitem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheitem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheitem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Returned as a Boolean through autoboxing; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            // The list is redrawn only when the pass was not cancelled and changed at least one
            // record.
            if (!isCancelled() && result && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False for a null or empty name, or without a bound cache service; otherwise the service
        // maps the name to a path, which is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the reloaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service holds nothing, the
        // new playlist is handed over as it stands.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's playlist matches the current one, the index step is skipped.
                // Otherwise it runs only if the service holds the same playlist as newPlaylist,
                // and if not, the method returns without handing over at all.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if, in the new playlist, it points at the
                    // service's current item. Otherwise the item is looked up in the new playlist,
                    // first as an item and then by uri. If neither finds it the index stays -1, and
                    // the new playlist's own index is left as it is.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null) {
                            index = newPlaylist.indexOf(audioitem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioitem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist records the service's player state, which saveScrollPosition
                // later stores as "playerState".
                newPlaylist.playerState = audioService.getState();
            }
            // retryCount is reset at each hand-over, here and at every other place the activity
            // pushes a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Builds "listening to" text for a share. A title with any of artist, album or year gets them
     * in brackets, comma-separated. For example, title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A remote item adds a space and its uri. Without a title the uri
     * alone is used, and a null item gives empty text. The result is always formatted through
     * listening_to.
     */
    private String buildListeningText(AudioItem audioitem) {
        String text = "";
        if (audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    String label = title + " (";
                    if (hasArtist) {
                        label = label + artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasAlbum) {
                        label = label + album;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasYear) {
                        label = label + year;
                    }
                    title = label + ")";
                }
                if (audioitem.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + audioitem.uri;
                } else {
                    text = title;
                }
            } else {
                if (audioitem.uri != null && audioitem.uri.length() > 0) {
                    text = audioitem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty playlist
     * carrying the name, source, modes and owner class is published first as the manager's current
     * playlist. The intent names the four resource arrays, the file to save to afterwards, and
     * requests that save. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio604049_PlaylistManager.class);
        Playlist.PlaylistExpander playlistbuilder = new Playlist.PlaylistExpander(this);
        playlistbuilder.name = "Audio604049/playlist_95";
        playlistbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistbuilder.shuffleMode = getCurrentShuffleMode();
        playlistbuilder.repeatMode = getCurrentRepeatMode();
        playlistbuilder.ownerClass = getClass().getName();
        Audio604049_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio604049_track_files);
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio604049_track_titles);
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio604049_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio604049_track_types);
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                "Audio604049_playlist.json");
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // Refresh progress starts right after the request, and stopRefreshAction ends it when
        // EXPANDED or ERROR_EXPANDING arrives.
        startService(intent);

        startRefreshAction();
    }

    private boolean canWriteSystemSettings() {
        // From Android 6.0 (M) writing system settings needs an explicit user grant checked with
        // Settings.System.canWrite; earlier versions need no grant, so true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean differsFromLastHtml(String uri) {
        // True only for a non-null uri that differs from lastBadHtml. For example, a null uri
        // gives false, so onPrepareDialog shows empty info for that stream instead of looking it
        // up.
        if (uri != null)
            if (!uri.equals(lastBadHtml))
                return true;
        return false;
    }

    /**
     * maxAge is the maximum age of the saved file in milliseconds, passed on to the manager.
     */
    private void loadPlaylistFile(long maxAge) {
        // The manager answers with PLAYLIST_LOADED when a file within maxAge was read, or
        // PLAYLIST_NOT_LOADED otherwise, which triggers expandPlaylist.
        Intent intent = new Intent(
                "com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.action.LOAD",
                null, this, Audio604049_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                "Audio604049_playlist.json");
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }


    private void savePlaylistFile() {
        // The intent carries only the file name, so the playlist to write is published as the
        // manager's current playlist before the service starts.
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.action.SAVE",
                null, this, Audio604049_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                "Audio604049_playlist.json");
        Audio604049_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * soundType is 1 ringtone, 2 notification, 4 alarm. The checks run in this order and
     * each shows a toast and returns. Without telephony only the ringtone is refused.
     * getSoundTypeName throws for any other soundType, but only on the paths that need the name for a
     * toast.
     */
    private void setAsSound(int i, int soundType) {
        // This check comes before the playlist check, so even a missing playlist reports the
        // storage problem first.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioitem;
        if (playlist.isValidIndex(i))
            audioitem = playlist.getItem(i);
        else
            audioitem = null;
        if (audioitem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioitem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // A device without telephony cannot take a ringtone, but notification and alarm sounds
        // still go ahead.
        if (!hasTelephony()) {
            if (soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // SetRingtoneService gets the item, the playlist's folder and the RingtoneManager type; it
        // answers with RINGTONE_SET or ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", audioitem);
        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
        // The activity's playlist is reshuffled each time shuffle is switched on; switching back
        // to sequential only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            // When the service already shares our playlist instance, or holds the same order,
            // hasSameOrder is true and the order is not shuffled a second time. A different order
            // in a separate service copy gets its own shuffle.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                if (playlist != null)
                    reshuffle = !servicePlaylist.hasSameOrder(playlist);
                if (reshuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shufflemode);
        // Saved as "PLAYLIST_MODE", which getSavedShuffleMode reads first, so the choice wins over
        // the playlist's field from then on. commit writes synchronously.
        SharedPreferences sharedpreferences = getAppPreferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // back or an outside tap reaches only the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    // Shows the refresh progress now, or remembers to show it once the menu item exists.
    private void startRefreshAction() {
        // showLater is true only when no menu item exists yet. onCreateOptionsMenu sees
        // refreshProgressShown and calls back in once the item is found.
        boolean showLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showLater = false;
        } else {
            showLater = true;
        }
        refreshProgressShown = showLater;
    }

    private void stopRefreshAction() {
        // refreshProgressShown is cleared whether or not an item exists, so a later menu creation
        // does not restart progress.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshProgressShown = false;
    }

    private static String getAnalyticsEventName() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private Playlist.RepeatMode getCurrentRepeatMode() {
        // A stored preference wins. Because getSavedRepeatMode defaults to OFF when the key is
        // missing, the playlist's and the service's modes are consulted only when no preferences
        // object is returned. The final fallback is OFF.
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        if (savedRepeatMode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            return Playlist.RepeatMode.OFF;
        } else {
            return savedRepeatMode;
        }
    }

    private Playlist.ShuffleMode getCurrentShuffleMode() {
        // Same order as getCurrentRepeatMode: saved preference (default SEQUENTIAL), then
        // playlist, then service, then SEQUENTIAL.
        Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
        if (savedShuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            return Playlist.ShuffleMode.SEQUENTIAL;
        } else {
            return savedShuffleMode;
        }
    }

    private String getSoundTypeName(int type) {
        // Maps the RingtoneManager constants 1, 2 and 4 to display names; any other value throws
        // IllegalArgumentException, for example "Invalid type: 3".
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedpreferences = getAppPreferences();
        // valueOf throws if the stored string is not a RepeatMode constant name.
        if (sharedpreferences != null)
            return Playlist.RepeatMode.valueOf(sharedpreferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            return null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences sharedpreferences = getAppPreferences();
        if (sharedpreferences != null)
            return Playlist.ShuffleMode.valueOf(sharedpreferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            return null;
    }

    private SharedPreferences getAppPreferences() {
        // A fixed preferences file name, so any activity opening the same name shares these
        // shuffle and repeat modes.
        return getSharedPreferences(
                "com.mivorio.dev528355.app507036.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE means the device has
     * no phone.
     */
    private boolean hasTelephony() {
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Fills the track-info fields from the item and an optional stream result. Artist, album and
     * year are always cleared here, so only title, stats and description rows can appear after a
     * lookup.
     */
    private void setTrackInfo(AudioItem audioitem, TrackInfo2 trackinfo) {
        String shoutcast;
        // Identity comparison: only the shared empty() result counts as having no stream data.
        if (trackinfo != null && trackinfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after two line separators, for
            // example "Radio One", a blank line, then "Live Song".
            if (trackinfo.getSongTitle().length() > 0)
                trackTitle = audioitem.title + lineSeparator + lineSeparator + trackinfo.getSongTitle();
            else
                trackTitle = audioitem.title;
            // Five lines: online or offline (status non-zero means online), current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each from its string
            // resource.
            shoutcast = new StringBuilder()
                    .append(getString(trackinfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackinfo.currentListeners), Integer.valueOf(trackinfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackinfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackinfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackinfo.bitrate))).toString();
        } else {
            trackTitle = audioitem.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioitem.description;
    }

    /**
     * May be called from a lookup callback off the main thread. The task and pending item are
     * cleared at once, and the dialog work is posted to the handler so that it runs on the main
     * thread.
     */
    void presentTrackInfo(final AudioItem audioitem, final TrackInfo2 trackinfo) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // builds a new one and onPrepareDialog starts a new task.
                    removeDialog(3);
                    setTrackInfo(audioitem, trackinfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which reads the fields set just above;
                    // scroll starts at the top.
                    showDialog(2);
                    differsFromLastHtml(audioitem.uri);
                }
            });
        }
    }

    /**
     * Rebuilds the playback controls from the service. The seek bar is looked up each time because
     * onStop nulls it. With the service on this playlist the bar is enabled and filled from the
     * service's state; otherwise every control resets to its idle state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService != null && isServicePlayingPlaylist()) {
            seekBar.setEnabled(true);
            // Before the service is prepared there is no duration, so only the bar is reset; times
            // and title stay as they were.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title comes from the service only when none has been shown or it still reads
                // no_track, so a broadcast error message is not overwritten.
                if (trackTitleView == null || trackTitleText == null || trackTitleText.equals(getString(R.string.no_track)))
                    setTrackTitleText(audioService.getNowPlayingText());
                int time = audioService.getCurrentPosition();
                String timeText;
                if (time != -1) {
                    seekBar.setProgress(time);
                    timeText = TimeFormatter.format(time);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                // A duration of -1 shows "0:00". For example, a reported 125000 is given to
                // TimeFormatter.format, and the result becomes the total-time label.
                time = audioService.getDuration();
                if (time != -1)
                    timeText = TimeFormatter.format(time);
                 else
                    timeText = "0:00";
                setTotalTimeText(timeText);

                // Starts the once-a-second polling loop; each call can post another run of
                // progressRunnable.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A fresh listener is set on each refresh. Only user drags act; they seek the service
            // only while it holds this playlist, but the time label follows the drag regardless.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                 @Override
                 public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                     if (fromUser && audioService != null) {
                         if (isServicePlayingPlaylist())
                             audioService.seekTo(progress);
                         setCurrentTimeText(TimeFormatter.format(progress));
                     }
                 }

                 @Override
                 public final void onStartTrackingTouch(SeekBar seekbar) {
                 }

                 @Override
                 public final void onStopTrackingTouch(SeekBar seekbar) {
                 }
            });

            // Pause shows only when the service is playing this playlist; setPlayPauseVisible
            // checks the playlist again.
            setPlayPauseVisible(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTimeBlink();

            // Row states are redrawn because none of them is active on this screen now.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the playlist in the list, reusing the adapter if one exists, then scrolls to the saved
     * position. With a service bound it handles pending auto-play.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio604049));
        } else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) trackList.getAdapter();
            if (playlistadapter != null) {
                playlistadapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Auto-play only starts when the service is stopped, or paused on a different playlist; a
        // service that is playing, or paused on this playlist, is left alone. autoPlayTrack is
        // cleared either way, so the request is used once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a specific track, track 0 plays only when autoPlayPending is set;
                // otherwise the method ends without touching the flag.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * getPreferences(MODE_PRIVATE) is private to this activity; a missing listIndex scrolls to 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (the layout manager
     * reports -1), together with the playlist's player state and current index. Without a layout
     * manager nothing is written.
     */
    private void saveScrollPosition() {
        int i;
        if (trackLayoutManager != null) {
            i = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
        } else {
            return;
        }
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", i);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Records which sound and row are wanted, then asks the user to open the system screen that
     * grants this app permission to write settings. Request code 50 brings the result to
     * onActivityResult, which resumes the request if the grant was given.
     */
    private void requestWriteSettingsPermission(final int type, int i) {
        pendingRequestType = type;
        pendingTrackIndex = i;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
             @Override
             public final void onClick(DialogInterface dialoginterface, int which) {
                 // Only the positive button keeps the pending values, because onActivityResult
                 // needs them; the negative button, any other button and a cancel all clear them.
                 switch (which) {
                     default:
                         pendingRequestType = -1;
                         pendingTrackIndex = -1;
                         break;
                     case DialogInterface.BUTTON_NEGATIVE:
                         pendingRequestType = -1;
                         pendingTrackIndex = -1;
                         break;
                     case DialogInterface.BUTTON_POSITIVE:
                         Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                         // The "package:" uri tells the settings screen which app's grant to show.
                         intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                         startActivityForResult(intent, 50);
                         break;
                 }
             }
         },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Step two of setting a sound: storage permission. Types 1, 2 and 3 map to
     * RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4); for example,
     * type 3 calls setAsSound with 4. With the permission already held it runs at once and clears
     * the pending values. Otherwise the permission request uses the type as its request code,
     * which onRequestPermissionsResult maps back.
     */
    private void saveRingtoneWithPermission(final int type, int i) {
        pendingRequestType = type;
        pendingTrackIndex = i;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsSound(i, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(i, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(i, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        } else {
            // When the system says a rationale should be shown, the user confirms first; otherwise
            // the request goes straight to the system dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialoginterface,
                                                int which) {
                                switch (which) {
                                    // The pending type and index stay set so the permission
                                    // result can resume the request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio604049.this,
                                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                        pendingRequestType);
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
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialoginterface) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }

                        });
            } else {
                ActivityCompat.requestPermissions(Audio604049.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        pendingRequestType);
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with an empty text; later calls only change the text and show it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily and cached, so the method also works before and after onCreate sets up
        // the controls.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }


    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }


    private boolean isServicePlayingPlaylist() {
        // The guard used throughout the class: true only when a service is bound and its playlist
        // is the same as this activity's.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets the repeat indicator's icon and tint. OFF shows the plain repeat icon in the secondary
     * colour, ONE_TRACK the repeat-one icon in the accent colour, and ALL_TRACKS the plain repeat
     * icon in the accent colour. The default branch tints and returns on its own.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            int color;
            switch (repeatmode) {
                default:
                    imageview.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = accentColor;
                    break;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and only switches the tint to the accent
     * colour; SEQUENTIAL and the default branch set the shuffle icon with the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            int color;
            switch (shufflemode) {
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button shows only when playing and the service holds this playlist; otherwise the
     * play button shows.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean showPause = false;
        if (playing && isServicePlayingPlaylist())
            showPause = true;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Plays row i. The playlist's index is set first, even when playback cannot start. The item
     * comes from the adapter, and nothing more happens without both an item and a service. The
     * service gets the playlist and a play intent with the index; the service is bound if it is
     * not already, and otherwise the controls are refreshed.
     */
    private void playTrackAt(int i) {
        if (playlist != null) {

            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistadapter = (PlaylistAdapter) trackList
                .getAdapter();
        AudioItem audioitem = null;
        if (playlistadapter != null) {
            audioitem = playlistadapter.getItem(i);
        }
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(
                    "com.mivorio.dev528355.app507036.extra.TRACK_INDEX", i);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitleText look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // The play intent itself is used for the bind; onServiceConnected then refreshes
                // the controls.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A colour of -1 means "use the theme": the accent comes from the toolbar theme's text colour
     * if that theme attribute resolves, otherwise the previous accent stays. The secondary colour
     * starts as the accent and is replaced by the theme's secondary text colour when the theme
     * resolves. Play, pause, prev, next, title and time use the accent; the two mode indicators
     * use the secondary colour.
     */
    private void applyThemeColor(int color) {
        if (color != -1) {
            accentColor = color;
        } else {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null) {
            imageview.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null) {
            imageview.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(accentColor);
        }
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null) {
            textview.setTextColor(accentColor);
        }
        imageview = (ImageView) findViewById(R.id.prev);
        if (imageview != null) {
            imageview.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.next);
        if (imageview != null) {
            imageview.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageview != null) {
            imageview.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            imageview.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        textview = (TextView) findViewById(R.id.time_total);
        if (textview != null) {
            textview.setTextColor(accentColor);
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
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The text is stored even when the view is missing, so it can be saved as "StatusText" and
     * compared with no_track later.
     */
    private void setTrackTitleText(String text) {
        trackTitleText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Each entry carries its action in the group id and the row index in the item id, which
     * onContextItemSelected reads back. The track-info entry (group 6) is added only for a real
     * item; the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i) {
        if (playlist == null || !playlist.isValidIndex(i))
            return;
        AudioItem audioitem = playlist.getItem(i);
        if (audioitem != null) {
            contextmenu.setHeaderTitle(audioitem.title);
            contextmenu.add(6, i, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony())
            contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            contextmenu.add(2, i, 0,
                    R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
        if (shareContextMenuEnabled)
            contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (i < 0) {
            return;
        }
        playTrackAt(i);
        getAnalyticsEventName();
        getString(R.string.Audio604049_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604049");

    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604049_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        // Access is decided by the shared static policy with the key "none".
        return adController.isAllowed(this, "none");

    }

    @Override
    protected final void applyColors(int backgroundColor, int accent) {
        // A background of -1 keeps the controls bar's current background; the accent is always
        // passed on to applyThemeColor.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColor(accent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 comes from requestWriteSettingsPermission. The settings screen's result code
        // is ignored and the grant is checked directly. If it is now held and a request is
        // pending, step two (storage permission) follows; otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    saveRingtoneWithPermission(pendingRequestType,
                            pendingTrackIndex);
            } else {
                pendingRequestType = -1;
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
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the activity's playlist to the service and plays its current index, or 0
        // without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex;
                if (playlist == null)
                    trackIndex = 0;
                else
                    trackIndex = playlist.getCurrentIndex();
                intent.putExtra(
                        "com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
                intent.putExtra(
                        "com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getString(R.string.Audio604049_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604049");

            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go through the service when it is on this playlist. Otherwise they
            // move only the local playlist's index and redraw the list, without starting playback.
            if (isServicePlayingPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(previousIntent);
                return;
            }
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
            playlist.previous();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
                return;
            }
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes, starting from the effective mode, so a saved
            // preference decides the direction.
            if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (getCurrentRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // The item id holds the row index from onCreateItemContextMenu; -1 marks an item that this
        // code did not add.
        int i = menuitem.getItemId();
        if (i == -1)
            return super.onContextItemSelected(menuitem);

        int groupId = menuitem.getGroupId();
        // Track info: the item is stored and dialog 3 is shown, whose onPrepareDialog starts the
        // lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(i);
                if (audioitem != null) {
                    pendingTrackItem = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Set when the selected action started playback and should be tracked.
        boolean playStarted = false;
        switch (groupId) {
            case 1:
                if (!ringtoneMenuEnabled)
                    break;
                // Setting a sound is a two-step flow: the write-settings grant first, then storage
                // permission inside saveRingtoneWithPermission.
                if (canWriteSystemSettings()) {
                    saveRingtoneWithPermission(1, i);
                    break;
                }
                requestWriteSettingsPermission(1, i);
                break;
            case 2:
                if (!notificationMenuEnabled)
                    break;
                if (canWriteSystemSettings()) {
                    saveRingtoneWithPermission(2, i);
                    break;
                }
                requestWriteSettingsPermission(2, i);
                break;
            case 3:
                if (!alarmMenuEnabled)
                    break;
                if (canWriteSystemSettings()) {
                    saveRingtoneWithPermission(3, i);
                    break;
                }
                requestWriteSettingsPermission(3, i);
                break;
            case 4:
                if (!shareContextMenuEnabled)
                    break;
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null) {
                        // Sharing a row uses buildListeningText; if that comes back empty, a label
                        // from TrackLabels is used instead.
                        String shareText = buildListeningText(audioitem);
                        if (shareText.length() == 0)
                            shareText = getString(
                                    R.string.listening_to,
                                    TrackLabels.getLabel(this, selectedIndex));
                        Intent intent = new Intent(
                                "android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            // Download then play. A play intent for this row and playlist, with the manager's
            // action prefix, the title and a PendingIntent that reloads the saved playlist, is
            // wrapped in a PendingIntent. The cache service fires it after downloading; without a
            // bound service a DOWNLOAD intent carries it instead.
            case 11:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream()) {
                        // Separate request codes keep these PendingIntents from being treated as
                        // the same PendingIntent as an earlier one with an equal intent.
                        int requestCode = IdGenerator.next();
                        String title = audioitem.title;
                        Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", i);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio604049_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                        Intent loadIntent = Audio604049_PlaylistManager.createLoadIntent(this, "Audio604049_playlist.json");
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null)
                                audioCacheService.download(audioitem.uri, false, true, playPendingIntent);
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            playStarted = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only. The bound cache service starts it directly; otherwise a DOWNLOAD
            // intent with AUTOPLAY false starts the service.
            case 12:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioitem.uri);
                            downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else
                            audioCacheService.startDownload(audioitem.uri);
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null)
                        audioCacheService.cancelDownload(audioitem.uri);
                }
                break;
            case 14:
            case 15:
                playTrackAt(i);
                playStarted = true;
                break;
            // Pause and stop act only when the row is the service's current track on this
            // playlist; otherwise nothing happens.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart from the beginning. For the service's current track it seeks to 0 and clears
            // the cached position. For any other row it only clears the cached position, which
            // needs the cache service. The list is redrawn only if something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPosition(playlist.getUri(i), 0);
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(i), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deleting a cached copy goes through the bound cache service, or through a DELETE
            // intent when none is bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioitem.uri);
                            startService(deleteIntent);
                        } else
                            audioCacheService.deleteCacheEntry(audioitem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuitem);
        }
        // Only the actions that started playback (11, 14 and 15) are logged as a play.
        if (playStarted) {
            getAnalyticsEventName();
            getString(R.string.Audio604049_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio604049");
        }
        return true;

    }

    @Override
    public void onCreate(Bundle bundle) {
        // Order matters: controls are inflated and wired before the list is set up, saved state is
        // restored before the playlist is requested, and the playlist source is chosen last
        // because it reads showingTrackInfo and the pending lookup.
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio604049_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id.
            viewstub.setInflatedId(View.NO_ID);

            View view = viewstub.inflate();
            if (view == null) {
                viewstub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so item changes do not relayout the
        // RecyclerView itself.
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        boolean shouldFetchMetadata = false;
        // Keys must match onSaveInstanceState, including the literal "LastBad7Html".
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A lookup that was running when the activity was recreated is noted so the playlist
            // load below asks for a maxAge of 0.
            if (pendingTrackItem != null) {
               shouldFetchMetadata = true;
            }
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            trackTitleText = bundle.getString("StatusText");
            if (trackTitleText != null)
                setTrackTitleText(trackTitleText);

            refreshProgressShown = bundle.getBoolean("StartProgressWhenActionReady", false);
            refreshNeeded = bundle.getBoolean("NeedRefreshAction", false);

            // Playlist expanding fields:
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable", false);
        }

        Intent intent = getIntent();
        if (intent != null && bundle == null) {
            // Only a fresh launch reads the auto-play extra; a recreated activity relies on its
            // saved state.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle the source is chosen now: an expandable playlist is loaded from
        // its saved file, and any other is built at once from the resource arrays.
        if (!Audio604049_PlaylistManager
                .isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio604049_track_types,
                    R.array.Audio604049_track_files
            );

            if (playlistExpandable) {
                refreshNeeded = true;
                // The file may be up to 86400000 ms (24 hours) old, or maxAge is 0 when the info
                // dialog or a lookup is being restored.
                loadPlaylistFile(!showingTrackInfo && !shouldFetchMetadata ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistbuilder = new Playlist.PlaylistExpander(this);
                playlistbuilder.name = "Audio604049/playlist_95";

                Playlist.PlaylistExpander withTracks = playlistbuilder.addTracks(
                        this,
                        R.array.Audio604049_track_files,
                        R.array.Audio604049_track_titles,
                        R.array.Audio604049_track_descriptions,
                        R.array.Audio604049_track_types);

                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getCurrentShuffleMode();
                withTracks.repeatMode = getCurrentRepeatMode();
                withTracks.ownerClass = getClass().getName();

                playlist = withTracks.build();

                refreshTrackList();
            }
        } else {
            // The manager is already busy; its result arrives through the receiver registered in
            // onStart. Only a fresh start recomputes the expandable flag, because a restored one
            // came from the bundle.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio604049_track_types,
                        R.array.Audio604049_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio604049_PlaylistManager.isExpanding(this))
                startRefreshAction();
        }
        // The volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, linearlayout);
        // "window" is the value of Context.WINDOW_SERVICE.
        Display display = ((WindowManager) getSystemService("window"))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColor take the colours from the toolbar theme.
        applyThemeColor(-1);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info dialog: its view is kept in trackInfoView so onPrepareDialog
        // can fill it, and both closing paths clear showingTrackInfo. Dialog 3 is the lookup
        // progress: cancelling it stops the task and removes the dialog, so the next showDialog(3)
        // builds it again and starts a new lookup.
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                             @Override
                             public final void onClick(DialogInterface dialoginterface, int which) {
                                 showingTrackInfo = false;
                             }
                         })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                             @Override
                             public final void onCancel(DialogInterface dialoginterface) {
                                 showingTrackInfo = false;
                             }
                         }).create();
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialoginterface) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return progressDialog;
        }
    }

    /**
     * The refresh item is kept only when refreshNeeded. Progress requested before the menu existed
     * is started once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is promoted to the action bar with its icon; with sharing off it is
        // removed from the menu.
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuActive) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown)
                startRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuinflater, menu);
    }

    @Override
    public void onDestroy() {
        // Services and receivers were already released in onStop; here the lookup and the blink
        // are stopped and the references dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
            // The goto item only shows a toast here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so that refreshTrackList can
                // restore it once the new list arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getString(R.string.Audio604049_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604049");
                handled = true;
                break;
            // The three repeat items act only with a playlist; without one the item is passed on
            // to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text comes from the service's now-playing text when it is prepared, adding a
            // remote item's uri; otherwise from the playlist's current item; and, as a last
            // resort, from TrackLabels.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioitem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            // Both shuffle items change the mode and still report the item unhandled, so the
            // superclass also receives it.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuitem);

    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and current track are written each time the activity leaves the
        // foreground.
        saveScrollPosition();
        retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows the title, or track_has_no_title when empty. Artist, album, year, stats
        // and description rows each show heading, divider and value only when the text is
        // non-empty, and are hidden otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    textview.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                view = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackDescription);
                        valueView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is restored after the view has been laid out, because
                            // before layout the scroll view cannot reach the saved offset.
                            scrollView.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            }
                            );
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {

            // Dialog 3 starts the lookup for the pending item. Live streams use StreamInfoTask
            // unless the uri equals lastBadHtml, in which case empty info is shown directly.
            // Assets are read through a file descriptor, and other items by uri. Without an item a
            // failure toast is posted.
            final AudioItem audioitem = pendingTrackItem;
            if (audioitem != null) {
                if (audioitem.type.isLiveStream()) {
                    if (differsFromLastHtml(audioitem.uri)) {
                        pendingTrackItem = audioitem;
                        StreamInfoTask.ResultListener streamListener = new Audio604049StreamInfoListener(this, audioitem);
                        StreamInfoTask streaminfotask = new StreamInfoTask(streamListener);
                        infoTask = streaminfotask;
                        streaminfotask.execute(new String[]{audioitem.uri});
                        return;
                    }
                    presentTrackInfo(audioitem, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = audioitem;
                TrackInfoListener listener = new Audio604049FileTrackInfoListener(this, audioitem);
                if (audioitem.isAsset()) {
                    AssetInfoTask assetinfotask = new AssetInfoTask(listener);
                    infoTask = assetinfotask;
                    try {
                        String uri = audioitem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty folder is joined with the uri, for example folder "music"
                        // and uri "a.mp3" give "music/a.mp3"; otherwise the uri is used as the
                        // asset path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetinfotask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                            handler.post(
                                    new Audio604049FallbackTrackInfoRunnable(this, audioitem)
                            );
                        return;
                    }
                }
                FileInfoTask fileinfotask = new FileInfoTask(listener);
                infoTask = fileinfotask;
                fileinfotask.execute(new String[]{audioitem.uri});
                return;
            }
            if (handler != null) {
                handler.post(
                        new Audio604049TrackInfoFailureToast(this)
                );
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the effective modes, so a saved preference is what
        // the menu shows.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem;
                if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    checkedItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                else
                    checkedItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int checkedId;
                switch (getCurrentRepeatMode()) {
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from saveRingtoneWithPermission. An empty grantResults means the
     * request was interrupted. The pending values
     * are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-driven playlists reload: status EXPANDED expands again, and SAVED reloads a
        // file at most 86400000 ms old; any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playliststatus = Audio604049_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // mark.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);

        // Playlist expanding fields:
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", trackTitleText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences each time the activity starts.
        streamMode = PodcastPreferences.getPlayerType(this);
        // The playback service is bound with the START action unless a bind is already live or
        // pending. The cache service is bound whenever it is not connected.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent, so repeated starts do not
        // register twice; onStop unregisters them and sets them back to null.
        if (stateReceiver == null) {
            IntentFilter stateFilter = new IntentFilter(
                    "com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null)
                broadcastManager.registerReceiver(stateReceiver, stateFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev528355.app507036.Audio604049.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // Controls are refreshed now; if the service connects later, onServiceConnected refreshes
        // them again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable
                && !Audio604049_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding mirrors onStart. The bind flags are cleared only when the connection had
        // completed.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, and saves it as
     * "REPEAT_MODE", which getSavedRepeatMode reads first from then on. A toast appears only for a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getAppPreferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        // After the base refresh, the ad container is loaded again, as in onCreate.
        LinearLayout linearlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, linearlayout);

    }

    private void stopTimeBlink() {
        // Leaves the label visible so the time is not stuck hidden; nothing happens until the
        // label has been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the track-info callbacks (Audio604049FileTrackInfoListener,
     * Audio604049FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
     * dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        infoTask = null;
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(2);
    }
}
