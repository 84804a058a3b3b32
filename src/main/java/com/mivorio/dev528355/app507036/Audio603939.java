/*
 * Runs the audio playlist screen and keeps it in step with a bound playback service and a bound
 * cache service. onCreate either builds the playlist straight from resource arrays or asks
 * Audio603939_PlaylistManager to load or expand it; the manager's result comes back as a local
 * broadcast to PlaylistManagerReceiver. onStart binds both services and registers three local
 * receivers, and onStop saves the playlist, unbinds and unregisters them. The playlist field is
 * shared with the playback service: while isServiceTrackActive holds, the seek bar, title and
 * buttons mirror the service's state, and otherwise they show the idle state. Context-menu actions
 * lead to setting a device sound (through a write-settings, then storage, permission chain), cache
 * downloads and deletions, and a track-info lookup shown through two managed dialogs.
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
import android.content.res.AssetManager;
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
 * Playback screen that is its own click listener for the transport buttons and its own adapter
 * listener for row clicks and row context menus, so every user action comes back into the methods
 * below.
 */
public class Audio603939 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Static, so one policy object is shared by every instance of this screen; checkAccess hands
     * it this activity and a fixed key.
     */
    private static MivorioActivity.AccessPolicy licenseChecker = new MivorioActivity.AccessPolicy();
    private static boolean firstRun = true;
    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the three local
     * receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and compared with the no_track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it to null, which makes the next
     * updateControls rewrite the title from the service's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Cached on first use by setCurrentTime; the blink timer and resetStatusBlink toggle its
     * visibility only once it has been found.
     */
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up again on every updateControls call and set to null in onStop, which also ends the
     * once-a-second progressUpdater chain because that runnable checks it for null.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    protected RecyclerView recyclerView;
    /**
     * Used by saveListScroll and restoreListScroll to store and restore the first fully visible
     * row.
     */
    protected LinearLayoutManager layoutManager;

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603939_activity_title);
    }
    @Override
    protected final String getActivityType() {
        return "Audio";
    }
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Delegates the access decision to the shared static policy.
     */
    @Override
    protected final boolean checkAccess() {
        return licenseChecker.isAllowed(this, "none");
    }

    /**
     * A background of -1 means no colour was given, so the controls keep their previous colour;
     * the foreground value goes to applyThemeColors, where -1 also means use the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * After the base refresh, the content ad is loaded again into contentAdLayout.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Attaches or updates the adapter, restores the saved scroll row, and then starts any
     * requested autoplay once both a playlist and a service are present. Example: the screen was
     * opened with AutoPlayTrack 3 and the service is stopped, so track 3 plays and autoPlayTrack
     * goes back to -1. If the service is paused on this same playlist, nothing is started and the
     * pause is kept.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) { return; }
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity, which implements both adapter listener interfaces,
            // together with the playlist and the row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603939));
        }
        else {
            // Later calls only swap in the current playlist, so the adapter instance and its
            // listeners stay the same.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after the adapter has its data, so the scroll position applies to the new rows.
        restoreListScroll();

        // Without a playlist or a service nothing is started here, and autoPlayTrack stays set so
        // onServiceConnected can play it once the service arrives.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Plays only when the service is stopped, or paused on a different playlist; a
                // pause on this same list is left alone so returning to the screen does not
                // restart it.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared so a later refresh, such as the one after a load broadcast, does not
                // start the same track again.
                autoPlayTrack = -1;
            } else {
                // Returning here leaves autoPlayPending unchanged.
                if (!autoPlayPending) {
                    return;
                }
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Works out activeColor and inactiveColor and tints every control. With -1 the active colour
     * is the toolbar theme's text colour; if the theme attribute does not resolve (id 0),
     * activeColor keeps its previous value, which starts as the field initialiser. Shuffle and
     * repeat start in the inactive colour, and the indicator methods switch them by mode later.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        }
        else {
            activeColor = color;
        }
        // Inactive starts equal to active and is replaced by the theme's secondary text colour
        // when the theme resolves.
        inactiveColor = activeColor;
        // The theme is resolved again whichever branch ran above, so an explicitly given colour
        // still gets a theme-based inactive colour.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null){
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null){
            textView.setTextColor(activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null){
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Shows exactly one of play or pause. The playing flag is forced to false unless the service's
     * playlist is this screen's, so playback started elsewhere still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isServiceTrackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the lower-cased type name followed by "_event", which gives "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which uses it to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603939_activity_title);

        // The controls layout is inflated into the stub here; if inflation gives nothing, the stub
        // is hidden so no empty space remains.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, so the inflated root keeps the id from the music_controls layout
            // instead of one set by the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Every transport and mode button sends its clicks to onClick, which tells them apart by
        // view id; any button missing from the layout is skipped.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler view, since it is used here without a
        // null check. Fixed size tells RecyclerView that adapter changes do not alter its own
        // size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track-info lookup was running before recreation; it forces the playlist load
        // below to pass a maximum age of 0.
        boolean gettingTrackInfo = false;
        // Restores the state written by onSaveInstanceState; each key here must match the one used
        // there, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored only when text was saved, so a fresh screen keeps the layout's
            // own text until updateControls runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The autoplay extra is read only on a fresh start, so a rotation does not play the track
        // again; -1 means no autoplay.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, for example across a recreation, no
        // second request is sent; a fresh start still works out whether refresh is needed, and an
        // active expansion shows the refresh indicator.
        if (Audio603939_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio603939_track_types,
                        R.array.Audio603939_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio603939_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }
        else {
            // Otherwise an expandable playlist is loaded from the saved JSON file with a maximum
            // age of one day, 1000 × 60 × 60 × 24 = 86,400,000 ms; the result arrives later as
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio603939_track_types,
                    R.array.Audio603939_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillis = 1000L * 60L * 60L * 24L;
                // While the info dialog was showing or its lookup pending, 0 is passed as the
                // maximum age instead of one day.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                }

                loadPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable playlist is built here from the four resource arrays, with the
                // stored shuffle and repeat modes and this class recorded as owner, so no
                // broadcast is needed.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio603939/playlist_57";
                builder = builder.addTracks(this,
                        R.array.Audio603939_track_files,
                        R.array.Audio603939_track_titles,
                        R.array.Audio603939_track_descriptions,
                        R.array.Audio603939_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                // Called straight away because no manager broadcast will follow for a playlist
                // built here.
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the current display rotation in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Runs after the controls stub has been inflated, so the lookups inside find the buttons
        // and labels to tint.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start, so a preference changed elsewhere applies
        // on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind while the first connection is still pending; onStop
        // clears both flags after unbinding.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service has its own connection and flag, so it is bound whether or not the
        // playback service already is.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so each start and stop pair registers it once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Draws the controls from whatever service reference is held; on a first start that is
        // none, so they show the idle state until onServiceConnected calls this again.
        updateControls();
    }

    /**
     * Connection to the playback service. On connect it takes the service reference, reconciles
     * the service's playlist with this screen's, and runs any autoplay that was waiting for the
     * service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The reference comes from the binder's serviceReference, and the code below checks it
            // for null before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();

            // A service paused on this screen's playlist starts the blinking time label at once,
            // as the Paused broadcast would.
            if ((audioService != null) && isServiceTrackActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If the service already holds a non-empty list that is the same playlist, that
            // instance is adopted so its current index and state carry over; if it holds none or
            // an empty one, this screen's list is given to it. A different non-empty list is left
            // alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // Autoplay waiting for the service is handled here: an explicit track from the
                // intent first, else track 0 when autoPlayPending is set.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending){
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the stored modes now that the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it selects the shared cache file and then merges
     * this screen's own cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");

            cacheService.mergeCache("Audio603939_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The metadata task is dropped with the connection.
            metadataTask = null;
        }
    };


    /**
     * Saves an expandable playlist, stops the cache sync, unbinds both services, unregisters the
     * receivers and forgets cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding; an expansion saves on its own
        // because expandPlaylist asks for it.
        if (playlistExpandable && !Audio603939_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindPending is cleared with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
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

        // Nulling these makes the next updateControls look the views up again and stops the
        // progress updater from rescheduling itself.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh indicator and clears refreshInProgress, so onCreateOptionsMenu
        // does not expand it again.
        collapseRefreshAction();
    }

    /**
     * The share action is shown in the bar or removed. The refresh item is kept only when
     * needRefresh is set; a refresh requested before the menu existed, recorded in
     * refreshInProgress, is shown as expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem action;
        if (showShareAction) {
            action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                expandRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base activity adds its own items and its result is returned.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                // The repeat "off" entry is the default, so any mode other than ONE_TRACK or
                // ALL_TRACKS ticks it.
                int id = R.id.repeat_mode_off;
                switch(getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id carries the track index and the group id carries the action, as set up by
     * onCreateItemContextMenu; an id of -1 or an unknown group goes to the base class. Groups 11
     * to 19 (download, cancel, play, pause, stop, rewind, delete) are handled here as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean played = false;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Ringtone, notification and alarm share one chain: the write-settings grant is asked
            // for first if missing, then storage permission, and only then setAsSound.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // The share text comes from the chosen track; when it is empty the label for
            // currentIndex is used instead.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(index);
                        if (trackInfo != null) {
                            String message = buildShareText(trackInfo);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the chosen item and shows the progress dialog; onPrepareDialog for id 3 then
            // starts the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        pendingItem = item1;
                        showDialog(3);
                    }
                }
                break;

            // Download-then-play, only for cacheable items that are not live streams. A PLAY
            // intent for the service is wrapped in a PendingIntent and handed to the cache service
            // so the track can start when the download finishes.
            case 11:
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(index);

                    if (trackInfo != null && trackInfo.isCacheable() && !trackInfo.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, since two PendingIntents
                        // with the same code and an equal intent would be treated as one and, with
                        // flags 0, keep the first one's extras.
                        int reqCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackName = trackInfo.title;
                        Intent play = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);

                        play.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
                        play.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            play.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        play.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio603939_PlaylistManager.getActionPrefix());
                        if (trackName != null && !trackName.isEmpty()) {
                            play.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", trackName);
                        }
                        // The play intent also carries a PendingIntent that reloads the saved
                        // playlist file through the manager.
                        Intent reload = Audio603939_PlaylistManager.createLoadIntent(this, "Audio603939_playlist.json");
                        play.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), reload, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, reqCode,
                                play, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the same URI and autoplay intent starts it.
                            if (cacheService != null) {
                                cacheService.download(trackInfo.uri, false, true, playIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", trackInfo.uri);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }

                            // Set only once the PendingIntent was obtained, so analytics counts
                            // only requests that were sent.
                            played = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same checks as group 11, but the download runs without an autoplay intent.
            case 12:
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(index);

                    if (trackInfo != null && trackInfo.isCacheable() && !trackInfo.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", trackInfo.uri);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            cacheService.startDownload(trackInfo.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; unbound, nothing is done.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem trackInfo = playlist.getItem(index);

                    if (trackInfo != null) {
                        cacheService.cancelDownload(trackInfo.uri);
                    }
                }
                break;

            // Both groups start the chosen track.
            case 14:
            case 15:
                playTrack(index);
                played = true;
                break;

            // Pauses only when the service is playing this playlist and the chosen row is its
            // current track, so a row menu cannot pause an unrelated track.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            // Same check as pause, then sends the service's stop action.
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // For the current track the service seeks to 0 and the stored cache position is reset;
            // for any other track only the cache position is reset. In both cases the list is
            // redrawn.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(index), 0);
                        }

                        refresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(index), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the cached file entry, directly when the cache service is bound and through
            // a DELETE intent when it is not.
            case 19:
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(index);

                    if (trackInfo != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", trackInfo.uri);
                            startService(cacheIntent);
                        }
                        else {
                            cacheService.deleteCacheEntry(trackInfo.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // A "Play" analytics event is logged only for groups 11, 14 and 15.
        if (played) {
            eventName();

            getString(R.string.Audio603939_activity_title);

            Analytics.logEvent("Audio", "Play", "Audio603939");
        }

        // Every handled group reports the item as consumed, even when its checks caused nothing to
        // happen.
        return true;
    }

    /**
     * Builds a row's menu with the row position as item id, so onContextItemSelected can read the
     * index back from getItemId. The ringtone entry needs a device with a phone radio; with no
     * item only a generic header is shown.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    if (isPhoneAvailable()) {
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
        }
    }

    /**
     * A negative index, such as the RecyclerView value for no position, is ignored; any other
     * index plays that track and logs a play event.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) { return; }

        playTrack(index);

        eventName();

        getString(R.string.Audio603939_activity_title);

        Analytics.logEvent("Audio", "Play", "Audio603939");
    }

    /**
     * Options menu handling; only items that set handled return true at once, the rest go on to
     * the base handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            // Share text prefers the service's now-playing text (unless it is the no_track string)
            // plus the URI of a remote item; otherwise the playlist's current item; otherwise a
            // label for currentIndex.
            case R.id.share:
                String shareMessage = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String message = audioService.getNowPlayingText();
                    if ((message != null) && (message.length() > 0) && !message.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, message);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && (item1.isRemote())) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += item1.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareMessage = buildShareText(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;

            // Shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            // Saves the scroll row before expanding, so refreshPlaylistView can restore it when
            // the expanded list arrives.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();

                eventName();

                getString(R.string.Audio603939_activity_title);

                Analytics.logEvent("Audio", "Refresh", "Audio603939");

                handled = true;
                break;

            // The shuffle entries do not set handled, so after the change the item also goes to
            // the base handler.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries need a playlist; without one nothing changes and the item goes to
            // the base handler.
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
        }
        if (handled) { return true; }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the keys read back in onCreate. The info dialog's scroll offset is read live and
     * stored only while the dialog is shown; otherwise the key is absent and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
                if (trackInfoScrollView != null) {
                    trackInfoScrollY = trackInfoScrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll row is saved on every pause, and retainingConfig is cleared.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingConfig = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that the activity is handing over state for a configuration change; the flag stays set
     * until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For expandable playlists it resets the ad loader and, from the manager's saved status,
     * either expands again or reloads the saved file with the one-day limit; any other status
     * leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio603939_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000L * 60L * 60L * 24L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Cancels a running info lookup and the blink timer and drops the item and service references
     * before the base teardown.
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

        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Routes the transport and mode buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // The playlist goes to the service first so the PLAY action applies to this list.
                // The index is 0 only when there is no playlist; otherwise it is the playlist's
                // current index as it stands.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        int index = 0;
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);

                        startService(playIntent);

                        eventName();

                        getString(R.string.Audio603939_activity_title);

                        Analytics.logEvent("Audio", "Play", "Audio603939");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // When the service is playing this list, its previous action is sent; otherwise
                // only the local cursor moves and the list is redrawn, without starting playback.
                case R.id.prev:
                    if (isServiceTrackActive()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());

                        startService(prevIntent);
                    }
                    else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Mirrors prev: the service's next action when it plays this list, otherwise a
                // manual step of the local cursor.
                case R.id.next:
                    if (isServiceTrackActive()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());

                        startService(nextIntent);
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
                    break;

                // Toggles between the two shuffle modes and shows a toast naming the new state.
                case R.id.indicator_shuffle:
                    boolean on = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                    if (on) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Cycles repeat modes OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // at each step.
                case R.id.indicator_repeat:
                    switch(getRepeatMode()) {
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
            }
        }
    }

    /**
     * Stops the blink and leaves the time label visible; it does nothing until the label has been
     * cached, since the blinker also needs that view.
     */
    private void resetStatusBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Lazily finds and caches the label, then sets its text.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-time label.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Copies the service position into the seek bar and time label, then runs again after 1000 ms
     * while the service is playing and the seek bar exists. A position of -1 shows "0:00", and
     * setProgress clamps -1 to the bar's minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Redraws all playback controls from the service. While the service plays this playlist, the
     * bar is enabled and filled from the prepared player and a seek listener is attached;
     * otherwise everything is reset to the idle "0:00" and no_track state and the list is redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isServiceTrackActive()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The bar's maximum is the duration, in the same units as getCurrentPosition,
                    // so progress maps straight to a seek target.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached yet or nothing but
                    // no_track is shown, so a status such as an error message stays.
                    if (trackTitleView == null ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    // A duration of -1 shows "0:00" instead of a formatted time.
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second updater only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. A user drag seeks only while the service
                // plays this list, but the time label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServiceTrackActive()) {
                                    audioService.seekTo(progress);
                                }

                                String timeText = TimeFormatter.format(progress);
                                setCurrentTime(timeText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetStatusBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the playlist's current index first, then asks the adapter for the item; if there is no
     * adapter or item, it stops there with the index already changed. Otherwise the list goes to
     * the service and PLAY is sent with the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item == null) { return; }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
            // startService keeps the service running beyond the binding.
            startService(playIntent);

            // Forces updateControls to rewrite the title with the new track's text.
            trackTitleView = null;

            // With no binding, the same play intent is used to bind; with one, the controls are
            // redrawn at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Builds an empty playlist shell with name, modes and owner and publishes it through
     * setCurrentPlaylist for the manager to fill from the resource arrays. The manager is asked to
     * save after expanding, and the answer comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio603939_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio603939/playlist_57";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        Playlist toExpand = builder.build();

        Audio603939_PlaylistManager.setCurrentPlaylist(toExpand);

        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio603939_track_files);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio603939_track_titles);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio603939_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio603939_track_types);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603939_playlist.json");
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Shows the refresh indicator, or records it for onCreateOptionsMenu if the menu is not
        // built yet.
        expandRefreshAction();
    }

    /**
     * The playlist is published to the manager before the SAVE intent is sent, so the manager
     * finds it when it handles the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.action.SAVE", null,
                this, Audio603939_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603939_playlist.json");
        Audio603939_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Requests the saved JSON file; the manager replies PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
     * which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.action.LOAD", null,
                this, Audio603939_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603939_playlist.json");
        loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Handles the playback service's local broadcasts. Each broadcast is ignored unless the
     * service is playing this screen's playlist, so playback started from another screen does not
     * change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServiceTrackActive()) {
                return;
            }

            // A state change updates buttons, blink and time for Preparing, Stopped, Playing and
            // Paused, and then redraws the list so row indicators follow.
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                switch (state) {

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button shows during preparation, before playback has begun.
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        updateControlsStop();
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(value);
                    setCurrentTime(TimeFormatter.format(value));
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                if (trackText == null || (trackText.length() == 0)) {
                    trackText = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        trackText = "";
                    }
                }
                setTrackTitle(trackText);
            } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

        /**
         * Resets the bar, time and buttons after a stop. The title is blanked only when it held
         * something other than no_track.
         */
        private void updateControlsStop() {
            if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
                seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            resetStatusBlink();
            if ((statusText != null) &&
                    !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
            }
        }
    }

    /**
     * Handles the playlist manager's replies; LOADED and EXPANDED adopt the manager's published
     * playlist, NOT_LOADED falls back to expanding, and an expansion error collapses the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares with the old list;
                // it is true only when a service exists, which makes the later audioService calls
                // inside this branch reach a non-null service.
                boolean manualSetPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    manualSetPlaylist = (servicePlaylist == null) ||
                            servicePlaylist.isSamePlaylist(playlist);
                }
                // The stored modes are applied to the loaded list, so a file saved with other
                // modes does not override the user's choice.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio603939_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist();

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back right away.
                    savePlaylist();
                    if (manualSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();

                    if ((audioService != null) && isServiceTrackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))  {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))  {
                // Same handling as LOADED, without the save (the expansion was asked to save
                // itself) and without the control refresh; the refresh indicator is collapsed at
                // the end.
                boolean manualSetPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    manualSetPlaylist = (servicePlaylist == null) ||
                            servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist expandedPlaylist = Audio603939_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist();

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (manualSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                collapseRefreshAction();
            }
            else if ("com.mivorio.dev528355.app507036.Audio603939.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs action here, since the refresh indicator is tied to
                // an expansion.
                String reason = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (reason != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(reason);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands this screen's new playlist to the service while keeping the service's current
         * track. If the service's list does not match but is the same playlist, the current item's
         * index is found in the new list. Example: the service was at index 5 on item X and X now
         * sits at 7, so the index check fails, indexOf returns 7 and 7 becomes current.
         */
        private void syncServicePlaylist() {
            Playlist servicePlaylist = playlist;
            if ((audioService != null) && (servicePlaylist != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null) {
                    Playlist.sync();

                    if (!audioServicePlaylist.matches(playlist)) {
                        // A different playlist in the service is left untouched, and the method
                        // returns without handing over the new list.
                        if (!audioServicePlaylist.isSamePlaylist(servicePlaylist)) {
                            return;
                        }
                        int trackIndex = audioServicePlaylist.getCurrentIndex();
                        // The service list's own index is trusted only while, in the new list, it
                        // points at the item the service reports as current. Otherwise the index is searched
                        // for again, and -1 means no match.
                        if ((trackIndex == -1) ||
                                !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            trackIndex = -1;
                            AudioItem currentTrack = audioService.getCurrentItem();
                            if (currentTrack != null) {
                                trackIndex = servicePlaylist.indexOf(currentTrack);
                                if (trackIndex == -1) {
                                    trackIndex = servicePlaylist.indexOfUri(currentTrack.uri);
                                }
                            }
                        }
                        if (servicePlaylist.isValidIndex(trackIndex)) {
                            servicePlaylist.setCurrentIndex(trackIndex);
                        }
                    }
                    // The new list takes the service's current playback state before being handed
                    // over.
                    servicePlaylist.playerState = audioService.getState();
                }
                audioService.setPlaylist(servicePlaylist);
                audioService.retryCount = 0;
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Fills the managed dialogs each time they are shown. For id 2 it copies the stored track
     * fields into the info view; for id 3 it starts the lookup for pendingItem and reports through
     * showTrackInfo or a failure runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (!showingTrackInfo || (trackInfoView == null)) { return; }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
                else {
                    titleText.setText(trackTitle);
                }
            }

            // Artist, album, year, stream details and description follow one rule: heading, rule
            // line and text are shown only when the text is non-empty, and hidden otherwise.
            View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if ((trackArtist != null) && (trackArtist.length() > 0)) {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeader = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                if (albumHeader != null) {
                    albumHeader.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeader != null) {
                    albumHeader.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeader = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if ((trackYear != null) && (trackYear.length() > 0)) {
                if (yearHeader != null) {
                    yearHeader.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeader != null) {
                    yearHeader.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                if (shoutcastHeader != null) {
                    shoutcastHeader.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeader != null) {
                    shoutcastHeader.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

            if ((trackDescription != null) && (trackDescription.length() > 0)) {
                if (descriptionHeader != null) {
                    descriptionHeader.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Posted so the stored scroll offset is applied after the view has laid out
                    // the new text.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeader != null) {
                    descriptionHeader.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // For a live stream, a URI equal to lastBadHtml skips the network lookup and shows
                // empty info at once; any other URI starts a StreamInfoTask.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;

                        StreamInfoTask.ResultListener callback = new Audio603939TrackDownloadListener(this, audioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = audioItem;
                    TrackInfoListener callback = new TrackInfoLoadListener(this, audioItem);
                    // An asset path is prefixed with the playlist folder when there is one.
                    // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            AssetManager assets = getAssets();
                            String fullPath = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fullPath = folder + "/" + fullPath;
                            }
                            AssetFileDescriptor afd = assets.openFd(fullPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio603939ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    }
                    else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // With no pending item, a failure runnable is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoFailedRunnable(this));
                }
            }
        }
    }

    /**
     * Creates the two managed dialogs. Id 2 inflates the info view and keeps it in trackInfoView
     * for onPrepareDialog; OK and cancel clear showingTrackInfo so the dialog is not restored on
     * recreation. Id 3 is an indeterminate progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dialogBuilder.create();

                break;

            case 3:
                ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);

                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel acts only while a task exists; removeDialog discards the instance
                        // so the next showDialog(3) builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * True only when a service is known, this screen has a playlist, and the service's playlist is
     * the same playlist; most control updates depend on it.
     */
    private boolean isServiceTrackActive() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * statusText is updated even when the view is missing, so later checks see the latest status.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        int typeString;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeString = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(typeString);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back goes to the cancel handler.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveHandler)
                .setNegativeButton(android.R.string.cancel, positiveHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Stores the pending action and track, then asks the user to allow system-settings writes. OK
     * opens the system screen for this package with request code 50, handled in onActivityResult;
     * the negative button or cancel clears the pending values to -1.
     */
    private void requestWriteSettingsPermission(int type, int trackNumber) {
        pendingRequestCode = type;
        pendingTrackIndex = trackNumber;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Uses the action type (1 to 3) as the permission request code so onRequestPermissionsResult
     * can map the answer back. With storage already granted the sound is set at once and the
     * pending values are cleared; otherwise a rationale dialog or the system prompt comes first.
     */
    private void requestStoragePermission(int type, int trackNumber) {
        pendingRequestCode = type;
        pendingTrackIndex = trackNumber;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio603939.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Menu group 3 (alarm) maps to sound type 4.
            switch (type) {
                case 1:
                    setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone radio when a ringtone is wanted. Each failure shows a toast; success sends item,
     * folder and type to SetRingtoneService, which answers by local broadcast.
     */
    private void setAsSound(int index, int soundType) {
        AudioItem item = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio603939.this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneAvailable() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio603939.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(Audio603939.this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneIntent);
                }
                else {
                    Toast.makeText(Audio603939.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio603939.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio603939.this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the fully mounted state counts, so read-only storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Below Android M this is true; from M on the system's write-settings grant decides.
     */
    private boolean canWriteSettings() {
        boolean permitted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        }

        return permitted;
    }

    /**
     * A missing telephony manager is treated as a phone being present; only an explicit
     * PHONE_TYPE_NONE returns false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tele = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tele == null || tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request codes 1 to 3 match the action types. Once granted, the stored track index is set as
     * that sound; the pending values are cleared afterwards on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 returns from the write-settings screen. If the grant is now present and an
     * action is still pending, the chain continues with the storage step; otherwise the pending
     * values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) &&
                        (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * refreshInProgress is cleared even when no menu item exists yet.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * With no menu item yet, refreshInProgress records the request so onCreateOptionsMenu expands
     * the item once it exists.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * Scrolls to the row stored by saveListScroll, or to the top when none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible, for example an empty
     * list) stored as 0, plus the player state and current track index.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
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

    /**
     * Builds "title (album, artist, year)" from the non-empty details. Example: title "Song", no
     * album, artist "Band", year "1999" gives "Song (Band, 1999)". A remote item gets its URI
     * appended after a space, an item without a title uses the URI alone, and the result is placed
     * into the listening_to string.
     */
    private String buildShareText(AudioItem trackInfo) {
        String message = "";
        if (trackInfo != null) {
            String name = trackInfo.title;
            if ((name != null) && (name.length() > 0)) {
                String album = trackInfo.album;
                String artist = trackInfo.artist;
                String year = trackInfo.year;

                boolean[] details = new boolean[3];
                details[0] = (album != null) && (album.length() > 0);
                details[1] = (artist != null) && (artist.length() > 0);
                details[2] = (year != null) && (year.length() > 0);

                if (details[0] || details[1] || details[2]) {
                    message = name + " (";
                    if (details[0]) {
                        message += album;
                        if (details[1]) {
                            message += ", " + artist;
                        }
                        if (details[2]) {
                            message += ", " + year;
                        }
                    }
                    else if (details[1]) {
                        message += artist;
                        if (details[2]) {
                            message += ", " + year;
                        }
                    }
                    else {
                        message += year;
                    }
                    message += ")";
                }
                else {
                    message = name;
                }

                if (trackInfo.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += trackInfo.uri;
                }
            }
            else {
                String url = trackInfo.uri;
                if ((url != null) && (url.length() > 0)) {
                    message = trackInfo.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Sets the mode on the local and service lists and reshuffles for SHUFFLE, then updates the
     * indicator, stores the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the local list, so
                // the instance adopted in onServiceConnected, already shuffled above, is not
                // shuffled twice.
                boolean shuffleServiceList = playlist == null ? true : !servicePlaylist.hasSameOrder(playlist);
                if (shuffleServiceList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", which readShufflePref reads back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service is told first, then the local list; the mode is stored under "REPEAT_MODE" for
     * readRepeatPref.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only recolours the current drawable; any other mode resets the drawable and uses the
     * inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch(mode) {
                case SHUFFLE:
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and the other modes the plain repeat icon; only OFF uses
     * the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, apart from the activity-private
     * preferences that hold the scroll row.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", MODE_PRIVATE);

        return prefs;
    }

    /**
     * Missing values default to OFF.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    /**
     * Missing values default to SEQUENTIAL.
     */
    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * The stored preference wins; the playlist, then the service, then SEQUENTIAL are used only
     * when the read yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatPref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the file at
     * the cache service's path must exist.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private int controlsColor;
    /**
     * Track number used by the share fallback label; -1 means none.
     */
    int currentIndex = -1;
    /**
     * Set on connect and kept after disconnect or onStop; onDestroy clears it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Action type (1 to 3) waiting for a permission answer; -1 means none. pendingTrackIndex holds
     * its track the same way.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Background check of the cache service's records against files on disk and the playback
     * state, one playlist entry at a time, stopping early when cancelled. It returns whether any
     * record changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since both background and result methods read it without a
         * null check.
         */
        Audio603939 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;

            if (activity.playlist == null || activity.cacheService == null){
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }

                return modified;
            }

            boolean canCacheTracks = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                // When the service is not on this playlist, an empty item is used for comparison,
                // so serviceTrackMatch is decided against it.
                AudioItem serviceTrack = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = activity.playlist.size();

                for (int index = 0; (index < trackCount) && !isCancelled(); index++) {
                    AudioItem playlistTrack = activity.playlist.getItem(index);

                    if (playlistTrack == null) { continue; }

                    String trackUri = playlistTrack.uri;
                    boolean serviceTrackMatch = playlistTrack.isSameAs(serviceTrack);

                    if (activity.cacheService.isTracked(trackUri)) {
                        CacheItem item = activity.cacheService.getCacheItem(trackUri);

                        // A record flagged downloaded whose file is gone, or with caching
                        // disabled, loses the flag.
                        if (item.downloaded) {
                            boolean fileExists = canCacheTracks && activity.cachedFileExists(item.fileName);
                            if (!fileExists) {
                                activity.cacheService.setDownloaded(trackUri, false);
                                modified = true;
                            }
                        }
                        else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = canCacheTracks && activity.cachedFileExists(item.fileName);

                            if (!fileExists) {
                                activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                            }
                            else {
                                activity.cacheService.setDownloaded(trackUri, true);
                            }
                            modified = true;
                        }

                        CacheItem.CacheState state = item.state;

                        // Queued entries start downloading when auto-download is on and the item
                        // is cacheable and not live.
                        if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                            if (playlistTrack.isCacheable() && !playlistTrack.type.isLiveStream()) {
                                activity.cacheService.startDownload(playlistTrack.uri);
                            }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING) ||
                                (state == CacheItem.CacheState.STREAMING)) {
                            if (!activePlaylist || !serviceTrackMatch) {
                                activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                    }
                    // The service's current track gets STREAMING or PLAYING while it plays, and
                    // PAUSED while it is paused.
                    if (activePlaylist && serviceTrackMatch) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                            }
                            modified = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                            modified = true;
                        }
                    }
                }
            }
            else {
                // Without a service only the file checks run; no playback states are changed.
                int trackCount = activity.playlist.size();

                for (int index = 0; (index < trackCount) && !isCancelled(); index++) {
                    AudioItem playlistTrack = activity.playlist.getItem(index);

                    if (playlistTrack == null) { continue; }

                    String trackUri = playlistTrack.uri;

                    if (activity.cacheService.isTracked(trackUri)) {
                        CacheItem item = activity.cacheService.getCacheItem(trackUri);

                        if (item.downloaded) {
                            boolean fileExists = canCacheTracks && activity.cachedFileExists(item.fileName);
                            if (!fileExists) {
                                activity.cacheService.setDownloaded(trackUri, false);
                                modified = true;
                            }
                        }
                        else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = canCacheTracks && activity.cachedFileExists(item.fileName);

                            if (!fileExists) {
                                activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                            }
                            else {
                                activity.cacheService.setDownloaded(trackUri, true);
                            }
                            modified = true;
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled run or an unchanged result leaves the list as it is.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && (activity.recyclerView != null)) {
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
     * Each receiver field is non-null only while that receiver is registered, between onStart and
     * onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Shown by the adapter and handed to the service; after onServiceConnected it can be the same
     * instance the service holds.
     */
    private Playlist playlist;
    // Toggles the current-time label to make it blink while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (statusBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });
    private TrackInfoLoader metadataTask;
    /**
     * A single Toast reused by showToast so a new message replaces the one on screen.
     */
    private Toast toast = null;
    /**
     * Starting colours, kept until applyThemeColors sets colours from the theme or an explicit
     * value.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    private boolean statusBlinkOn = false;
    /**
     * Created with the activity, so its posts run on the thread that built it, and it lets
     * background lookups reach the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index to play once playlist and service are both ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Whether the playlist comes from the manager (load or expand) rather than being built in
     * onCreate; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh indicator was requested before the menu item existed.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    private boolean needRefresh;

    private boolean retainingConfig;

    /**
     * True while the info dialog should be shown, including across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackShoutcast;
    String trackYear;
    String trackDescription;
    /**
     * Item whose info is being fetched; saved across recreation as "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * Volatile because lookups may read it off the UI thread; a stream URI equal to it skips the
     * network lookup.
     */
    volatile String lastBadHtml;
    TrackInfoTask infoTask;


    /**
     * Clears the task and item at once, then on the handler's thread removes the progress dialog,
     * fills the info fields and shows dialog 2. With stream info, the song title is added after
     * two line breaks, for example "Radio", blank line, "Song", and the stream block lists status
     * and listener counts; artist, album and year are always blanked.
     */
    void showTrackInfo(final AudioItem aItem, final TrackInfo2 aInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    if ((aInfo != null) && (aInfo != TrackInfo2.empty())) {
                        String separator = System.getProperty("line.separator");

                        trackTitle = aItem.title;
                        if (aInfo.getSongTitle().length() > 0) {
                            trackTitle += separator + separator + aInfo.getSongTitle();
                        }

                        // A non-zero status shows the online text, zero the offline text.
                        int serviceStatus = aInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;

                        shoutcast = getString(serviceStatus) + separator
                                + getString(R.string.metadata_current_listeners, aInfo.currentListeners, aInfo.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, aInfo.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, aInfo.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, aInfo.bitrate);
                    }
                    else {
                        trackTitle = aItem.title;
                    }

                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = aItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(aItem.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; null gives false.
     */
    private boolean isNewBadHtml(String aNewHtml) {
        return (aNewHtml != null) && !aNewHtml.equals(lastBadHtml);
    }

    /**
     * Null or empty text is ignored.
     */
    void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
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
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(2);
    }
}
