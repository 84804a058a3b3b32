/*
 * Shows a playlist of audio tracks built from resource arrays, lets the user play, pause, skip,
 * shuffle and repeat them, and mirrors the playback state that a bound audio service reports. On
 * start the activity binds to the playback service and a cache service and registers local
 * broadcast receivers for service state, ringtone results and playlist loading; on stop it undoes
 * each of these. Playlists whose entries must be expanded are loaded, expanded and saved through a
 * separate playlist manager service, whose broadcasts swap the shown playlist and keep the
 * service's copy in step. Shuffle and repeat modes persist in shared preferences and are pushed
 * into both the local and the service playlist. A per-track context menu opens a track info dialog
 * filled by background lookups, or hands a track to a service that sets it as ringtone,
 * notification or alarm sound once the write-settings and storage permissions are granted.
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
 * The activity is its own click listener for the player buttons and is passed to the playlist
 * adapter as both its row-click and context-menu listener, so taps on rows arrive in onItemClick
 * and long presses in onCreateItemContextMenu.
 */
public class Audio603830 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Static, so every instance of the activity shares one policy object; checkAccess asks it with
     * the argument "none".
     */
    private static AccessPolicy sLicenseChecker = new AccessPolicy();
    private static boolean sEnabled = true;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog for id 2; onPrepareDialog and
     * onSaveInstanceState read it and do nothing with it while it is still null.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view: captured in onSaveInstanceState, re-applied
     * by a runnable posted in onPrepareDialog, and reset to 0 whenever a new lookup starts so a
     * fresh dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These five strings and trackDescription are the text the info dialog shows; showTrackInfo
     * and the lookup listeners fill them, onPrepareDialog copies them into the view, and the
     * bundle carries them across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched; it is set before the progress dialog opens, cleared when
     * the lookup ends or is cancelled, and saved as a parcelable so a recreated activity knows a
     * lookup was in flight.
     */
    AudioItem pendingItem;
    /**
     * Passed to TrackLabels.getLabel to build fallback share text when no text could be built from
     * a track.
     */
    int lastTrackIndex = -1;
    /**
     * The background lookup currently running; the progress dialog's cancel listener and onDestroy
     * cancel it, and a null value tells the cancel listener there is nothing to stop.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's uri by hasNewBadHtml: a stream whose uri equals this value
     * skips the network lookup and shows empty info. Declared volatile so a write from another
     * thread is visible at once; it is also persisted in the bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expanding by the playlist manager; it decides
     * whether onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView or the service connection starts track 0 once both a playlist
     * and the service are available.
     */
    private boolean autoPlayPending;
    /**
     * Set true just before configuration-change retention and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Background colour received through applyColors and applied to the music controls container.
     */
    private int backgroundColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only while the menu offers refresh; startRefreshing and
     * stopRefreshing expand and collapse its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
     * can start it; saved in the bundle so it survives rotation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean refreshPending;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK button and cancel
     * clear it, and onPrepareDialog refuses to fill the view when it is false.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. Its object identity can change: the service's copy is
     * adopted on connection and the manager's copy on load or expansion.
     */
    private Playlist playlist;
    private TrackInfoLoader adController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    /**
     * Reason code (one of the FILE_PERMISSION_ constants) and track index carried across the
     * permission dialogs and the system settings screen; -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from the podcast preferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Registered in onStart for the ringtone service's success and error actions and unregistered
     * in onStop; neither branch changes activity state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if (!"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none, and it is reset to -1 once used so it plays a single time.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * One toast reused by showToast so a new message replaces the previous one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Tint colours for the player controls; applyThemeColors replaces both, active for buttons and
     * time text and inactive for the shuffle and repeat indicators when off.
     */
    private int activeColor = -0x20000001;
    private int inactiveColor = -0x20000001;
    /**
     * Taken from the binder on connection; it stays null until then, so callers test it before
     * use.
     */
    private AudioService audioService;
    /**
     * serviceBound is set once the connection arrives, bindRequested as soon as a bind is issued;
     * onStart checks both so a bind still in flight is not issued twice, and onStop clears both
     * when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the entries offered in the track context menu; each is also re-checked when its
     * entry is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareItemEnabled = true;

    /**
     * Reacts to the playlist manager service's results: a loaded or expanded playlist replaces the
     * shown one, a missing saved playlist triggers expansion, and an expansion error stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio603830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // held the old playlist (or none); after the swap the comparison would be made
                // against the new object.
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read before the swap so that, if preferences are unavailable, the
                // fallback takes them from the outgoing playlist; they are then copied onto the
                // incoming one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over its result through a static field; null means there is
                // nothing to adopt and the shown playlist is left as it was.
                Playlist tempPlaylist = Audio603830_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Aligns the service's current track with the new list first; the explicit
                    // setPlaylist below then makes sure a service that held the old playlist, or
                    // none, receives the new one even when syncServicePlaylist returned early.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Writes the adopted playlist back through the manager so the current modes
                    // are stored with it.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerControls();
                    // A paused track of this playlist resumes blinking its time text, since the
                    // controls were just rebuilt.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio603830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved playlist could be loaded, so the resource arrays are expanded instead;
                // the manager answers later with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app507036.Audio603830.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same adoption as the loaded case, but without saving here: the expand request
                // already asked the manager to save after expanding.
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio603830_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when no playlist came back, so the refresh progress never stays on
                // after an expansion reply.
                stopRefreshing();
            } else if ("com.mivorio.dev528355.app507036.Audio603830.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusString = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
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
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    /**
     * Registered in onStart and unregistered in onStop; null means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Reflects the playback service's broadcasts in the controls, but only while the service holds
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String intentAction = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Something is playing but it's not our playlist
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(intentAction)) {
                // The STATE extra must be present and name a PlaybackState constant, otherwise
                // valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // A new track is being prepared: its title is shown, the pause button takes
                    // the play button's place, blinking stops and progress restarts at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    // Paused keeps the play button visible and blinks the current-time text until
                    // playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            // onStop nulls the cached seek bar, so it is looked up again before
                            // being reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // The title is cleared when the service stops, unless it already shows the
                        // no-track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every row is rebound so each reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // Progress comes in the same units as the seek bar's maximum, which
                    // updatePlayerControls sets from the service's duration.
                    int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // This local variable shadows the statusText field; the field is reached through
                // Audio603830.this below. Null or empty text becomes the no-track placeholder.
                String statusText = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    // When stopped, clear the text unless the default is already showing
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && Audio603830.this.statusText != null && !Audio603830.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }
                setTrackTitle(statusText);
            } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Flipped by the blink timer; it controls the visibility of the current-time text, not of the
     * title view.
     */
    private boolean titleBlinkOn = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Reason codes for the three sound types; each is also used as the request code of the storage
     * permission request, so onRequestPermissionsResult can tell which sound to set.
     */
    private static final int FILE_PERMISSION_RINGTONE = 1;
    private static final int FILE_PERMISSION_NOTIFICATION = 2;
    private static final int FILE_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Bound to the thread that creates the activity, so runnables posted to it (dialog changes
     * from showTrackInfo and the lookup fallbacks) run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick toggles the current-time text between visible and invisible; resetTitleBlink stops
     * the timer and forces the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Copies the service's position into the seek bar and time text, then reposts itself one
     * second later while the service is playing; once playback stops it stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                int position = audioService.getCurrentPosition();
                // A position of -1 means none is known; the bar is then given -1 and the time text
                // shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Called when a track info lookup finishes, possibly off the UI thread, so all dialog work is
     * posted to the handler. It drops the progress dialog, builds the stream fields and opens the
     * info dialog, whose onPrepareDialog then copies the fields into the view.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Clear the task and pending item to avoid problems with onPrepareDialog using them
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removing dialog 3 dismisses the progress dialog and discards it, so the next
                    // lookup builds a fresh one.
                    removeDialog(3);
                    String shoutcastText;
                    // TrackInfo2.empty() is compared by identity; that object stands for a lookup
                    // that found nothing.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A stream song title is appended after a blank line; for example item
                        // title "Radio" and song "Tune" give "Radio", two line separators, then
                        // "Tune". Without a song title only the item title is used.
                        trackTitle = info.getSongTitle().length() > 0? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        // Status 0 reads as offline, any other value as online; the remaining
                        // lines format listener counts and bitrate through string resources.
                        shoutcastText = getString(info.status != 0? R.string.metadata_status_online: R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcastText = "";
                    }
                    trackShoutcast = shoutcastText;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for stream info.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) creates the dialog on first use and runs onPrepareDialog on
                    // every show, which is where the fields reach the view.
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text for one track and wraps it in the listening_to string. Example: title
     * "Song", album "Live", no artist, year "1999" gives "Song (Live, 1999)"; a remote track then
     * gets a space and its uri appended. Without a title only the uri is used, and a null item
     * yields the wrapper around empty text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesised part lists whichever of album, artist and year are non-empty,
                // in that order, separated by ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    String additional = title + " (";
                    if (hasAlbum) {
                        additional += album;
                        if (hasArtist) {
                            additional += ", " + artist;
                        }
                        if (hasYear) {
                            additional += ", " + year;
                        }
                    } else if (hasArtist) {
                        additional += artist;
                        if (hasYear) {
                            additional += ", " + year;
                        }
                    } else if (hasYear) {
                        additional += year;
                    }
                    additional += ")";
                    title = additional;
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private static String eventName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to load the saved playlist file, forwarding maxAgeMillis as its
     * maximum age; callers pass 86400000 (one day) or 0. The manager replies with PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, both handled by PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603830.PlaylistManager.action.LOAD", null, this, Audio603830_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603830_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts expansion of the track resource arrays into a playlist. An empty playlist carrying
     * the name, source and modes is published as the manager's current playlist before the service
     * starts, so the manager has it to fill; the result is saved after expanding and announced
     * with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603830.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603830_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio603830/playlist_19";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio603830_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603830_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603830_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603830_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603830_track_types);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603830_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress is shown until the EXPANDED or ERROR broadcast calls stopRefreshing.
        startRefreshing();
    }

    private void startRefreshing()
    {
        // Without a menu item yet, remember to start the progress once the menu is created
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clearing progressPending stops a menu created later from starting progress that is no longer
     * wanted.
     */
    private void stopRefreshing()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use and swapping its
     * playlist afterwards, restores the saved scroll position, then consumes any pending
     * auto-play. Nothing auto-plays without a service; the request then waits for
     * onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603830));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Example: index 3 from the launching intent with the service stopped plays track 3
            // and resets the index to -1; if the service is paused on this same playlist, the
            // paused track is kept and the index is still used up.
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                // Start the requested track unless this playlist is already paused in the service
                if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // Use it up so it doesn't get used again
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing to consume, and autoPlayPending is
                // already false.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A value of -1 for either colour means the parent supplied none; the background keeps its
     * colour and the theme is consulted for the control colour.
     */
    @Override
    protected final void applyColors(int parentBgColor, int parentHalColor)
    {
        if (parentBgColor != -1) {
            backgroundColor = parentBgColor;
            LinearLayout contentView = (LinearLayout)findViewById(R.id.music_controls);
            if (contentView != null) {
                contentView.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(parentHalColor);
    }

    /**
     * Resolves the active and inactive control colours and tints each control. With -1 the active
     * colour comes from the toolbar theme's text colour; if that theme attribute is missing,
     * activeColor keeps its previous value. The inactive colour is the theme's secondary text
     * colour derived from the active one, or equals the active colour without a theme.
     */
    private void applyThemeColors(int halColor)
    {
        // If no color was passed in, try our own theme
        if (halColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0){
	            halColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = halColor;
			}
        } else {
        	activeColor = halColor; 
        }
        inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0){
        	inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
		}

        ImageView playButtonOuter = (ImageView)findViewById(R.id.play);
        if (playButtonOuter != null) {
            playButtonOuter.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonOuter = (ImageView)findViewById(R.id.pause);
        if (pauseButtonOuter != null) {
            pauseButtonOuter.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleInner = (TextView)findViewById(R.id.track_title);
        if (titleInner != null) {
            titleInner.setTextColor(activeColor);
        }
        TextView timeCurrentInner = (TextView)findViewById(R.id.time_current);
        if (timeCurrentInner != null) {
            timeCurrentInner.setTextColor(activeColor);
        }
        ImageView prevInner = (ImageView)findViewById(R.id.prev);
        if (prevInner != null) {
            prevInner.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextInner = (ImageView)findViewById(R.id.next);
        if (nextInner != null) {
            nextInner.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when a mode is on.
        ImageView shuffleInner = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleInner != null) {
            shuffleInner.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatInner = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatInner != null) {
            repeatInner.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalInner = (TextView)findViewById(R.id.time_total);
        if (timeTotalInner != null) {
            timeTotalInner.setTextColor(activeColor);
        }
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio603830_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The activity class list is read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean checkAccess()
    {
        // The decision is delegated to the shared static policy.
        return sLicenseChecker.isAllowed(this, "none");
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        // After the base refresh, an ad is loaded again into the content ad layout.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as the adapter's no-position value, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getString(R.string.Audio603830_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603830");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen's result is handled here; every result also reaches the
        // base class.
        switch(requestCode)
        {
            case SETTINGS_PERMISSION_REQUEST:
                // Once write access is granted the stored reason and track continue to the
                // storage-permission step; otherwise the pending request is dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons. Play, pause and stop go to the service as start intents;
     * previous and next go to the service only while it holds this playlist, otherwise they just
     * move the local current index and redraw.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            switch(v.getId())
            {
                case R.id.play:
                    if (audioService != null) {
                        // The playlist is handed to the service before the play intent, so the
                        // index sent with it refers to this list.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        eventName();
                        getString(R.string.Audio603830_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio603830");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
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
                    // Any mode other than SEQUENTIAL counts as on, so the button toggles between
                    // the two.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    {
                        // The button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                        // OFF, showing a toast at each step.
                        Playlist.RepeatMode mode = getRepeatMode();
                        switch(mode) {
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
                    }
                    break;
            }
        }
    }

    /**
     * Builds the controls and list, restores saved dialog and title state, reads an auto-play
     * request from a fresh launch, and starts loading the playlist. Service binding and receiver
     * registration wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(Audio603830.this);

        setActivityTitle(R.string.Audio603830_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, so the inflated root keeps the id from its own layout. The stub is
            // hidden if inflation yields nothing.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Get handles to the player controls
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

        // The layout must contain this RecyclerView; it is dereferenced without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the info dialog was showing or a lookup was still pending when the state was
        // saved; in that case the playlist load asks for maximum age 0 instead of one day.
        boolean needTrackInfo;
        if (savedInstanceState != null) {
            needTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written to the view at once, before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needTrackInfo = false;
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreation after rotation does not replay
        // the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is idle, an expandable playlist is loaded from its saved file and a
        // plain one is built directly from the resource arrays. While it is busy no second request
        // is sent; its broadcast will deliver the playlist.
        if (!Audio603830_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603830_track_types, R.array.Audio603830_track_files);
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu for expandable playlists.
                refreshPending = true;
                // Load a fresh playlist only when no track info is being shown or fetched
                requestPlaylistLoad((!showingTrackInfo && !needTrackInfo) ? 86400000L : 0L);
            } else  {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio603830/playlist_19";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio603830_track_files, R.array.Audio603830_track_titles, R.array.Audio603830_track_descriptions, R.array.Audio603830_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start both flags are set from the resource arrays, since no saved
                // state holds them.
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio603830_track_types, R.array.Audio603830_track_files);
            }
            // The menu may not exist yet; startRefreshing then records the request for
            // onCreateOptionsMenu.
            if (Audio603830_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while the activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes the colours come from the activity's own toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Inflates the options menu. Share is shown as an always-visible action with an icon or
     * removed; the refresh item is kept only while refreshPending, and progress requested before
     * the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareItemEnabled) {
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
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Adds the entries for one track. The group id encodes the action and the item id carries the
     * track index, which onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification sound,
     * 3 alarm sound, 4 share. An invalid index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            	menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Show ringtone menu item if enabled and the device has a phone
            if (ringtoneMenuEnabled && hasCellular()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the action from the group id and the track index from the item id; an item id of -1
     * and unknown groups go to the base class, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog for the
                        // progress dialog reads it to start the lookup.
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            // Setting a sound takes two steps: write-settings access (on API 23 and later) through
            // the system screen, then the storage permission, after which setRingtone runs.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(FILE_PERMISSION_RINGTONE, position);
                    } else {
                        ensureSettingsPermission(FILE_PERMISSION_RINGTONE, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(FILE_PERMISSION_NOTIFICATION, position);
                    } else {
                        ensureSettingsPermission(FILE_PERMISSION_NOTIFICATION, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(FILE_PERMISSION_ALARM, position);
                    } else {
                        ensureSettingsPermission(FILE_PERMISSION_ALARM, position);
                    }
                }
                break;

            case 4:
                if (contextShareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem contextSelectedItem = playlist.getItem(position);
                        if (contextSelectedItem != null) {
                            String text = buildNowPlayingText(contextSelectedItem);
                            if (text.length() == 0) {
                                // Falls back to a label for lastTrackIndex when the built text is
                                // empty.
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads a cacheable, non-live track and plays it when the download completes. The
            // completion is a pending intent aimed at the audio service's play action with the
            // track index, playlist id, manager prefix and title.
            case 11:
                if (playlist != null) {
                    AudioItem contextSelectedItem = playlist.getItem(position);
                    if (contextSelectedItem != null && contextSelectedItem.isCacheable() && !contextSelectedItem.type.isLiveStream()) {
                        // Download into the cache, then start playback from it
                        int requestCode = IdGenerator.next();
                        Playlist tPlaylist = playlist;
                        String trackTitle = contextSelectedItem.title;
                        Intent onCompleteIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
                        onCompleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", position);
                        onCompleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (tPlaylist != null) {
                            onCompleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", tPlaylist.id);
                        }
                        onCompleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603830_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            onCompleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio603830_PlaylistManager.createLoadIntent(this, "Audio603830_playlist.json");
                        // A pending load intent for the saved playlist file travels with the play
                        // intent, so the service can reload the playlist when the download
                        // finishes.
                        onCompleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent onCompletePending = PendingIntent.getService(this, requestCode, onCompleteIntent, 0);
                        if (onCompletePending != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a download intent carrying the autoplay flag
                            // and the completion intent.
                            if (cacheService != null) {
                                cacheService.download(contextSelectedItem.uri, false, true, onCompletePending);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", contextSelectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", onCompletePending);
                                startService(cacheIntent);
                            }
                            eventName();
                            getString(R.string.Audio603830_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603830");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads a cacheable, non-live track without playing it, by a start intent when the
            // cache service is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem contextSelectedItem = playlist.getItem(position);
                    if (contextSelectedItem != null && contextSelectedItem.isCacheable() && !contextSelectedItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", contextSelectedItem.uri);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.startDownload(contextSelectedItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling requires the bound cache service; without it the selection does
                // nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem contextSelectedItem = playlist.getItem(position);
                    if (contextSelectedItem != null) {
                        cacheService.cancelDownload(contextSelectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                eventName();
                getString(R.string.Audio603830_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603830");
                break;

            case 16:
                // Pause applies only when the service holds this playlist and the chosen row is
                // its current track; auto-resume is turned off so playback does not restart by
                // itself.
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18:
                if (audioService != null && (playlist != null)) {
                    // If this is the current track, reset the player position.
                    // Whether it is or not, also reset the stored progress in the cache
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(position), 0);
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

            // Deletes the track's cache entry directly when bound, otherwise through a delete
            // intent to the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem contextSelectedItem = playlist.getItem(position);
                    if (contextSelectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheEntry(contextSelectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", contextSelectedItem.uri);
                            startService(intent);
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
     * Makes position the current index of the local playlist even when nothing can play, then,
     * when the adapter has an item there and a service reference exists, hands the playlist to the
     * service and starts that index.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null? adapter.getItem(position): null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the cached title view makes the next updatePlayerControls rewrite the
                // title with the service's now-playing text.
                trackTitleView = null;
                // When no connection is up yet the play intent is also used to bind;
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Runs before every show of a managed dialog. For the info dialog it copies the stored fields
     * into the view; for the progress dialog it starts the matching lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 shows the track info, dialog 3 is the progress dialog while it is fetched
        switch (id) {
            case 2:
            {
                // Nothing is filled while the dialog is not meant to be visible or before its view
                // exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0? trackTitle: getString(R.string.track_has_no_title));
                }
                // Each section's heading, divider line and text are shown together when the value
                // is non-empty and all hidden otherwise; the album, year, stream and description
                // sections below repeat this pattern.
                View artistHeadingId = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineId = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeadingId != null) {
                        artistHeadingId.setVisibility(View.VISIBLE);
                    }
                    if (artistLineId != null) {
                        artistLineId.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingId != null) {
                        artistHeadingId.setVisibility(View.GONE);
                    }
                    if (artistLineId != null) {
                        artistLineId.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingId = trackInfoView.findViewById(R.id.album_heading);
                View albumLineId = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeadingId != null) {
                        albumHeadingId.setVisibility(View.VISIBLE);
                    }
                    if (albumLineId != null) {
                        albumLineId.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingId != null) {
                        albumHeadingId.setVisibility(View.GONE);
                    }
                    if (albumLineId != null) {
                        albumLineId.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingId = trackInfoView.findViewById(R.id.year_heading);
                View yearLineId = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeadingId != null) {
                        yearHeadingId.setVisibility(View.VISIBLE);
                    }
                    if (yearLineId != null) {
                        yearLineId.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingId != null) {
                        yearHeadingId.setVisibility(View.GONE);
                    }
                    if (yearLineId != null) {
                        yearLineId.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingId = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineId = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeadingId != null) {
                        shoutcastHeadingId.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineId != null) {
                        shoutcastLineId.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingId != null) {
                        shoutcastHeadingId.setVisibility(View.GONE);
                    }
                    if (shoutcastLineId != null) {
                        shoutcastLineId.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingId = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineId = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeadingId != null) {
                        descriptionHeadingId.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineId != null) {
                        descriptionLineId.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingId != null) {
                        descriptionHeadingId.setVisibility(View.GONE);
                    }
                    if (descriptionLineId != null) {
                        descriptionLineId.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;

            // Chooses the lookup for pendingItem: a live stream whose uri differs from lastBadHtml
            // gets a stream info task, a stream matching it shows empty info at once, an asset is
            // read through an asset file descriptor, and anything else goes to a file info task.
            // Each lookup reports through a listener that ends in showTrackInfo.
            case 3:
            {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio603830StreamInfoListener(this, item));
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    pendingItem = item;
                    TrackInfoListener metadataListener = new Audio603830FileTrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3" as is.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio603830FallbackTrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    }
                    FileInfoTask urlTask = new FileInfoTask(metadataListener);
                    infoTask = urlTask;
                    urlTask.execute(new String[]{item.uri});
                    return;
                }
                // Without an item there is nothing to look up, so a failure toast is posted
                // instead.
                if (handler != null) {
                    handler.post(new Audio603830TrackInfoFailureToast(this));
                }
            }
            break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes; an unknown
     * repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem menuItem = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int resId;
                switch(getRepeatMode()) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatModeSubMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Items that leave handled false, including the shuffle entries, are
     * also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first, so restoreListPosition can bring the list
                // back after the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio603830_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603830");
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // With a prepared service the share text is its now-playing text, plus the uri of a
            // remote current item; otherwise it is built from the local current track. Empty text
            // falls back to the lastTrackIndex label.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, statusText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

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

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The request code is the reason passed to requestPermissions, so a grant sets that sound for
     * pendingTrackIndex; granted or not, the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case FILE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case FILE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case FILE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Publishes the playlist as the manager's current one before starting the save, the same order
     * expandPlaylist keeps, so the manager writes this object.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603830.PlaylistManager.action.SAVE", null, this, Audio603830_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603830_playlist.json");
        Audio603830_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Only acts once the current-time view has been looked up; then the timer stops and the text
     * is left visible.
     */
    private void resetTitleBlink()
    {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True when the service holds this activity's playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Maps a cache file name to its path through the cache service and checks the disk; false
     * while the cache service is not bound or the name is null or empty.
     */
    private boolean cacheFileExists(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    // Hands the new playlist to the service, keeping the track that is currently playing selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // The index fix-up runs only when the service's playlist does not match the shown
                // one but is the same playlist as newPlaylist; a service holding an unrelated
                // playlist returns early and is left untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while its item in newPlaylist is the service's
                    // current item. Otherwise the current item is looked up in newPlaylist, first
                    // as an item and then by uri, giving -1 if it is not found.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 4 but its current item now sits at 2 in
                    // newPlaylist, so index 4 fails the check, indexOf finds 2 and newPlaylist
                    // selects track 2.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                // The new playlist records the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist receives newPlaylist unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private SharedPreferences getPrefs()
    {
        // One private preferences file holds the shuffle mode under "PLAYLIST_MODE" and the repeat
        // mode under "REPEAT_MODE".
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {

        SharedPreferences prefs = getPrefs();
        // An absent key reads as SEQUENTIAL, so getShuffleMode's fallbacks run only when no
        // preferences object is returned. A stored name that is no ShuffleMode constant makes
        // valueOf throw.
        return prefs != null? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())): null;
    }
    /**
     * Order of preference: the stored mode, then the local playlist's mode, then the service's,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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
     * Applies a shuffle mode to the local and the service playlist, updates the indicator, stores
     * the mode and optionally shows a toast. The menu entries pass null and so show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is shuffled only when its order differs from the local list's, so
            // two references to the same list, as after onServiceConnected adopted it, are not
            // shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {

        SharedPreferences prefs = getPrefs();
        // An absent key reads as OFF; the fallbacks in getRepeatMode run only when no preferences
        // object is returned.
        return prefs != null? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())): null;
    }
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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
     * Repeat mode is given to the service through its own setter and to the local playlist field,
     * then stored and shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // Reuse a single toast so repeated messages replace each other
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SEQUENTIAL restores the shuffle icon with the inactive tint; SHUFFLE keeps the icon and
        // switches to the active tint.
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the active
        // tint, OFF with the inactive tint.
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service. While the service holds
     * this playlist the bar is enabled and, once the track is prepared, filled from its duration
     * and position, with the updater scheduled while playing; otherwise everything resets to the
     * no-track state.
     */
    private void updatePlayerControls()
    {
        // Looked up on every call because onStop nulls the cached seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when its view was cleared, no text is stored or
                    // the placeholder is showing, so an error message set by a broadcast stays
                    // visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String summary;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        summary = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        summary = "0:00";
                    }
                    setCurrentTimeText(summary);
                    int duration = audioService.getDuration();
                    summary = "";
                    // An unknown duration of -1 shows as 0:00.
                    summary += duration != -1? TimeFormatter.format(duration): "0:00";
                    setTotalTimeText(summary);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser)
                    {
                        // Only drags by the user seek, and only while the service holds this
                        // playlist; otherwise only the time text follows the thumb.
                        if (fromuser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The view is found lazily and cached; onStop does not clear this cache.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the text in statusText as well, which is saved in the bundle and compared with the
     * placeholder elsewhere.
     */
    private void setTrackTitle(String statusText)
    {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause while playing, play otherwise. Playing
     * counts only while the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = (playing && isPlayingThisPlaylist());
        // Start/pause button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so returning to the activity restores the
        // same scroll.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists, resets the ads and reloads according to the manager's stored
     * status: EXPANDED expands again, SAVED loads with a one-day maximum age, any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio603830_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
		}
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the dialog fields, lookup item, title and menu flags. The info dialog's scroll offset
     * is read from the live view only while the dialog is showing; otherwise the last saved value
     * stays in the field.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Dialog 2 is the info dialog, whose OK button and cancel both clear showingTrackInfo; dialog
     * 3 is the indeterminate progress dialog shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling cancels a running lookup, forgets its item and removes the
                        // dialog so the next showDialog(3) builds a new one and starts a new
                        // lookup; with no lookup running, cancel does nothing here.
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
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the three receivers, drops cached views so
     * later updates find them again, and stops refresh progress.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio603830_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        stopRefreshing();
    }

    /**
     * Cancels any running lookup, stops the blink timer and drops the service reference before the
     * base class finishes.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds the playback and cache services unless already bound or a bind is in flight, registers
     * each receiver once, and shows the no-track controls until the connection arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!(serviceBound || bindRequested)) {
            bindRequested = true;
            // The bind intent carries a start action and player type 0; the service's state
            // reaches the activity through onServiceConnected.
            Intent startIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep a receiver from being registered twice; onStop nulls each field
        // after unregistering it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603830.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603830.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603830.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerControls();
    }

    /**
     * Takes the service from the binder's reference and brings the shown playlist and the
     * service's into line.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty copy of the same playlist wins, and the activity
                // adopts that object so both share one index and state; a service with none or an
                // empty one receives the activity's playlist; a service holding a different
                // non-empty playlist keeps it.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopt the service's copy when it holds the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // An auto-play request that refreshPlaylistView could not run because the service
                // was missing is consumed here.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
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
            // Only the bound flag is cleared; the last service reference is kept.
            serviceBound = false;
        }
    };

    // Cache service
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connection the cache service opens the shared cache file and merges in this activity's
     * own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio603830_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            adController = null;
        }
    };

    // Brings the cache status of the playlist items in line with the files and the player state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be set before execute, since doInBackground dereferences it straight away.
         */
        Audio603830 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                // With the service known, each tracked item's downloaded flag is reconciled with
                // the file on disk, queued downloads restart when auto-download is on, stale
                // playing or streaming states become STOPPED, and the current item takes its state
                // from the player.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist no item is the current one; the
                    // empty item is only a comparison value.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String fileUri = playlistItem.uri;
                            boolean isCurrent = playlistItem.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(fileUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fileUri);
                                if (cacheItem.downloaded) {
                                    // Example: an item flagged downloaded while caching is
                                    // disabled, or whose file is gone, is marked not downloaded.
                                    if (!(useCache && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(fileUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(fileUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(playlistItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // stored state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(fileUri, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded flags are reconciled; playback
                    // states are left as they are.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String fileUri = playlistItem.uri;
                            if (activity.cacheService.isTracked(fileUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fileUri);
                                if (cacheItem.downloaded) {
                                    if (useCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(fileUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(fileUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (! isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheTask;
    private int lastRotation = -1;

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current track, in the activity's own preferences file, separate from the mode preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Scrolls back to the stored row, or to the top when none was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Before API 23 writing system settings needs no runtime grant, so this reports true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellular()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as a phone being present; only PHONE_TYPE_NONE
        // counts as no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener receives both buttons and tells them apart by the which value.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the reason and track, then sets the sound at once when storage access is granted.
     * Otherwise it shows a rationale dialog first if the system asks for one, or requests
     * directly; the request code is the reason, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void ensureStoragePermission(int reason, int trackIndex)
    {
        pendingPermissionRequest = reason;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;

                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio603830.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
            }
            return;
        }

        switch(reason) {
            case FILE_PERMISSION_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case FILE_PERMISSION_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case FILE_PERMISSION_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the reason and track and, on confirmation, opens the system screen for this package's
     * write-settings access; the result returns to onActivityResult under
     * SETTINGS_PERMISSION_REQUEST, while declining or cancelling drops the request.
     */
    private void ensureSettingsPermission(int reason, int trackIndex)
    {
        pendingPermissionRequest = reason;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;

                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                        startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and a ringtone target has a phone; each failure shows its own
     * toast. Then it starts the ringtone service with the item, folder and sound type.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();

        }
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Maps the three RingtoneManager sound types to their labels and throws
     * IllegalArgumentException for any other value.
     */
    private String getSetTypeLabel(int type)
    {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private boolean hasNewBadHtml(String contentUrl)
    {
        // True for any non-null uri that differs from lastBadHtml, so with lastBadHtml still null
        // every non-null uri qualifies.
        return (contentUrl != null && !contentUrl.equals(lastBadHtml));
    }

    /**
     * Called by the track-info callbacks (Audio603830FileTrackInfoListener,
     * Audio603830FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
     * dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo()
    {
        infoTask = null;
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog()
    {
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels()
    {
        removeDialog(2);
    }
}
