/*
 * Runs one audio-list screen. It shows a playlist of tracks in a RecyclerView, forwards play,
 * pause, stop, skip and seek requests to a bound AudioService, and offers per-track actions such
 * as setting a ringtone, sharing, caching and a track-info dialog. onCreate either builds the
 * playlist at once from resource arrays or asks Audio604050_PlaylistManager to load or expand it;
 * the answer comes back as a local broadcast to PlaylistManagerReceiver, which installs the
 * playlist and reconciles it with the service's copy. onStart binds AudioService and
 * AudioCacheService and registers the receivers, and onStop saves, unbinds and unregisters.
 * Playback broadcasts reach AudioServiceReceiver, which drives the seek bar, time labels, title
 * and play/pause buttons only while the service holds this screen's playlist, and shuffle and
 * repeat modes are persisted in shared preferences and read back whenever a playlist is built or
 * the menu is prepared.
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
import android.text.format.DateUtils;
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
 * Besides being an activity, it is the click listener for the control buttons wired in onCreate
 * and is passed three times to each PlaylistAdapter it creates, so row taps and row context menus
 * arrive in onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio604050 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    private static boolean enabled = true;
    /**
     * Static, so one policy object serves every instance; checkAccess passes it this activity and
     * the fixed key "none".
     */
    private static MivorioActivity.AccessPolicy licenseChecker = new MivorioActivity.AccessPolicy();

    /**
     * Playlist file name given to the manager in every save, load and expand request and in the
     * pending load intent built for download-and-play, so all of them work on the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio604050_playlist.json";

    /**
     * LIST_INDEX, PLAYLIST_STATE and CURRENT_TRACK are keys in this activity's own preferences
     * (getPreferences), written in saveListState; LIST_INDEX is read back by restoreListScroll.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYLIST_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Keys from here to STATUS_TEXT_KEY name entries in the instance-state Bundle written by
     * onSaveInstanceState and read at the top of onCreate, so the info dialog, the status text and
     * the refresh spinner survive recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Keys in the shared preferences file from getPrefs; each holds an enum constant name written
     * by setRepeatMode or setShuffleMode and turned back with valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Ids for the activity's managed dialogs; showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog all switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int backgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to tell a real title from the idle
     * one.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; most control paths return early or skip
     * work while it is null.
     */
    private AudioService playerService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service, or null before binding; download, rewind and delete actions call it
     * directly when present and otherwise send an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, saved on recreation and reset to 0 whenever
     * new info is shown so a new dialog starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog's rows, filled by applyStreamInfo or the track-info listener and
     * saved in the Bundle; a null or empty value hides its row in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means a lookup is under way. It is saved as a
     * Parcelable so a recreated activity can resume the lookup, and onPrepareDialog reads it to
     * start the task.
     */
    AudioItem gettingTrackItem;
    /**
     * Running lookup task; cancelling the progress dialog or destroying the activity cancels it,
     * and the lookup's own callbacks clear it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a stream's uri in hasNewError to decide whether to fetch live stream info;
     * volatile so a write on one thread is seen by reads on any other.
     */
    volatile String lastErrorHtml;
    /**
     * True when the track arrays need expanding by the playlist manager; it decides whether
     * onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0; onCreate
     * clears it.
     */
    private boolean autoPlayPending;
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu action whose expanded action view serves as the progress spinner; null until
     * the menu exists or when the refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start that came before the menu existed, so onCreateOptionsMenu can replay
     * it; saved across recreation.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist; onServiceConnected may replace it with the service's own instance
     * when both hold the same playlist, so later changes to one are seen through the other.
     */
    private Playlist playlist;
    private TrackInfoLoader infoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index handed to TrackLabels.getLabel when share text comes out empty; starts at -1.
     */
    int currentIndex = -1;
    /**
     * Carry a ringtone, notification or alarm request (context group 1 to 3) and its row through
     * the write-settings and storage permission prompts; -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPos = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text rather than queuing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Color for controls and active mode indicators, and color for inactive indicators;
     * applyThemeColors resets both from onCreate and from applyColors.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound tracks a live connection and bindRequested a bind in flight, so onStart and
     * playTrack do not bind twice; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for each context menu entry and for the share action in the options menu; all start
     * enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blinker applies on its next run; it flips on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the thread that builds the activity, the main thread, used to move lookup
     * results from background callbacks onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track to play once the playlist and service are ready, read from the AutoPlayTrack extra on
     * a fresh start; -1 means none, and it goes back to -1 after use.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the playlist when AudioService connects: if the service already holds a non-empty
     * copy of the same playlist the activity adopts it, if it holds none it gets this screen's
     * playlist, and then any pending autoplay is run.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service itself; the null checks that follow
            // cover the case where it yields null.
            playerService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            // A paused session starts the time label blinking, matching what AudioServiceReceiver
            // does on a Paused broadcast.
            if (playerService != null && isPlaylistActive()
                    && playerService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance makes the activity and the service share one
                    // object, so current index and player state stay in step; retry count and
                    // auto-resume are reset as for a fresh start.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this screen's playlist;
                    // a non-empty different playlist is left playing unchanged.
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                }
                // An explicit track from the start intent wins over autoPlayPending; both are
                // cleared after playTrack so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; playerService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Each connection first selects audio_cache.dat on the service and then passes this
            // screen's own cache file name to mergeCache.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio604050_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops infoLoader.
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Runnable that BlinkTimer runs between start and stop; each run shows or hides the
     * current-time label, so a paused track's time flashes.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The visibility comes from the flag before it flips: starting from false, the
                // first run hides the label and the second shows it again.
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current-time label, then reposts itself on the seek bar after
     * 1000 ms while the service reports playing; once playback stops or the service is gone the
     * chain ends until updateControls posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = playerService.getCurrentPosition();
                // -1 means the service has no position; the time text falls back to 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String timeStr = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(timeStr);
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                boolean playing = playerService.isPlaying();
                if (playing) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The spinner is the refresh item's expanded action view. Without the menu item the request is
     * remembered in progressActive so onCreateOptionsMenu can start it once the menu is built.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
        else {
            progressActive = true;
        }
    }

    /**
     * Also clears a remembered request, so a menu built later does not start the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. The
     * seek bar is looked up on each call because onStop drops it; if the layout has none, nothing
     * happens.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Without the service, or while it plays a different playlist, the controls show the idle
        // state and the rows are redrawn so no row looks current.
        if (playerService == null || !isPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        // Before preparation no duration is known, so only the progress is zeroed and the max is
        // left as it is.
        if (playerService.isPrepared()) {
            seekBar.setMax(playerService.getDuration());
            // The title is overwritten only when the title view was dropped (playTrack and onStop
            // null it) or no real title has been set, so text set by broadcasts, such as an error
            // message, is not replaced by each refresh.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                String text = playerService.getNowPlayingText();
                setTrackTitle(text);
            }
            String currentTime;
            int currentPosition = playerService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                currentTime = TimeFormatter.format(currentPosition);
            }
            else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTimeText(currentTime);
            String totalTime;
            int durationMillis = playerService.getDuration();
            if (durationMillis != -1) {
                totalTime = TimeFormatter.format(durationMillis);
            }
            else {
                totalTime = "0:00";
            }
            setTotalTimeText(totalTime);
            boolean playing = playerService.isPlaying();
            // Restarts the once-a-second progress chain while playing.
            if (playing) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // Installed on every call, replacing the previous listener.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; when the service plays another playlist the label
                // still follows the thumb but no seek is sent.
                if (fromUser && playerService != null) {
                    if (isPlaylistActive()) {
                        playerService.seekTo(progress);
                    }
                    String timeStr = TimeFormatter.format(progress);
                    setCurrentTimeText(timeStr);
                }
            }
        });
        // Takes play state from the service; updatePlayPauseButtons also requires this playlist to
        // be active.
        updatePlayPauseButtons(playerService.isPlaying());
    }

    /**
     * The playlist itself travels through Audio604050_PlaylistManager.setCurrentPlaylist, set
     * before the service is started; the intent carries only the SAVE action and the file name.
     */
    private void saveCurrentPlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev528355.app507036.Audio604050.PlaylistManager.action.SAVE", null, this, Audio604050_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio604050_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Forces the label back to visible, since stopping mid-cycle could leave it hidden.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Builds share text from the item's fields and wraps it in the listening_to string. The text
     * starts empty, so a null item or one with no title and no uri still yields listening_to with
     * an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String text;
            // Without a title the uri is used alone; artist, album, year and the remote suffix
            // apply only to titled items.
            if (title == null || title.length() <= 0) {
                text = audioItem.uri;
                if (text != null && text.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            } else {
                nowPlayingText = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Worked example: title Song, artist A, no album, year 2001 gives Song (A, 2001);
                // with only an album B it gives Song (B); with none of the three no parentheses
                // are added.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // Remote items get their uri appended after a space, so the example above becomes
                // Song (A, 2001) followed by the uri.
                boolean isShoutcast = audioItem.isRemote();
                if (isShoutcast) {
                    String remoteText = audioItem.uri;
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += remoteText;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * maxAgeMillis is passed through to the manager with the file name; onCreate passes one day or
     * 0, and onRestart one day.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev528355.app507036.Audio604050.PlaylistManager.action.LOAD", null, this, Audio604050_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the info-dialog fields for a live stream. Only a result other than TrackInfo2.empty(),
     * compared by identity, adds the song title and status block; artist, album and year are set
     * empty so their rows are hidden.
     */
    private void applyStreamInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String eol = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                // The title becomes the item title, a blank line and the song title, joined with
                // the platform line separator.
                trackInfoTitle = item.title + eol + eol + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline status (a non-zero status counts as online), current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for stream lookup results, which may arrive off the UI thread: the task fields
     * are cleared at once and the dialog work is posted to the handler, which removes the progress
     * dialog before showing the info dialog.
     */
    void showStreamInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        infoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyStreamInfo(item, trackInfo);
                    // A new result starts at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewError(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon in the muted tint; SHUFFLE keeps the icon and
     * applies the accent color; any other mode falls back to the plain icon and tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        int color;
        switch (mode) {

            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = tintColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist, updates the
     * indicator, persists the choice and shows the message when one is given; menu callers pass
     * null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedbackMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = playerService != null ? playerService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both sides share one instance or the same order, the shuffle done above
                // already covers the service copy and a second shuffle would reorder it again; a
                // different order, or no activity playlist, gets its own shuffle.
                boolean nonShuffleActive = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (nonShuffleActive) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so getSavedShuffleMode sees the new value at once.
                editor.commit();
            }
        }
        if (feedbackMsg != null && feedbackMsg.length() > 0) {
            showToast(feedbackMsg);
        }
    }

    /**
     * OFF shows the repeat icon in the muted tint; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both finished in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView == null) {
            return;
        }
        int color;
        switch (mode) {
            case OFF:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = tintColor;
                break;
            case ONE_TRACK:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(Audio604050.this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Updates the service, the activity's playlist, the indicator and the stored preference; the
     * toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedbackMsg) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (feedbackMsg != null && feedbackMsg.length() > 0) {
            showToast(feedbackMsg);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener handles dismissal by back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows one of play and pause where both exist: pause only when asked and this playlist is the
     * one in the service. Views are looked up lazily and cached in the fields.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        boolean isPlaying = showPauseButton && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * whether the path the service gives for the name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null value that differs from lastErrorHtml; while lastErrorHtml is null every
     * non-null value counts as new.
     */
    private boolean hasNewError(String errorHtml) {
        boolean isNew = errorHtml != null && !errorHtml.equals(lastErrorHtml);
        return isNew;
    }

    // requestType is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound
    private void requestStoragePermission(int requestType, final int trackPos) {
        // Stored first so onRequestPermissionsResult, which gets requestType back as its request
        // code, knows which row and sound type to finish.
        pendingRingtoneType = requestType;
        pendingTrackPos = trackPos;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the platform asks for a rationale the explanation dialog comes first; OK
            // requests the permission with the pending type as request code, and any other button
            // or cancelling clears the pending request.
            if (shouldShowRequestPermissionRationale) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio604050.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackPos = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackPos = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
            // When a prompt was shown the work continues in onRequestPermissionsResult.
            return;
        }
        // Permission already granted: group 1 maps to ringtone, 2 to notification and 3 to alarm;
        // other values do nothing.
        switch (requestType) {

            case 1:
                setAsSound(trackPos, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackPos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackPos, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackPos = -1;
    }

    /**
     * Pushes a newly loaded playlist into the service without losing the service's place in it. If
     * the service holds another playlist it is left untouched; if it holds an older copy of this
     * one, the current track is found again in the new copy.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (playerService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = playerService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.sync();
            // When the service copy no longer matches the activity's playlist, the track index has
            // to be located again in the new copy.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // Worked example: the service was at index 3 playing X, and X now sits at index 5;
                // the item at 3 differs, so indexOf and then indexOfUri find 5 and it becomes the
                // current index. An invalid result leaves the new copy's index as it is.
                if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), playerService.getCurrentItem())) {
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The player state is copied whenever the service had a playlist, so the new copy
            // reports the service's state.
            newPlaylist.playerState = playerService.getState();
        }
        playerService.setPlaylist(newPlaylist);
        playerService.retryCount = 0;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
                if (toast == null) {
                    final int duration = Toast.LENGTH_SHORT;
                    toast = Toast.makeText(this, "", duration);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
        }
    }

    /**
     * Shows an explanation, then opens the system write-settings screen for this package with
     * request code 50; onActivityResult continues the pending request if the grant was given.
     * Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackPos) {
        pendingRingtoneType = requestType;
        pendingTrackPos = trackPos;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                                // Must equal the code checked in onActivityResult.
                                final int REQUEST_CODE = 50;
                                startActivityForResult(intent, REQUEST_CODE);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPos = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPos = -1;
                    }
                });
    }

    /**
     * View looked up lazily and cached.
     */
    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Sets accent and muted tint colors and applies them to the controls. With -1 the accent
     * becomes the contrast color of the toolbar theme's color; if the theme attribute resolves to
     * 0 the accent keeps its previous value. The tint is a muted mix of the theme color and the
     * accent, or the accent itself without a theme.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(Audio604050.this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.contrastColor(ThemeUtils.themeColor(Audio604050.this, themeId));
                accentColor = primaryColor;
            }
        }
        else {
            accentColor = primaryColor;
        }
        tintColor = accentColor;
        {
            int themeId = ThemeUtils.resolveResourceId(Audio604050.this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getMutedColor(ThemeUtils.themeColor(Audio604050.this, themeId), accentColor);
            }
        }

        {
            // Accent goes on play, pause, previous, next and the title and time labels; the tint
            // goes on the shuffle and repeat indicators, which updateShuffleIndicator and
            // updateRepeatIndicator later recolor for their mode.
            ImageView playImageView = (ImageView) findViewById(R.id.play);
            if (playImageView != null) {
                playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
            if (pauseImageView != null) {
                pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView textView = (TextView) findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(accentColor);
            }
        }

        {
            TextView textView = (TextView) findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(accentColor);
            }
        }

        {
            ImageView imageView = (ImageView) findViewById(R.id.prev);
            if (imageView != null) {
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView imageView = (ImageView) findViewById(R.id.next);
            if (imageView != null) {
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
            if (imageView != null) {
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
            if (imageView != null) {
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView textView = (TextView) findViewById(R.id.time_total);
            if (textView != null) {
                textView.setTextColor(accentColor);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for a ringtone, that the device has a phone; each failure
     * shows a long toast and returns. Then SetRingtoneService receives the item, the playlist
     * folder and the sound type.
     */
    private void setAsSound(int trackNumber, int soundType) {
        if (!isExternalStorageMounted()) {
            String soundTypeName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        boolean isValid = playlist.isValidIndex(trackNumber);
        AudioItem audioItem = isValid ? playlist.getItem(trackNumber) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        boolean isLiveStream = audioItem.type.isLiveStream();
        if (isLiveStream) {
            String soundTypeName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
            return;
        }
        boolean cellular = isCellular();
        // Ringtones need a phone type other than none; notification and alarm sounds do not.
        if (!cellular && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(ringtoneIntent);
    }

    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Marks the row current in the playlist, hands the playlist to the service and starts its play
     * action with the row index. The row is fetched from the adapter, and a missing row or service
     * ends the call after the index has been set.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = adapter != null ? adapter.getItem(index) : null;
        if (playItem == null || playerService == null) {
            return;
        }
        playerService.setPlaylist(playlist);
        playerService.retryCount = 0;
        playerService.setAutoResume(false);
        Intent intent = new Intent(playerService.getPlayAction(),
                null, this, playerService.getClass());
        intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
        startService(intent);

        // Set to null so that the controls will be updated when the onServiceConnected event is raised.
        trackTitleView = null;

        // Without a connection the same intent is used to bind; onServiceConnected then refreshes
        // the controls, so updateControls is skipped here.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateControls();
    }

    /**
     * statusText is recorded even without a view so it can be saved and compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException. setAsSound passes only the three types handled here.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {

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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String soundTypeName = getString(resId);
        return soundTypeName;
    }

    /**
     * Lowercases the fixed prefix, giving audio_event.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays and save it
     * afterwards. An empty playlist carrying the name, modes and owner class is set as the
     * manager's current playlist first; the result comes back as PLAYLIST_EXPANDED or ERROR, and
     * both can stop the spinner started here.
     */
    private void requestPlaylistExpand() {
        Intent expandIntent = new Intent("com.mivorio.dev528355.app507036.Audio604050.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604050_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio604050/playlist_96";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio604050_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604050_track_files);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604050_track_titles);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604050_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604050_track_types);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use or gives it the new playlist, restores the scroll position,
     * then runs any pending autoplay once the playlist and service both exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604050));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist == null || playerService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean serviceListSame = playlist.isSamePlaylist(playerService.getPlaylist());
            // && binds tighter than ||: play when the service is stopped, or when it is paused on
            // a different playlist. Paused on the same playlist is left alone, and autoPlayTrack
            // is cleared either way so it runs once.
            if (playerService.isStopped() || playerService.isPaused() && !serviceListSame) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // Without autoPlayPending nothing more happens.
            if (!autoPlayPending) {
                return;
            }
            boolean serviceListSame = playlist.isSamePlaylist(playerService.getPlaylist());
            if (playerService.isStopped() || playerService.isPaused() && !serviceListSame) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * Zeroes the seek bar and time label, looking the seek bar up again because onStop drops it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Named preferences file for the repeat and shuffle modes, separate from the activity-private
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. getSavedRepeatMode returns OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks matter only when getPrefs yields null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (playerService != null) {
                mode = playerService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order for shuffle: stored value, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (playerService != null) {
                mode = playerService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException for a name that is not a constant; setRepeatMode
     * stores mode.name(), which reads back cleanly.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistRepeatStr = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(playlistRepeatStr);
        }
        return mode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; as with repeat, the stored name must be a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistShuffleStr = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(playlistShuffleStr);
        }
        return mode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or row 0 when nothing was
     * saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when there is none) and, with a playlist, its player
     * state name and current index. Nothing is saved before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisibleItem);
                    if (playlist != null) {
                        editor.putString(PLAYLIST_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateModeIndicators() {
        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
        updateShuffleIndicator(shuffleMode);
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * True only when the service holds the same playlist as this screen; it gates the controls,
     * the seek, previous and next paths and every playback broadcast.
     */
    private boolean isPlaylistActive() {
        return (playerService != null) && (playlist != null) && (playlist.isSamePlaylist(playerService.getPlaylist()));
    }

    /**
     * From Android M the write-settings grant is checked at run time; earlier versions are treated
     * as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A phone type other than none counts as cellular; with no TelephonyManager the device is
     * treated as cellular.
     */
    private boolean isCellular() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMan != null) {
            int phoneType = telMan.getPhoneType();
            boolean cellular = phoneType != TelephonyManager.PHONE_TYPE_NONE;
            return cellular;
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        String extState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extState);
    }

    /**
     * A background of -1 leaves the control bar as it is; the primary color, including -1, goes to
     * applyThemeColors, where -1 means derive it from the theme.
     */
    @Override
    protected void applyColors(int backgroundColor, int primaryColor) {

        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected uses to find the row,
     * and the group id picks the action. The info entry (group 6) is added only when the row has
     * an item, and the ringtone entry only on a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
            boolean cellular = isCellular();
            if (cellular) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions are ignored; any other tap plays that row and logs a Play event.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getString(R.string.Audio604050_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604050");
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio604050_activity_title);
    }

    @Override
    protected boolean checkAccess() {
        return licenseChecker.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void refreshAds() {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the write-settings screen from requestWriteSettingsPermission. If the
     * grant is now in place the pending request moves on to the storage-permission step; otherwise
     * it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        final int REQUEST_CODE = 50;
        if (requestCode == REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackPos != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackPos);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackPos = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar buttons. Play, pause and stop go to the service as intents; previous
     * and next go to the service when this playlist is active and otherwise only move the
     * selection in the local playlist; the indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int i = v.getId();
        if (i == R.id.play) {
            if (playerService == null) {
                return;
            }
            // Play hands the service this playlist and starts from its current index, or 0 without
            // a playlist, with player type 0.
            playerService.setPlaylist(playlist);
            playerService.retryCount = 0;
            Intent intent = new Intent(playerService.getPlayAction(),
                    null, this, playerService.getClass());
            int index = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            startService(intent);
            eventName();
            getString(R.string.Audio604050_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio604050");
        }
        else if (i == R.id.pause) {
            if (playerService == null) {
                return;
            }
            Intent intent = new Intent(playerService.getPauseAction(),
                    null, this, playerService.getClass());
            startService(intent);
        }
        else if (i == R.id.stop) {
            if (playerService == null) {
                return;
            }
            Intent intent = new Intent(playerService.getStopAction(),
                    null, this, playerService.getClass());
            startService(intent);
        }
        else if (i == R.id.prev) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(playerService.getPreviousAction(),
                    null, this, playerService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // Not active: the local selection moves and the rows are redrawn so the highlight
                // follows, without starting playback.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (i == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(playerService.getNextAction(),
                    null, this, playerService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (i == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a click turns it off.
            boolean shuffleOn = getEffectiveShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
            if (shuffleOn) {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }

        }
        else if (i == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            String repeatText;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            switch (repeatMode) {

                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    repeatText = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    repeatText = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    repeatText = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(repeatMode, repeatText);
        }
    }

    /**
     * The item id is the row position set when the menu was built and the group id selects the
     * action; -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {

            // Sound groups 1 to 3 first make sure settings can be written, then ask for storage
            // permission, which finally leads to setAsSound; a disabled entry is consumed without
            // action.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Share text comes from the row's fields; an empty result falls back
                            // to a track label.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                String trackLabel = TrackLabels.getLabel(this, currentIndex);
                                text = getString(R.string.listening_to, trackLabel);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // The lookup starts in onPrepareDialog, which reads gettingTrackItem, so the item is
            // set before showDialog.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Download and then play: only remote items that aren't live streams qualify. The
            // cache service gets a PendingIntent that, when sent, gives AudioService a PLAY action
            // for this row with the playlist id, the manager prefix, the title and a nested
            // PendingIntent that reloads the stored playlist.
            case 11: {
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
                    return true;
                }
                // Fresh request codes from IdGenerator keep the two PendingIntents apart, since
                // PendingIntents that differ only in extras would otherwise match and reuse one
                // another.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String itemTitle = audioItem.title;
                Intent callbackIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
                callbackIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", position);
                callbackIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    callbackIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                callbackIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio604050_PlaylistManager.getActionPrefix());
                if (itemTitle != null && !itemTitle.isEmpty()) {
                    callbackIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", itemTitle);
                }
                Intent playlistLoadIntent = Audio604050_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                callbackIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                PendingIntent callbackPendingIntent = PendingIntent.getService(this, requestCode, callbackIntent, 0);
                if (callbackPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service is called directly; otherwise the same request goes out as
                // a DOWNLOAD intent with autoplay and the callback.
                if (cacheService != null) {
                    cacheService.download(audioItem.uri, false, true, callbackPendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", callbackPendingIntent);
                    startService(downloadIntent);
                }
                eventName();
                getString(R.string.Audio604050_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604050");
                return true;
            }
            // Download without playing, for the same kind of items as group 11.
            case 12: {
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
                    return true;
                }
                if (cacheService != null) {
                    cacheService.startDownload(audioItem.uri);
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15:
                playTrack(position);
                eventName();
                getString(R.string.Audio604050_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604050");
                return true;
            // Pause, stop and rewind touch playback only when the row is the current track of the
            // active playlist.
            case 16:
                if (playerService != null && playlist != null) {
                    boolean playingThisTrack = playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playingThisTrack) {
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        Intent intent = new Intent(playerService.getPauseAction(),
                                null, this, playerService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if (playerService != null && playlist != null) {
                    boolean playingThisTrack = playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playingThisTrack) {
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        Intent intent = new Intent(playerService.getStopAction(),
                                null, this, playerService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Rewind: a playing row seeks to 0 and, with a bound cache service, also has its
            // cached position reset; any other row only has its cached position reset when the
            // cache service is bound. The rows are redrawn only after a change.
            case 18:
                if (playerService != null && playlist != null) {
                    boolean playingThisTrack = playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean modified = false;
                    if (playingThisTrack) {
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                        }
                        modified = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(position), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the row's cache entry directly, or through a DELETE intent when the cache
            // service is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheEntry(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen, restores saved dialog and spinner state, reads the autoplay extra, and
     * then either builds the playlist now or asks the manager to load it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio604050_activity_title);
        // The control bar comes from a ViewStub; with NO_ID as inflated id the inflated root keeps
        // the id from its layout. If inflation gives nothing the stub is hidden.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            if (musicControlsView.inflate() == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This local also turns true when a lookup was pending and feeds the maxAge choice below;
        // the field keeps the saved value.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            this.lastErrorHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            this.gettingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (this.gettingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        Intent startIntent = getIntent();
        // Read only on a fresh start, so recreating the activity does not replay the autoplay.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is sent; its result still
        // arrives by broadcast, and only the flags and spinner are set here.
        boolean hasExpandedAudioFiles = Audio604050_PlaylistManager.isLoadingOrExpanding(this);
        if (!hasExpandedAudioFiles) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604050_track_types, R.array.Audio604050_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Worked example: with no info dialog open or pending, a stored playlist up to a
                // day old is accepted; otherwise 0 is passed.
                long maxAgeMillis = !this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;
                requestPlaylistLoad(maxAgeMillis);
            }
            else {
                // Playlists that need no expansion are built at once from the four resource arrays
                // with the effective modes, and shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio604050/playlist_96";
                Playlist.PlaylistExpander filesExpander = expander.addTracks(this, R.array.Audio604050_track_files, R.array.Audio604050_track_titles, R.array.Audio604050_track_descriptions, R.array.Audio604050_track_types);
                filesExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filesExpander.shuffleMode = getEffectiveShuffleMode();
                filesExpander.repeatMode = getEffectiveRepeatMode();
                filesExpander.ownerClass = getClass().getName();
                playlist = filesExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                // On recreation these flags come from the Bundle instead.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio604050_track_types, R.array.Audio604050_track_files);
            }
            boolean expanding = Audio604050_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes the colors derive from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog, which is why result
     * handlers remove a dialog before it is shown again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next request builds and prepares a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share entry is shown as an always-visible action with its icon, or removed; the refresh
     * item is kept and remembered only when needRefreshAction is set, and a spinner requested
     * earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItem shareActionItem = shareItem;
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The lookup is cancelled and its item cleared so no result is shown in a destroyed activity;
     * the blinker is stopped.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        gettingTrackItem = null;
        playerService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items leave consumed false, so they also reach the base class; the repeat items are
     * consumed only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        final Context context = this;
        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(context, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            consumed = true;
        }
        else if (itemId == R.id.refresh) {
            // The list position is saved first so the refreshed playlist can restore it.
            saveListState();
            requestPlaylistExpand();
            eventName();
            getString(R.string.Audio604050_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio604050");
            consumed = true;
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        }
        else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        }
        else if (itemId == R.id.share) {
            String currentTitle = "";
            // Share text prefers the service's now-playing text when it is prepared, with a
            // stream's uri appended; otherwise the playlist's current item; a track label is the
            // last resort.
            if (playerService != null && playerService.isPrepared()) {
                String text = playerService.getNowPlayingText();
                if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                    currentTitle = getString(R.string.listening_to, text);
                }
                AudioItem nowPlaying = playerService.getCurrentItem();
                boolean isStream = nowPlaying != null && nowPlaying.isRemote();
                if (isStream) {
                    if (currentTitle.length() > 0) {
                        currentTitle += " ";
                    }
                    currentTitle += nowPlaying.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                currentTitle = buildNowPlayingText(playlist.getCurrentItem());
            }
            String text = currentTitle;
            if (text.length() == 0) {
                String trackLabel = TrackLabels.getLabel(this, currentIndex);
                text = getString(R.string.listening_to, trackLabel);
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            consumed = true;
        }
        else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.stop) {
            if (playerService != null) {
                Intent intent = new Intent(playerService.getStopAction(), null, context, playerService.getClass());
                startService(intent);
            }
            consumed = true;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and player state are written on every pause.
        saveListState();
        retained = false;
    }

    /**
     * Runs on each showDialog. For the info dialog it fills the rows from the trackInfo fields,
     * hiding each heading, line and text whose value is null or empty; for the progress dialog it
     * starts the lookup for gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing to fill once the dialog was closed or before it has a view.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                // For a live stream applyStreamInfo leaves artist, album and year empty, so these
                // three rows disappear and the stream status block shows instead.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the dialog's layout
                            // pass.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = gettingTrackItem;
                // A progress dialog with no item, such as after its lookup was dropped, shows a
                // failure toast instead.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio604050TrackInfoFailureToast(this));
                    }
                    return;
                }
                if (item.type.isLiveStream()) {
                    // A stream is fetched only when its uri differs from lastErrorHtml; with
                    // lastErrorHtml null any uri is fetched. Otherwise the dialog opens at once
                    // with empty stream info.
                    if (hasNewError(item.uri)) {
                        gettingTrackItem = item;
                        StreamInfoTask.ResultListener streamListener = new Audio604050StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showStreamInfo(item, TrackInfo2.empty());
                    return;
                }
                gettingTrackItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    // May run off the UI thread: the task fields are cleared at once and the
                    // dialog update is posted to the handler. An empty or missing title falls back
                    // to the item's own title.
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        final String title = trackInfo != null ? trackInfo.title : null;
                        final String artist = trackInfo != null ? trackInfo.artist : null;
                        final String album = trackInfo != null ? trackInfo.album : null;
                        final String year = trackInfo != null ? trackInfo.year : null;
                        infoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Asset paths are joined to the playlist folder. Worked example: folder music and
                // uri a.mp3 give music/a.mp3; an empty folder leaves a.mp3. If the file cannot be
                // opened, the task and item are cleared and a fallback runnable is posted.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String assetFilePath = item.uri;
                        String parent = playlist != null ? playlist.folder : null;
                        String path = parent != null && !"".equals(parent) ? parent + "/" + assetFilePath : assetFilePath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio604050FallbackTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }
                // Any other item is looked up by its uri on a background task.
                FileInfoTask fileTask = new FileInfoTask(listener);
                infoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                break;
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes; any repeat
     * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int subMenuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = shuffleSubmenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int subMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {

                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = repeatSubmenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the requestType passed when asking for storage permission; only the first
     * result is checked because one permission was requested. The pending request is cleared
     * whatever the outcome, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPos, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPos, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPos, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingTrackPos = -1;
    }

    /**
     * For an expandable playlist the manager's status decides: EXPANDED rebuilds from resources,
     * SAVED reloads accepting a file up to a day old, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        boolean playlistRefreshNeeded = playlistExpandable;
        if (playlistRefreshNeeded) {
            AdLoader.reset();
            PlaylistStatus status = Audio604050_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's live scroll offset is read only while it is showing; otherwise the Bundle gets
     * no scroll entry and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastErrorHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressActive);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds AudioService with the START action and the cache service, registers the three
     * receivers on the local broadcast manager, then refreshes the controls. The flag and null
     * checks keep each bind and registration to one per start, undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio604050.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604050.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604050.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio604050_PlaylistManager.isSavingOrExpanding(this)) {
            saveCurrentPlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Cached views are dropped so the next start looks them up again and updateControls
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Listens for SetRingtoneService's result and error broadcasts while the activity is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs playlists from the manager. LOADED and EXPANDED replace the screen's playlist but
     * keep the effective repeat and shuffle modes, push it into the service and refresh the view;
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio604050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: false without a service or when the
                // service holds another playlist, true when it holds none or this one.
                boolean matchingPlayers = !(playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode previousRepeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio604050_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is saved back, now carrying the current modes.
                    saveCurrentPlaylist();
                    if (matchingPlayers) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                    updateControls();
                    if (playerService != null && isPlaylistActive()
                            && playerService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.mivorio.dev528355.app507036.Audio604050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
            }
            else if ("com.mivorio.dev528355.app507036.Audio604050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchingPlayers = !(playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode previousRepeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio604050_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // No save here: the expand request already asked the manager to save after
                    // expanding.
                    updateModeIndicators();
                    if (matchingPlayers) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager returns no playlist.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev528355.app507036.Audio604050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev528355.app507036.Audio604050.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING stops the spinner; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts from the service to the controls; every broadcast is ignored
     * while the service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean listActive = isPlaylistActive();
            if (!listActive) {
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {

                    // Preparing shows the pause button and new title with a zeroed position;
                    // Stopped resets progress and blanks a real title; Playing restarts the
                    // progress chain through updateControls; Paused starts the blink. The rows are
                    // redrawn after each state change.
                    case Preparing:
                        if (playerService != null) {
                            final String text = playerService.getNowPlayingText();
                            setTrackTitle(text);
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentTimeStr = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTimeStr);
                }
            }
            else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text means no track. A real title arriving while the service is stopped is
                // blanked, matching the Stopped case above.
                String newText = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else if (playerService != null) {
                    AudioService.PlaybackState state = playerService.getState();
                    String savedTitle = statusText;
                    if (state == AudioService.PlaybackState.Stopped &&
                        savedTitle != null &&
                        !savedTitle.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }
                setTrackTitle(newText);
            }
            else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title.
                String msg = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reconciles each row's cache record with the files on disk and the service's playback state
     * on a background thread, returning whether any row needs redrawing; onPostExecute redraws
     * unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Activity whose playlist, cache service and player service the task reads.
         */
        Audio604050 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean refreshPlaylistView = false;
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
            } else {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean cachingAllTracks = CacheSettings.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    // When the service plays another playlist, currentTrack is AudioItem.empty(),
                    // which the per-row isSameAs checks compare against.
                    boolean currentPlaylistCached = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    AudioItem currentTrack = currentPlaylistCached
                        ? activity.playerService.getCurrentItem()
                        : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistTrack = activity.playlist.getItem(i);
                        if (playlistTrack == null) {
                            continue;
                        }
                        String streamUrl = playlistTrack.uri;
                        boolean isCurrentTrack = playlistTrack.isSameAs(currentTrack);
                        if (activity.cacheService.isTracked(streamUrl)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(streamUrl);
                            // A row marked downloaded whose file is gone, or with caching off,
                            // loses the mark.
                            if (cacheItem.downloaded) {
                                if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(streamUrl, false);
                                    refreshPlaylistView = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(streamUrl, true);
                                } else {
                                    activity.cacheService.setStatus(streamUrl, CacheItem.CacheState.NONE);
                                }
                                refreshPlaylistView = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued remote tracks that aren't live streams
                            // start downloading; otherwise a PLAYING or STREAMING row that isn't
                            // the current track is set to STOPPED.
                            if (cachingAllTracks && state == CacheItem.CacheState.QUEUED) {
                                if (playlistTrack.isRemote() && !playlistTrack.type.isLiveStream()) {
                                    activity.cacheService.startDownload(playlistTrack.uri);
                                }
                            } else {
                                if ((state == CacheItem.CacheState.PLAYING ||
                                     state == CacheItem.CacheState.STREAMING)
                                     && (!currentPlaylistCached || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(streamUrl, CacheItem.CacheState.STOPPED);
                                    refreshPlaylistView = true;
                                }
                            }
                        }
                        // The current track mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; other states leave it as is and skip the
                        // refresh flag.
                        if (currentPlaylistCached && isCurrentTrack) {
                            if (activity.playerService.isPlaying()) {
                                if (activity.playerService.isStreaming()) {
                                    activity.cacheService.setStatus(streamUrl, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(streamUrl, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.playerService.isPaused()) {
                                activity.cacheService.setStatus(streamUrl, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                continue;
                            }
                            refreshPlaylistView = true;
                        }
                    }
                }
                else {
                    // Without a service only the downloaded marks are reconciled, with the same
                    // rules as above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem nowPlayingFileItem = activity.playlist.getItem(i);
                        if (nowPlayingFileItem == null) {
                            continue;
                        }
                        String streamUrl = nowPlayingFileItem.uri;
                        if (activity.cacheService.isTracked(streamUrl)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(streamUrl);
                            if (cacheItem.downloaded) {
                                if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(streamUrl, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(streamUrl, true);
                                }
                                else {
                                    activity.cacheService.setStatus(streamUrl, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            refreshPlaylistView = true;
                        }
                    }
                }
            }
            return refreshPlaylistView;
        }

        @Override
        protected final void onPostExecute(Boolean requiresRefresh) {
            // A cancelled task redraws nothing.
            if (!isCancelled()) {
                if (requiresRefresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Called by the track-info fallback (Audio604050FallbackTrackInfoRunnable)
     * once the lookup has ended: the finished task is
     * dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        infoTask = null;
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        gettingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(DIALOG_TRACK_INFO);
    }
}
