/*
 * Runs a screen that lists one playlist of audio tracks and drives a separately running audio
 * service. The screen sends the service start intents for play, pause, stop, next and previous,
 * and binds to the service to read its state. On start it binds to the playback service and the
 * cache service and registers three local broadcast receivers; on stop it saves the playlist,
 * unbinds and unregisters them again. The playlist is either built at once from resource arrays
 * or, when it is expandable, loaded, expanded and saved by a playlist manager service whose
 * results arrive as broadcasts and go through syncServicePlaylist and setUpTrackList. Shuffle and
 * repeat modes live in shared preferences and are copied onto both the local playlist and the
 * service's list. Context menu actions lead to ringtone setting (after write-settings and storage
 * permission steps), sharing, track-info dialogs and cache downloads.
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
 * Implements its own button clicks and the adapter's item-click and context-menu callbacks, so
 * setUpTrackList passes this activity to PlaylistAdapter as the context and as both listeners.
 */
public class Audio604073
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this screen shares one policy object; checkAccess asks it about
     * this activity with the key "none".
     */
    private static MivorioActivity.AccessPolicy licenseChecker = new MivorioActivity.AccessPolicy();
    /**
     * Last primary colour given to applyColors, painted on the music_controls background; a value
     * of -1 from the caller leaves it and the background unchanged.
     */
    private int backgroundColor;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing. It is
     * saved in onSaveInstanceState, restored in onCreate, and compared with the no_track string to
     * decide whether service text may replace or clear the title.
     */
    private String statusText;

    @Override
    protected final String getActivityTitle() {
        return getString(com.mivorio.dev528355.app507036.R.string.Audio604073_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(com.mivorio.dev528355.app507036.R.array.activity_000_classes);
    }

    @Override
    protected final boolean checkAccess() {
        return licenseChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // onCreate looks up the recycler, the music_controls stub and contentAdLayout in this
        // layout, and calls setHasFixedSize on the recycler without a null check, so audio_main
        // must contain a view with the recycler id.
        setContentView(com.mivorio.dev528355.app507036.R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        // The same "Audio" literal is the category in every Analytics.logEvent call here and the
        // base of getAnalyticsEventName.
        return "Audio";
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // The ad goes into this screen's own contentAdLayout container after the base class has
        // done its part of the refresh; onCreate makes the same AdLoader.load call at startup.
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(com.mivorio.dev528355.app507036.R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
    }

    /**
     * Obtained in onCreate and used by onStart to register the receivers and by onStop to
     * unregister them, so onCreate must have run before any receiver is registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Playback service instance taken from the binder in onServiceConnected; it is null before the
     * first connection and after onDestroy, which is why nearly every use first checks it for
     * null.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart only while null, and unregistered and nulled in onStop, so
     * each start and stop cycle registers exactly one instance.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache connection comes up and cleared on disconnect or in onStop; onStart binds
     * again only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Cache service instance from the binder. Context menu actions call it directly when it is
     * set, and otherwise fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache reconciliation task; onStop cancels and clears it so its loop stops at the
     * next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in by
     * onPrepareDialog; onSaveInstanceState reads its scroll view to save the offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is saved across recreation,
     * applied again through a posted scrollTo, and reset to 0 whenever a new result is shown.
     */
    int trackInfoScrollY;
    /**
     * These text fields are what the info dialog displays; showTrackInfo fills them on the UI
     * thread, and they travel through the instance-state bundle so a recreated dialog shows the
     * same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is set before the progress dialog is shown, read when
     * that dialog is prepared, and cleared when the result is shown or the lookup is cancelled. If
     * it is still set at save time, onCreate treats a lookup as pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The lookup that is running, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by hasNewHtml: a live stream whose URI equals it is shown with empty info
     * instead of being fetched. It is volatile, so a value written on another thread is seen by
     * the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the manager service (load, expand, save) rather than
     * straight from resource arrays; it decides whether onStop saves and whether onRestart reloads
     * or expands.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the service are available; whichever of
     * onServiceConnected and setUpTrackList first has both consumes it and resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set to true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; expanding its action view serves as the progress
     * indicator. It is null before the menu exists and when needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to start the refresh animation made before the menu existed;
     * onCreateOptionsMenu starts it then, and the flag survives recreation through the saved
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. OK and cancel clear it; it is saved
     * so onCreate can know a dialog was open and then asks for a fresh playlist load with a
     * maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It is replaced when the manager broadcasts a loaded or
     * expanded list, and it can become the service's own instance in onServiceConnected when both
     * are the same playlist.
     */
    private Playlist playlist;
    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when nothing better
     * describes the track.
     */
    int selectedIndex = -1;
    /**
     * A ringtone request waiting on a permission step: the type is one of the PERMISSION_SET_
     * constants and the index a playlist position. Both go back to -1 once the request is carried
     * out or declined.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * These type values are also the request codes given to requestPermissions, so
     * onRequestPermissionsResult can tell from the code alone which kind of sound to set.
     */
    private static final int PERMISSION_SET_NONE = -1;
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;

    /**
     * Ids of the managed dialogs shown with showDialog and built in onCreateDialog; any other id
     * goes to the base class.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * stored ringtone request.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /*
     * Configuration settings
     */

    private boolean ringtoneAllowed = true;
    /**
     * Each of these flags controls whether its context menu entry is added and whether its handler
     * acts; the ringtone entry also needs telephony.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    /**
     * Controls both the share entry in the context menu and whether its handler builds a share
     * intent.
     */
    private boolean shareAllowed = true;

    // Menu setting for sharing
    private boolean shareMenuVisible = true;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object reused by showToast, so a new shuffle or repeat message replaces the text
     * of the old one instead of adding another toast.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next buttons, the title and time texts, and for
     * shuffle and repeat icons while their mode is active; applyThemeColors sets it.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for shuffle and repeat icons while their mode is off, derived from primaryColor by
     * applyThemeColors.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true on connection. bindRequested stops onStart from binding a second
     * time while a bind is still pending; onStop clears both when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    @Override
    protected final void applyColors(int newPrimary, int newSecondary) {
        if (newPrimary != -1) {
            backgroundColor = newPrimary;
            LinearLayout musicControls = (LinearLayout) findViewById(com.mivorio.dev528355.app507036.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }
        // Always runs, so the button and text tints are recomputed even when only the background
        // colour changed.
        applyThemeColors(newSecondary);
    }

    /**
     * Picks primaryColor (the given value, or the toolbar theme's text colour when -1 is passed),
     * derives secondaryColor from it, then tints each control. With -1 and no toolbar_theme
     * attribute, primaryColor keeps its previous value.
     */
    private void applyThemeColors(int newSecondary) {
        if (newSecondary == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, com.mivorio.dev528355.app507036.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newSecondary = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                primaryColor = newSecondary;
            }
        }
        else {
            primaryColor = newSecondary;
        }
        // Without a toolbar theme the inactive tint falls back to the same colour as the active
        // one.
        secondaryColor = primaryColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, com.mivorio.dev528355.app507036.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }

        // Each view is looked up again and skipped when absent, because the controls come from a
        // stub that may not have inflated.
        final ImageView playImage = (ImageView) findViewById(com.mivorio.dev528355.app507036.R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) findViewById(com.mivorio.dev528355.app507036.R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(com.mivorio.dev528355.app507036.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        final TextView timeCurrent = (TextView) findViewById(com.mivorio.dev528355.app507036.R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        final ImageView prevImage = (ImageView) findViewById(com.mivorio.dev528355.app507036.R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) findViewById(com.mivorio.dev528355.app507036.R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon later switch an active mode to primaryColor.
        final ImageView shuffleIcon = (ImageView) findViewById(com.mivorio.dev528355.app507036.R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) findViewById(com.mivorio.dev528355.app507036.R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView) findViewById(com.mivorio.dev528355.app507036.R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Connection for the playback service. On connect it refreshes the controls, gives the service
     * a playlist, and consumes any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The service object is taken from the binder's serviceReference; if that gives
                // null, the later blocks are skipped by their null checks and the UI shows the
                // idle state.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;

                // Runs before the playlist handover, so when the service holds another list the
                // controls first show no track.
                updatePlaybackUi();

                // Start blinking if we were paused before the service was bound
                if (audioService != null
                        && isPlayingThisPlaylist()
                        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }

                // Give the audio service our current playlist
                if (playlist != null && audioService != null) {
                    // A non-empty list already in the service wins if it is the same playlist: the
                    // screen adopts the service's object, which keeps the current track and order.
                    // A different non-empty list is left untouched. An empty or missing list in
                    // the service is replaced by this screen's playlist.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Resets the service's retry counter and turns auto-resume off, as
                            // each handover of a playlist does here.
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    }

                    // A track index from the launching intent comes before the generic auto-play.
                    // Both are consumed at once, so a later reconnect does not start the track
                    // again. playTrack hands this screen's playlist to the service, replacing
                    // whatever it held.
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

                // Icons follow the stored preferences, which take priority over the modes held by
                // the playlist or the service.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is read only on a
     * fresh start without saved state, and set back to -1 once it has been played or dropped.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The same binder pattern as the playback connection; cacheServiceBound lets
                // onStop know that it must unbind.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheServiceBound = true;

                // Set up the cache files
                audioCacheService.selectFile("audio_cache.dat");
                // Runs on every connection, so each onStart bind first selects audio_cache.dat and
                // then passes this screen's own cache file name to mergeCache.
                audioCacheService.mergeCache("Audio604073_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                cacheServiceBound = false;
                // positionUpdater is dropped together with the cache connection.
                positionUpdater = null;
            }
        };
    private TrackInfoLoader positionUpdater;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Ticks while playback is paused, making the current-time text flash; stopBlinking stops it
     * and makes the text visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

            @Override
            public void run() {
                if (currentTimeView != null) {
                    // blinkState flips on each tick. Starting from false, the first tick hides the
                    // time and the next shows it again.
                    currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                    blinkState = !blinkState;
                }
            }

        });
    private boolean blinkState = false;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; showTrackInfo and the lookup failure paths use it to leave the worker
     * threads.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Also clears a deferred start, so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * If the menu is not built yet, the request is kept in startProgressWhenReady and carried out
     * by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. With no
     * service, or a service holding another playlist, everything resets to the idle state.
     * Otherwise, once the player is prepared, the bar's maximum is the duration and a
     * once-a-second progress loop starts while audio plays.
     */
    private void updatePlaybackUi() {
        // Looked up each time, because onStop nulls seekBar.
        seekBar = (SeekBar) findViewById(com.mivorio.dev528355.app507036.R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.mivorio.dev528355.app507036.R.string.no_track));
                stopBlinking();
                // Redraws the list so the rows drop their playing state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing useful is shown yet: the view is not
                    // cached, no text was ever set, or it reads no_track. This keeps error text
                    // and stream titles that arrived by broadcast.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(com.mivorio.dev528355.app507036.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime;
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; that case shows 0:00 with
                    // the bar at zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    String totalTime;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        // Starts the progress loop; progressRunnable posts itself again only while
                        // the service reports playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only drags by the user seek; progress set by code has fromUser
                            // false. When another playlist is playing, only the time label follows
                            // the drag and the service is not told.
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    });

                // In the active branch the pause button shows only while the service reports
                // playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        // Publishes the playlist in the manager's static current-playlist slot before calling
        // startService, so the slot is already filled when the SAVE request is handled; the file
        // name must match the one used by loadPlaylist and expandPlaylist.
        Intent saveIntent = new Intent("com.mivorio.dev528355.app507036.Audio604073.PlaylistManager.action.SAVE", null,
                this, Audio604073_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604073_playlist.json");
        Audio604073_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Does nothing until the current-time view has been found, because there is no text to make
     * visible again.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the share text: the title, then whichever of artist, album and year exist in
     * parentheses, separated by commas, then the URI for remote items, all inside the listening_to
     * string. Example: title "Song", artist "A", no album, year "1999", remote uri "u" gives "Song
     * (A, 1999) u". Without a title only the URI is used.
     */
    private String describeItem(AudioItem item) {
        String itemTextStart = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                itemTextStart = trackTitle;
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    // The parentheses are added only if at least one of the three parts is
                    // present, so a bare title gets no empty "()".
                    itemTextStart += " (";
                    if (hasArtist) {
                        itemTextStart += trackArtist;
                        if (hasAlbum) {
                            itemTextStart += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            itemTextStart += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum) {
                        itemTextStart += trackAlbum;
                        if (hasYear) {
                            itemTextStart += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        itemTextStart += trackYear;
                    }
                    itemTextStart += ")";
                }

                // Add the link too if it's the web
                if (item.isRemote()) {
                    // A separator space is added only when text came before the URI.
                    if (itemTextStart.length() > 0) {
                        itemTextStart += " ";
                    }
                    itemTextStart += item.uri;
                }
            }
            else {
                // An untitled item falls back to its URI alone, and no second URI is appended for
                // remote items on this path.
                String trackUrl = item.uri;
                if ((trackUrl != null) && (trackUrl.length() > 0)) {
                    itemTextStart = item.uri;
                }
            }
        }
        return getString(com.mivorio.dev528355.app507036.R.string.listening_to, itemTextStart);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load Audio604073_playlist.json, passing maxAgeMillis as the maximum
        // age. The receiver then adopts a list on PLAYLIST_LOADED and falls back to expanding from
        // resources on PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.mivorio.dev528355.app507036.Audio604073.PlaylistManager.action.LOAD", null,
                this, Audio604073_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604073_playlist.json");
        loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * False while the cache service is not bound or the name is null or empty; otherwise checks
     * whether the file exists at the path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Lookup results arrive here. The task and pending item are cleared at once, and the dialog
     * work is posted to the UI handler. A null result, or the shared empty TrackInfo2, shows only
     * the item's title.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The progress dialog is removed rather than dismissed, so the next lookup
                        // builds a fresh one and its preparation starts the new fetch.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        String trackArtist = "";
                        String trackAlbum = "";
                        String trackYear = "";

                        // Holds the system line separator and serves as the newline between the
                        // assembled lines.
                        String trackDescription = System.getProperty("line.separator");
                        String shoutcast = Audio604073.this.trackInfoShoutcast = "";
                        // An identity check against the shared empty instance; any other result
                        // object, even one with empty fields, goes on to the stream details.
                        if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                            trackInfoTitle = item.title;
                        }
                        else {
                            if (trackInfo.getSongTitle().length() > 0) {
                                // The stream's song title goes below the item title after a blank
                                // line: title "Radio" and song "X" give "Radio", a blank line,
                                // then "X".
                                trackInfoTitle = item.title + trackDescription + trackDescription + trackInfo.getSongTitle();
                            }
                            else {
                                trackInfoTitle = item.title;
                            }
                            // A non-zero status reads as online and zero as offline; each
                            // statistic line ends with a separator except the bitrate, which comes
                            // last.
                            if (trackInfo.status != 0) {
                                shoutcast += getString(com.mivorio.dev528355.app507036.R.string.metadata_status_online) + trackDescription;
                            }
                            else {
                                shoutcast += getString(com.mivorio.dev528355.app507036.R.string.metadata_status_offline) + trackDescription;
                            }
                            shoutcast += getString(com.mivorio.dev528355.app507036.R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + trackDescription;
                            shoutcast += getString(com.mivorio.dev528355.app507036.R.string.metadata_peak_listeners, trackInfo.peakListeners) + trackDescription;
                            shoutcast += getString(com.mivorio.dev528355.app507036.R.string.metadata_max_listeners, trackInfo.maxListeners) + trackDescription;
                            shoutcast += getString(com.mivorio.dev528355.app507036.R.string.metadata_bitrate, trackInfo.bitrate);
                        }
                        // This method always stores empty artist, album and year, so
                        // onPrepareDialog hides those sections for every result shown through it.
                        Audio604073.this.trackInfoAlbum = trackAlbum;
                        Audio604073.this.trackInfoArtist = trackArtist;
                        Audio604073.this.trackInfoYear = trackYear;
                        Audio604073.this.trackInfoShoutcast = shoutcast;
                        Audio604073.this.trackInfoDescription = item.description;

                        // Each new result starts at the top of the dialog's scroll view.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        // Shows the managed info dialog; its fields are filled in by
                        // onPrepareDialog before it appears.
                        showDialog(DIALOG_TRACK_INFO);

                        hasNewHtml(item.uri);
                    }
                });
        }
    }

    /**
     * The preference comes first. loadShuffleModePref returns a value whenever the preferences
     * exist (SEQUENTIAL when nothing is stored), so the playlist, service and default branches run
     * only when getSharedPreferences gives null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode currentShuffleMode = loadShuffleModePref();
        if (currentShuffleMode == null) {
            if (playlist != null) {
                currentShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                currentShuffleMode = audioService.getShuffleMode();
            }
            else {
                currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentShuffleMode;
    }

    /**
     * Applies the mode to the screen's playlist and to the service's list, updates the icon,
     * stores the mode, and shows the message if it is not empty. Passing null or "" as message
     * changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Save to the current playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Choosing SHUFFLE reorders the local list again each time, even if it was already
                // shuffled.
                playlist.shuffle();
            }
        }

        // Save to the service's current list
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is shuffled only when its order differs from the freshly
                    // shuffled local list, which avoids a second shuffle when the two already
                    // match.
                    if (!currentPlaylist.hasSameOrder(playlist)) {
                        currentPlaylist.shuffle();
                    }
                }
                else {
                    currentPlaylist.shuffle();
                }
            }
        }

        // Update the icon
        updateShuffleIcon(mode);

        // Save it as the preferred mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf, so renaming a ShuffleMode
                // constant makes a stored value throw IllegalArgumentException when loaded.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes to disk synchronously on the UI thread; its boolean result is
                // ignored.
                editor.commit();
            }
        }

        // Post a toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * An active shuffle keeps the current drawable and only takes the primary tint; SEQUENTIAL and
     * any other mode reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(com.mivorio.dev528355.app507036.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev528355.app507036.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev528355.app507036.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same order of sources as getShuffleMode: the stored preference (OFF when nothing is stored),
     * then the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode currentRepeatMode = loadRepeatModePref();
        if (currentRepeatMode == null) {
            if (playlist != null) {
                currentRepeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                currentRepeatMode = audioService.getRepeatMode();
            }
            else {
                currentRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return currentRepeatMode;
    }

    /**
     * ONE_TRACK gets its own icon; ALL_TRACKS uses the plain repeat icon in the active tint, and
     * OFF the same icon in the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView) findViewById(com.mivorio.dev528355.app507036.R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {

                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev528355.app507036.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev528355.app507036.R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev528355.app507036.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev528355.app507036.R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev528355.app507036.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field; then
     * the icon, the preference and the toast follow as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Save to the service's current list
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Save to the current playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the icon
        updateRepeatIcon(mode);

        // Save it as the preferred mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Read back with valueOf by loadRepeatModePref, so stored names must stay in step
                // with the RepeatMode constants.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Post a toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A missing key gives OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // A named file in private mode, separate from the per-activity preferences that
        // saveListState and restoreListScroll use.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist. The views are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean playingThisPodcast = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev528355.app507036.R.id.play);
        }
        if (playButton != null) {
            if (playingThisPodcast) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev528355.app507036.R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPodcast) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean hasNewHtml(String trackInfoUrl) {
        return (trackInfoUrl != null && !trackInfoUrl.equals(lastBadHtml));
    }

    /**
     * Stores the request first so the dialog and result callbacks can find it. Without
     * WRITE_EXTERNAL_STORAGE it asks for it, first through a rationale dialog when the system
     * suggests one; with it already granted it sets the sound right away and clears the request.
     * The permission type doubles as the request code.
     */
    private void ensureStoragePermission(final int permissionType, final int itemIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingPermissionIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(com.mivorio.dev528355.app507036.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored type as the request code, which equals
                                        // permissionType unless another request replaced it while
                                        // the dialog was open.
                                        ActivityCompat.requestPermissions(Audio604073.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The user declined, so nothing is set
                                        pendingPermissionType = PERMISSION_SET_NONE;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The user declined, so nothing is set
                                pendingPermissionType = PERMISSION_SET_NONE;
                                pendingPermissionIndex = -1;
                            }
                        });
            }
            else {
                // The answer arrives in onRequestPermissionsResult with permissionType as the
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        }
        else {
            // Already granted: the stored index goes straight to setAsRingtone with the matching
            // RingtoneManager type.
            switch (permissionType) {

                case PERMISSION_SET_NONE:
                    break;

                case PERMISSION_SET_RINGTONE:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_SET_NOTIFICATION:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_SET_ALARM:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Clear the pending request
            pendingPermissionType = PERMISSION_SET_NONE;
            // Clearing here keeps a later onActivityResult from repeating a request that has
            // already been done.
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping its current track. It
     * returns early when the service holds a different playlist. When the lists differ in content,
     * the service's index is kept if it still points at the playing item; otherwise the item is
     * searched by identity, then by URI. Example: the service plays X at index 3 and the new list
     * has X at 5, so 5 becomes current.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Callers set playlist to the new list first, so this compares the service's list
                // with the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the list leaves the new list's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list records the service's playback state, which saveListState later
                // stores by name.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist; the new list is then handed over
            // unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {

                // Play hands this screen's playlist to the service before PLAY is sent, so Play
                // always acts on this list; without a playlist the track index sent is 0.
                case com.mivorio.dev528355.app507036.R.id.play:
                    if (audioService != null) {
                        // Save the playlist and order
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        // Start the audio service
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getAnalyticsEventName();
                        getString(com.mivorio.dev528355.app507036.R.string.Audio604073_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio604073");
                    }
                    break;

                case com.mivorio.dev528355.app507036.R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case com.mivorio.dev528355.app507036.R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case com.mivorio.dev528355.app507036.R.id.prev:
                    // When the service plays another list or none, only the local selection moves
                    // and the list is redrawn; no audio starts.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast t = Toast.makeText(this, com.mivorio.dev528355.app507036.R.string.error_no_playlist, Toast.LENGTH_LONG);
                        t.show();
                    }
                    break;

                case com.mivorio.dev528355.app507036.R.id.next:
                    // Same split as previous: NEXT goes to the service only for this playlist;
                    // otherwise the local list advances with the MANUAL reason.
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast t = Toast.makeText(this, com.mivorio.dev528355.app507036.R.string.error_no_playlist, Toast.LENGTH_LONG);
                        t.show();
                    }
                    break;

                case com.mivorio.dev528355.app507036.R.id.indicator_shuffle:
                    Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                    // Any mode other than SEQUENTIAL counts as on, so the button turns it off.
                    if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev528355.app507036.R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev528355.app507036.R.string.audio_shuffle_is_off));
                    }
                    break;

                case com.mivorio.dev528355.app507036.R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
                    // new mode.
                    switch (repeatMode) {

                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev528355.app507036.R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev528355.app507036.R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev528355.app507036.R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    private void setTotalTime(String text) {
        // The view is looked up on first use; onStop does not clear this cached view, unlike the
        // title view and seek bar.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.mivorio.dev528355.app507036.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev528355.app507036.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the which argument; back or
     * a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(this)
            .setMessage(message);
        AlertDialog alert = b.setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        alert.show();
    }

    /**
     * Checks the item and hands it to SetRingtoneService. Each failure shows a long toast instead:
     * external storage not mounted, no playlist, an index with no item, a live stream, or a
     * ringtone asked for on a device without telephony.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // A live stream has no fixed file, so none of the three sound types can be set
                    // from it.
                    if (item.type.isLiveStream()) {
                        String message = getString(com.mivorio.dev528355.app507036.R.string.unable_to_set_live_stream, getSetTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, com.mivorio.dev528355.app507036.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder is sent along so the service can locate the item's
                        // file.
                        ringtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, com.mivorio.dev528355.app507036.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, com.mivorio.dev528355.app507036.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(com.mivorio.dev528355.app507036.R.string.unable_to_set_no_external_storage, getSetTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {
        // Save the text in case we recreate the view
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev528355.app507036.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Selects the index in the playlist. Only when the adapter returns an item and the service
     * exists does it hand the playlist to the service and send PLAY with the index. If the
     * connection is not up, it binds with the same intent and the connection callback refreshes
     * the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            // Save the playlist and order
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // Start the audio service
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Clearing the cached view makes updatePlaybackUi treat the title as unset and take
            // the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Lowercases the activity type literal and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, restores the scroll
     * position, then consumes a pending auto-play. Auto-play starts only when the service is
     * stopped, or paused while holding a different playlist; otherwise the request is dropped.
     */
    private void setUpTrackList() {
        if (trackList == null) {
            // Without a list view the method stops here, and a pending auto-play stays for
            // onServiceConnected.
            return;
        }
        if (trackList.getAdapter() == null) {
            // The activity is the adapter's context, context-menu listener and item-click
            // listener; the row layout is this screen's own.
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev528355.app507036.R.layout.audio_list_row_audio604073);
            trackList.setAdapter(playlistAdapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore position
        restoreListScroll();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0)  {
                    // playlistChanged holds the result of isSamePlaylist, so it is true when the
                    // two lists match.
                    boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and
     * the item id the track position; onContextItemSelected reads both. An invalid position adds
     * nothing, and the info entry needs an actual item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.mivorio.dev528355.app507036.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(com.mivorio.dev528355.app507036.R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, the same test setAsRingtone
            // applies.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, com.mivorio.dev528355.app507036.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, com.mivorio.dev528355.app507036.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, com.mivorio.dev528355.app507036.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, com.mivorio.dev528355.app507036.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getString(com.mivorio.dev528355.app507036.R.string.Audio604073_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604073");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If the permission is now granted, the stored
        // request goes on to the storage permission step; otherwise it is dropped. The permission
        // is read again directly, so resultCode is not needed.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    ensureStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            }
            else {
                pendingPermissionType = PERMISSION_SET_NONE;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev528355.app507036.R.menu.audio_list_options_menu, menu);

        // Show or remove the share item
        MenuItem shareMenuItem = null;
        // When visible, share is always shown as an action with its icon; otherwise it is removed
        // from the menu.
        if (shareMenuVisible) {
            shareMenuItem = menu.findItem(com.mivorio.dev528355.app507036.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.mivorio.dev528355.app507036.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.mivorio.dev528355.app507036.R.id.share);
        }

        // Get the refresh item if there is one
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev528355.app507036.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev528355.app507036.R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Handled items return true; all others also go to the base class. The shuffle items set the
     * mode and still report false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {

            case com.mivorio.dev528355.app507036.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev528355.app507036.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case com.mivorio.dev528355.app507036.R.id.refresh:
                // Saves the scroll position before expanding, so setUpTrackList can restore it
                // afterwards.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getString(com.mivorio.dev528355.app507036.R.string.Audio604073_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604073");
                handled = true;
                break;

            case com.mivorio.dev528355.app507036.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case com.mivorio.dev528355.app507036.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case com.mivorio.dev528355.app507036.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case com.mivorio.dev528355.app507036.R.id.share: {
                String listeningTo = "";
                // Prefers the service's now-playing text, plus the URI for remote items. If the
                // service is not prepared, it describes the playlist's current item; if both give
                // nothing, it uses the label from TrackLabels.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(com.mivorio.dev528355.app507036.R.string.no_track))) {
                        listeningTo = getString(com.mivorio.dev528355.app507036.R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }
                String shareText = listeningTo.length() == 0
                        ? getString(com.mivorio.dev528355.app507036.R.string.listening_to, TrackLabels.getLabel(this, selectedIndex))
                        : listeningTo;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case com.mivorio.dev528355.app507036.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case com.mivorio.dev528355.app507036.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case com.mivorio.dev528355.app507036.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Builds the two managed dialogs: the track-info dialog and an indeterminate progress dialog
     * that can cancel the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                // Inflated without a parent; the reference is kept so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = li.inflate(com.mivorio.dev528355.app507036.R.layout.audio_track_info, null);

                AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView);

                dialog = b
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from saving the
                                // dialog as open.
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd;
                dialog = pd = new ProgressDialog(this);
                pd.setMessage(getString(com.mivorio.dev528355.app507036.R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancels only a running task: cancel(true) interrupts it, and the
                            // dialog is removed so the next lookup builds a fresh one.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            // Runs before every showing, including after recreation, so the dialog always reflects
            // the current field values.
            case DIALOG_TRACK_INFO:
                // Each section (title, artist, album, year, the trackInfoShoutcast text,
                // description) is shown with its heading and divider when non-empty and hidden
                // otherwise; the title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitle = (TextView) trackInfoView.findViewById(com.mivorio.dev528355.app507036.R.id.title_text);
                    if (trackTitle != null) {
                        String titleText = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        }
                        else {
                            titleText = getString(com.mivorio.dev528355.app507036.R.string.track_has_no_title);
                        }
                        trackTitle.setText(titleText);
                    }
                    View artistHeading = trackInfoView.findViewById(com.mivorio.dev528355.app507036.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.mivorio.dev528355.app507036.R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev528355.app507036.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(com.mivorio.dev528355.app507036.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.mivorio.dev528355.app507036.R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev528355.app507036.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(com.mivorio.dev528355.app507036.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.mivorio.dev528355.app507036.R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev528355.app507036.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev528355.app507036.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev528355.app507036.R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivorio.dev528355.app507036.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev528355.app507036.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(com.mivorio.dev528355.app507036.R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(com.mivorio.dev528355.app507036.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(com.mivorio.dev528355.app507036.R.id.scrollview);
                            if (scrollview != null) {
                                // The scroll is posted so it runs after layout has measured the
                                // new text; scrolling earlier would be clamped to the old content
                                // height.
                                scrollview.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollview.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The lookup starts whenever the progress dialog is prepared, so showing it again
                // after recreation starts the fetch again for the restored pending item.
                final AudioItem pendingItem = pendingTrackInfoItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // Live stream: fetch the stream's status information
                        if (hasNewHtml(pendingItem.uri)) {
                            pendingTrackInfoItem = pendingItem;
                            StreamInfoTask.ResultListener infoCallback = new Audio604073StreamInfoListener(this, pendingItem);

                            final StreamInfoTask infoTask = new StreamInfoTask(infoCallback);
                            trackInfoTask = infoTask;
                            infoTask.execute(pendingItem.uri);
                        }
                        else {
                            // A known-bad URI is shown at once with empty info.
                            showTrackInfo(pendingItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        // Regular file: read the track's own information
                        pendingTrackInfoItem = pendingItem;
                        TrackInfoListener infoCallback = new Audio604073FileTrackInfoListener(this, pendingItem);

                        // Assets are opened relative to the playlist folder: folder "music" and
                        // uri "a.mp3" give "music/a.mp3"; an empty or missing folder uses the URI
                        // as is.
                        if (pendingItem.isAsset()) {
                            final AssetInfoTask fileInfoTask = new AssetInfoTask(infoCallback);
                            trackInfoTask = fileInfoTask;
                            try {
                                String trackPath;
                                String trackUrl = pendingItem.uri;
                                String assetPath = playlist != null ? playlist.folder : null;
                                if (assetPath != null && !"".equals(assetPath)) {
                                    trackPath = assetPath + "/" + trackUrl;
                                }
                                else {
                                    trackPath = trackUrl;
                                }
                                final AssetFileDescriptor assetFd = getAssets().openFd(trackPath);
                                fileInfoTask.execute(assetFd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio604073FallbackTrackInfoRunnable(this, pendingItem));
                                }
                            }
                        }
                        else {
                            final FileInfoTask fileInfoTask = new FileInfoTask(infoCallback);
                            trackInfoTask = fileInfoTask;
                            // Other files are read by FileInfoTask from the item's URI.
                            fileInfoTask.execute(pendingItem.uri);
                        }
                    }
                }
                else {
                    // No pending item, as when the progress dialog is restored without one: a
                    // failure toast is posted.
                    if (handler != null) {
                        handler.post(new Audio604073TrackInfoFailureToast(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entry matching the current mode, so the radio items reflect the stored
     * preferences each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.mivorio.dev528355.app507036.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int checkItemId;
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkItemId = com.mivorio.dev528355.app507036.R.id.shuffle_mode_off;
                }
                else {
                    checkItemId = com.mivorio.dev528355.app507036.R.id.shuffle_mode_on;
                }
                MenuItem checkItem = submenu.findItem(checkItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(com.mivorio.dev528355.app507036.R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int checkItemId = com.mivorio.dev528355.app507036.R.id.repeat_mode_off;
                switch (currentMode) {

                    case ALL_TRACKS:
                        checkItemId = com.mivorio.dev528355.app507036.R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        checkItemId = com.mivorio.dev528355.app507036.R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        // Repeat is off by default
                        break;
                }
                MenuItem checkItem = submenu.findItem(checkItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id carries the track position and the group id the action, as set in
     * onCreateItemContextMenu; an id of -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int contextTrackIndex = item.getItemId();
        if (contextTrackIndex != -1) {

            switch (item.getGroupId()) {

                case 1:
                    // Set as ringtone
                    if (ringtoneAllowed) {
                        // Setting a system sound needs write-settings access first; only then is
                        // the storage permission checked.
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_SET_RINGTONE, contextTrackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, contextTrackIndex);
                        }
                    }
                    break;

                case 2:
                    // Set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_SET_NOTIFICATION, contextTrackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, contextTrackIndex);
                        }
                    }
                    break;

                case 3:
                    // Set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_SET_ALARM, contextTrackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_SET_ALARM, contextTrackIndex);
                        }
                    }
                    break;

                case 4:
                    // Share the selected track
                    Intent intent = null;

                    if (shareAllowed) {
                        String listeningTo = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(contextTrackIndex);
                            if (selectedItem != null) {
                                listeningTo = describeItem(selectedItem);
                                // Falls back to the TrackLabels text when the description comes
                                // back empty.
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(com.mivorio.dev528355.app507036.R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else {
                                Toast.makeText(this, com.mivorio.dev528355.app507036.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, com.mivorio.dev528355.app507036.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // Show track information
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(contextTrackIndex);
                        if (infoItem != null) {
                            // Sets the pending item before showing the progress dialog, because
                            // preparing that dialog starts the lookup.
                            pendingTrackInfoItem = infoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    // Play and cache the track (start download)
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(contextTrackIndex);
                        // Builds a PLAY intent carrying track, playlist id, manager prefix, title
                        // and a pending intent that reloads the saved playlist, wraps it in a
                        // PendingIntent and hands it to the cache download with autoplay on. Fresh
                        // request codes from IdGenerator keep the PendingIntents distinct, since
                        // intents differing only in extras would otherwise match.
                        if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream()) {
                            int playIntentRc = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String playTitle = playItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", contextTrackIndex);
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio604073_PlaylistManager.getActionPrefix());
                            if (playTitle != null && !playTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", playTitle);
                            }
                            Intent loadIntent = Audio604073_PlaylistManager.createLoadIntent(this, "Audio604073_playlist.json");
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, playIntentRc, playIntent, 0);
                            if (playPendingIntent != null) {
                                // When the cache service is bound it is called directly; otherwise
                                // a DOWNLOAD intent with the autoplay pending intent is sent on
                                // the application context.
                                if (audioCacheService != null) {
                                    audioCacheService.download(playItem.uri, false, true, playPendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", playItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getString(com.mivorio.dev528355.app507036.R.string.Audio604073_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio604073");
                            }
                            else {
                                Toast.makeText(this, com.mivorio.dev528355.app507036.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(contextTrackIndex);
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                            // Plain download without autoplay, for cacheable items that are not
                            // live streams.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(cacheItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", cacheItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it the action does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(contextTrackIndex);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(contextTrackIndex);
                    getAnalyticsEventName();
                    getString(com.mivorio.dev528355.app507036.R.string.Audio604073_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604073");
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        // Pause and stop act only when the service holds this playlist and the
                        // chosen track is its current one.
                        if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(contextTrackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(contextTrackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    // Restarts the current track in the service and resets its cached position to
                    // 0; for any other track only the cached position is reset. The list is
                    // redrawn when anything changed.
                    boolean playlistChanged = false;
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(contextTrackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(contextTrackIndex), 0);
                            }
                            playlistChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(contextTrackIndex), 0);
                            playlistChanged = true;
                        }
                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(contextTrackIndex);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                // When the cache service is bound it deletes directly; otherwise a
                                // DELETE intent is sent on the application context.
                                audioCacheService.deleteCacheEntry(deleteItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group reports the item as handled, whether or not its action
            // applied.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The request code is the stored permission type. The stored index is used only when the first
     * result is granted, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = PERMISSION_SET_NONE;
        pendingPermissionIndex = -1;
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getSetTypeName(int ringtoneType) {
        int nameResource = -1;
        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                nameResource = com.mivorio.dev528355.app507036.R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResource = com.mivorio.dev528355.app507036.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResource = com.mivorio.dev528355.app507036.R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResource);
    }

    /**
     * Means the service holds the same playlist, not that audio is playing; callers check
     * isPlaying for that.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Before API 23 (Android 6.0) WRITE_SETTINGS is granted at install time, so the check returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the request, then explains and opens the system write-settings page for this package;
     * onActivityResult resumes or drops the request.
     */
    private void requestWriteSettingsPermission(int permissionType, int itemIndex) {
        // Save the pending ringtone
        this.pendingPermissionType = permissionType;
        this.pendingPermissionIndex = itemIndex;

        // Open up a dialog to explain to the user ...
        showConfirmDialog(
                getString(com.mivorio.dev528355.app507036.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manageWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageWriteSettings.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                                startActivityForResult(manageWriteSettings, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = PERMISSION_SET_NONE;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = PERMISSION_SET_NONE;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev528355.app507036.Audio604073.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio604073_PlaylistManager.class);

        // The same name the non-expandable path in onCreate gives its playlist.
        String sortOrder = "Audio604073/playlist_106";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = sortOrder;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // Builds a playlist with name, modes and owner but no tracks added here, and puts it in
        // the manager's slot before the EXPAND request is sent; the manager fills it from the
        // resource arrays named in the extras.
        final Playlist expandedPlaylist = expander.build();
        Audio604073_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev528355.app507036.R.array.Audio604073_track_files);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev528355.app507036.R.array.Audio604073_track_titles);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev528355.app507036.R.array.Audio604073_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev528355.app507036.R.array.Audio604073_track_types);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604073_playlist.json");
        // Asks the manager to save after expanding, so a later load can read the file.
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The animation runs until PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING
        // status.
        startRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any lookup, stops the blinker and drops the service reference, so late results
        // find nothing to act on.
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
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When coming back from the background, an expandable playlist follows the manager's
        // stored status: EXPANDED starts a new expansion, SAVED a load accepting a file up to
        // 86,400,000 ms (24 hours) old.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio604073_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being retained; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the pending lookup item and the dialog texts so onCreate can reopen the info flow; the
     * scroll offset is saved only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // This key must match the one onCreate reads back.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollview = trackInfoView.findViewById(com.mivorio.dev528355.app507036.R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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

    /**
     * Reads the row saved by saveListState from the per-activity preferences; 0 when nothing is
     * stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int singleTopIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(singleTopIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (-1, when no row is fully visible, is stored as 0), plus
     * the playlist's player state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int singleTopIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (singleTopIndex == -1) {
                singleTopIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", singleTopIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist unless the playlist manager reports otherwise
        if (playlistExpandable && !Audio604073_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Un-bind from the media service
        if (serviceBound) {
            // Unbinding clears both flags, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            // Every receiver is unregistered and nulled, so onStart registers fresh ones.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again after restart; a null seekBar
        // also ends the progress loop.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Reads the position once a second. It stops posting itself when the service is not playing or
     * seekBar is null; -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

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
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            }
        };

    @Override
    public void onStart() {
        super.onStart();

        // Read the current player type
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while one is already pending; the bind intent carries
        // the START action.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Get the audio service so we know whether we're playing
            Intent serviceIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a pending flag, since onStop has
        // unbound it.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening to media broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Start listening for playlist manager changes
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.Audio604073.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio604073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio604073.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio604073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio604073.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls before the connection is up, so they show the idle state until
        // onServiceConnected runs.
        updatePlaybackUi();
    }

    /**
     * Inflates the controls stub, wires the buttons, sets up the list and restores the dialog
     * state. It then gets a playlist: built at once when not expandable, otherwise through the
     * manager. If the manager is already loading or expanding, it waits for that broadcast instead
     * of sending a new request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(com.mivorio.dev528355.app507036.R.string.Audio604073_activity_title);

        final ViewStub musicControls = (ViewStub) findViewById(com.mivorio.dev528355.app507036.R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(com.mivorio.dev528355.app507036.R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout file.
            musicControls.setInflatedId(ViewStub.NO_ID);
            final View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are wired to onClick; views missing from the inflated layout are skipped.
        playButton = (ImageButton) findViewById(com.mivorio.dev528355.app507036.R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(com.mivorio.dev528355.app507036.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.mivorio.dev528355.app507036.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.mivorio.dev528355.app507036.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.mivorio.dev528355.app507036.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.mivorio.dev528355.app507036.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(com.mivorio.dev528355.app507036.R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        trackList.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Restore values
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored open dialog or a pending lookup both count as info in progress.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored title straight away, before any service connection.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        // Auto-play extras are read only on a fresh start, so a rotation does not play the track
        // again.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        boolean mightExpand = Audio604073_PlaylistManager.isLoadingOrExpanding(this);
        if (!mightExpand) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev528355.app507036.R.array.Audio604073_track_types,
                    com.mivorio.dev528355.app507036.R.array.Audio604073_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With an info dialog or lookup restored, the load is asked for with a maximum age
                // of 0 instead of 24 hours.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // The non-expandable path builds the playlist from the resource arrays
                // synchronously and shows it at once.
                String sortOrder = "Audio604073/playlist_106";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = sortOrder;
                Playlist.PlaylistExpander loadedExpander = expander.addTracks(this,
                        com.mivorio.dev528355.app507036.R.array.Audio604073_track_files,
                        com.mivorio.dev528355.app507036.R.array.Audio604073_track_titles,
                        com.mivorio.dev528355.app507036.R.array.Audio604073_track_descriptions,
                        com.mivorio.dev528355.app507036.R.array.Audio604073_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClass = getClass().getName();
                playlist = loadedExpander.build();

                setUpTrackList();
            }
        }
        else {
            // While the manager is busy, expandability is worked out again only on a fresh start;
            // restored instances keep the saved flag.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev528355.app507036.R.array.Audio604073_track_types,
                        com.mivorio.dev528355.app507036.R.array.Audio604073_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio604073_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Make sure ads are loaded
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(com.mivorio.dev528355.app507036.R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        android.view.Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the default set of colors
        applyThemeColors(-1);
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist, so playback of
     * another list never touches these controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state string.
                    switch (AudioService.PlaybackState.valueOf(status)) {
                        // Preparing shows the service's text, switches to the pause button and
                        // resets the time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused keeps the play button and starts the time flashing.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Stopped resets position and buttons and clears the title unless it
                        // already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(com.mivorio.dev528355.app507036.R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(com.mivorio.dev528355.app507036.R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after each state change so the row indicators follow it.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. While the service is stopped, a title already
                    // showing something other than no_track is cleared instead.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(com.mivorio.dev528355.app507036.R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped
                                    && statusText != null
                                    && !statusText.equals(getString(com.mivorio.dev528355.app507036.R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                }
                else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                    // Error messages replace the track title.
                    String status = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                    if (status != null) {
                        setTrackTitle(status);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded list is adopted and synced to the
     * service, a missing file leads to expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio604073.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service has no list or holds the same list as the screen's old
                // one; in that case the new list is handed over again after syncing.
                boolean playlistChangedService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playlistChangedService = true;
                    }
                }
                // The modes are read from preferences before the playlist is replaced, so they
                // override whatever the loaded file carried.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio604073_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    setUpTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // audioService is not null here, because the flag is only set when it was.
                    if (playlistChangedService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Update the UI
                    updatePlaybackUi();
                    // Start blinking if we were paused before the service was bound
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev528355.app507036.Audio604073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev528355.app507036.Audio604073.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistChangedService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playlistChangedService = true;
                    }
                }
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio604073_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    setUpTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistChangedService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The animation stops even when the manager gave no playlist.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev528355.app507036.Audio604073.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev528355.app507036.Audio604073.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this point; ERROR_EXPANDING stops the animation, and
                // valueOf throws for an unknown status.
                String statusString = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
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
     * Background pass over the playlist that makes cache records agree with the files on disk and
     * with what the service is playing; it returns whether anything changed, so onPostExecute
     * redraws the list. It reads activity fields from the worker thread, so activity must be set
     * before execute.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Audio604073 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                final boolean enabled = CacheSettings.isCacheEnabled();
                final boolean autoSave = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Get the current track
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing another list, items are compared with
                    // AudioItem.empty().
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    // isCancelled is checked on each step, so the cancel in onStop ends the loop
                    // early.
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
                        // Get the current audio item
                        final AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            final String url = item.uri;
                            boolean samePlaylist = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                // Get the cache item
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A record marked downloaded is cleared when the cache is disabled
                                // or its file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(enabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // Clear the download status (cache disabled or cached file is gone)
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Cached file still exists
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        // Clear cache status
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable items that are not live
                                // streams start downloading.
                                if (autoSave && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading queued items
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !samePlaylist)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If the item is playing or paused, set its playing or paused status
                            if (isCurrentPlaylist && samePlaylist) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service, so only the download states are checked
                    final int trackCount = activity.playlist.size();
                    // Without the service only the download states are checked, using the same
                    // rules as above.
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
                        // Get the current audio item
                        final AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                // Get the cache item
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(enabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // Clear the download status (cache disabled or cached file is gone)
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Cached file still exists
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        // Clear cache status
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; the list is redrawn only when the pass changed something and
            // was not cancelled.
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Called by the track-info callbacks (Audio604073FileTrackInfoListener,
     * Audio604073FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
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
        removeDialog(DIALOG_TRACK_INFO);
    }
}
