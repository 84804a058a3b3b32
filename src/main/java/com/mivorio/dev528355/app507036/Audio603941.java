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
 * Activity that also acts as the list adapter's click and context menu listener; its fields track
 * bindings, pending permission requests and the track info dialog state across lifecycle calls.
 */
public class Audio603941 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Bundle key for the AudioItem whose info lookup was running; when onCreate finds it, it
     * counts as an interrupted lookup and the playlist load gets a max age of 0.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key for lastBadHtml, so the stream URI that isNewHtml rejects survives recreation.
     */
    private static final String STATE_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Bundle key for statusText; onCreate puts the saved text straight back into the title view.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Bundle keys for the refresh state flags, restored in onCreate so a pending refresh animation
     * and the refresh menu item survive recreation.
     */
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_ACCESS_SETTINGS = 50;

    /**
     * The track list; onCreate reads it from the layout without a null check, so the layout must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    int currentIndex = -1;

    /**
     * Item whose track info is being fetched: set before showDialog(3), cleared when the result is
     * shown or the progress dialog is cancelled, and saved in the bundle while the lookup runs.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * Set first thing in onCreate, before onStart registers the three receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshMenuItem;

    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared with
     * R.string.no_track to decide whether service text may overwrite the title.
     */
    private String statusText;
    /**
     * When true, the next point where both the service and the playlist are ready starts track 0;
     * onCreate resets it to false.
     */
    private boolean startPlayPending;
    /**
     * Records a refresh animation request made before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once it has the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it true when the playlist
     * arrays are expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from Audio603941_PlaylistManager instead of being built in
     * onCreate; onStop and onRestart save and reload it only in that case.
     */
    private boolean playlistExpandable;
    private boolean configRetained;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private int pendingPermissionType = -1;
    /**
     * Track index of a ringtone, notification or alarm request waiting on a permission answer; -1
     * together with pendingPermissionType -1 means none is waiting.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when audioConnection connects and cleared in onDestroy, but not on disconnect, so it can
     * outlive serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The list shown on screen; it stays null until either onCreate builds it or
     * PlaylistManagerReceiver receives it, so handlers check it first.
     */
    private Playlist playlist;
    /**
     * Created on first use by showToast and reused so a new message replaces the one on screen.
     */
    private Toast statusToast = null;
    /**
     * Tint for the main controls; this default holds until applyThemeColors resolves a color from
     * the toolbar theme.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when off; applyThemeColors derives it from the
     * toolbar theme, falling back to primaryColor.
     */
    private int secondaryColor = 0xDFFFFFFF;
    private int backgroundColor;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of dialog 2's layout, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; onSaveInstanceState
     * reads the scroll position only while it is true.
     */
    boolean showingTrackInfo;
    private TrackInfoLoader adHolder;

    /**
     * serviceBound is set by onServiceConnected; bindPending is set as soon as bindService is
     * called, so a second onStart before the connection arrives does not bind twice. onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Whether cacheConnection is connected; onStart binds the cache service only while this is
     * false.
     */
    private boolean cacheBound;
    /**
     * Each of these flags gates one context menu action both when the menu is built and when its
     * item is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Next visibility for the elapsed time; the blinker flips it on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that same thread, the
     * one that owns the views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is used once,
     * by whichever of onServiceConnected or setupPlaylistAdapter first has both the service and
     * the playlist.
     */
    private int autoPlayTrack = -1;
    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this activity shares one access policy object; checkAccess asks
     * it.
     */
    private static MivorioActivity.AccessPolicy adManager = new MivorioActivity.AccessPolicy();

    /**
     * Fields shown by dialog 2; showTrackInfo fills them and onSaveInstanceState keeps them, so
     * the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the stream whose lookup is not to be repeated; isNewHtml compares against it, and
     * volatile makes a write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Connection to AudioService; on connect it reconciles the service's playlist with this
     * activity's and runs any auto play that was waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, and its get() result is checked for
            // null below before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();

            // When the service is paused on this playlist, the elapsed time starts blinking at
            // once rather than waiting for the next Paused broadcast.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Three cases: the service has no tracks, so it gets ours; it holds the same playlist,
            // so we adopt its instance, keeping one shared object with its index and state, and
            // rebind the adapter; or it plays a different non-empty playlist, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist otherPl = audioService.getPlaylist();
                if (otherPl == null || otherPl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(otherPl)) {
                    playlist = otherPl;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    // The adapter must point at the adopted instance too, or the rows would keep
                    // showing the replaced object.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(otherPl);
                    }
                }

                // An explicit auto play track wins over startPlayPending; both are cleared so the
                // start happens only once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                } else if (startPlayPending) {
                    playTrack(0);
                    startPlayPending = false;
                }
            }

            // The icons are refreshed here because without a saved preference getShuffleMode and
            // getRepeatMode can fall back to the service's values, which only now exist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value, so callers that test
            // audioService for null still see a service.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it selects the cache file and then merges this
     * activity's own cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio603941_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // adHolder is cleared here and nowhere else, tying its lifetime to the cache binding.
            adHolder = null;
        }
    };

    // Toggles the elapsed time so that it blinks while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Visibility is set from the flag and then the flag is flipped, so consecutive ticks
        // alternate between visible and invisible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Wires up the controls, restores saved state, then either builds the playlist at once or
     * starts an asynchronous load, and finally sets volume control, ads and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onStart, which registers all receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603941_activity_title);

        // The controls layout is inflated into the stub here, so every findViewById for buttons,
        // seek bar and time views below depends on this step.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from music_controls.xml instead of the
            // stub's id. applyColors looks that view up as R.id.music_controls.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            // If inflation gave nothing, the stub is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields because showPlayPause toggles their visibility on every
        // state change.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize lets RecyclerView skip a full relayout when only the adapter's contents
        // change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;

        // Only present after recreation; restores the track info dialog fields, the status text
        // and the refresh flags written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_BAD_HTML);
            pendingInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A saved pending item means a lookup was interrupted; showTrackInfo makes the
            // playlist load below use a max age of 0.
            if (pendingInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The title view exists by now, since the controls were inflated above, so the saved
            // text is shown at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so recreating the activity after rotation does not repeat
        // the auto play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlayPending = false;

        // When the playlist manager is idle, the arrays decide: expandable arrays mean an
        // asynchronous load, otherwise the playlist is built right here from the same arrays.
        if (!Audio603941_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603941_track_types,
                    R.array.Audio603941_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // The chosen value goes to the manager as MAX_AGE_MILLISECS: 0 when a track info
                // dialog was showing or being fetched, one day otherwise.
                if (showingTrackInfo || showTrackInfo) {
                    maxAge = 0;
                } else {
                    // Accept a saved playlist that is at most one day old.
                    maxAge = 86400000L;
                }
                // Asynchronous; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, so
                // `playlist` stays null until PlaylistManagerReceiver sets it.
                loadPlaylist(maxAge);
            } else {
                // The fixed name and owner class are also used by expandPlaylist, and the saved
                // shuffle and repeat modes are applied before build.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.name = "Audio603941/playlist_58";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio603941_track_files,
                        R.array.Audio603941_track_titles,
                        R.array.Audio603941_track_descriptions,
                        R.array.Audio603941_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClass = getClass().getName();
                playlist = playlistBuilder.build();

                // Needs `playlist` set; it creates the adapter and restores the saved scroll
                // position.
                setupPlaylistAdapter();
            }
        } else {
            // The manager is busy with an earlier load or expansion, so only the flags are set
            // (and only on a fresh start, since recreation restored them) and the playlist is left
            // for the receiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio603941_track_types,
                        R.array.Audio603941_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio603941_PlaylistManager.isExpanding(this)) {
                // The menu usually does not exist yet, so this mostly just sets
                // startProgressWhenReady for onCreateOptionsMenu.
                startRefreshAnimation();
            }
            // The playlist manager finishes the setup through `PlaylistManagerReceiver`.
        }

        // Makes the volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 means no color was given, so applyThemeColors resolves the colors from the toolbar
        // theme.
        applyThemeColors(-1);
    }

    @Override
    protected final void applyColors(int primary, int accent) {
        if (primary != -1) {
            backgroundColor = primary;
            // Finds the controls by R.id.music_controls, which works because onCreate inflated the
            // stub with ViewStub.NO_ID.
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(accent);
    }

    @Override
    public void onPause() {
        // Saves the list scroll position, player state and current track each time the activity
        // leaves the foreground.
        super.onPause();

        saveListPosition();
        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingInfoItem);
        }
        outState.putString(STATE_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The intent carries the START action and player type 0, and BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop nulls the
        // fields, so each start/stop pair registers exactly once.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev528355.app507036.Audio603941.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev528355.app507036.Audio603941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev528355.app507036.Audio603941.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev528355.app507036.Audio603941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.mivorio.dev528355.app507036.Audio603941.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Shows the idle state of the controls until audioConnection reports the service.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves a manager-owned playlist on the way out unless the manager is already saving or
        // expanding one.
        if (playlistExpandable  && !Audio603941_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindPending is reset with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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

        // Cached views are dropped so later calls look them up afresh.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh animation; a new one is started when the playlist manager is still
        // expanding on the next onCreate.
        stopRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio603941_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603941_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean checkAccess() {
        return adManager.isAllowed(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ACCESS_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        // setAsSoundWithPermission re-stores the pending fields itself and clears
                        // them once it has acted.
                        setAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                // Ignored.
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play always hands this playlist to the service first, replacing whatever it
                    // was playing, then asks it to play the playlist's current index.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    // With no playlist the index falls back to 0.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio603941_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603941");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.prev:
                // When the service is playing this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the list is redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL tells the playlist the move came from the user rather than from
                        // the end of a track.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode saves the choice and
                // shows the message.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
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
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int resultStringId;
        // onCreateItemContextMenu stores the track index as the item id and the action as the group
        // id. An id of -1 is not a track, so it goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 6 and 1 to 4 are added by onCreateItemContextMenu. Groups 11 to 19 are not added
        // there, but are still handled here by group id.
        switch (item.getGroupId()) {
            case 6:
                // Stores the item and shows dialog 3; onPrepareDialog for dialog 3 then starts the
                // lookup for this item.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        pendingInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // If settings can be written the request goes straight to the storage permission
                // step, otherwise the user is first sent to the write-settings screen; both keep
                // the type and index.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // Builds a plain text send intent from the track's formatted text and lets the
                // user pick the target app.
                if (shareContextEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String text = formatTrackText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(
                                        R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            resultStringId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resultStringId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        resultStringId = R.string.error_no_playlist;
                        Toast.makeText(this, resultStringId, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Downloads a cacheable, non-live track and plays it when the download ends, by giving
            // the cache service a PendingIntent for the audio service's PLAY action.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null &&
                            selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, because two PendingIntents
                        // with equal intents and the same code are the same one, and extras are
                        // not part of that comparison.
                        int pi_requestCode = IdGenerator.next();
                        String pi_title = selectedItem.title;
                        Intent play_intent = new Intent(
                                "com.mivorio.dev528355.app507036.audio.action.PLAY", null,
                                this, AudioService.class);
                        play_intent.putExtra(
                                "com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
                        play_intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            play_intent.putExtra(
                                    "com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", playlist.id);
                        }
                        play_intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio603941_PlaylistManager.getActionPrefix());
                        if (pi_title != null && !pi_title.isEmpty()) {
                            play_intent.putExtra(
                                    "com.mivorio.dev528355.app507036.extra.TITLE", pi_title);
                        }
                        // The nested PendingIntent lets the play request reload the saved playlist
                        // file before playing, with its own fresh request code.
                        Intent load_intent = Audio603941_PlaylistManager
                                .createLoadIntent(this,
                                        "Audio603941_playlist.json");
                        int plr_pi_requestCode = IdGenerator.next();
                        PendingIntent plr_pending_intent = PendingIntent.getService(
                                this, plr_pi_requestCode, load_intent, 0);
                        play_intent.putExtra(
                                "com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", plr_pending_intent);
                        // Flag 0 means an existing matching PendingIntent would be returned with
                        // its old extras, which the fresh request code above avoids.
                        PendingIntent pending_intent = PendingIntent
                                .getService(
                                        this, pi_requestCode,
                                        play_intent, 0);
                        if (pending_intent != null) {
                            // When bound, the cache service is called directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the PendingIntent starts it.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri,
                                        false, true,
                                        pending_intent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT",
                                        pending_intent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio603941_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603941");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download of a cacheable, non-live track, with AUTOPLAY false when the service
            // has to be started by intent.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null &&
                            selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        Intent intent;
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev528355.app507036.extra.FROM_URI",
                                    selectedItem.uri);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.startDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; when unbound nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the track at the given index.
            case 15:
                playTrack(index);
                getEventName();
                getString(R.string.Audio603941_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603941");
                break;
            case 16:
                // Pause acts only when the service plays this playlist and the row is its current
                // track; the retry count and auto resume are reset before the pause.
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (playing) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop follows the same rule as pause: only the current track of the playlist the
                // service plays.
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (playing) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Rewind: for the current track the player seeks to 0 and its cached position is
                // reset; for another track only the cached position is reset, which needs the
                // bound cache service.
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);

                    boolean updated = false;
                    if (playing) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(
                                    playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPosition(
                                    playlist.getUri(index), 0);
                            updated = true;
                        }
                    }

                    // The list is redrawn only when a position was actually reset.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the track's cache entry, directly when bound and through a DELETE intent
                // otherwise.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "com.mivorio.dev528355.app507036.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev528355.app507036.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCacheEntry(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The fields are filled only while showingTrackInfo is set and the dialog's view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {

                        // An empty or missing title shows the "no title" text instead.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field (artist, album, year, stream statistics, description)
                    // shows its heading, divider and text when non-empty, and hides all three with
                    // GONE otherwise, so no empty rows are left.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView fScrollView = scrollView;
                                // The scroll is posted so it runs after the dialog is laid out;
                                // before layout the content has no height and the scroll position
                                // would be clamped to 0.
                                fScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        fScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem trackItem = pendingInfoItem;
                if (trackItem != null) {
                    // Live streams get a network lookup unless their URI equals lastBadHtml, in
                    // which case the info dialog is shown at once with empty stream info.
                    if (trackItem.type.isLiveStream()) {
                        // Online streaming radio
                        if (isNewHtml(trackItem.uri)) {
                            pendingInfoItem = trackItem;
                            StreamInfoTask.ResultListener ti = new Audio603941TrackResultListener(this, trackItem);
                            StreamInfoTask streamTask = new StreamInfoTask(ti);
                            infoTask = streamTask;
                            streamTask.execute(trackItem.uri);
                        } else {
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingInfoItem = trackItem;
                        TrackInfoListener ti = new Audio603941TrackInfoLoadedListener(this, trackItem);
                        // Assets are read through an AssetFileDescriptor, and other items are
                        // looked up as local files by their URI.
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(ti);
                            infoTask = assetTask;
                            try {
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // The asset path joins the playlist folder and the URI: folder
                                // "tracks" and URI "a.mp3" give "tracks/a.mp3", while a null or
                                // empty folder leaves "a.mp3".
                                String assetPath =
                                        (assetFolder == null || assetFolder.equals("")) ? trackItem.uri  : assetFolder + "/" + trackItem.uri;
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
                                assetTask.execute(fileDescriptor);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // a fallback runnable is posted instead.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackRunnable(this, trackItem));
                                }
                            }
                        } else {
                            // Local file
                            FileInfoTask fileTask = new FileInfoTask(ti);
                            infoTask = fileTask;
                            fileTask.execute(trackItem.uri);
                        }
                    }
                } else {
                    // Without a pending item, an error runnable is posted.
                    if (handler != null) {
                        handler.post(new Audio603941TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ends a lookup: clears the task and pending item, then on the handler's thread removes the
     * progress dialog, fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(AudioItem trackItem, TrackInfo2 info) {
        final AudioItem fTrackItem = trackItem;
        final TrackInfo2 fInfo = info;
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String lineSep = System.getProperty("line.separator");

                    String shoutcast = "";
                    // Only the shared TrackInfo2.empty() instance, compared by identity, or null
                    // counts as "no stream info".
                    if (fInfo != null && fInfo != TrackInfo2.empty()) {
                        // With stream info, the song title goes under the item title after two
                        // line separators; "Radio X" and "Live Song" give "Radio X", two
                        // separators, then "Live Song".
                        String desc = fInfo.getSongTitle();
                        if (desc.length() > 0) {
                            trackInfoTitle = fTrackItem.title + lineSep + lineSep + desc;
                        } else {
                            trackInfoTitle = fTrackItem.title;
                        }

                        // A non-zero status shows as online; then the listener, peak, maximum and
                        // bitrate lines follow, each after a line separator.
                        shoutcast = getString(fInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += lineSep + getString(R.string.metadata_current_listeners,
                                fInfo.currentListeners, fInfo.uniqueListeners);
                        shoutcast += lineSep + getString(R.string.metadata_peak_listeners,
                                fInfo.peakListeners);
                        shoutcast += lineSep + getString(R.string.metadata_max_listeners,
                                fInfo.maxListeners);
                        shoutcast += lineSep + getString(R.string.metadata_bitrate,
                                fInfo.bitrate);
                    } else {
                        trackInfoTitle = fTrackItem.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are always cleared here, so their rows stay hidden;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = fTrackItem.description;

                    // A new dialog starts at the top rather than at an old scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(fTrackItem.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String uriString) {
        // A null URI is never new; with lastBadHtml null, any non-null URI is new.
        return uriString != null && !uriString.equals(lastBadHtml);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                //noinspection ConstantConditions
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item is remembered so startRefreshAnimation can expand it; a refresh requested
            // before the menu existed starts now.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows the "no current track" message.
                Toast.makeText(Audio603941.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries pass no message, so the change is silent, and result stays
                // false, so the base class also sees the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.share:
                // The share text comes, in order, from the prepared service's now-playing text
                // plus a remote URI, else from the playlist's current item, else from the
                // TrackLabels label.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // A now-playing text equal to the "no track" string is not shared.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    AudioItem currentItem = playlist.getCurrentItem();
                    text = formatTrackText(currentItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, since expansion replaces the playlist and
                // setupPlaylistAdapter restores the position afterwards.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio603941_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603941");
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, appends the URI for remote
     * items, and wraps the result in the "listening to" string.
     */
    private String formatTrackText(AudioItem trackItem) {
        String text = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one part exists; artist "A" with
                // year "1999" and no album gives "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (trackItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += trackItem.uri;
                }
            } else {
                // Without a title the URI is used alone; a null item leaves an empty text inside
                // the "listening to" string.
                String besttext = trackItem.uri;
                if (besttext != null && besttext.length() > 0) {
                    text = trackItem.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        Context context = this;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is stored in a field because onPrepareDialog and onSaveInstanceState
                // read it later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel clear showingTrackInfo, so a later save does
                                // not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case 3:
                String message = getString(R.string.getting_track_info);
                ProgressDialog progressDialog =
                        new ProgressDialog(context);
                dialog = progressDialog;
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running lookup and removes dialog 3, so the next
                // showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new
                                DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface
                                                                 dialogInterface) {
                                        if (infoTask != null) {
                                            infoTask.cancel(true);
                                            infoTask = null;
                                            pendingInfoItem = null;
                                            removeDialog(3);
                                        }
                                    }
                                }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void applyThemeColors(int themeColor) {
        // A themeColor of -1 takes the text color of the toolbar theme; if that theme does not
        // resolve, primaryColor keeps its previous value.
        int primary = themeColor;
        if (themeColor == -1) {
            // Primary color wasn't given.  Try color resource id.
            int colorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorId != 0) {
                primary = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, colorId));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }

        // The secondary color starts equal to the primary and is replaced by the toolbar theme's
        // secondary text color when the theme resolves.
        secondaryColor = primaryColor;
        int colorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, colorId), primaryColor);
        }

        // Transport buttons and time texts take the primary color; the shuffle and repeat
        // indicators take the secondary color, which marks the off state.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(primaryColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                // The header falls back to a generic title when the index is valid but gives no
                // item, and then no track info entry is offered.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio, per
            // hasCellularService.
            if (ringtoneEnabled && hasCellularService()) {
                menu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled) {
                menu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getString(R.string.Audio603941_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603941");
    }

    private void savePlaylist() {
        // Asks the manager to save to Audio603941_playlist.json; the playlist object itself goes
        // through the static setCurrentPlaylist, which must come before startService.
        Intent intent = new Intent(
                "com.mivorio.dev528355.app507036.Audio603941.PlaylistManager.action.SAVE", null,
                this, Audio603941_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603941_playlist.json");
        Audio603941_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, where the playlist is read from
        // getCurrentPlaylist, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
        Intent intent = new Intent(
                "com.mivorio.dev528355.app507036.Audio603941.PlaylistManager.action.LOAD",
                null, this,
                Audio603941_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603941_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // Gives the manager an empty playlist with the name, source, modes and owner set, plus the
        // resource array ids to fill it from; SAVE_AFTER_EXPANDING makes it save the result, so
        // the receiver does not save again.
        Intent serviceIntent = new Intent(
                "com.mivorio.dev528355.app507036.Audio603941.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio603941_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Audio603941/playlist_58";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClass = getClass().getName();
        Playlist pl = playlistBuilder.build();
        Audio603941_PlaylistManager.setCurrentPlaylist(pl);
        serviceIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio603941_track_files);
        serviceIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio603941_track_titles);
        serviceIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio603941_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio603941_track_types);
        serviceIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                "Audio603941_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The animation stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Without the menu item yet, only startProgressWhenReady is set, and onCreateOptionsMenu
        // starts the animation later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both cases so a later onCreateOptionsMenu does not restart the animation.
        startProgressWhenReady = false;
    }

    private void setupPlaylistAdapter() {
        // Creates the adapter on the first call and just swaps its playlist later, then restores
        // the scroll position and runs any waiting auto play.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio603941);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        // Auto play needs both the playlist and the service; without the service,
        // onServiceConnected does it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isSamePlaylistPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // The track starts only when the service is stopped, or paused on another
                // playlist, so a playlist already playing or paused here is not restarted;
                // autoPlayTrack is consumed either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto play and no pending start there is nothing to play.
                if (!startPlayPending) {
                    return;
                }
                final boolean isSamePlaylistPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylistPlaying)) {
                    playTrack(0);
                }
            }
            startPlayPending = false;
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the track it is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; with no playlist in the service,
        // the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePl = audioService.getPlaylist();
            if (servicePl != null) {
                Playlist.sync();
                // When the service's playlist matches the current one, its index is left as is;
                // when it is a different playlist altogether, the method returns and the service
                // keeps its own.
                if (!servicePl.matches(playlist)) {
                    if (!servicePl.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if, in the new playlist, it points at the item
                    // actually playing. Otherwise the playing item is looked up in the new playlist, first
                    // as an item and then by URI, and -1 means it was not found.
                    int currentTrackIndex = servicePl.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem otherItem = audioService.getCurrentItem();
                        if (otherItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(otherItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(otherItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1, or any index outside the new playlist, leaves the new
                    // playlist's cursor unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new playlist takes the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private boolean cachedFileExists(String fileName) {
        // True only with the cache service bound, a non-empty file name, and a file at the path
        // the service gives for it.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private SharedPreferences getPlayerPrefs() {
        // Shuffle and repeat modes live in this shared preference file, apart from the activity
        // preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // A saved preference wins; the playlist, then the service, then SEQUENTIAL are used only
        // when nothing was read.
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            // With no saved value the default is SEQUENTIAL, so this returns null only when there
            // are no preferences; valueOf throws on a stored name that is not a ShuffleMode
            // constant.
            String shuffleModeName = preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            // Defaults to OFF; the stored string must be a RepeatMode constant name, as
            // setRepeatMode writes it.
            String repeatModeName = preferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the item saved by saveListPosition, or to the top when nothing was saved.
            int saved = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(saved);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, using 0 when no row is fully visible.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The player state and current track are saved too when a playlist exists;
                    // commit writes synchronously before returning.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so it is still saved across
        // recreation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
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

    private void updateControls() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // When the service is absent or playing another playlist, everything is reset to the idle
        // state and the list is redrawn.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            // The audio service might not be playing at all or it might be
            // playing a different playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            showPlayPause(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        } else {
            seekBar.setEnabled(true);
        }

        // An unprepared player only resets the progress; a prepared one sets the bar's range from
        // the duration.
        if (audioService.isPrepared()) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);

            // The title is taken from the service only when nothing or the "no track" text is
            // shown, so an error or status message stays.
            if (trackTitleView == null ||
                    (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                String msg = audioService.getNowPlayingText();
                setTrackTitle(msg);
            }

            int position = audioService.getCurrentPosition();
            String time;
            // -1 from the service means no position or duration, shown as "0:00"; 90000 ms of
            // position shows as TimeFormatter's format of 90000.
            if (position != -1) {
                seekBar.setProgress(position);
                time = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                time = "0:00";
            }
            setCurrentTimeText(time);

            duration = audioService.getDuration();
            if (duration != -1) {
                time = TimeFormatter.format(duration);
            } else {
                time = "0:00";
            }
            setTotalTimeText(time);

            // The progress updater is scheduled only while playing; it reschedules itself each
            // second after that.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only for this playlist; the time text follows the
                // thumb either way.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Done last, after the early returns, so the buttons reflect the prepared service.
        showPlayPause(audioService.isPlaying());
    }

    private void showPlayPause(boolean playing) {
        // Play shows unless the service is playing this playlist; exactly one of the two buttons
        // is visible.
        boolean showPlay = !playing || !isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        boolean isSamePlaylist = false;
        if (audioService != null && playlist != null) {
            isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isSamePlaylist;
    }

    // Sound types: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private String getSoundTypeName(int type) {
        // Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
        // other value.
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so this returns true.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // The request is stored before the dialog so it survives the trip to the settings screen.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        String text = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK opens the system write-settings page for this package with
                            // REQUEST_ACCESS_SETTINGS; the answer arrives in onActivityResult.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                                startActivityForResult(intent, REQUEST_ACCESS_SETTINGS);
                                break;
                            // Cancel, dismissal and any other button all drop the stored request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so it has to switch on the button it receives.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean hasCellularService() {
        boolean result;
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having service; only PHONE_TYPE_NONE counts as
        // none.
        result = telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    private void setAsSoundWithPermission(final int type, int trackIndex) {
        // Stores the request, gets the storage permission when it is missing, and once it is held
        // maps the type to a RingtoneManager type and calls setAsSound.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String text = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type (1 to 3), which
                                        // onRequestPermissionsResult maps back to a sound type.
                                        ActivityCompat.requestPermissions(Audio603941.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            int soundType;
            // Types 1, 2 and 3 match the menu groups and become ringtone, notification and alarm;
            // any other value sets nothing.
            switch (type) {
                case 1:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    // pendingTrackIndex was set to trackIndex at the top of this method.
                    setAsSound(pendingTrackIndex, soundType);
                    break;
                case 2:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingTrackIndex, soundType);
                    break;
                case 3:
                    soundType = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingTrackIndex, soundType);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types used when the storage permission was requested;
        // others go to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The stored request is dropped after any answer, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setAsSound(final int trackIndex, final int type) {
        // The ringtone service needs external storage, so the user is told and nothing starts when
        // it is not mounted.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem ringtoneItem = null;
            // An invalid index leaves ringtoneItem null, which shows the "could not get item"
            // message.
            if (playlist.isValidIndex(trackIndex)) {
                ringtoneItem = playlist.getItem(trackIndex);
            }
            if (ringtoneItem != null) {
                if (ringtoneItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    // A ringtone is refused on devices without a phone radio, while notification
                    // and alarm sounds are still allowed.
                    if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, playlist folder and sound type go to SetRingtoneService, which
                        // reports back with RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(Audio603941.this,
                                SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(Audio603941.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio603941.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int trackIndex) {
        // The local cursor moves first, so even without a service the list shows the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            AudioItem item = adapter.getItem(trackIndex);
            // Playing needs the adapter to return an item at that index and a service reference.
            if (item != null && audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // The intent carries only the track index; the playlist was handed over directly
                // just above.
                playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);

                startService(playIntent);
                // Dropped so the title view is looked up again on the next update.
                trackTitleView = null;

                // If the connection is down, the same intent is used to bind again and
                // onServiceConnected updates the controls; otherwise they are updated now.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service and the playlist, updates the icon and saves it; a null
        // or empty message keeps it silent, as the menu entries use.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Turning shuffle on reshuffles the local playlist; turning it off only changes the mode.
        Playlist pl = null;
        if (playlist != null) {
            pl = playlist;
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                pl.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled too unless it already has the same order as
                // ours, as when onServiceConnected made both fields the same object, which must
                // not be shuffled twice.
                boolean differentPlaylist = pl == null ? true : !servicePlaylist.hasSameOrder(pl);
                if (differentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Reuses a single toast so that quick successive messages replace each other.
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF shows the plain icon in the secondary color, ONE_TRACK the repeat-one icon in
        // primary, and ALL_TRACKS the plain icon in primary.
        int colorId = primaryColor;
        ImageView imgView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            switch (mode) {
                case OFF:
                    imgView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = secondaryColor;
                    break;
                case ONE_TRACK:
                    imgView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = primaryColor;
                    break;
                case ALL_TRACKS:
                    imgView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = primaryColor;

                    break;
                default:
                    imgView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // The tint is applied once after the switch for the three known modes; the default
            // branch tints and returns on its own.
            imgView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL shows the shuffle icon in the secondary color; SHUFFLE keeps the current
        // drawable and tints it primary.
        int colorId = primaryColor;
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = secondaryColor;

                    break;
                case SHUFFLE:
                    colorId = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void stopBlinking() {
        // After stopping, the time is made visible so it is not left hidden on an off tick.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar and time text once per second from the service's position, and stops
     * rescheduling when the service is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    String time = null;
                    // A position of -1 shows "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        time = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(seekPosition);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Updates the controls from the audio service's broadcasts, ignoring all of them unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; valueOf throws on any
                // other text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button while a track prepares or plays.
                        showPlayPause(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateControls();
                        showPlayPause(true);
                        stopBlinking();
                        break;
                    // On pause, play shows and the elapsed time blinks until playback resumes or
                    // stops.
                    case Paused:
                        showPlayPause(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        showPlayPause(false);
                        stopBlinking();
                        // On stop, the title is blanked unless it already shows the "no track"
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(time);
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track"; text arriving while the service is stopped and a
                // title other than "no track" is shown blanks the title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                String errorMsg =
                        intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                // A service error message replaces the title.
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results and installs the loaded or expanded playlist in the
     * activity, the adapter and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio603941.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before `playlist` is replaced: the service takes the new playlist
                // only if it had none or held the old one.
                final boolean isAudioService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                // The manager hands the playlist over through its static current playlist; the
                // broadcast carries none.
                Playlist otherPl = Audio603941_PlaylistManager.getCurrentPlaylist();
                if (otherPl != null) {
                    playlist = otherPl;
                    // The saved shuffle and repeat modes override those stored with the loaded
                    // playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved back through the manager, which answers with
                    // PLAYLIST_SAVED.
                    savePlaylist();

                    if (isAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    // As in onServiceConnected, a paused service on this playlist starts the
                    // blinking.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio603941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be used, so the arrays are expanded instead.
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app507036.Audio603941.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.Audio603941.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, without updateControls and without saving, since the
                // expand request already asked the manager to save.
                final boolean isAudioService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                Playlist otherPl = Audio603941_PlaylistManager.getCurrentPlaylist();
                if (otherPl != null) {
                    playlist = otherPl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The animation stops after an expansion even when no playlist came back.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev528355.app507036.Audio603941.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName =
                        intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING has an effect, stopping the animation.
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

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Audio603941 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The result is true when any cache entry changed, which tells onPostExecute to redraw
            // the list.
            boolean update = false;
            // Without a playlist or a bound cache service there is nothing to check, and the
            // result is false.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                return update;
            }
            boolean enableCaching = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            int count;
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another playlist, AudioItem.empty() is compared instead
                // of its current item.
                AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                count = activity.playlist.size();
                // The loop checks isCancelled on each item, so onStop's cancel ends it early.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String entryId = item.uri;
                        boolean itemIsPlaying = item.isSameAs(playingItem);
                        if (activity.cacheService.isTracked(entryId)) {
                            CacheItem cacheItem =
                                    activity.cacheService.getCacheItem(entryId);
                            // An entry marked downloaded is unmarked when caching is off or its
                            // file is gone.
                            if (cacheItem.downloaded) {
                                if (!(enableCaching && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(entryId, false);
                                    update = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                if (enableCaching && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(entryId, true);
                                } else {
                                    activity.cacheService.setStatus(entryId,
                                            CacheItem.CacheState.NONE);
                                }
                                update = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, queued cacheable non-live items start
                            // downloading.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !itemIsPlaying) {
                                    activity.cacheService.setStatus(entryId,
                                            CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                        }
                        // The playing item gets STREAMING or PLAYING while the service plays, and
                        // PAUSED while it is paused.
                        if (samePlaylist && itemIsPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(entryId,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(entryId,
                                            CacheItem.CacheState.PLAYING);
                                }
                                update = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(entryId,
                                        CacheItem.CacheState.PAUSED);
                                update = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service only the downloaded files are reconciled, with no
                // playback states.
                count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String entryId = item.uri;
                        if (activity.cacheService.isTracked(entryId)) {
                            CacheItem cacheItem =
                                    activity.cacheService.getCacheItem(entryId);
                            if (cacheItem.downloaded) {
                                if (!(enableCaching && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(entryId, false);
                                    update = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                if (enableCaching && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(entryId, true);
                                } else {
                                    activity.cacheService.setStatus(entryId,
                                            CacheItem.CacheState.NONE);
                                }
                                update = true;
                            }
                        }
                    }
                }
            }
            return update;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean bResult = (Boolean)result;
            // A cancelled task leaves the list alone; otherwise the list is redrawn only when
            // something changed.
            if (isCancelled()) return;
            if (bResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Called by the track-info callbacks once the lookup has ended: the finished task is
     * dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        infoTask = null;
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        pendingInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(2);
    }
}
