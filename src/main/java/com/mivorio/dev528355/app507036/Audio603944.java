/*
 * Runs a screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService, with a second binding to AudioCacheService for downloaded copies. onCreate gets
 * the playlist in one of two ways. It builds it at once from resource arrays, or it asks
 * Audio603944_PlaylistManager to load or expand it, and the result comes back as local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers three local
 * receivers, and onStop undoes each of these steps. When the audio service connects, the activity
 * either takes over the service's matching playlist or hands its own to the service, then runs any
 * pending autoplay. Context-menu actions are routed by menu group id; ringtone actions pass
 * through write-settings and storage permission steps before reaching SetRingtoneService.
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
 * Audio player screen
 */
@SuppressWarnings( { "UnusedDeclaration", "UnusedAssignment", "Convert2Diamond", "unused", "FieldCanBeLocal", "TryFinallyCanBeTryWithResources", "EmptyCatchBlock" })
public class Audio603944 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    // Keys for the instance-state Bundle written in onSaveInstanceState and read back in onCreate.
    // KEY_LIST_POSITION is the exception: it is stored in the activity's own preferences by
    // saveListPosition and restoreListPosition, not in the Bundle.
    private final static String KEY_LIST_POSITION = "listIndex";
    private final static String KEY_LAST_TRACK_INFO_ITEM = "GettingTrackInfo";
    private final static String KEY_BAD_HTML_PAGE = "LastBad7Html";
    private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String KEY_NEED_REFRESH_BUTTON = "NeedRefreshAction";
    private final static String KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String KEY_STATUS_TEXT = "StatusText";

    // Name of the preferences file returned by the no-argument getPreferences(), which holds the
    // saved shuffle and repeat modes. It is separate from the activity-private store that
    // Activity.getPreferences(int) returns, which keeps the list position.
    private final String PREFS_NAME = "com.mivorio.dev528355.app507036.AudioActivity";

    // Dialog ids for the showDialog, removeDialog and onCreateDialog/onPrepareDialog cycle. The
    // track-info dialog shows results, and the fetching dialog is a progress dialog whose
    // preparation starts the lookup.
    private final int DIALOG_TRACK_INFO = 2;
    private final int DIALOG_FETCHING_TRACK_INFO = 3;

    // Request code for the system write-settings screen started by startActivityForResult.
    // onActivityResult matches on it, and it differs from the context-menu group codes 1 to 3 that
    // serve as runtime-permission request codes.
    private final int WRITE_SETTINGS_PERMISSION = 50;

    // Launch-intent extra naming a track index to play once both the service and the playlist are
    // ready. It is read only when onCreate has no saved state, so recreating the activity does not
    // restart the track.
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";     // Comes from the extras for an intent which was pressed on a notification item

    // Static fields are shared by every instance of this activity in the process. sAdGate answers
    // checkAccess.
    private static boolean sFirstRun = true;
    private static MivorioActivity.AccessPolicy sAdGate = new MivorioActivity.AccessPolicy();

    private int musicControlsColor;
    // Last text put in the track-title view. setTrackTitle keeps it up to date even when the view
    // is missing, and it is saved in the Bundle so the title comes back after recreation.
    private String statusText;
    // Service object taken from the binder in onServiceConnected, set to null in onDestroy. Most
    // methods test it for null before use, because playback commands can only be sent while it is
    // set.
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    // Set only in the cache connection callback and cleared on disconnect or unbind. onStart binds
    // again only while it is false.
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    // Background pass that brings cache records in line with the playlist. onStop cancels and
    // drops it, and its owner field must be set before it runs.
    private CacheSyncTask cacheSyncTask;
    // Root view of the track-info dialog, captured in onCreateDialog. onPrepareDialog fills it,
    // and onSaveInstanceState reads its scroll position.
    private View trackInfoView;
    // Track-info dialog contents and scroll offset. applyTrackInfo sets them, onPrepareDialog
    // displays them, and they are saved and restored across recreation so a showing dialog can be
    // rebuilt.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Item whose info is being looked up, or null when no lookup is pending. A non-null value
    // after recreation makes onCreate treat a lookup as in progress.
    AudioItem pendingTrackInfoItem;
    // Running lookup task. Cancelling the progress dialog or destroying the activity cancels it,
    // and showTrackInfo and resetTrackInfo clear it once the lookup ends.
    TrackInfoTask trackInfoTask;
    // Uri compared by isDifferentFromLastBad; a live stream whose uri equals it is not queried
    // again and gets empty info. Because it is volatile, a value written on any thread is seen by
    // the others.
    volatile String lastBadHtml;
    // True when the playlist must come from Audio603944_PlaylistManager instead of being built
    // straight from resources. It decides whether onStop saves, onRestart reloads and the refresh
    // item exists.
    private boolean playlistExpandable;
    // When true, track 0 is played once the service and the playlist are both available. onCreate
    // sets it false, and each autoplay path clears it after acting.
    private boolean autoPlayPending;
    // True between onRetainCustomNonConfigurationInstance and the next onPause.
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // The options-menu refresh item, or null until the menu is created or when refresh is not
    // offered. startRefreshAnimation falls back to progressWhenReady while it is null.
    private MenuItem refreshMenuItem;
    // Records a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
    // start it. Also saved across recreation.
    private boolean progressWhenReady;
    // Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    // The playlist shown in the list. It may be swapped for the service's own instance when the
    // service connects, or for the manager's playlist when a load or expand completes.
    private Playlist playlist;
    private TrackInfoLoader adRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Index passed to TrackLabels.getLabel for the fallback share text when no track description
    // can be built.
    int currentSourceIndex = -1;
    // Ringtone request carried through permission dialogs and the settings screen: the menu group
    // code and the playlist position. -1 means nothing is pending, and each attempt resets both to
    // -1.
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    // Re-read from PodcastPreferences in each onStart.
    private PlayerType playerType = PlayerType.STREAM;
    // One Toast reused by showToast, so quick repeated messages replace its text instead of
    // queueing new toasts.
    private Toast toast = null;
    // Tint colours for the controls. applyThemeColor replaces both, and the indicator updates pick
    // between them.
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    // serviceConnected is true while bound. bindingRequested stops onStart from binding again
    // while a bind is in flight, and onStop clears both after unbinding.
    private boolean serviceConnected = false;
    private boolean bindingRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    // Visibility the next blink tick will apply; each tick flips it.
    private boolean titleBlinkVisible = false;
    // Handler used to post dialog work and toasts. It is created with the activity, so posted code
    // runs on the thread that created the activity.
    private final Handler uiHandler = new Handler();
    // Display rotation recorded in onCreate.
    private int lastRotation = -1;
    // Track index to autoplay from the launch intent, -1 when none. Whichever of
    // onServiceConnected and setupPlaylistAdapter acts first uses it and resets it to -1.
    private int autoPlayTrack = -1;

    // Receives the audio service binding. It reconciles the activity's playlist with the service's
    // and runs pending autoplay, so it must complete before any command that relies on
    // audioService.
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder service )
        {
            // The binder hands out the service through serviceReference.get(), which may yield
            // null; that is why the steps below test audioService before use.
            audioService = (AudioService)( (ServiceBinder)service ).serviceReference.get();
            serviceConnected = true;

            // Controls are refreshed first, so the seek bar, times and play/pause buttons match
            // the service's state as soon as it is known.
            updatePlaybackControls();
            traceMissingSeekBar();

            // If the service is paused on this playlist, the current-time text starts blinking to
            // show the paused state.
            if ( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
            {
                if ( blinkTimer != null )
                {
                    blinkTimer.start();
                }
            }

            // Three cases follow. If the service holds a non-empty playlist that is the same
            // playlist, the activity adopts the service's instance so both share one cursor and
            // state. If the service has no playlist or an empty one, the activity's playlist is
            // handed over. If the service has a different non-empty playlist, nothing changes and
            // it keeps what it has.
            if ( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    if ( playlist.isSamePlaylist( servicePlaylist ) )
                    {
                        // Adopting the service's object means later index changes made here are
                        // seen by the service, and the adapter is pointed at the same instance.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume( isCacheSyncEnabled() );
                        isCacheSyncEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                }
                else
                {
                    // With isCacheSyncEnabled fixed to false, auto-resume is switched off here as
                    // well.
                    audioService.setPlaylist( playlist );
                    audioService.retryCount = 0;
                    audioService.setAutoResume( isCacheSyncEnabled() );
                }
                isCacheSyncEnabled();

                // An explicit track from the intent takes precedence over autoPlayPending, and
                // both are cleared so autoplay happens only once. This runs only when playlist is
                // already set; a playlist that arrives later triggers autoplay from
                // setupPlaylistAdapter.
                if ( autoPlayTrack >= 0 )
                {
                    Audio603944.this.playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending )
                {
                    // With no explicit track, a pending autoplay starts the first track.
                    Audio603944.this.playTrack( 0 );
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed after binding because getShuffleMode and getRepeatMode can
            // fall back to the service when no saved preference is available.
            updateShuffleIndicator( Audio603944.this.getShuffleMode() );
            updateRepeatIndicator( Audio603944.this.getRepeatMode() );
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            // Only the flag is cleared here; audioService keeps its last value.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder service )
        {
            // Binds the cache service and points it at its cache files: selectFile with the shared
            // file, then mergeCache with this screen's file.
            cacheService = (AudioCacheService)( (ServiceBinder)service ).serviceReference.get();
            cacheServiceBound = true;

            cacheService.selectFile( "audio_cache.dat" );
            cacheService.mergeCache( "Audio603944_cache.dat" );
            isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            // Disconnection clears the bound flag so onStart binds again, and drops adRequest.
            cacheServiceBound = false;
            adRequest = null;
            isCacheSyncEnabled();
        }
    };

    // Blink driver used while playback is paused. Each tick flips the current-time view between
    // visible and invisible; starting from titleBlinkVisible false, the first tick hides the text
    // and the second shows it. resetTitleBlink and onDestroy stop it.
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
    {
        @Override
        public final void run()
        {
            if ( null != currentTimeView )
            {
                currentTimeView.setVisibility( titleBlinkVisible ? View.VISIBLE : View.INVISIBLE );
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    } );

    // Self-rescheduling progress tick. Each run copies the service position into the seek bar and
    // time text, then posts itself again after 1000 ms while the service is playing. The chain
    // ends when playback stops, when audioService is null, or when seekBar is null, which onStop
    // arranges.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ( null == audioService )
            {
                return;
            }

            if ( null != seekBar )
            {
                int currentPosition = audioService.getCurrentPosition();
                // -1 marks an unknown position. The bar still receives -1, which the progress
                // widget clamps to its minimum, and the text falls back to "0:00".
                if ( currentPosition != -1 )
                {
                    seekBar.setProgress( currentPosition );
                    setCurrentTimeText( TimeFormatter.format( currentPosition ) );
                }
                else
                {
                    seekBar.setProgress( currentPosition );
                    setCurrentTimeText( "0:00" );
                }

                if ( audioService.isPlaying() )
                {
                    seekBar.postDelayed( progressUpdater, 1000 );
                }
                return;
            }

            traceMissingSeekBar();
        }
    };

    // Placeholders for disabled diagnostics; the values are fixed
    private static boolean traceControlsRefresh()
    {
        return true;
    }

    private static boolean traceMissingSeekBar()
    {
        return false;
    }

    private static boolean traceNowPlayingText()
    {
        return true;
    }

    // Because this returns false, setAutoResume( isCacheSyncEnabled() ) in the service connection
    // passes false.
    private static boolean isCacheSyncEnabled()
    {
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // The view lookups below run after super.onCreate, so they expect the content view to be
        // set by then.
        super.onCreate( savedInstanceState );

        // All service and playlist-manager broadcasts in this class go through this local manager,
        // so register and unregister must use the same instance.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setActivityTitle( R.string.Audio603944_activity_title );

        // The music-controls stub is inflated in place. With the inflated id set to NO_ID, the
        // inflated layout keeps its own id, which applyColors later finds as R.id.music_controls.
        ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
        if ( null != stub )
        {
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( View.NO_ID );
            if ( null == stub.inflate() )
            {
                stub.setVisibility( View.GONE );
            }
        }

        // The play and pause buttons are cached in fields that setPlayPauseVisible reuses; the
        // other buttons only need their click listener, which routes to onClick.
        if ( null == playButton )
        {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if ( null != playButton )
        {
            playButton.setOnClickListener( this );
        }
        if ( null == pauseButton )
        {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if ( null != pauseButton )
        {
            pauseButton.setOnClickListener( this );
        }
        ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
        if ( null != prevButton )
        {
            prevButton.setOnClickListener( this );
        }
        ImageButton nextButton = (ImageButton)findViewById( R.id.next );
        if ( null != nextButton )
        {
            nextButton.setOnClickListener( this );
        }
        ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( null != shuffleButton )
        {
            shuffleButton.setOnClickListener( this );
        }
        ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );
        if ( null != repeatButton )
        {
            repeatButton.setOnClickListener( this );
        }

        // The layout must contain R.id.recycler, because the recycler is used without a null check
        // here and in several later methods.
        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // startTrackInfoTask becomes true when the track-info dialog was showing or a lookup was
        // pending at save time. It only affects the max age passed to loadPlaylist below.
        boolean startTrackInfoTask;

        if ( null != savedInstanceState )
        {
            startTrackInfoTask = savedInstanceState.getBoolean( KEY_SHOWING_TRACK_INFO );
            showingTrackInfo = startTrackInfoTask;
            lastBadHtml = savedInstanceState.getString( KEY_BAD_HTML_PAGE );
            // A restored pending item means a lookup was interrupted, which counts as active track
            // info.
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable( KEY_LAST_TRACK_INFO_ITEM );
            if ( null != pendingTrackInfoItem )
            {
                startTrackInfoTask = true;
            }
            trackInfoTitle = savedInstanceState.getString( KEY_TRACK_INFO_TITLE );
            trackInfoAlbum = savedInstanceState.getString( KEY_TRACK_INFO_ALBUM );
            trackInfoArtist = savedInstanceState.getString( KEY_TRACK_INFO_ARTIST );
            trackInfoYear = savedInstanceState.getString( KEY_TRACK_INFO_YEAR );
            trackInfoShoutcast = savedInstanceState.getString( KEY_TRACK_INFO_SHOUTCAST );
            trackInfoDescription = savedInstanceState.getString( KEY_TRACK_INFO_DESCRIPTION );
            trackInfoScrollY = savedInstanceState.getInt( KEY_TRACK_INFO_SCROLL_Y, 0 );

            // A restored status text is written straight back to the title view so the screen
            // shows the same text as before recreation.
            statusText = savedInstanceState.getString( KEY_STATUS_TEXT );
            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }
            // These three flags only exist in saved state. On a fresh start they keep their
            // defaults until the playlist branch below sets them.
            progressWhenReady = savedInstanceState.getBoolean( KEY_PROGRESS_WHEN_READY );
            needRefreshAction = savedInstanceState.getBoolean( KEY_NEED_REFRESH_BUTTON );
            playlistExpandable = savedInstanceState.getBoolean( KEY_PLAYLIST_EXPANDABLE );
        }
        else
        {
            startTrackInfoTask = false;
        }

        // Launch extras are read only on a fresh start. After recreation autoPlayTrack stays -1,
        // so rotating the screen does not replay the track.
        Intent intent = getIntent();
        if ( null != intent && null == savedInstanceState )
        {
            autoPlayTrack = intent.getIntExtra( EXTRA_AUTO_PLAY_TRACK, -1 );
            intent.getBooleanExtra( EXTRA_FROM_NOTIFICATION, false );
        }

        autoPlayPending = false;

        // Three paths follow. If the manager is already loading or expanding, no new request is
        // made and only the refresh animation reflects an expansion in progress. If the playlist
        // is expandable, a load is requested and arrives by broadcast. Otherwise the playlist is
        // built right away from resource arrays.
        if ( !Audio603944_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio603944_track_types, R.array.Audio603944_track_files );
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                // Max age is 86400000 ms (24 × 60 × 60 × 1000, one day) normally, and 0 when track
                // info was showing or pending at save time.
                loadPlaylist( !showingTrackInfo && !startTrackInfoTask ? 86400000L : 0L );
            }
            else
            {
                // Builds the playlist on the spot from the file, title, description and type
                // arrays, tagging it with the current modes and this class as owner, then binds it
                // to the list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.name = "Audio603944/playlist_59";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks( this, R.array.Audio603944_track_files, R.array.Audio603944_track_titles,
                                                                                     R.array.Audio603944_track_descriptions, R.array.Audio603944_track_types );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();

                setupPlaylistAdapter();
            }
        }
        else
        {
            // On recreation the flags came from the Bundle; only a fresh start needs to recompute
            // them while the manager is busy.
            if ( null == savedInstanceState )
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Audio603944_track_types, R.array.Audio603944_track_files );
            }

            // If the manager is expanding, the animation is requested; startRefreshAnimation
            // defers it until the menu exists if needed.
            if ( Audio603944_PlaylistManager.isExpanding( this ) )
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Loads content into R.id.contentAdLayout; refreshAds repeats the same call.
        AdLoader.load( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

        Display d = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( null != d )
        {
            lastRotation = d.getRotation();
        }
        // -1 asks applyThemeColor to take the colours from the toolbar theme.
        applyThemeColor( -1 );
    }

    // Binds the playlist to the list and then handles autoplay. The first call creates the adapter
    // and later calls swap its playlist. Autoplay runs only when the service is stopped, or paused
    // on a different playlist. For example, if the service is paused on this same playlist, the
    // request is dropped and the user's paused position is kept.
    private void setupPlaylistAdapter()
    {
        // Playlist-manager broadcasts can arrive before onCreate has set recyclerView, so a null
        // recycler simply skips binding.
        if ( recyclerView == null )
        {
            return;
        }

        if ( null == recyclerView.getAdapter() )
        {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist,
                                                          R.layout.audio_list_row_audio603944 ) );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }

        // Reset the position to where the user had it
        restoreListPosition();

        // Start playing the requested track
        if ( null != playlist && null != audioService )
        {
            if ( autoPlayTrack >= 0 )
            {
                boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) )
                {
                    playTrack( autoPlayTrack );
                }
                // The explicit track request is consumed even when it was not played, so a later
                // rebind does not retry it.
                autoPlayTrack = -1;
            }
            else
            {
                // When there is no explicit track and nothing pending, the method returns here and
                // autoPlayPending is left as it is.
                if ( !autoPlayPending )
                {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) )
                {
                    playTrack( 0 );
                }
            }
            autoPlayPending = false;
        }
    }

    // Starts the refresh animation by expanding the refresh item's action view. If the menu is not
    // built yet, it only records the request in progressWhenReady, and onCreateOptionsMenu calls
    // this again once the item exists.
    private void startRefreshAnimation()
    {
        if ( null != refreshMenuItem )
        {
            MenuItemCompat.expandActionView( refreshMenuItem );
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    // Collapses the animation if the item exists and always clears the deferred request, so a
    // later menu build does not restart it.
    private void stopRefreshAnimation()
    {
        if ( null != refreshMenuItem )
        {
            MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        progressWhenReady = false;
    }

    // Asks the manager service to load the playlist file, passing a max age in milliseconds. The
    // outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
    // expand from resources instead.
    private void loadPlaylist( long maxAge )
    {
        Intent playlistIntent = new Intent( "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.action.LOAD", null, this, Audio603944_PlaylistManager.class );
        playlistIntent.putExtra( "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603944_playlist.json" );
        playlistIntent.putExtra( "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );

        startService( playlistIntent );
    }

    // The intent carries only the file name, so the playlist itself is handed over through the
    // manager's static current-playlist slot before the service starts.
    private void savePlaylist()
    {
        Intent playlistIntent = new Intent( "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.action.SAVE", null, this, Audio603944_PlaylistManager.class );
        playlistIntent.putExtra( "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603944_playlist.json" );

        Audio603944_PlaylistManager.setCurrentPlaylist( playlist );

        startService( playlistIntent );
    }

    // Rebuilds the playlist from resources in the manager service. It first seeds the manager with
    // an empty playlist that carries the name, modes and owner, then passes the resource array
    // ids. The manager saves the result and broadcasts PLAYLIST_EXPANDED, whose handler stops the
    // animation started here.
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent( "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603944_PlaylistManager.class );

        // This playlist gets no tracks; it only carries the name, source, modes and owner that the
        // expanded playlist keeps.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.name = "Audio603944/playlist_59";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio603944_PlaylistManager.setCurrentPlaylist( expander.build() );

        playlistIntent.putExtra( "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603944_track_files );
        playlistIntent.putExtra( "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603944_track_titles );
        playlistIntent.putExtra( "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603944_track_descriptions );
        playlistIntent.putExtra( "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603944_track_types );
        playlistIntent.putExtra( "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603944_playlist.json" );
        playlistIntent.putExtra( "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( playlistIntent );
        startRefreshAnimation();
    }

    // Returns "audio_event": the lower-cased "Audio" plus a suffix.
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }


    @Override
    public void onResume()
    {
        super.onResume(); // Always call the superclass method first
    }

    @Override
    public void onPause()
    {
        super.onPause(); // Always call the superclass method first

        // The scroll position is saved each time the screen leaves the foreground;
        // setupPlaylistAdapter restores it.
        saveListPosition();

        // Cleared here so the flag reflects only a retention that has not been followed by a
        // pause.
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning from the background re-syncs an expandable playlist with the manager's stored
        // status: EXPANDED triggers a new expansion, and SAVED reloads the file with a one-day max
        // age. Other statuses do nothing.
        if ( playlistExpandable )
        {
            AdLoader.reset();

            PlaylistStatus playlistStatus = Audio603944_PlaylistManager.readStatus( this );
            if ( playlistStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }
            if ( playlistStatus == PlaylistStatus.SAVED )
            {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept through a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read at each start, so a preference changed elsewhere applies on
        // return.
        playerType = PodcastPreferences.getPlayerType( this );

        // bindingRequested prevents a second bind while the first has not connected; onStop clears
        // both flags after unbinding.
        if ( !serviceConnected && !bindingRequested )
        {
            bindingRequested = true;

            // The bind intent carries the START action and player type 0, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent playerIntent = new Intent( "com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class );
            playerIntent.putExtra( "com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0 );
            bindService( playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }
        if ( !cacheServiceBound )
        {
            bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
        }

        // Each receiver is registered only if null, and onStop unregisters it and sets it back to
        // null, so registration and unregistration stay paired across start/stop cycles.
        if ( null == audioServiceReceiver )
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev528355.app507036.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( null != audioServiceReceiver )
            {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        if ( null == ringtoneReceiver )
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.mivorio.dev528355.app507036.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( null != ringtoneReceiver )
            {
                localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }

        if ( null == playlistManagerReceiver )
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( null != playlistManagerReceiver )
            {
                localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }

        // Before the service connects, audioService may be null, and this shows the idle "no
        // track" state.
        updatePlaybackControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves the expandable playlist when leaving, unless the manager is already saving or
        // expanding, which would otherwise be given a second request.
        if ( playlistExpandable && !Audio603944_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylist();
        }

        // The cache pass reads the services, so it is cancelled before they are unbound.
        if ( null != cacheSyncTask )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // Unbinds only when connected and resets both binding flags, so the next onStart binds
        // afresh.
        if ( serviceConnected )
        {
            unbindService( audioServiceConnection );
            serviceConnected = false;
            bindingRequested = false;
        }
        if ( cacheServiceBound )
        {
            unbindService( cacheServiceConnection );
            cacheServiceBound = false;
        }

        if ( null != audioServiceReceiver )
        {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( null != ringtoneReceiver )
        {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( null != playlistManagerReceiver )
        {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Dropping seekBar ends the progressUpdater chain, which stops when it finds no seek bar.
        // trackTitleView is looked up again on the next title update.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState( savedInstanceState );

        // The pending item is written only when present; its presence is what signals an
        // interrupted lookup in onCreate.
        if ( null != pendingTrackInfoItem )
        {
            savedInstanceState.putParcelable( KEY_LAST_TRACK_INFO_ITEM, pendingTrackInfoItem );
        }
        savedInstanceState.putString( KEY_BAD_HTML_PAGE, lastBadHtml );

        savedInstanceState.putBoolean( KEY_SHOWING_TRACK_INFO, showingTrackInfo );
        // The scroll offset is read from the live dialog view only while the dialog shows, and it
        // is then reapplied by onPrepareDialog after recreation.
        if ( showingTrackInfo && null != trackInfoView )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( null != scrollView )
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt( KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY );
            }
        }
        savedInstanceState.putString( KEY_TRACK_INFO_TITLE, trackInfoTitle );
        savedInstanceState.putString( KEY_TRACK_INFO_ALBUM, trackInfoAlbum );
        savedInstanceState.putString( KEY_TRACK_INFO_ARTIST, trackInfoArtist );
        savedInstanceState.putString( KEY_TRACK_INFO_YEAR, trackInfoYear );
        savedInstanceState.putString( KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
        savedInstanceState.putString( KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription );
        savedInstanceState.putBoolean( KEY_PROGRESS_WHEN_READY, progressWhenReady );
        savedInstanceState.putBoolean( KEY_NEED_REFRESH_BUTTON, needRefreshAction );
        savedInstanceState.putBoolean( KEY_PLAYLIST_EXPANDABLE, playlistExpandable );
        savedInstanceState.putString( KEY_STATUS_TEXT, statusText );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onDestroy()
    {
        // A running lookup is cancelled and the blink timer stopped before super.onDestroy, so
        // neither can act on the destroyed screen.
        if ( null != trackInfoTask )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        if ( null != blinkTimer )
        {
            blinkTimer.stop();
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // Request codes 1 to 3 are the ringtone, notification and alarm groups passed by
        // requestStoragePermissionAndSet. A grant applies the remembered track; an empty result
        // array, which the platform gives for a cancelled request, does nothing.
        switch ( requestCode )
        {
            case ContextMenuGroups.RINGTONE:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtoneType( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case ContextMenuGroups.NOTIFICATION:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtoneType( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case ContextMenuGroups.ALARM:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtoneType( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // The pending request is cleared in every case, including the superclass path, so a later
        // result cannot apply an old track.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Checks the submenu entries that match the current modes each time the menu opens.
        // Shuffle: SEQUENTIAL checks "off" and any other mode checks "on".
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if ( item != null )
        {
            SubMenu submenu = item.getSubMenu();
            if ( submenu != null )
            {
                final MenuItem checkedItem = submenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( checkedItem != null )
                {
                    checkedItem.setChecked( true );
                }
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        if ( item != null )
        {
            SubMenu submenu = item.getSubMenu();
            if ( submenu != null )
            {
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS leaves "off" checked.
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch ( getRepeatMode() )
                {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                final MenuItem checkedItem = submenu.findItem( repeatMenuItemId );
                if ( checkedItem != null )
                {
                    checkedItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        boolean result;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );
        // When sharing is enabled, the share item is always shown as an action with its icon;
        // otherwise it is removed.
        if ( shareActionEnabled )
        {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        // The refresh item is captured only when offered, and a refresh requested earlier is
        // started now that the item exists.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( progressWhenReady )
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        // Menu setup is completed by the superclass's createOptionsMenu with the same inflater.
        result = super.createOptionsMenu( inflater, menu );
        return result;
    }


    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // done marks items handled here; unhandled ones go to the superclass. The shuffle items
        // leave done false, so the superclass sees them too, and the repeat items count as handled
        // only when a playlist exists.
        boolean done = false;

        switch ( item.getItemId() )
        {
            // Always answers with a "no current track" toast.
            case R.id.goto_current_track:
            {
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                done = true;
            }
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    done = true;
                }
                break;
            // Stop goes to the service as an intent with its stop action; nothing happens without
            // a bound service.
            case R.id.stop:
            {
                if ( audioService != null )
                {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stopIntent );
                }
                done = true;
            }
            break;
            case R.id.refresh:
            {
                // The list position is saved before expanding, so the rebuilt list scrolls back to
                // the same spot in setupPlaylistAdapter.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getString( R.string.Audio603944_activity_title );
                Analytics.logEvent( "Audio", "Refresh", "Audio603944" );
                done = true;
            }
            break;
            case R.id.share:
            {
                // Share text is chosen in order. First the service's now-playing text (unless it
                // is "no track"), followed by the uri for a remote item. Otherwise the playlist's
                // current item is formatted. Failing both, the label from TrackLabels is used. For
                // example, now-playing "Song" with remote uri u gives listening_to("Song") + " " +
                // u.
                String trackDescription = "";

                if ( null != audioService && audioService.isPrepared() )
                {
                    String currentTitle = audioService.getNowPlayingText();
                    if ( null != currentTitle && currentTitle.length() > 0 && !currentTitle.equals( getString( R.string.no_track ) ) )
                    {
                        trackDescription = getString( R.string.listening_to, currentTitle );
                    }
                    AudioItem currentTrackInfo = audioService.getCurrentItem();
                    // The uri is appended even when the now-playing text was unusable, in which
                    // case it is the whole description.
                    if ( null != currentTrackInfo && currentTrackInfo.isRemote() )
                    {
                        if ( trackDescription.length() > 0 )
                        {
                            trackDescription += " ";
                        }
                        trackDescription += currentTrackInfo.uri;
                    }
                }
                else if ( null != playlist && playlist.getCurrentIndex() != -1 )
                {
                    trackDescription = formatTrackDescription( playlist.getCurrentItem() );
                }

                if ( trackDescription.length() == 0 )
                {
                    trackDescription = getString( R.string.listening_to, TrackLabels.getLabel( this, currentSourceIndex ) );
                }

                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, trackDescription );
                startActivity( shareIntent );

                done = true;
            }
            break;
            default:
                break;
        }

        return done || super.onOptionsItemSelected( item );
    }

    // Builds "listening to" text for one item. A non-empty title gets a bracketed list of
    // whichever of artist, album and year are present, and a remote item gets its uri appended.
    // For example, title "Song", artist "A", year "1999" with no album gives "Song (A, 1999)".
    // With no title, the uri alone is used, and with neither, an empty string is passed to the
    // format.
    private String formatTrackDescription( AudioItem audioItem )
    {
        String trackDescription = "";

        if ( null != audioItem )
        {
            String title = audioItem.title;
            if ( null != title && title.length() > 0 )
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = ( artist != null && artist.length() > 0 );
                boolean hasAlbum = ( album != null && album.length() > 0 );
                boolean hasYear = ( year != null && year.length() > 0 );

                // Brackets are added only if at least one detail exists, so "Song" with no details
                // stays "Song".
                if ( hasArtist || hasAlbum || hasYear )
                {
                    title += " (";

                    if ( hasArtist )
                    {
                        title += artist;
                        if ( hasAlbum )
                        {
                            title += ", " + album;
                        }
                        if ( hasYear )
                        {
                            title += ", " + year;
                        }
                    }
                    else if ( hasAlbum )
                    {
                        title += album;
                        if ( hasYear )
                        {
                            title += ", " + year;
                        }
                    }
                    else if ( hasYear )
                    {
                        title += year;
                    }

                    title += ")";
                }

                if ( audioItem.isRemote() )
                {
                    trackDescription = ( title.length() > 0 ? title + " " : title ) + audioItem.uri;
                }
                else
                {
                    trackDescription = title;
                }
            }
            else if ( null != audioItem.uri && audioItem.uri.length() > 0 )
            {
                // Reached only when the title is empty; the uri stands alone without brackets.
                trackDescription = audioItem.uri;
            }
        }

        return getString( R.string.listening_to, trackDescription );
    }


    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;

        // Each dialog is built once per id and reused until removeDialog discards it. The
        // track-info view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
        // it.
        switch ( id )
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                // Both OK and back-cancel clear showingTrackInfo, so a later save does not reopen
                // the dialog on recreation.
                dialog = new AlertDialog.Builder( this ).setCancelable( true ).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick( DialogInterface dialog, int which )
                    {
                        Audio603944.this.showingTrackInfo = false;
                    }
                } ).setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        Audio603944.this.showingTrackInfo = false;
                    }
                } ).create();
                break;
            case DIALOG_FETCHING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                // Cancelling the progress dialog stops the lookup, forgets the pending item and
                // removes the dialog, so the next showDialog builds a fresh one.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        if ( null != trackInfoTask )
                        {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog( DIALOG_FETCHING_TRACK_INFO );
                        }
                    }
                } );
                break;
            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        // Runs on every showDialog. For track info it fills the view from the fields. For the
        // fetching dialog it starts the lookup task that fits the item.
        super.onPrepareDialog( id, dialog );

        final TextView titleText;
        View headerLine;
        TextView textView;
        View headerView;

        switch ( id )
        {
            case DIALOG_TRACK_INFO:
                // The view is filled only while showingTrackInfo is true, which showTrackInfo sets
                // just before showDialog.
                if ( showingTrackInfo && null != trackInfoView )
                {
                    titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
                    if ( null != titleText )
                    {
                        titleText.setText( ( null != trackInfoTitle && trackInfoTitle.length() > 0 ) ? trackInfoTitle : getString(
                                R.string.track_has_no_title ) );
                    }

                    // Artist, album, year, trackInfoShoutcast and description each follow one
                    // rule: with non-empty text, the heading, separator line and text are shown
                    // and the text is set; otherwise all three are hidden.
                    headerView = trackInfoView.findViewById( R.id.artist_heading );
                    headerLine = trackInfoView.findViewById( R.id.artist_line );
                    textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                    if ( null != trackInfoArtist && trackInfoArtist.length() > 0 )
                    {
                        if ( null != headerView )
                        {
                            headerView.setVisibility( View.VISIBLE );
                        }
                        if ( null != headerLine )
                        {
                            headerLine.setVisibility( View.VISIBLE );
                        }
                        if ( null != textView )
                        {
                            textView.setText( trackInfoArtist );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( null != headerView )
                        {
                            headerView.setVisibility( View.GONE );
                        }
                        if ( null != headerLine )
                        {
                            headerLine.setVisibility( View.GONE );
                        }
                        if ( null != textView )
                        {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    headerView = trackInfoView.findViewById( R.id.album_heading );
                    headerLine = trackInfoView.findViewById( R.id.album_line );
                    textView = (TextView) trackInfoView.findViewById( R.id.album_text );
                    if ( null != trackInfoAlbum && trackInfoAlbum.length() > 0 )
                    {
                        if ( null != headerView )
                        {
                            headerView.setVisibility( View.VISIBLE );
                        }
                        if ( null != headerLine )
                        {
                            headerLine.setVisibility( View.VISIBLE );
                        }
                        if ( null != textView )
                        {
                            textView.setText( trackInfoAlbum );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( null != headerView )
                        {
                            headerView.setVisibility( View.GONE );
                        }
                        if ( null != headerLine )
                        {
                            headerLine.setVisibility( View.GONE );
                        }
                        if ( null != textView )
                        {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    headerView = trackInfoView.findViewById( R.id.year_heading );
                    headerLine = trackInfoView.findViewById( R.id.year_line );
                    textView = (TextView) trackInfoView.findViewById( R.id.year_text );
                    if ( null != trackInfoYear && trackInfoYear.length() > 0 )
                    {
                        if ( null != headerView )
                        {
                            headerView.setVisibility( View.VISIBLE );
                        }
                        if ( null != headerLine )
                        {
                            headerLine.setVisibility( View.VISIBLE );
                        }
                        if ( null != textView )
                        {
                            textView.setText( trackInfoYear );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( null != headerView )
                        {
                            headerView.setVisibility( View.GONE );
                        }
                        if ( null != headerLine )
                        {
                            headerLine.setVisibility( View.GONE );
                        }
                        if ( null != textView )
                        {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    headerView = trackInfoView.findViewById( R.id.shoutcast_heading );
                    headerLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( null != trackInfoShoutcast && trackInfoShoutcast.length() > 0 )
                    {
                        if ( null != headerView )
                        {
                            headerView.setVisibility( View.VISIBLE );
                        }
                        if ( null != headerLine )
                        {
                            headerLine.setVisibility( View.VISIBLE );
                        }
                        if ( null != textView )
                        {
                            textView.setText( trackInfoShoutcast );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( null != headerView )
                        {
                            headerView.setVisibility( View.GONE );
                        }
                        if ( null != headerLine )
                        {
                            headerLine.setVisibility( View.GONE );
                        }
                        if ( null != textView )
                        {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    headerView = trackInfoView.findViewById( R.id.description_heading );
                    headerLine = trackInfoView.findViewById( R.id.description_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.description_text );
                    if ( null != trackInfoDescription && trackInfoDescription.length() > 0 )
                    {
                        if ( null != headerView )
                        {
                            headerView.setVisibility( View.VISIBLE );
                        }
                        if ( null != headerLine )
                        {
                            headerLine.setVisibility( View.VISIBLE );
                        }
                        if ( null != textView )
                        {
                            textView.setText( trackInfoDescription );
                            textView.setVisibility( View.VISIBLE );

                            // Scrolling is posted so it runs after the dialog is laid out;
                            // trackInfoScrollY is the restored offset or 0 set by showTrackInfo.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                            if ( null != scroll )
                            {
                                scroll.post( new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scroll.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        if ( null != headerView )
                        {
                            headerView.setVisibility( View.GONE );
                        }
                        if ( null != headerLine )
                        {
                            headerLine.setVisibility( View.GONE );
                        }
                        if ( null != textView )
                        {
                            textView.setVisibility( View.GONE );
                        }
                    }
                }
                break;
            case DIALOG_FETCHING_TRACK_INFO:
                // The lookup is chosen by item kind. A live stream uses StreamInfoTask unless its
                // uri matches lastBadHtml. An asset uses AssetInfoTask on an opened file
                // descriptor. Anything else uses FileInfoTask on the uri. Each task reports to a
                // listener that ends in showTrackInfo or a fallback.
                final AudioItem item = pendingTrackInfoItem;
                if ( null != item )
                {
                    if ( item.type.isLiveStream() )
                    {
                        // Only query the stream if it is not the one that last returned a bad page
                        if ( isDifferentFromLastBad( item.uri ) )
                        {
                            pendingTrackInfoItem = item;

                            StreamInfoTask.ResultListener streamListener = new Audio603944StreamInfoListener( this, item );

                            StreamInfoTask streamTask = new StreamInfoTask( streamListener );
                            trackInfoTask = streamTask;
                            streamTask.execute( new String[]{ item.uri } );
                            return;
                        }

                        // A live stream whose uri matches lastBadHtml is not queried; the dialog
                        // is shown with empty info instead.
                        showTrackInfo( item, TrackInfo2.empty() );
                        return;
                    }

                    pendingTrackInfoItem = item;

                    TrackInfoListener onProgressListener = new Audio603944FileTrackInfoListener( this, item );

                    if ( item.isAsset() )
                    {
                        AssetInfoTask assetTask = new AssetInfoTask( onProgressListener );
                        trackInfoTask = assetTask;

                        try
                        {
                            // Assets are opened relative to the playlist folder when one is set;
                            // folder "music" and uri "a.mp3" give "music/a.mp3".
                            String assetName = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if ( null != assetFolder && !"".equals( assetFolder ) )
                            {
                                assetName = assetFolder + "/" + assetName;
                            }
                            assetTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( assetName ) } );
                            return;
                        }
                        catch ( IOException e )
                        {
                            e.printStackTrace();

                            // If the asset cannot be opened, the lookup state is cleared and a
                            // fallback runnable is posted for this item.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if ( null != uiHandler )
                            {
                                uiHandler.post( new Audio603944FallbackTrackInfoRunnable( this, item ) );
                            }
                            return;
                        }
                    }

                    FileInfoTask fileTask = new FileInfoTask( onProgressListener );
                    trackInfoTask = fileTask;
                    fileTask.execute( new String[]{ item.uri } );
                    return;
                }

                // With no pending item there is nothing to look up, and a failure toast is posted.
                if ( null != uiHandler )
                {
                    uiHandler.post( new Audio603944TrackInfoFailureToast( this ) );
                }
                break;
            default:
                break;
        }
    }

    // Ends a lookup. The task and pending item are cleared at once, and the dialog work is posted
    // to uiHandler, where it closes the progress dialog, fills the fields, resets the scroll and
    // opens the info dialog.
    void showTrackInfo( final AudioItem item, final TrackInfo2 trackInfo )
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if ( null != uiHandler )
        {
            uiHandler.post( new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog( DIALOG_FETCHING_TRACK_INFO );

                    // The fields must be filled before showDialog, because onPrepareDialog reads
                    // them while the dialog is shown.
                    applyTrackInfo( item, trackInfo );

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );

                    isDifferentFromLastBad( item.uri );
                }
            } );
        }
    }

    // Fills the dialog fields from an item and optional stream info. TrackInfo2.empty() is
    // compared by identity as the "no info" marker. Artist, album and year are always blanked, so
    // those sections stay hidden, and the description comes from the item.
    private void applyTrackInfo( AudioItem item, TrackInfo2 trackInfo )
    {
        String shoutcastText;

        if ( null != trackInfo && trackInfo != TrackInfo2.empty() )
        {
            String newLine = System.getProperty( "line.separator" );

            // A known song title is placed two line breaks below the item title, so "Station" and
            // "Song" give "Station", a blank line, then "Song".
            if ( trackInfo.getSongTitle().length() > 0 )
            {
                trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Five lines for the trackInfoShoutcast section. The first says online when status is
            // non-zero and offline when it is zero; the others give the current and unique
            // listener counts, peak, maximum and bitrate.
            shoutcastText = getString( trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + newLine
                    + getString( R.string.metadata_current_listeners, Integer.valueOf( trackInfo.currentListeners ), Integer.valueOf( trackInfo.uniqueListeners ) ) + newLine
                    + getString( R.string.metadata_peak_listeners, Integer.valueOf( trackInfo.peakListeners ) ) + newLine
                    + getString( R.string.metadata_max_listeners, Integer.valueOf( trackInfo.maxListeners ) ) + newLine
                    + getString( R.string.metadata_bitrate, Integer.valueOf( trackInfo.bitrate ) );
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Routes control-bar taps. Play and pause are sent to the service as intents. Prev and next go
    // to the service only when it holds this playlist; otherwise they just move the local playlist
    // cursor and redraw the list. The shuffle and repeat indicators toggle and cycle modes with a
    // toast.
    @Override
    public void onClick( View v )
    {
        if ( null == v )
        {
            return;
        }

        switch ( v.getId() )
        {
            case R.id.play:
                if ( null != audioService )
                {
                    audioService.setPlaylist( playlist );
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    // The play intent carries the playlist's current index, or 0 without a
                    // playlist, after the service has been given this playlist.
                    playIntent.putExtra( "com.mivorio.dev528355.app507036.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    playIntent.putExtra( "com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0 );
                    startService( playIntent );
                    getEventName();
                    getString( R.string.Audio603944_activity_title );
                    Analytics.logEvent( "Audio", "Play", "Audio603944" );
                }
                break;
            case R.id.pause:
                if ( null != audioService )
                {
                    Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( pauseIntent );
                }
                break;
            case R.id.stop:
                if ( null != audioService )
                {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stopIntent );
                }
                break;
            // When the service plays this playlist, the service moves to the previous track;
            // otherwise only the highlighted row changes.
            case R.id.prev:
                if ( isPlayingThisPlaylist() )
                {
                    Intent prevIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( prevIntent );
                }
                else
                {
                    if ( null != playlist )
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
                break;
            case R.id.next:
                if ( isPlayingThisPlaylist() )
                {
                    Intent nextIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( nextIntent );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.next( Playlist.AdvanceReason.MANUAL );

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
                break;
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each new mode.
            case R.id.indicator_repeat:
                switch ( getRepeatMode() )
                {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // Builds a row's context menu. Each item's id is the row position and its group id is the
    // action, and onContextItemSelected decodes both. An invalid position leaves the menu empty.
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int position )
    {
        if ( null == playlist || !playlist.isValidIndex( position ) )
        {
            return;
        }

        AudioItem trackInfo = playlist.getItem( position );
        if ( null != trackInfo )
        {
            menu.setHeaderTitle( trackInfo.title );

            menu.add( ContextMenuGroups.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info );
        }
        else
        {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }

        // The ringtone option appears only on a device that reports a phone radio.
        if ( ringtoneMenuEnabled && hasPhoneRadio() )
        {
            menu.add( ContextMenuGroups.RINGTONE, position, 0, R.string.audio_context_menu_ringtone );
        }

        if ( notificationMenuEnabled )
        {
            menu.add( ContextMenuGroups.NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound );
        }

        if ( alarmMenuEnabled )
        {
            menu.add( ContextMenuGroups.ALARM, position, 0, R.string.audio_context_menu_alarm_sound );
        }

        if ( shareMenuEnabled )
        {
            menu.add( ContextMenuGroups.SHARE, position, 0, R.string.audio_context_menu_share );
        }
    }

    @Override
    public final void onItemClick( int position )
    {
        // Negative positions, such as a click on a row no longer in the adapter, are ignored.
        if ( position < 0 )
        {
            return;
        }

        playTrack( position );
        getEventName();
        getString( R.string.Audio603944_activity_title );
        Analytics.logEvent( "Audio", "Play", "Audio603944" );
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // The item id carries the playlist position assigned in onCreateItemContextMenu. Items without
        // one are passed to the superclass.
        final int position = item.getItemId();
        if ( position == -1 )
        {
            return super.onContextItemSelected( item );
        }

        // Track info is handled first: the item is stored and the progress dialog is shown, and
        // its onPrepareDialog starts the lookup.
        int groupId = item.getGroupId();
        if ( groupId == ContextMenuGroups.TRACK_INFO )
        {
            if ( null != playlist )
            {
                AudioItem info = playlist.getItem( position );
                if ( null != info )
                {
                    pendingTrackInfoItem = info;
                    showDialog( DIALOG_FETCHING_TRACK_INFO );
                }
            }
            return true;
        }

        switch ( groupId )
        {
            // Ringtone, notification and alarm follow the same two steps: write-settings access
            // first, then storage permission, then setAsRingtoneType. The first step is skipped
            // when settings are already writable.
            case ContextMenuGroups.RINGTONE:
                if ( ringtoneMenuEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        requestStoragePermissionAndSet( ContextMenuGroups.RINGTONE, position );
                    }
                    else
                    {
                        requestWriteSettingsPermission( ContextMenuGroups.RINGTONE, position );
                    }
                }
                break;
            case ContextMenuGroups.NOTIFICATION:
                if ( notificationMenuEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        requestStoragePermissionAndSet( ContextMenuGroups.NOTIFICATION, position );
                    }
                    else
                    {
                        requestWriteSettingsPermission( ContextMenuGroups.NOTIFICATION, position );
                    }
                }
                break;
            case ContextMenuGroups.ALARM:
                if ( alarmMenuEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        requestStoragePermissionAndSet( ContextMenuGroups.ALARM, position );
                    }
                    else
                    {
                        requestWriteSettingsPermission( ContextMenuGroups.ALARM, position );
                    }
                }
                break;
            case ContextMenuGroups.SHARE:
                if ( shareMenuEnabled )
                {
                    Intent shareIntent = null;

                    if ( null != playlist )
                    {
                        AudioItem selectedTrackInfo = playlist.getItem( position );

                        if ( null != selectedTrackInfo )
                        {
                            String trackDescription = formatTrackDescription( selectedTrackInfo );
                            // Used when the formatted text is empty, with the same fallback label
                            // as the options-menu share.
                            if ( trackDescription.length() == 0 )
                            {
                                trackDescription = getString( R.string.listening_to, TrackLabels.getLabel( this, currentSourceIndex ) );
                            }

                            shareIntent = new Intent( Intent.ACTION_SEND );
                            shareIntent.setType( "text/plain" );
                            shareIntent.putExtra( Intent.EXTRA_TEXT, trackDescription );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    if ( null != shareIntent )
                    {
                        startActivity( shareIntent );
                    }
                }
                break;
            // Download and play. It builds a PendingIntent that will start AudioService playing
            // this position once the download finishes, and gives it to the cache service. It
            // applies only to cacheable items that are not live streams.
            case ContextMenuGroups.DOWNLOAD_AND_PLAY:
                if ( null != playlist )
                {
                    AudioItem trackInfo = playlist.getItem( position );
                    if ( null != trackInfo && trackInfo.isCacheable() && !trackInfo.type.isLiveStream() )
                    {
                        // Request codes come from IdGenerator.next(), so each PendingIntent is
                        // distinct; PendingIntents with equal intents and the same request code
                        // would otherwise be matched to one existing intent.
                        int intentCode = IdGenerator.next();

                        Playlist auxiliaryPl = playlist;
                        String title = trackInfo.title;

                        Intent continueIntent = new Intent( "com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class );
                        continueIntent.putExtra( "com.mivorio.dev528355.app507036.extra.TRACK_INDEX", position );
                        continueIntent.putExtra( "com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0 );

                        if ( null != auxiliaryPl )
                        {
                            continueIntent.putExtra( "com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", auxiliaryPl.id );
                        }

                        // The play intent names the playlist by id and manager prefix, and carries
                        // a nested PendingIntent that reloads the playlist file, so playback can
                        // find the playlist even if this screen is gone.
                        continueIntent.putExtra( "com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603944_PlaylistManager.getActionPrefix() );
                        if ( null != title && !title.isEmpty() )
                        {
                            continueIntent.putExtra( "com.mivorio.dev528355.app507036.extra.TITLE", title );
                        }

                        Intent loadIntent = Audio603944_PlaylistManager.createLoadIntent( this, "Audio603944_playlist.json" );
                        continueIntent.putExtra( "com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(),
                                                                                                                    loadIntent, 0 ) );

                        PendingIntent continuePendingIntent = PendingIntent.getService( this, intentCode, continueIntent, 0 );

                        if ( null != continuePendingIntent )
                        {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY starts the service and
                            // carries the same play intent.
                            if ( null != cacheService )
                            {
                                cacheService.download( trackInfo.uri, false, true, continuePendingIntent );
                            }
                            else
                            {
                                Intent cacheIntent = new Intent( "com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                cacheIntent.putExtra( "com.mivorio.dev528355.app507036.extra.FROM_URI", trackInfo.uri );
                                cacheIntent.putExtra( "com.mivorio.dev528355.app507036.extra.AUTOPLAY", true );
                                cacheIntent.putExtra( "com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", continuePendingIntent );
                                startService( cacheIntent );
                            }

                            getEventName();
                            getString( R.string.Audio603944_activity_title );
                            Analytics.logEvent( "Audio", "Play", "Audio603944" );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;
            // A plain download uses the bound service when it can, or otherwise starts the service
            // with AUTOPLAY false.
            case ContextMenuGroups.DOWNLOAD:
                if ( null != playlist )
                {
                    AudioItem trackInfo = playlist.getItem( position );
                    if ( null != trackInfo && trackInfo.isCacheable() && !trackInfo.type.isLiveStream() )
                    {
                        if ( null == cacheService )
                        {
                            Intent cacheIntent = new Intent( "com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            cacheIntent.putExtra( "com.mivorio.dev528355.app507036.extra.FROM_URI", trackInfo.uri );
                            cacheIntent.putExtra( "com.mivorio.dev528355.app507036.extra.AUTOPLAY", false );
                            startService( cacheIntent );
                        }
                        else
                        {
                            cacheService.startDownload( trackInfo.uri );
                        }
                    }
                }
                break;
            case ContextMenuGroups.CANCEL_DOWNLOAD:
                if ( null != playlist && null != cacheService )
                {
                    AudioItem trackInfo = playlist.getItem( position );
                    if ( null != trackInfo )
                    {
                        cacheService.cancelDownload( trackInfo.uri );
                    }
                }
                break;
            case ContextMenuGroups.OPEN:
            case ContextMenuGroups.PLAY:
                playTrack( position );
                getEventName();
                getString( R.string.Audio603944_activity_title );
                Analytics.logEvent( "Audio", "Play", "Audio603944" );
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; both turn auto-resume off first.
            case ContextMenuGroups.PAUSE:
                if ( null != audioService && null != playlist && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume( false );
                    Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( pauseIntent );
                }
                break;
            case ContextMenuGroups.STOP:
                if ( null != audioService && null != playlist && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume( false );
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stopIntent );
                }
                break;
            // Resets saved progress. If the row is the track being played, the service also seeks
            // to 0; otherwise only the cache's stored position is zeroed, and only when the cache
            // service is bound. The list redraws only when something changed.
            case ContextMenuGroups.RESET_PROGRESS:
                if ( null != audioService && null != playlist )
                {
                    boolean didSomething = false;
                    if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume( false );
                        audioService.seekTo( 0 );

                        if ( null != cacheService )
                        {
                            cacheService.setPosition( playlist.getUri( position ), 0 );
                        }

                        didSomething = true;
                    }
                    else if ( null != cacheService )
                    {
                        cacheService.setPosition( playlist.getUri( position ), 0 );

                        didSomething = true;
                    }

                    if ( didSomething )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // The cache entry is deleted through the bound service, or otherwise through a DELETE
            // intent that starts it.
            case ContextMenuGroups.DELETE_DOWNLOADED_COPY:
                if ( null != playlist )
                {
                    AudioItem trackInfo = playlist.getItem( position );
                    if ( null != trackInfo )
                    {
                        if ( null == cacheService )
                        {
                            Intent cacheIntent = new Intent( "com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            cacheIntent.putExtra( "com.mivorio.dev528355.app507036.extra.FROM_URI", trackInfo.uri );
                            startService( cacheIntent );
                        }
                        else
                        {
                            cacheService.deleteCacheEntry( trackInfo.uri );
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected( item );
        }

        return true;
    }

    // Both buttons share one listener, so listeners switch on the button id they receive.
    private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
    {
        new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
    }

    // Applies a sound type after checking storage permission. The request is stored first because
    // a permission result arrives later through onRequestPermissionsResult. If permission is held,
    // the sound is set now and the pending state is cleared here. If a rationale is due, a confirm
    // dialog asks first. Otherwise permission is requested directly, with the menu group as the
    // request code.
    private void requestStoragePermissionAndSet( int requestCode, int position )
    {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;

        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type, which equals the requestCode given to this
                                // method.
                                ActivityCompat.requestPermissions( Audio603944.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType );
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                } );
                return;
            }

            ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            return;
        }

        // Maps the group code to a RingtoneManager type; any other code sets nothing.
        switch ( requestCode )
        {
            case ContextMenuGroups.RINGTONE:
                setAsRingtoneType( position, RingtoneManager.TYPE_RINGTONE );
                break;
            case ContextMenuGroups.NOTIFICATION:
                setAsRingtoneType( position, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case ContextMenuGroups.ALARM:
                setAsRingtoneType( position, RingtoneManager.TYPE_ALARM );
                break;
            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    // Shows a message through the shared Toast; null or empty messages show nothing.
    private void showToast( String message )
    {
        if ( null != message && message.length() > 0 )
        {
            if ( null == toast )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( null != toast )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    // Below API 23 writing system settings needs no runtime grant, so this reports true.
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite( this ) : true;
    }

    // Explains the need for write-settings access and, on OK, opens the system screen for this
    // package. The outcome comes back through onActivityResult. Cancel, back, or any other button
    // clears the pending request.
    private void requestWriteSettingsPermission( int ringtoneType, int position )
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;

        showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick( DialogInterface dialog, int which )
            {
                switch ( which )
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        settingsIntent.setData( Uri.parse( "package:com.mivorio.dev528355.app507036" ) );
                        startActivityForResult( settingsIntent, WRITE_SETTINGS_PERMISSION );
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel( DialogInterface dialog )
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        } );
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( requestCode == WRITE_SETTINGS_PERMISSION )
        {
            // Access is checked again with canWriteSettings rather than from resultCode. If
            // granted and a request is still stored, it continues to the storage-permission step.
            if ( canWriteSettings() )
            {
                if ( pendingRingtoneType != -1 && pendingTrackIndex != -1 )
                {
                    requestStoragePermissionAndSet( pendingRingtoneType, pendingTrackIndex );
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    // Selects a track and asks the service to play it. The index is set on the playlist first, and
    // the item comes from the adapter at the same index. Nothing is sent unless both the item and
    // the service exist.
    private void playTrack( int trackIndex )
    {
        if ( playlist != null )
        {
            playlist.setCurrentIndex( trackIndex );
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem( trackIndex ) : null;

        // The service gets this playlist and a reset retry count before the play intent, so the
        // index refers to this playlist.
        if ( null != audioItem && null != audioService )
        {
            audioService.setPlaylist( playlist );
            audioService.retryCount = 0;
            audioService.setAutoResume( false );

            Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            playIntent.putExtra( "com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex );
            startService( playIntent );

            // Cleared so the next title update looks up the view again.
            trackTitleView = null;

            // If not yet connected, the activity binds with the same play intent and returns, and
            // the connection callback then refreshes the controls.
            if ( !serviceConnected )
            {
                bindingRequested = true;
                bindService( playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
                return;
            }

            updatePlaybackControls();
        }
    }


    // The pause button shows only while playing and while the service holds this playlist. For
    // example, a service playing another playlist leaves the play button visible here.
    private void setPlayPauseVisible( boolean isPlaying )
    {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if ( null == playButton )
        {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if ( null != playButton )
        {
            if ( showPause )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( null == pauseButton )
        {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if ( null != pauseButton )
        {
            if ( showPause )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    // Tests only that the service holds the same playlist as this screen; it does not check that
    // playback is running.
    private boolean isPlayingThisPlaylist()
    {
        return null != audioService && null != playlist && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    // statusText is updated even when the view cannot be found, so the text is still saved and
    // restored.
    private void setTrackTitle( String trackTitle )
    {
        statusText = trackTitle;
        if ( null == trackTitleView )
        {
            trackTitleView = (TextView)findViewById( R.id.track_title );
        }
        if ( null != trackTitleView )
        {
            trackTitleView.setText( trackTitle );
        }
    }


    private void setCurrentTimeText( String timeText )
    {
        if ( null == currentTimeView )
        {
            currentTimeView = (TextView)findViewById( R.id.time_current );
        }
        if ( null != currentTimeView )
        {
            currentTimeView.setText( timeText );
        }
    }

    private void setTotalTimeText( String timeText )
    {
        if ( null == totalTimeView )
        {
            totalTimeView = (TextView)findViewById( R.id.time_total );
        }
        if ( null != totalTimeView )
        {
            totalTimeView.setText( timeText );
        }
    }

    // Stops blinking and leaves the time text visible. It does nothing until currentTimeView has
    // been looked up.
    private void resetTitleBlink()
    {
        if ( null != blinkTimer && null != currentTimeView )
        {
            blinkTimer.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }


    // Brings the control bar in line with the service. The seek bar is looked up on every call
    // because onStop drops it. If the service holds this playlist, the bar is enabled and, once
    // prepared, gets duration, position and times, with progressUpdater scheduled while playing.
    // Otherwise everything resets to the idle "no track" state.
    private void updatePlaybackControls()
    {
        seekBar = (SeekBar)findViewById( R.id.seekbar );

        if ( null != seekBar )
        {
            if ( null != audioService && isPlayingThisPlaylist() )
            {
                seekBar.setEnabled( true );

                if ( audioService.isPrepared() )
                {
                    seekBar.setMax( audioService.getDuration() );

                    // The service's now-playing text replaces the title only when there is no
                    // view, no text, or the "no track" text, so an error or custom message is not
                    // overwritten.
                    if ( null == trackTitleView || null == statusText || statusText.equals( getString( R.string.no_track ) ) )
                    {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    // -1 from the service means unknown, shown as 0 and "0:00"; the duration below
                    // follows the same rule.
                    int currentPosition = audioService.getCurrentPosition();
                    String timeText;
                    if ( currentPosition != -1 )
                    {
                        seekBar.setProgress( currentPosition );
                        timeText = TimeFormatter.format( currentPosition );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        timeText = "0:00";
                    }
                    setCurrentTimeText( timeText );

                    int totalTime = audioService.getDuration();
                    setTotalTimeText( totalTime != -1 ? TimeFormatter.format( totalTime ) : "0:00" );

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // User drags seek the service only while it holds this playlist, but the time text
                // follows the thumb either way; changes made in code (fromUser false) are ignored.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        if ( fromUser && null != audioService )
                        {
                            if ( isPlayingThisPlaylist() )
                            {
                                audioService.seekTo( progress );
                            }

                            setCurrentTimeText( TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );

                setPlayPauseVisible( audioService.isPlaying() );
                return;
            }

            // Idle state: disabled bar, play button, zero times, "no track" title, no blinking,
            // and a list redraw so no row shows as playing.
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );
            setPlayPauseVisible( false );
            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );
            setTrackTitle( getString( R.string.no_track ) );
            resetTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // SHUFFLE keeps the current icon and tints it with the accent colour. SEQUENTIAL and any other
    // value restore the plain shuffle icon with the inactive colour.
    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator == null )
        {
            return;
        }

        int color;
        switch ( shuffleMode )
        {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                return;
        }
        shuffleIndicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
    }

    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
    {
        ImageView repeatIndicator = (ImageView)findViewById( R.id.indicator_repeat );
        if ( repeatIndicator == null )
        {
            return;
        }

        int color;
        switch ( repeatMode )
        {
            case OFF:
                repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                color = accentColor;
                break;
            // ALL_TRACKS first applies the primary colour, but the accent filter set at the end
            // replaces it, since the last setColorFilter wins.
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                repeatIndicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                color = accentColor;
                break;
            default:
                repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                return;
        }
        repeatIndicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
    }

    // Sets shuffle on the local playlist, on the service's playlist, and in preferences. The
    // service's playlist is reshuffled only if its order differs from the local one; when both are
    // the same adopted object, the first shuffle already matches and it is not shuffled twice.
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE && ( playlist != null ? !servicePlaylist.hasSameOrder( playlist ) : true ) )
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator( shuffleMode );

        // Saved under PLAYLIST_MODE as the enum constant name, which getSavedShuffleMode parses
        // back with valueOf.
        SharedPreferences preferences = getPreferences();
        if ( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    // Applies repeat to the service and local playlist, updates the indicator, stores the enum
    // name under REPEAT_MODE, and shows the optional message.
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }
        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator( repeatMode );

        SharedPreferences preferences = getPreferences();
        if ( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    // -1 means the accent colour is taken from the toolbar theme's text colour; with no toolbar
    // theme, accentColor keeps its previous value. Any other value is used as is. inactiveColor
    // starts equal to accent and becomes the theme's secondary text colour when a toolbar theme
    // exists.
    private void applyThemeColor( int color )
    {
        if ( color == -1 )
        {
            int toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 )
            {
                color = ThemeUtils.getTextColor( ThemeUtils.createThemedContext( this, toolbarTheme ) );
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }

        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 )
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.createThemedContext( this, toolbarTheme ), accentColor );
        }

        // Play, pause, prev, next, title and time views get the accent colour; shuffle and repeat
        // start in the inactive colour until their indicator update runs.
        ImageView playView = (ImageView)findViewById( R.id.play );
        if ( playView != null )
        {
            playView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pauseView = (ImageView)findViewById( R.id.pause );
        if ( pauseView != null )
        {
            pauseView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }
        TextView titleView = (TextView)findViewById( R.id.track_title );
        if ( titleView != null )
        {
            titleView.setTextColor( accentColor );
        }
        TextView currentView = (TextView)findViewById( R.id.time_current );
        if ( currentView != null )
        {
            currentView.setTextColor( accentColor );
        }
        ImageView prevView = (ImageView)findViewById( R.id.prev );
        if ( prevView != null )
        {
            prevView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView nextView = (ImageView)findViewById( R.id.next );
        if ( nextView != null )
        {
            nextView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView shuffleView = (ImageView)findViewById( R.id.indicator_shuffle );
        if ( shuffleView != null )
        {
            shuffleView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView repeatView = (ImageView)findViewById( R.id.indicator_repeat );
        if ( repeatView != null )
        {
            repeatView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        TextView totalView = (TextView)findViewById( R.id.time_total );
        if ( totalView != null )
        {
            totalView.setTextColor( accentColor );
        }
    }

    // True only for a non-null uri that differs from lastBadHtml, so a null uri never leads to a
    // stream query.
    private boolean isDifferentFromLastBad( String newUri )
    {
        return null != newUri && !newUri.equals( lastBadHtml );
    }

    // True only when the cache service is bound, the name is non-empty, and the resolved file
    // exists on disk.
    private boolean cacheFileExists( String filePath )
    {
        return cacheService != null && filePath != null && filePath.length() > 0 && new File( cacheService.getFilePath( filePath ) ).exists();
    }

    // Hands a newly loaded playlist to the service while keeping the service's current track. If
    // the service holds a different playlist, the method returns without handing it over. If the
    // service has no playlist, the new one is handed over directly. Callers set playlist to
    // newPlaylist first, so the matches check compares against the new playlist.
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        if ( null != audioService && null != newPlaylist )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( null != servicePlaylist )
            {
                Playlist.sync();
                if ( !servicePlaylist.matches( playlist ) )
                {
                    if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if, in the new playlist, it points at the
                    // item the service is playing. Otherwise the new playlist is searched by item, then by
                    // uri, and -1 leaves its current index untouched.
                    if ( index == -1 || !AudioItem.areSame( newPlaylist.getItem( index ), audioService.getCurrentItem() ) )
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if ( null != current )
                        {
                            index = newPlaylist.indexOf( current );
                            if ( index == -1 )
                            {
                                index = newPlaylist.indexOfUri( current.uri );
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // For example, the service at index 3 playing item X, with X at index 5 in the
                    // new list: 3 fails the item check, indexOf finds 5, and the new playlist's
                    // cursor moves to 5.
                    if ( newPlaylist.isValidIndex( index ) )
                    {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                // The new playlist takes the service's playback state before being handed over.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist( newPlaylist );
            audioService.retryCount = 0;
        }
    }


    // Returns the named PREFS_NAME file. It is not the same store as the getPreferences(0) calls
    // used for the list position.
    private SharedPreferences getPreferences()
    {
        return getSharedPreferences( PREFS_NAME, 0 );
    }

    // The saved mode normally decides, because getSavedRepeatMode supplies OFF as the default; the
    // playlist and service fallbacks run only when there are no preferences. A stored string that
    // is not a constant name makes valueOf throw IllegalArgumentException.
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if ( repeatMode == null )
        {
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences preferences = getPreferences();
        return preferences != null ? Playlist.RepeatMode.valueOf( preferences.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) ) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences preferences = getPreferences();
        return preferences != null ? Playlist.ShuffleMode.valueOf( preferences.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) ) : null;
    }

    // Scrolls to the stored first-visible row from the activity-private preferences, defaulting to
    // row 0.
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences( 0 );
        if ( null != preferences )
        {
            int listIndex = preferences.getInt( KEY_LIST_POSITION, 0 );
            if ( null != layoutManager )
            {
                layoutManager.scrollToPosition( listIndex );
            }
        }
    }

    // Stores the first fully visible row, with NO_POSITION (for example an empty list) saved as 0.
    // It also records the playlist's player state and current index when a playlist exists.
    private void saveListPosition()
    {
        if ( layoutManager != null )
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == RecyclerView.NO_POSITION )
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences( 0 );
            if ( null != preferences )
            {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if ( null != prefsEditor )
                {
                    prefsEditor.putInt( KEY_LIST_POSITION, listIndex );

                    if ( null != playlist )
                    {
                        prefsEditor.putString( "playerState", playlist.playerState.name() );
                        prefsEditor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    // A missing TelephonyManager is treated as having a radio; only an explicit PHONE_TYPE_NONE
    // counts as no radio.
    private boolean hasPhoneRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // True only when external storage reports MEDIA_MOUNTED.
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    // Checks in order for mounted storage, a playlist, a valid item, a non-live item, and for
    // ringtones a phone radio, showing a toast at the first failure. It then passes the item,
    // playlist folder and type to SetRingtoneService, which reports back through
    // SetRingtoneReceiver.
    private void setAsRingtoneType( int position, int type )
    {
        if ( !isExternalStorageMounted() )
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
            return;
        }

        if ( null == playlist )
        {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }

        AudioItem item = null;
        if ( playlist.isValidIndex( position ) )
        {
            item = playlist.getItem( position );
        }
        if ( null == item )
        {
            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            return;
        }

        if ( item.type.isLiveStream() )
        {
            Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
            return;
        }

        if ( !hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE )
        {
            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
            return;
        }

        Intent ringtoneServiceIntent = new Intent( this, SetRingtoneService.class );
        ringtoneServiceIntent.putExtra( "com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item );
        ringtoneServiceIntent.putExtra( "com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
        ringtoneServiceIntent.putExtra( "com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type );
        startService( ringtoneServiceIntent );
    }

    // Maps a RingtoneManager type to its display name, and throws for any other value; the callers
    // here pass only the three types.
    private String getSoundTypeName( int type )
    {
        int typeId;

        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }

        return getString( typeId );
    }

    @Override
    protected final void applyColors( int backgroundColor, int foregroundColor )
    {
        // -1 leaves the control bar's background unchanged; the foreground value goes to
        // applyThemeColor, where -1 means take it from the theme.
        if ( backgroundColor != -1 )
        {
            musicControlsColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById( R.id.music_controls );
            if ( layout != null )
            {
                layout.setBackgroundColor( musicControlsColor );
            }
        }
        applyThemeColor( foregroundColor );
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString( R.string.Audio603944_activity_title );
    }

    @Override
    protected final boolean checkAccess()
    {
        // Access is decided by the shared static policy with the argument "none".
        return sAdGate.isAllowed( this, "none" );
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdLoader.load( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }


    // Menu group ids that carry the action for each context-menu item. RINGTONE, NOTIFICATION and
    // ALARM also serve as runtime-permission request codes, so onRequestPermissionsResult can
    // route on them; other codes go to the superclass.
    private abstract class ContextMenuGroups
    {
        public static final int RINGTONE = 1;
        public static final int NOTIFICATION = 2;
        public static final int ALARM = 3;
        public static final int SHARE = 4;
        public static final int TRACK_INFO = 6;
        public static final int DOWNLOAD_AND_PLAY = 11;
        public static final int DOWNLOAD = 12;
        public static final int CANCEL_DOWNLOAD = 13;
        public static final int OPEN = 14;
        public static final int PLAY = 15;
        public static final int PAUSE = 16;
        public static final int STOP = 17;
        public static final int RESET_PROGRESS = 18;
        public static final int DELETE_DOWNLOADED_COPY = 19;
    }


    // Updates the controls from the service's local broadcasts. Every broadcast is ignored unless
    // the service holds this playlist.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( !isPlayingThisPlaylist() )
            {
                return;
            }

            if ( "com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateDescription = intent.getStringExtra( "com.mivorio.dev528355.app507036.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0 );
                // The state extra is parsed with valueOf, so it must be the exact name of a
                // PlaybackState constant.
                switch ( AudioService.PlaybackState.valueOf( stateDescription ) )
                {
                    // Preparing shows the pause button and resets progress to zero before audio
                    // starts.
                    case Preparing:
                        if ( null != audioService )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        setPlayPauseVisible( true );
                        resetTitleBlink();

                        if ( null != seekBar )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        break;
                    case Stopped:
                        // onStop may have dropped the seek bar, so it is looked up again before
                        // being reset.
                        if ( null == seekBar )
                        {
                            seekBar = (SeekBar)findViewById( R.id.seekbar );
                        }

                        if ( null != seekBar )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        setPlayPauseVisible( false );
                        resetTitleBlink();

                        // A stopped service blanks the title unless it already shows "no track".
                        if ( null != statusText && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the progress tick, and
                    // stops any blinking.
                    case Playing:
                        traceControlsRefresh();
                        updatePlaybackControls();
                        setPlayPauseVisible( true );
                        resetTitleBlink();
                        break;
                    // Paused shows the play button and blinks the time until playback resumes or
                    // stops.
                    case Paused:
                        setPlayPauseVisible( false );
                        if ( null != blinkTimer )
                        {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if ( null != seekBar )
                {
                    int seekPosition = intent.getIntExtra( "com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );
                    setCurrentTimeText( TimeFormatter.format( seekPosition ) );
                }
                else
                {
                    traceMissingSeekBar();
                }
            }
            else if ( "com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                traceNowPlayingText();
                String nowPlayingText = intent.getStringExtra( "com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT" );
                // An empty text becomes "no track". While the service is stopped, a real text is
                // replaced by empty unless the title already shows "no track", matching the
                // Stopped handling above.
                if ( nowPlayingText == null || nowPlayingText.length() == 0 )
                {
                    nowPlayingText = getString( R.string.no_track );
                }
                else if ( null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped )
                {
                    if ( null != statusText && !statusText.equals( getString( R.string.no_track ) ) )
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle( nowPlayingText );
            }
            else if ( "com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if ( "com.mivorio.dev528355.app507036.broadcast.ERROR".equals( action ) )
            {
                // Error messages replace the title text.
                String errorMessage = intent.getStringExtra( "com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE" );
                if ( errorMessage != null )
                {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    // Receives the ringtone service's success and error broadcasts; neither causes any action
    // here.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();
            if ( "com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    // Applies results from the playlist manager. LOADED and EXPANDED replace the playlist, keep
    // the current modes, sync the service and rebind the list. NOT_LOADED falls back to expanding
    // from resources. An ERROR with status ERROR_EXPANDING stops the refresh animation.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Measured against the old playlist before it is replaced: true when the service
                // has no playlist or the same one, which decides whether the new playlist is
                // handed over below.
                boolean isPlayingPlaylist = false;
                if ( null != audioService )
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ( null == servicePlaylist || servicePlaylist.isSamePlaylist( playlist ) )
                    {
                        isPlayingPlaylist = true;
                    }
                }

                // Modes are read before the swap, so the loaded playlist keeps the modes in effect
                // now instead of those stored in the file.
                Playlist.RepeatMode repeatMode = Audio603944.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio603944.this.getShuffleMode();

                Playlist loadedPlaylist = Audio603944_PlaylistManager.getCurrentPlaylist();
                if ( null != loadedPlaylist )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    setupPlaylistAdapter();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    // A loaded playlist is saved again once the current modes are applied.
                    savePlaylist();

                    if ( isPlayingPlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }

                    traceControlsRefresh();
                    updatePlaybackControls();
                    traceMissingSeekBar();
                    // As in onServiceConnected, a paused service on this playlist starts the
                    // blink.
                    if ( null != audioService && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        if ( null != blinkTimer )
                        {
                            blinkTimer.start();
                        }
                    }
                    isCacheSyncEnabled();
                }
            }
            else if ( "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                expandPlaylist();
            }
            else if ( "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Same handling as LOADED but without saving, because the expand request asked the
                // manager to save; the refresh animation is stopped even if no playlist came back.
                boolean isPlayingPlaylist = false;
                if ( null != audioService )
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ( null == servicePlaylist || servicePlaylist.isSamePlaylist( playlist ) )
                    {
                        isPlayingPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio603944.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio603944.this.getShuffleMode();

                Playlist loadedPlaylist = Audio603944_PlaylistManager.getCurrentPlaylist();
                if ( null != loadedPlaylist )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    setupPlaylistAdapter();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    if ( isPlayingPlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }
                    isCacheSyncEnabled();
                }

                stopRefreshAnimation();
            }
            else if ( "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "com.mivorio.dev528355.app507036.Audio603944.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String statusString = intent.getStringExtra( "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS" );
                if ( statusString != null )
                {
                    // The status extra is parsed with valueOf, so it must be a PlaylistStatus
                    // name; other statuses are ignored.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf( statusString );
                    switch ( statusValue )
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            isCacheSyncEnabled();
        }
    }

    // Reconciles cache records with files on disk and with playback for every playlist item, off
    // the UI thread, and returns whether anything changed. owner must be set before execute,
    // because every step goes through it. The loop checks for cancellation before each item.
    final class CacheSyncTask extends AsyncTask
    {
        Audio603944 owner;

        @Override
        protected final Object doInBackground( Object[] args )
        {
            boolean updated = false;
            if ( null != owner.playlist && null != owner.cacheService )
            {
                boolean alwaysDownload = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if ( null != owner.audioService )
                {
                    // When another playlist is playing, currentItem is the empty item, so no row
                    // matches as playing.
                    boolean playingThisPlaylist = owner.playlist.isSamePlaylist( owner.audioService.getPlaylist() );
                    AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    String cacheFileUri;

                    int size = owner.playlist.size();
                    for ( int i = 0; i < size; i++ )
                    {
                        if ( isCancelled() )
                        {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem( i );
                        if ( null == item )
                        {
                            continue;
                        }

                        cacheFileUri = item.uri;

                        boolean isPlaying = item.isSameAs( currentItem );

                        if ( owner.cacheService.isTracked( cacheFileUri ) )
                        {
                            CacheItem cacheItem = owner.cacheService.getCacheItem( cacheFileUri );
                            // A downloaded flag is kept only if caching is enabled and the file
                            // exists. A DOWNLOADED state without the flag is either promoted to
                            // downloaded under the same test or reset to NONE.
                            if ( cacheItem.downloaded )
                            {
                                if ( !( alwaysDownload && owner.cacheFileExists( cacheItem.fileName ) ) )
                                {
                                    owner.cacheService.setDownloaded( cacheFileUri, false );
                                    updated = true;
                                }
                            }
                            else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                if ( alwaysDownload && owner.cacheFileExists( cacheItem.fileName ) )
                                {
                                    owner.cacheService.setDownloaded( cacheFileUri, true );
                                }
                                else
                                {
                                    owner.cacheService.setStatus( cacheFileUri, CacheItem.CacheState.NONE );
                                }
                                updated = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto-download on, a queued cacheable non-live item starts
                            // downloading.
                            if ( autoDownload && cacheState == CacheItem.CacheState.QUEUED )
                            {
                                if ( item.isCacheable() && !item.type.isLiveStream() )
                                {
                                    owner.cacheService.startDownload( item.uri );
                                }
                            }
                            else if ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
                            {
                                // A row marked playing or streaming that is not the track now
                                // playing is set to STOPPED.
                                if ( !playingThisPlaylist || !isPlaying )
                                {
                                    owner.cacheService.setStatus( cacheFileUri, CacheItem.CacheState.STOPPED );
                                    updated = true;
                                }
                            }
                        }

                        // The playing row gets STREAMING or PLAYING from the service, or PAUSED
                        // when paused.
                        if ( playingThisPlaylist && isPlaying )
                        {
                            if ( owner.audioService.isPlaying() )
                            {
                                owner.cacheService.setStatus( cacheFileUri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING );
                                updated = true;
                            }
                            else if ( owner.audioService.isPaused() )
                            {
                                owner.cacheService.setStatus( cacheFileUri, CacheItem.CacheState.PAUSED );
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded-flag rules apply; no playback states
                    // are changed.
                    String cacheFileUri;

                    int size = owner.playlist.size();
                    for ( int i = 0; i < size; i++ )
                    {
                        if ( isCancelled() )
                        {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem( i );
                        if ( null == item )
                        {
                            continue;
                        }

                        cacheFileUri = item.uri;

                        if ( owner.cacheService.isTracked( cacheFileUri ) )
                        {
                            CacheItem cacheItem = owner.cacheService.getCacheItem( cacheFileUri );
                            if ( cacheItem.downloaded )
                            {
                                if ( !( alwaysDownload && owner.cacheFileExists( cacheItem.fileName ) ) )
                                {
                                    owner.cacheService.setDownloaded( cacheFileUri, false );
                                    updated = true;
                                }
                            }
                            else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                if ( alwaysDownload && owner.cacheFileExists( cacheItem.fileName ) )
                                {
                                    owner.cacheService.setDownloaded( cacheFileUri, true );
                                }
                                else
                                {
                                    owner.cacheService.setStatus( cacheFileUri, CacheItem.CacheState.NONE );
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }


        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean updated = (Boolean)result;
            // The list redraws only when the pass finished uncancelled and changed at least one
            // record.
            if ( !isCancelled() && updated && null != owner.recyclerView )
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Called by the track-info callbacks (Audio603944FileTrackInfoListener,
     * Audio603944FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
     * dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo()
    {
        trackInfoTask = null;
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog()
    {
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels()
    {
        removeDialog( DIALOG_TRACK_INFO );
    }
}
