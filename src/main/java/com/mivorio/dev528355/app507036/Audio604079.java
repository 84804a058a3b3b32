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
import android.content.res.Resources;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev528355.app507036.AudioService.PlaybackState;
import com.mivorio.dev528355.app507036.CacheItem.CacheState;
import com.mivorio.dev528355.app507036.Playlist.AdvanceReason;
import com.mivorio.dev528355.app507036.Playlist.RepeatMode;
import com.mivorio.dev528355.app507036.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio604079 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Dialog ids for the managed-dialog calls showDialog and removeDialog; onCreateDialog builds
     * the dialog for each id and onPrepareDialog fills it, the info dialog from the trackInfo
     * fields and the progress dialog by starting the lookup.
     */
    private static final int DIALOG_AUDIO_INFO = 2;
    private static final int DIALOG_GETTING_AUDIO_INFO = 3;

    /**
     * These values serve three roles at once: the group id of the matching context menu entries,
     * the request code that setSoundWithPermission passes to requestPermissions, and the case
     * labels in onRequestPermissionsResult, so all three must stay in step. The share value 4 is
     * only used as a menu group.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;
    private static final int RINGTONE_TYPE_SHARE = 4;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches on it. It differs from the ringtone values 1 to 4 used as
     * permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * File used by getPrefs for the shuffle and repeat modes only; the list position, player state
     * and current track keys below are written through getPreferences, which is a separate file
     * private to this activity.
     */
    private static final String PREFS_NAME = "com.mivorio.dev528355.app507036.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_POSITION = "listIndex";
    private static final String PREF_AUDIO_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; checkAccess asks it about the key "none".
     */
    private static AccessPolicy accessPolicy = new AccessPolicy();

    private int backgroundColor;

    /**
     * Current status text, track title or "No track" message.
     */
    private String statusText;
    /**
     * Set in serviceConnection.onServiceConnected from the binder and cleared in onDestroy;
     * binding is asynchronous, so every use in the shown code checks it for null or goes through
     * isServicePlayingPlaylist.
     */
    private AudioService playerService;
    /**
     * Local broadcasts only reach receivers in this process; all three receivers below are
     * registered and unregistered through this instance.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is non-null exactly between its registration in onStart and its removal in
     * onStop, and the null checks in onStart keep a second onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Becomes true when cacheConnection connects and false in onStop or on disconnect; onStart
     * only binds while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop so a running reconciliation does not outlive the visible
     * screen.
     */
    private Audio604079.CacheSyncTask cacheTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * rows and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView: saved in onSaveInstanceState, restored with
     * a posted scrollTo in onPrepareDialog, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;

    /*
     * Track info to display in dialog.
     */
    String trackInfoTitle;
    /**
     * Filled by showTrackInfo and shown by onPrepareDialog; an empty or null value hides the
     * heading, line and text of that row.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /*
     * Currently used while getting and showing track info. */
    AudioItem gettingTrackItem;
    /**
     * The running lookup; it is cancelled in onDestroy and from the progress dialog's cancel
     * listener, and cleared when a result arrives so later cancels have nothing to stop.
     */
    TrackInfoTask infoTask;

    /*
     * Compared against a stream URI before querying stream info.
     */
    volatile String lastErrorHtml;

    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded by the
     * playlist manager; it picks that path in onCreate and gates the reload in onRestart and the
     * save in onStop. Saved in the bundle as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList or onServiceConnected to start track 0 once both playlist and service
     * exist; each consumer clears it after acting.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, found in onCreateOptionsMenu only when needRefreshAction is set;
     * null before the menu exists or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested while refreshMenuItem was still null, so
     * onCreateOptionsMenu starts it once the item exists; it also survives rotation through the
     * bundle.
     */
    private boolean progressActive;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * True if the track info dialog is showing. Used to restore dialog
     * after screen rotation.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the recycler; after onServiceConnected finds the service holding the same
     * playlist, this field points at the service's own object, so index and state changes are
     * shared.
     */
    private Playlist playlist;
    private TrackInfoLoader infoLoader;
    /**
     * The views below are looked up lazily and cached; onStop nulls trackTitleView and seekBar so
     * the next start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to TrackLabels.getLabel when a share text would otherwise be empty; -1 is its initial
     * value.
     */
    int currentIndex = -1;

    /**
     * Hold a ringtone request while a permission dialog or the settings screen is open; -1 means
     * nothing is pending, and each outcome path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPos = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the one
     * already shown.
     */
    private Toast toast = null;

    /**
     * Color for accent elements - prev, play, pause, next, track title,
     * time current and total.
     */
    private int accentColor = -536870913;

    /**
     * Color for elements which change color depending on state -
     * repeat indicator and shuffle indicator.
     */
    private int tintColor = -536870913;

    /**
     * bindRequested blocks a second bindService while a connection is still pending; onStop resets
     * both after unbinding, while onServiceDisconnected clears only serviceBound, so no rebind
     * starts until the next onStop and onStart.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gates for the context menu entries, checked both when the menu is built and when an entry is
     * chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is shown as an action with an icon; when false it is removed from
     * the options menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Whether or not the current time view is visible. Used to toggle
     * visibility to blink the "paused" state.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; lookup callbacks
     * use it to touch dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation when the activity was created, or -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * Track index taken from the AutoPlayTrack extra on first creation; -1 means none, and
     * refreshList or onServiceConnected plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Does initial layout and sets up services, views and listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio604079_activity_title);

        // The controls layout is inflated from the stub; passing View.NO_ID as inflated id lets
        // the inflated root keep the id from its own layout, which applyColors then looks up as
        // music_controls.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Cached here for the click listener; updatePlayButtons repeats the lookup if these are
        // still null.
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

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // The recycler is set up before any playlist exists; refreshList attaches the adapter once
        // a playlist has been built or loaded.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track info dialog was showing or a lookup was in progress at save time; it
        // lowers the load age limit below so the dialog can be restored.
        boolean trackInfoPending = false;

        // Keys read here are the ones written in onSaveInstanceState; a missing key gives null,
        // false or the default 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;

            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem =
                (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title goes straight back into the title view, so the text stays visible
            // before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Extras are read only on first creation, so a rotation with a saved bundle does not start
        // the auto-play track again.
        final Intent intent = getIntent();

        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; its result
        // arrives later through playlistReceiver. On first creation the expandable flag is
        // computed here, with a saved bundle the restored values stand, and only an expansion
        // shows the refresh animation.
        if (Audio604079_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio604079_track_types,
                        R.array.Audio604079_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio604079_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable lists are loaded from the saved JSON file, and a PLAYLIST_NOT_LOADED
            // reply leads to expandPlaylist; other lists are built in memory from the four
            // resource arrays.
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio604079_track_types,
                    R.array.Audio604079_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The limit is 0 when an info dialog is being restored and 86400000 ms, which is
                // 24 hours, otherwise; it is passed to the manager as MAX_AGE_MILLISECS.
                final long maxAgeMillis =
                    showingTrackInfo || trackInfoPending
                        ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // The list is named, marked as AUTOMATIC, given the stored shuffle and repeat
                // modes and this class as owner, and then shown at once by refreshList.
                final Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.name = "Audio604079/playlist_110";
                final Playlist.PlaylistExpander resourceExpander =
                    expander.addTracks(this, R.array.Audio604079_track_files, R.array.Audio604079_track_titles,
                            R.array.Audio604079_track_descriptions, R.array.Audio604079_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        final WindowManager wm =
            (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay may return null, in which case rotation stays at -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyAccentColor to take the accent from the toolbar theme.
        applyAccentColor(-1);
    }

    /**
     * Shows refresh progress on the refresh menu item, or remembers to
     * show it once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // If the item exists it is expanded and the flag cleared; if not, the flag is set so
        // onCreateOptionsMenu calls this again once the menu has been built.
        progressActive = refreshMenuItem == null;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. If no service is
     * bound, or it plays another playlist, everything is reset to the no_track state; otherwise
     * position and duration come from the service, the once-a-second progress updates are
     * scheduled while playing, and a seek listener is attached.
     */
    private void updateControls() {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // One branch covers both an unbound service and a service busy with a different
            // playlist.
            if (playerService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The rows are redrawn so their look follows the reset state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            String timeText;
            // Before the service is prepared the duration is unknown, so only the progress is
            // cleared and the maximum is left alone.
            if (playerService.isPrepared()) {
                seekBar.setMax(playerService.getDuration());
                // The service text replaces the title only when no title view is cached, no status
                // exists or the status is the no_track text; playTrack clears trackTitleView,
                // which makes this branch take the service text on the next update.
                if (trackTitleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(playerService.getNowPlayingText());
                }
                final int position = playerService.getCurrentPosition();
                // -1 from the service means no position is known and is shown as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                final int duration = playerService.getDuration();
                setTotalTime(duration != -1
                    ? TimeFormatter.format(duration) : "0:00");
                if (playerService.isPlaying()) {
                    // progressUpdater reposts itself every second only while the service keeps
                    // playing; posting on the seek bar runs it on the main thread.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on each call. Only user drags are acted on, and the service
            // is only asked to seek while it plays this playlist, though the time label follows
            // the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && playerService != null) {
                        if (isServicePlayingPlaylist()) {
                            playerService.seekTo(progress);
                        }
                        final String timeText = TimeFormatter.format(progress);
                        setCurrentTime(timeText);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The play and pause buttons get their final state after the prepared branch.
            updatePlayButtons(playerService.isPlaying());
        }
    }

    /**
     * Saves the current list to Audio604079_playlist.json through the playlist manager. The intent
     * carries only the file name, so the list is handed over through setCurrentPlaylist before the
     * service is started.
     */
    private void savePlaylistState() {
        final Intent intent = new Intent(
            "com.mivorio.dev528355.app507036.Audio604079.PlaylistManager.action.SAVE", null,
            this, Audio604079_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604079_playlist.json");
        Audio604079_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blinker may have left the time view invisible, so stopping it also makes the view
     * visible again.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for an item: the title followed by whichever of album, artist and year
     * are non-empty in parentheses, plus the uri for remote items, all wrapped by the listening_to
     * string. Example: title T, no album, artist A, year Y gives "T (A, Y)"; a null item wraps an
     * empty base.
     */
    private String describeNowPlaying(AudioItem item) {
        String base = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one detail exists; the nested checks
                // join the present parts with ", " in the fixed order album, artist, year.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = trackTitle + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                            if (hasYear) {
                                details += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                details += ", " + year;
                            }
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    trackTitle = details;
                }

                // For remote items the uri follows the text after a single space.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                base = trackTitle;
            } else {
                // Without a title the uri alone is used, or an empty base if that is empty too.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    base = item.uri;
                }
            }
        }
        final String description = getString(R.string.listening_to, base);
        return description;
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the maximum age; the reply
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to playlistReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent =
            new Intent("com.mivorio.dev528355.app507036.Audio604079.PlaylistManager.action.LOAD", null,
                this, Audio604079_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604079_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields but does not show the dialog. With stream info the title gets the
     * stream's song title after a blank line, and the stream block lists status, current and
     * unique listeners, peak, maximum and bitrate on separate lines; without it the title is the
     * item title and the empty stream text hides that row.
     */
    private void showTrackInfo(final AudioItem item,
        TrackInfo2 info)
    {
        // The comparison with TrackInfo2.empty() is by reference, so only that exact object counts
        // as no info.
        if (info != null && info != TrackInfo2.empty()) {
            final String lineSep = System.getProperty("line.separator");
            String col2 = "";

            if (info.getSongTitle().length() > 0) {
                col2 = item.title;
                col2 += lineSep + lineSep;
                col2 += info.getSongTitle();
            } else {
                col2 = item.title;
            }

            trackInfoTitle = col2;

            // Any non-zero status is reported as online.
            col2 = getString(info.status != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline);
            col2 += lineSep + getString(R.string.metadata_current_listeners,
                Integer.valueOf(info.currentListeners),
                Integer.valueOf(info.uniqueListeners));
            col2 += lineSep + getString(R.string.metadata_peak_listeners,
                Integer.valueOf(info.peakListeners));
            col2 += lineSep + getString(R.string.metadata_max_listeners,
                Integer.valueOf(info.maxListeners));
            col2 += lineSep + getString(R.string.metadata_bitrate,
                Integer.valueOf(info.bitrate));
            trackInfoShoutcast = col2;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are set empty, which hides those rows; the description always
        // comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for the lookup callbacks. The task and item are cleared at once so a later
     * cancel finds nothing, and the dialog work is posted to the main thread, where the progress
     * dialog is removed, the fields filled, the scroll reset to the top and the info dialog shown.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_AUDIO_INFO);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_AUDIO_INFO);
                    isNewError(item.uri);
                }
            });
        }
    }

    /**
     * True only when the service is bound, a local playlist exists and the service's playlist is
     * the same list by isSamePlaylist; controls and broadcasts are ignored while it is false.
     */
    private boolean isServicePlayingPlaylist() {
        return playerService != null
            && playlist != null
            && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * SHUFFLE tints the icon with the accent color and leaves the drawable as it is; SEQUENTIAL
     * and any other mode reset the shuffle drawable and use the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton button =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling when the
     * mode is SHUFFLE, then updates the icon, stores the mode name and shows the message if one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        }

        // The service list is shuffled only when it does not match the local one, so a matching
        // list is not reshuffled after the local shuffle just done; with no local list it is
        // shuffled on its own.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.matches(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value immediately
                // after.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint, ONE_TRACK shows the repeat-one icon
     * in the accent color, ALL_TRACKS the plain repeat icon in the accent color, and any other
     * value falls back to the OFF look.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        final ImageView indicator =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service is told through setRepeatMode while the local playlist field is set directly;
     * the mode name is then stored under PREF_REPEAT_MODE. A null or empty message, as passed by
     * the options menu, shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastMsg) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * One click listener serves both buttons and the callers switch on the button value; back or
     * an outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of the two buttons is visible: pause only when the caller reports playing and
     * the service plays this playlist. Example: if the service is playing a different activity's
     * playlist, the play button is shown.
     */
    private void updatePlayButtons(boolean isPlaying) {
        final boolean playingThisPlaylist =
            isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (!playingThisPlaylist) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null string that differs from lastErrorHtml; onPrepareDialog calls it with
     * a stream uri to decide whether to query the stream. Example: with lastErrorHtml null, any
     * non-null uri gives true.
     */
    private boolean isNewError(String errorHtml) {
        return errorHtml != null && !errorHtml.equals(lastErrorHtml);
    }

    /**
     * Remembers the request, then checks the external storage write permission. Without it, either
     * an explanation dialog or a direct request is shown, using the ringtone type as request code,
     * and onRequestPermissionsResult finishes the job; with it, the sound is set at once and the
     * pending values are cleared.
     */
    private void setSoundWithPermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPos = position;

        int result = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The request code is the pending ringtone type stored just
                                    // above, so onRequestPermissionsResult knows which sound to
                                    // set.
                                    ActivityCompat.requestPermissions(Audio604079.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRingtoneType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    // Refusing the explanation drops the pending request so no
                                    // later result acts on it.
                                    pendingRingtoneType = -1;
                                    pendingTrackPos = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRingtoneType = -1;
                            pendingTrackPos = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
            return;
        }

        // Only the three sound types are handled; the share value falls through without action.
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE: {
                setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION: {
                setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case RINGTONE_TYPE_ALARM: {
                setSystemSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackPos = -1;
    }

    /**
     * Empty messages are ignored; otherwise the one cached Toast gets the new text and is shown
     * again.
     */
    private void showToast(String message) {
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

    /**
     * Opens the system screen that lets this package change system settings, after the user
     * agrees; onActivityResult continues with the stored type and position once the screen
     * returns.
     */
    private void requestWriteSettings(final int ringtoneType, final int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPos = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRingtoneType = -1;
                            pendingTrackPos = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRingtoneType = -1;
                    pendingTrackPos = -1;
                }
            });
    }

    /**
     * Clearing progressActive keeps onCreateOptionsMenu from restarting the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A background of -1 leaves the current background unchanged; the accent color is always
     * passed on to applyAccentColor, where -1 means take it from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            final LinearLayout layout =
                (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyAccentColor(accentColor);
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException, and the callers shown pass only the three handled types.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: "
                    + String.valueOf(type));
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. Example: a long press on row 3 with a track and telephony
     * adds (6, 3) for track info, then (1, 3), (2, 3), (3, 3) and (4, 3).
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
        int position)
    {
        // No menu entries are added when there is no playlist or the position is outside it.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony as reported by hasTelephony.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(RINGTONE_TYPE_RINGTONE, position, 0,
                R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(RINGTONE_TYPE_NOTIFICATION, position, 0,
                R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(RINGTONE_TYPE_ALARM, position, 0,
                R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(RINGTONE_TYPE_SHARE, position, 0,
                R.string.audio_context_menu_share);
        }

    }

    @Override
    public final String[] getActivityClasses() {
        final Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions are ignored; any other row starts playback and logs a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio604079_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604079");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604079_activity_title);
    }

    /**
     * Checks access permission.
     */
    @Override
    protected final boolean checkAccess() {
        return accessPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the content ad.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * After the write-settings screen returns, the pending request resumes only if writing is now
     * allowed and both pending values are set, and it still passes through the storage permission
     * check in setSoundWithPermission. If writing is still refused the pending values are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackPos != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackPos);
                }
            } else {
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
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expands the contents of the playlist.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
            "com.mivorio.dev528355.app507036.Audio604079.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Audio604079_PlaylistManager.class);
        // The manager receives a list built here without tracks but with name, source, modes and
        // owner, through setCurrentPlaylist, and fills it from the resource array ids put in the
        // intent; it saves to the JSON file afterwards and replies with PLAYLIST_EXPANDED or
        // ERROR.
        final Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.name = "Audio604079/playlist_110";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio604079_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio604079_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio604079_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio604079_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio604079_track_types);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604079_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches an adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll position. When both a playlist and a service exist, an explicit auto-play track
     * is preferred over the pending track 0, and either is played only if the service is stopped,
     * or paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adp =
                new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio604079);
            recyclerView.setAdapter(adp);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && playerService != null) {
            // Example: autoPlayTrack 2 while the service is paused on this same playlist plays
            // nothing, but the request is still cleared; the same request with the service stopped
            // plays track 2.
            if (autoPlayTrack >= 0) {
                final boolean isSamePlaylist =
                    playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() ||
                    (playerService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean isSamePlaylist =
                    playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() ||
                    (playerService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands the given playlist to the player service, carrying over the
     * service's current track and playback state when they match.
     */
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and the new list exist.
        if (playerService != null && newPlaylist != null) {
            Playlist sp = playerService.getPlaylist();
            if (sp != null) {
                Playlist.sync();
                // When the service's list does not match the local one, the new list is handed
                // over only if it is the same playlist as the service's; otherwise the service
                // keeps its own list and the method returns early.
                if (!sp.matches(playlist)) {
                    if (!sp.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = sp.getCurrentIndex();
                    // The service list's own index is used only when, in the new list, it points
                    // at the item the service reports as current. Otherwise that item is looked up
                    // in the new list, first as an item and then by its uri. Example: the
                    // service's list index says 3 but getCurrentItem is the fifth track, so
                    // indexOf on the new list decides.
                    if (index == -1 ||
                        !AudioItem.areSame(newPlaylist.getItem(index),
                            playerService.getCurrentItem()))
                    {
                        AudioItem item = playerService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new list before the service
                // receives it.
                newPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.retryCount = 0;
        }
    }

    /**
     * Plays the track at the given track position
     * in the currently loaded playlist.
     */
    private void playTrack(int trackPosition) {
        if (playlist != null) {
            // The local index is moved even when no service is bound, so the list reflects the
            // chosen row.
            playlist.setCurrentIndex(trackPosition);
        }

        // The item comes from the adapter; no adapter or a null item ends the call here.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null
            ? adapter.getItem(trackPosition) : null;

        if (item == null) {
            return;
        }

        if (playerService != null) {
            // The service receives this playlist, its retry count and auto-resume are reset, and a
            // PLAY intent carries the index.
            playerService.setPlaylist(playlist);
            playerService.retryCount = 0;
            playerService.setAutoResume(false);
            final Intent playIntent = new Intent(
                playerService.getPlayAction(), null,
                Audio604079.this,
                playerService.getClass());
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackPosition);
            startService(playIntent);
            // Clearing the cached title view makes updateControls take the service's now-playing
            // text.
            trackTitleView = null;
            // When not yet bound, the play intent is also used to bind, and onServiceConnected
            // performs the update; when bound, the controls are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's replies and turns loaded or expanded lists into the shown
     * playlist, asks for an expansion when loading failed, and stops the refresh animation when an
     * expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev528355.app507036.Audio604079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local list is replaced, since it compares the service's list
                // with the old local one; the service adopts the new list when it had no list or
                // the same one.
                boolean isSyncPlayerPlaylist =
                    playerService != null &&
                        (playerService.getPlaylist() == null ||
                        playerService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                    Audio604079_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The manager's list replaces the local one, and the stored modes override
                    // whatever the file held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayerPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved again so the file carries the modes just applied.
                    savePlaylistState();

                    if (isSyncPlayerPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                    updateControls();

                    // A paused service on this playlist makes the time label blink.
                    if (playerService != null) {
                        if (isServicePlayingPlaylist()) {
                            if (playerService.getState() == PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
                return;
            }

            // No usable saved file, so the list is rebuilt from the resource arrays.
            if ("com.mivorio.dev528355.app507036.Audio604079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Handled like a loaded list but without saving, since the expansion request already
            // asks the manager to save; the refresh animation stops even when no list arrived.
            if ("com.mivorio.dev528355.app507036.Audio604079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isSyncPlayerPlaylist =
                    playerService != null &&
                        (playerService.getPlaylist() == null ||
                        playerService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                    Audio604079_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayerPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSyncPlayerPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            if ("com.mivorio.dev528355.app507036.Audio604079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev528355.app507036.Audio604079.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                    intent.getStringExtra(
                        "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect, stopping the
                    // animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies player broadcasts to the controls, and drops every one of them while the service is
     * not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final boolean isServicePlayingPlaylist =
                isServicePlayingPlaylist();
            if (!isServicePlayingPlaylist) {
                return;
            }

            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                final String value =
                    intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState constant name; valueOf does the
                // conversion.
                final PlaybackState state = PlaybackState.valueOf(value);

                switch (state) {
                    // While preparing, the title comes from the service, the pause button shows
                    // and the time restarts at 0:00.
                    case Preparing: {
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Pausing shows the play button and starts the blink of the time label.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being reset.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is blanked only when it holds something other than the
                        // no_track text, so that message stays.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After any state change the rows are redrawn.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until updateControls has found the seek bar; a
                // missing extra counts as 0.
                if (seekBar != null) {
                    final int position =
                        intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    final String timeText = TimeFormatter.format(position);
                    setCurrentTime(timeText);
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track message; a non-empty text while the service
                // is stopped becomes an empty title unless the title already shows no_track.
                // Example: stopped, title "T", incoming text "U" gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (playerService != null) {
                    PlaybackState playbackState = playerService.getState();
                    if (playbackState == PlaybackState.Stopped) {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                final String title = nowPlayingText;
                setTrackTitle(title);
            } else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                    intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                // An error message, when present, replaces the title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background reconciliation of the cache service's records with the playlist and the cache
     * files; it returns a Boolean that tells onPostExecute whether rows must be redrawn. The
     * activity field is read throughout doInBackground, so it has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio604079 activity;

        @Override
        protected void onCancelled() {
            return;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            // Work is done only when both the playlist and the cache service exist; otherwise the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                AudioCacheService cache;

                // With caching disabled no file check is made, so every record marked downloaded
                // is treated as having no file.
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                boolean modified = false;

                if (activity.playerService != null) {
                    boolean sameList =
                        activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());

                    // The player's current item is used only when the service plays this list;
                    // otherwise items are compared with AudioItem.empty().
                    AudioItem currentItem = sameList
                        ? activity.playerService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int pos = 0; pos < count && !isCancelled(); ++pos) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean sameAsCurrent = item.isSameAs(currentItem);

                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem ci = activity.cacheService.getCacheItem(uri);
                            // A record marked downloaded whose file is missing, or whose file is
                            // not checked because caching is off, loses its downloaded mark.
                            if (ci.downloaded) {
                                boolean isFile = false;
                                if (keepCache) {
                                    isFile = isCachedFile(activity, ci.fileName);
                                }
                                if (!isFile) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                            } else if (ci.state == CacheState.DOWNLOADED) {
                                boolean isFile = false;
                                if (keepCache) {
                                    isFile = isCachedFile(activity, ci.fileName);
                                }
                                if (isFile) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheState.NONE);
                                }
                                modified = true;
                            }
                            CacheState cs = ci.state;

                            // Queued items start downloading only with auto-download on, and only
                            // when cacheable and not a live stream.
                            if (autoDownload && cs == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            } else if (cs == CacheState.PLAYING || cs == CacheState.STREAMING) {
                                if (!sameList || !sameAsCurrent) {
                                    activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // The current item is marked STREAMING or PLAYING while the service plays,
                        // PAUSED while it is paused, and left alone otherwise.
                        if (sameList && sameAsCurrent) {
                            if (activity.playerService.isPlaying()) {
                                if (activity.playerService.isStreaming()) {
                                    cache = activity.cacheService;
                                    cache.setStatus
                                        (uri, CacheState.STREAMING);
                                } else {
                                    cache = activity.cacheService;
                                    cache.setStatus
                                        (uri, CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (activity.playerService.isPaused()) {
                                cache = activity.cacheService;
                                cache.setStatus
                                    (uri, CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else { // playerService == null
                    // Without a bound player only the file checks run; no playback states are
                    // changed.
                    int count = activity.playlist.size();
                    for (int pos = 0; pos < count && !isCancelled(); ++pos) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem ci = activity.cacheService.getCacheItem(uri);
                            if (ci.downloaded) {
                                boolean isFile = false;
                                if (keepCache) {
                                    isFile = isCachedFile(activity, ci.fileName);
                                }
                                if (!isFile) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                            } else if (ci.state == CacheState.DOWNLOADED) {
                                boolean isFile = false;
                                if (keepCache) {
                                    isFile = isCachedFile(activity, ci.fileName);
                                }
                                if (isFile) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
                return modified;
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task redraws nothing; otherwise the Boolean from doInBackground decides.
            if (!isCancelled()) {
                Boolean modified = (Boolean)result;
                if (modified) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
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
     * Copies the service position into the seek bar and time label, then reposts itself a second
     * later while the service still plays, so pausing or stopping ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService == null) {
                return;
            }
            // The service is copied to a local so the checks and calls below use one reference.
            final AudioService service = playerService;
            if (seekBar != null) {
                final int position = service.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    final String timeText = TimeFormatter.format(position);
                    setCurrentTime(timeText);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (service.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Private file shared by the shuffle and repeat mode keys.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. loadRepeatMode returns null only when getPrefs returns null,
     * since a missing key already yields OFF, so the playlist, service and OFF fallbacks are
     * reached only in that case.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored value first, a missing key giving SEQUENTIAL, and the
     * playlist, service and SEQUENTIAL fallbacks only when no preferences file is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(PREF_REPEAT_MODE,
                RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * Reads the shuffle mode from PREF_PLAYLIST_MODE; valueOf throws for a name that is not a
     * ShuffleMode constant.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(PREF_PLAYLIST_MODE,
                ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(repeatModeName);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition in the activity's own preferences, or to the
     * top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt(PREF_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, with the playlist's player state name and current index.
     * When no row is fully visible the layout manager returns -1, which matches
     * ListView.INVALID_POSITION and is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listPosition == ListView.INVALID_POSITION) {
            listPosition = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREF_LIST_POSITION, listPosition);
                if (playlist != null) {
                    editor.putString(PREF_AUDIO_PLAYER_STATE,
                        playlist.playerState.name());
                    editor.putInt(PREF_CURRENT_TRACK,
                        playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stops the lookup task and the blinker and drops references; unbinding and receiver removal
     * happen earlier, in onStop.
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
     * Before Android M no runtime check exists and writing is allowed; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }
        return canWriteSettings;
    }

    /**
     * A null manager counts as having telephony; otherwise only PHONE_TYPE_NONE counts as none.
     * Example: a device without a phone radio returns false, which hides the ringtone entry and
     * makes setSystemSound refuse a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null
            || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Dispatches the control buttons by view id: play, pause and stop go to the service as
     * intents, previous and next go through the service only while it plays this playlist, and the
     * two indicators step the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();

        if (viewId == R.id.play) {
            if (playerService != null) {
                // Play hands the local list to the service first and plays its current index, or 0
                // when there is no local list.
                playerService.setPlaylist(playlist);
                playerService.retryCount = 0;
                Intent intent = new Intent(playerService.getPlayAction(), null,
                    this, playerService.getClass());
                final int num = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", num);
                intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio604079_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604079");
            }
        } else if (viewId == R.id.pause) {
            if (playerService != null) {
                Intent intent = new Intent(playerService.getPauseAction(), null,
                    this, playerService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (playerService != null) {
                Intent intent = new Intent(playerService.getStopAction(), null,
                    this, playerService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Without the service on this list, previous and next only move the local index and
            // redraw the rows.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(playerService.getPreviousAction(), null,
                    this, playerService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(playerService.getNextAction(), null,
                    this, playerService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // each with its toast.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case OFF: {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                        getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                        getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode,
                        getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Processes selection of a menu item for the context menu
     * for the items list.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position set when the menu was built; -1 means the item did
        // not come from that menu and goes to the superclass.
        int trackPosition = item.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Each sound entry needs write-settings access first; without it the request is parked
            // and the settings screen is offered.
            case RINGTONE_TYPE_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_TYPE_RINGTONE, trackPosition);
                    } else {
                        requestWriteSettings(RINGTONE_TYPE_RINGTONE, trackPosition);
                    }
                }
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_TYPE_NOTIFICATION, trackPosition);
                    } else {
                        requestWriteSettings(RINGTONE_TYPE_NOTIFICATION, trackPosition);
                    }
                }
                break;
            }
            case RINGTONE_TYPE_ALARM: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_TYPE_ALARM, trackPosition);
                    } else {
                        requestWriteSettings(RINGTONE_TYPE_ALARM, trackPosition);
                    }
                }
                break;
            }
            // Share sends describeNowPlaying's text for the row's item as plain text to any app
            // that accepts ACTION_SEND.
            case RINGTONE_TYPE_SHARE: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            String shareText = describeNowPlaying(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                    TrackLabels.getLabel(this, currentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Track info: the item is remembered and the progress dialog shown, and
            // onPrepareDialog then starts the lookup for it.
            case 6: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackPosition);
                    if (item1 != null) {
                        gettingTrackItem = item1;
                        showDialog(DIALOG_GETTING_AUDIO_INFO);
                    }
                }
                break;
            }

            // Download and then play: a PLAY intent with index, playlist id, manager prefix, title
            // and a pending load intent for the JSON file is wrapped in a PendingIntent and given
            // to the cache service, or sent with an AUTOPLAY DOWNLOAD intent when the service is
            // unbound.
            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // PendingIntents whose intents differ only in extras are otherwise treated
                        // as the same, so each gets its own request code from IdGenerator.
                        int requestCode = IdGenerator.next();
                        final Playlist plist = playlist;
                        String text = audioItem.title;
                        final Intent playIntent = new Intent(
                            "com.mivorio.dev528355.app507036.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackPosition);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (plist != null) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID",
                                plist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio604079_PlaylistManager.getActionPrefix());

                        if (text != null && !text.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", text);
                        }

                        final Intent loadList =
                            Audio604079_PlaylistManager.createLoadIntent(
                                this, "Audio604079_playlist.json");
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadList, 0));

                        final PendingIntent pingIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pingIntent);
                            } else {
                                final Intent cacheIntent =
                                    new Intent(
                                        "com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI",
                                    audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", pingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getString(R.string.Audio604079_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604079");
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: through the bound cache service, or a DOWNLOAD intent with AUTOPLAY
            // false when unbound; live streams and non-cacheable items are skipped.
            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            final Intent cacheIntent =
                                new Intent(
                                    "com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI",
                                audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancel download works only while the cache service is bound.
            case 13: {
                if (playlist != null) {
                    if (cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(trackPosition);
                getEventName();
                getString(R.string.Audio604079_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604079");
                break;
            }
            // Pause, stop and restart act only on the row that is the current item of the playlist
            // the service is playing.
            case 16: {
                if (playerService != null && playlist != null) {
                    boolean playingThisPlaylist =
                        playlist.isSamePlaylist(playerService.getPlaylist())
                            && playlist.isCurrentIndex(trackPosition);
                    if (playingThisPlaylist) {
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        Intent intent1 = new Intent(
                            playerService.getPauseAction(), null, this,
                            playerService.getClass());
                        startService(intent1);
                    }
                }
                break;
            }
            case 17: {
                if (playerService != null && playlist != null) {
                    boolean playingThisPlaylist =
                        playlist.isSamePlaylist(playerService.getPlaylist())
                            && playlist.isCurrentIndex(trackPosition);
                    if (playingThisPlaylist) {
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        Intent intent1 = new Intent(
                            playerService.getStopAction(), null, this,
                            playerService.getClass());
                        startService(intent1);
                    }
                }
                break;
            }
            // Restart seeks the playing row to 0; for any row the cache service's stored position
            // is also reset to 0 when bound, and the rows are redrawn after a change.
            case 18: {
                if (playerService != null && playlist != null) {
                    boolean playingThisPlaylist =
                        playlist.isSamePlaylist(playerService.getPlaylist())
                            && playlist.isCurrentIndex(trackPosition);
                    boolean modified = false;
                    if (playingThisPlaylist) {
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(
                                playlist.getUri(trackPosition), 0);
                        }
                        modified = true;
                    } else {
                        if (cacheService != null) {
                            String uri = playlist.getUri(trackPosition);
                            cacheService.setPosition(uri, 0);
                            modified = true;
                        }
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete goes through the bound cache service or a DELETE intent when unbound.
            case 19: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheEntry(audioItem.uri);
                        } else {
                            String uri = audioItem.uri;
                            final Intent intent =
                                new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Inflates the options menu, shows share as an action or removes it, and keeps the refresh
     * item only when needRefreshAction is set; an animation requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Repeat entries act only when a playlist exists. The shuffle entries leave handled false, so
     * the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Share prefers the service's now-playing text when it is prepared and not the
            // no_track text, and appends the uri of a remote current item; otherwise the local
            // current item is described. Example: text "T" and remote uri "u" give the
            // listening_to text for T, a space, then u.
            case R.id.share: {
                String shareText = "";
                if (playerService != null && playerService.isPrepared()) {
                    String nowPlaying = playerService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                    }

                    AudioItem nowPlayingItem = playerService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText =
                        describeNowPlaying(playlist.getCurrentItem());
                }
                // An empty result falls back to the label for currentIndex.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        TrackLabels.getLabel(this, currentIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so refreshList can restore it after the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio604079_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604079");
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null,
                        this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and player state are stored each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retained = false;
    }

    /**
     * For the info dialog, each of the five fields shows its row with text or hides heading,
     * divider and text when empty; the title falls back to the track_has_no_title text. For the
     * progress dialog, the lookup for gettingTrackItem is started.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_AUDIO_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText1 = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText1 != null) {
                    titleText1.setText(trackInfoTitle != null &&
                            trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                }

                View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                    (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                } else {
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

                View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                    (TextView)trackInfoView.findViewById(R.id.album_text);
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
                } else {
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

                View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                    (TextView)trackInfoView.findViewById(R.id.year_text);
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
                } else {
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

                View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                } else {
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

                View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                    (TextView)trackInfoView.findViewById(R.id.description_text);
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

                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the description text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (dialogId == DIALOG_GETTING_AUDIO_INFO) {
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                // Live streams are queried only when their uri differs from lastErrorHtml;
                // otherwise the dialog opens at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewError(item.uri)) {
                        gettingTrackItem = item;
                        final StreamInfoTask.ResultListener callback = new Audio604079StreamInfoListener(this, item);
                        final StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;

                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackItem = item;
                    final TrackInfoListener callback = new Audio604079FileTrackInfoListener(this, item);
                    // Non-asset items are read by FileInfoTask from their uri; assets are opened
                    // as file descriptors for AssetInfoTask.
                    if (!item.isAsset()) {
                        final FileInfoTask task = new FileInfoTask(callback);
                        infoTask = task;

                        task.execute(new String[]{item.uri});
                    } else {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            final String uri = item.uri;
                            String path = null;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the uri as the path.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + uri;
                            } else {
                                path = uri;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            // When the asset cannot be opened the lookup state is cleared and a
                            // fallback runnable is posted in its place.
                            infoTask = null;
                            gettingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio604079FallbackTrackInfoRunnable(this, item));
                            }
                        }
                    }
                }
            } else {
                // With no item to look up, a failure toast is posted instead.
                if (handler != null) {
                    handler.post(new Audio604079TrackInfoFailureToast(this));
                }
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes; a mode other than
     * ONE_TRACK or ALL_TRACKS ticks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subItem = null;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    subItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem subItem = repeatMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the ringtone types sent by setSoundWithPermission. A grant sets the
     * sound for pendingTrackPos; an empty result array, as when the request is interrupted, or a
     * denial does nothing. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingTrackPos, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingTrackPos, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RINGTONE_TYPE_ALARM: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingTrackPos, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackPos = -1;
    }

    /**
     * Re-expands or reloads an expandable playlist, depending on the
     * playlist manager's status.
     */
    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed: an EXPANDED status expands again and a SAVED status
        // reloads with a 24 hour age limit; other statuses change nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status =
                Audio604079_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Currently does nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance's non-configuration state.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves state variables to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while a lookup is running, and its presence on restore marks
        // the dialog as pending in onCreate.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view, so it reflects where the user left
        // it.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent unless already bound or pending, binds the
     * cache service, registers the three receivers with their actions, and refreshes the controls,
     * which show the no_track state until the player connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio604079.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604079.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604079.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers and drops the cached views, so
     * onStart rebuilds all of it.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio604079_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The player binder is a ServiceBinder whose reference yields the service; the null check
     * below allows for an empty reference.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            playerService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            updateControls();

            if (playerService != null) {
                if (isServicePlayingPlaylist()) {
                    if (playerService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // An empty service takes the local list; a service already holding the same playlist
            // has its list adopted locally and by the adapter, so both sides share one object.
            // Then any pending auto-play track, or track 0, is started.
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed once the service can also answer for the modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playerService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache file is selected before this activity's own cache file is merged into it.
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            final String srcFile = "Audio604079_cache.dat";
            cacheService.mergeCache(srcFile);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops infoLoader.
            infoLoader = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible. Example: the first tick finds
     * blinkVisible false, hides the label and sets the flag to true for the next tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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
     * The info dialog inflates a new trackInfoView each time it is created, so removing the dialog
     * leads to fresh views; OK and cancel both clear showingTrackInfo so it is not restored after
     * rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_AUDIO_INFO: {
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
            }
            // The progress dialog is indeterminate; cancelling it stops the running lookup, clears
            // the item and removes the dialog.
            case DIALOG_GETTING_AUDIO_INFO: {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_AUDIO_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Static and given the activity explicitly because the background task calls it; a missing
     * service or a null or empty name counts as no file.
     */
    private static boolean isCachedFile(Audio604079 activity, String fileName) {
        boolean isFile = false;

        if (activity.cacheService != null && fileName != null && fileName.length() > 0) {
            isFile = new File(activity.cacheService.getFilePath(fileName)).exists();
        }

        return isFile;
    }

    /**
     * Only the fully mounted state counts; a read-only mount is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid row, a non-live item and telephony
     * for ringtones, showing a toast at the first failure; otherwise SetRingtoneService receives
     * the item, the playlist folder and the sound type, and reports back by broadcast.
     */
    private void setSystemSound(int trackPosition, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedItem =
                playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
            if (selectedItem != null) {
                if (!selectedItem.type.isLiveStream()) {

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent =
                        new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                        "com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM",
                        selectedItem);
                    intent.putExtra(
                        "com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra(
                        "com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With -1 the accent becomes the toolbar theme's text color, or stays at its current value
     * when no toolbar theme resolves. The tint is the theme's secondary text color for that
     * accent, or the accent itself. Play, pause, previous, next, title and both times take the
     * accent, and the two indicators take the tint.
     */
    private void applyAccentColor(int accentColor1) {
        int accentColor = accentColor1;
        if (accentColor == -1) {
            int typedResId =
                ThemeUtils.resolveResourceId(
                    this, R.attr.toolbar_theme);
            if (typedResId != 0) {
                final Context context =
                    ThemeUtils.createThemedContext(this, typedResId);
                int contrastColor = ThemeUtils.getTextColor(context);
                accentColor = contrastColor;
                this.accentColor = contrastColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        int tintColor = this.accentColor;

        int typedResId =
            ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (typedResId != 0) {
            final Context context =
                ThemeUtils.createThemedContext(this, typedResId);
            tintColor =
                ThemeUtils.getSecondaryTextColor(context, this.accentColor);
        }
        this.tintColor = tintColor;

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor,
                PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
                imageView.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
                imageView.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
                imageView.setColorFilter(this.tintColor,
                    PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is saved in the bundle and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Called by the track-info callbacks (Audio604079FileTrackInfoListener,
     * Audio604079FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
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
        removeDialog(DIALOG_AUDIO_INFO);
    }
}
