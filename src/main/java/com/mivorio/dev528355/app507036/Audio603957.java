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

import com.mivorio.dev528355.app507036.AudioService.PlaybackState;
import com.mivorio.dev528355.app507036.Playlist.AdvanceReason;
import com.mivorio.dev528355.app507036.Playlist.RepeatMode;
import com.mivorio.dev528355.app507036.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and also receives row clicks and
 * row context-menu requests from PlaylistAdapter; setupAdapter passes this activity to the adapter
 * constructor three times for those roles.
 */
public class Audio603957 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Both are created in onCreate, and the rest of the class assumes recyclerView is non-null
     * from then on. layoutManager is also what saveListPosition and restoreListPosition use to
     * keep the first fully visible row across pauses.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the last text passed to setTrackTitle, even when the title view could not be found.
     * Several branches compare it with the no_track string to decide whether to blank or replace
     * the title, and it is saved in instance state so the title survives recreation.
     */
    private String statusText;
    /**
     * These views are looked up lazily and cached. onStop nulls seekBar and trackTitleView so the
     * next lookup finds the views of the current layout, and playTrack nulls trackTitleView to
     * force updateControls to rewrite the title.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Item whose details are being looked up. The context menu sets it before showing the progress
     * dialog, onPrepareDialog reads it to pick a lookup task, and onSaveInstanceState parcels it
     * so the lookup can be prepared again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup. Cancelling the progress dialog and onDestroy both cancel it, and
     * showTrackInfo and resetTrackInfo drop it once the lookup ends.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Not assigned in this class, so it stays -1 here; it is only passed to TrackLabels.getLabel
     * to build fallback share text.
     */
    int trackIndex = -1;
    /**
     * Contents of the details dialog: showTrackInfo fills them, onPrepareDialog copies them into
     * the dialog view, and onSaveInstanceState and onCreate carry them across recreation together
     * with the description scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * When a live stream's uri equals this value, onPrepareDialog skips the stream lookup and
     * shows the dialog with empty metadata. It is restored from saved state; being volatile, a
     * write made on another thread is visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * True while the details dialog is meant to be on screen. The dialog's OK and cancel handlers
     * clear it, onPrepareDialog fills the view only when it is set, and its saved value lets the
     * dialog come back after recreation.
     */
    boolean showingTrackInfo;

    /**
     * playlistExpandable says whether the list goes through the playlist manager (load, expand,
     * save) instead of being built directly. autoPlayPending, when set, makes track 0 start once
     * both the service and the playlist are available.
     */
    private boolean playlistExpandable, autoPlayPending;

    /**
     * The saved preference wins. getSavedShuffleMode returns a value whenever getPrefs gives a
     * preferences object (a missing key yields SEQUENTIAL), so the playlist, service and
     * SEQUENTIAL fallbacks below are reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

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
     * Same order as getShuffleMode: the saved value, defaulting to OFF when the key is missing,
     * and then the playlist, the service or OFF only when there is no preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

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
     * Shuffle and repeat modes live in this named preferences file, which is separate from the
     * per-activity getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", MODE_PRIVATE);

        return prefs;
    }

    /**
     * A missing key gives OFF. A stored string that is not a RepeatMode constant name makes
     * valueOf throw IllegalArgumentException, so anything written under this key must be a name()
     * value, as setRepeatMode writes it.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Works like getSavedRepeatMode: a missing key gives SEQUENTIAL, and the stored text must be a
     * ShuffleMode constant name or valueOf throws.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Reads the row saved by saveListPosition from the per-activity preferences. A missing key
     * gives 0, so a first visit starts at the top, and nothing happens before onCreate has created
     * the layout manager.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * when the list is empty, and that is stored as 0 so restoreListPosition never scrolls to -1.
     * The player state and current index are stored only when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously on the calling thread, so the values are on disk
                    // before onPause or the refresh action continues.
                    ed.commit();
                }
            }
        }
    }

    /**
     * The refresh item's action view is expanded as a busy indicator while the list is expanded.
     * startProgressWhenReady remembers that the indicator should appear once onCreateOptionsMenu
     * has found the item, and needRefreshAction decides whether the refresh item stays in the menu
     * at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady, needRefreshAction;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Set when the framework asks for a non-configuration instance during recreation and cleared
     * again in onPause.
     */
    private boolean configChanging;

    /**
     * The playlist travels to the manager through the static setCurrentPlaylist slot, not inside
     * the intent, so the slot must be filled before startService; the intent carries only the SAVE
     * action and the JSON file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603957.PlaylistManager.action.SAVE", null, this,
                Audio603957_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603957_playlist.json");
        Audio603957_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blink may have left the current-time view INVISIBLE, so after stopping the timer the
     * view is forced back to VISIBLE.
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
     * Yields "audio_event" from the lower-cased activity type.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    // ------------------------------------------------------------------
    // Playlist
    // ------------------------------------------------------------------
    private Playlist playlist;

    /**
     * Unlike the direct path in onCreate, no tracks are added to the expander here: the built list
     * is an empty shell with the saved modes, and the manager fills it from the four resource
     * arrays and saves it afterwards. Completion comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast to PlaylistManagerReceiver, which stops the refresh indicator started at the end
     * of this method.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603957.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio603957_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio603957/playlist_65";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio603957_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio603957_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio603957_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio603957_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio603957_track_types);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603957_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    // ------------------------------------------------------------------
    // Media Player stuff
    // ------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the five audio-service broadcast actions. Every broadcast is
         * ignored unless the service is playing this activity's playlist, so playback started from
         * another list leaves these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant; valueOf
                // throws on null or an unknown name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                // A new track is starting, so the position is reset to zero, the pause button is
                // shown at once and the title is taken from the service.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // updateControls reads the duration and position and, because the service now
                // reports playing, schedules progressRunnable.
                case Playing:
                    updateControls();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;
                // While paused, the current-time text blinks via blinker until a later state calls
                // stopBlinking.
                case Paused:
                    updatePlayButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                // seekBar may be null here because onStop clears it, so it is looked up again
                // before being reset. The title is blanked unless it already shows the no_track
                // text, which keeps that placeholder in place.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Rows are rebound after every state change so row contents drawn from the
                // playlist and the service match the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
            if (!"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * bindRequested keeps onStart from issuing a second bind while one is pending; onStop resets
     * both flags after unbinding so the next onStart binds again.
     */
    private boolean serviceBound = false, bindRequested = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder carries a reference to the service, whose get() may yield null;
        // updateControls and the checks below allow for that. After refreshing the controls, the
        // code reconciles the two playlists: a service with no list, or an empty one, receives the
        // local list, and a service already holding the same playlist has its instance adopted
        // locally and by the adapter, so both sides share one object and one current index.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                // Reconnecting while this playlist is paused restarts the blink that the Paused
                // broadcast would otherwise have started.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A track index from the launch intent is played once and then cleared; otherwise
                // a pending autoplay starts track 0. Both are cleared so a later reconnect does
                // not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow getShuffleMode and getRepeatMode, which read the saved preferences
            // first, so they show the stored choice rather than the service's.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Each connection selects the shared cache file and then merges this activity's own cache
        // file, in that order.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio603957_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackTask = null;
        }
    };

    /**
     * Each run flips the current-time view. blinkVisible starts false, so the first run hides the
     * view and the next one shows it again; the timer is started on pause and stopped by
     * stopBlinking and onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;
    private int backgroundColor;
    /**
     * Created with the no-argument constructor on the thread that constructs the activity, so work
     * posted to it runs on the UI thread; lookup callbacks use it to touch dialogs.
     */
    private final Handler handler = new android.os.Handler();
    private TrackInfoLoader playbackTask;

    // ------------------------------------------------------------------
    // Timers
    // ------------------------------------------------------------------
    private Runnable progressRunnable = new Runnable() {
        // Reads the service position once and reposts itself every 1000 ms only while the service
        // reports playing, so the loop ends by itself when playback pauses or stops. A position of
        // -1 shows 0:00; the loop is started from updateControls.
        @Override
        public void run() {
            Audio603957 activity = Audio603957.this;
            if (activity.audioService == null) {
                return;
            }
            if (activity.seekBar == null) {
                return;
            }
            final int position = activity.audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (activity.audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Must equal the literal key read in getSavedShuffleMode, or setShuffleMode would write a
     * value that is never read back.
     */
    private static final String SHUFFLE_KEY = "PLAYLIST_MODE";
    /**
     * Must equal the literal key read in getSavedRepeatMode for the same reason.
     */
    private static final String REPEAT_KEY = "REPEAT_MODE";
    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read in onCreate; each
     * pair must keep the same string on both sides.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String BAD_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_POS_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Launch-intent extras: AutoPlayTrack holds a playlist index to start, with -1 meaning none,
     * and is read only when the activity is not being recreated.
     */
    private static final String INTENT_EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * These codes name the sound type being set and are also passed as request codes to
     * requestPermissions, which is how onRequestPermissionsResult knows whether to set a ringtone,
     * notification sound or alarm sound.
     */
    private static final int PERMISSION_SET_RINGTONE = 1, PERMISSION_SET_NOTIFICATION_SOUND = 2,
            PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Remembers which sound type and track are waiting while a dialog, the system write-settings
     * screen or the permission prompt is open; every path that ends the request sets both back to
     * -1.
     */
    private int pendingPermissionType = -1, pendingPermissionTrack = -1;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Display rotation recorded in onCreate, -1 when no display was available.
     */
    private int rotation = -1;

    private int autoPlayTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so quick mode changes replace the visible text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * These starting values are replaced by applyThemeColors; accentColor colours the main
     * controls and the active shuffle and repeat icons, secondaryColor the inactive ones.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * True only when the service, the local playlist and the service's playlist all exist and
     * isSamePlaylist matches them. Most UI updates and the seek and previous/next paths depend on
     * this gate.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) ? true : false);
    }

    @Override
    protected final void applyColors(int menuBorderColor, int toolbarColor) {
        if (menuBorderColor != -1) {
            backgroundColor = menuBorderColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    /**
     * With -1, the accent comes from the toolbar theme's text colour; if that theme attribute is
     * missing, accentColor keeps its previous value. secondaryColor starts as the accent and is
     * derived from it through the theme when possible, and is then used for the shuffle and repeat
     * indicators while every other control gets the accent.
     */
    private void applyThemeColors(int buttonColor) {
        if (buttonColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                buttonColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                accentColor = buttonColor;
            }
        } else {
            accentColor = buttonColor;
        }
        secondaryColor = accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme),
                    accentColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * seekBar is looked up on each call because onStop clears it. When the service is not playing
     * this playlist, everything is reset and disabled and the title shows the no_track
     * placeholder. Otherwise, once the service is prepared, the seek bar maximum, position, total
     * time and title come from the service, polling starts if it is playing, and a fresh seek
     * listener is installed.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // A null trackTitleView means the title was never shown or playTrack just cleared it,
            // so the service text replaces it. Otherwise the title is replaced only while empty or
            // showing the placeholder, so text already set from a broadcast, such as an error
            // message, is kept.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            } else if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            final int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            final int total = audioService.getDuration();
            setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
            if (audioService.isPlaying()) {
                // Starts the one-second polling; progressRunnable keeps it going only while
                // playback continues.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // setOnSeekBarChangeListener replaces the previous listener, so repeated calls leave a
        // single one. Only user drags act: the service seeks only when it is playing this
        // playlist, but the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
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
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Like the other two text setters, this finds its view only once and ignores the call when the
     * view is not in the layout.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view check, so the title is remembered and saved even when
     * the view is missing.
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
     * The pause button is shown only when playback is both requested and on this playlist, so
     * exactly one of play and pause is visible; for example playing=true while the service plays
     * another list still shows play.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playingCurrent = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playingCurrent ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playingCurrent ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
     * PlaylistManagerReceiver expand the list from resources. onCreate passes 0 when track-info
     * state was saved and 86400000 milliseconds (one day) otherwise, and onRestart always passes
     * one day.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603957.PlaylistManager.action.LOAD", null, this,
                Audio603957_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603957_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * If the menu already exists, the refresh item's action view is expanded now and the flag
     * stays false; if not, the flag asks onCreateOptionsMenu to start the indicator once it finds
     * the item.
     */
    private void startRefreshProgress() {
        boolean doSync = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            doSync = false;
        }
        startProgressWhenReady = doSync;
    }

    /**
     * Also clears the pending flag so a later onCreateOptionsMenu does not restart the indicator.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The task and item are dropped at once so a cancel finds nothing to stop, and the dialog work
     * is posted to the UI handler so callers on any thread can use it. The progress dialog is
     * removed first, then the fields are built and the details dialog shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    {
                        String status;
                        Audio603957 activity = Audio603957.this;
                        // Metadata is used only when it is non-null and not the same object as
                        // TrackInfo2.empty(); the comparison is by reference. With a song title,
                        // the dialog title becomes the item title, two line separators and the
                        // song title, for example an item "Radio" playing "Song" gives "Radio", a
                        // blank line, then "Song".
                        if (metadata != null && metadata != TrackInfo2.empty()) {
                            String newLine = System.getProperty("line.separator");
                            activity.trackInfoTitle = metadata.getSongTitle().length() > 0
                                    ? item.title + newLine + newLine + metadata.getSongTitle()
                                    : item.title;
                            // The stream status section is built from five lines: online or
                            // offline depending on whether status is non-zero, current and unique
                            // listeners, peak listeners, maximum listeners and bitrate.
                            status = getString(
                                    (metadata.status != 0) ? R.string.metadata_status_online
                                            : R.string.metadata_status_offline)
                                    + newLine
                                    + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                            metadata.uniqueListeners)
                                    + newLine
                                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                                    + getString(R.string.metadata_bitrate, metadata.bitrate);
                        } else {
                            activity.trackInfoTitle = item.title;
                            status = "";
                        }
                        activity.trackInfoShoutcast = status;
                        // Artist, album and year are blanked, so onPrepareDialog hides those rows
                        // for both live streams and files shown through this method.
                        activity.trackInfoArtist = "";
                        activity.trackInfoAlbum = "";
                        activity.trackInfoYear = "";
                        activity.trackInfoDescription = item.description;
                    }
                    // A new dialog starts scrolled to the top, and showDialog runs
                    // onPrepareDialog, which copies the fields just set.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, so the listener tells them apart by the button
        // value passed to onClick.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A null uri gives false, so onPrepareDialog shows empty metadata for a live stream without a
     * uri instead of starting a lookup.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
    }

    /**
     * On return from the write-settings screen, a granted permission moves a pending request on to
     * the storage-permission step; a refusal drops the pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Setting a system sound is refused with a toast unless external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent. The result hides the ringtone menu entry and blocks setting a ringtone, but not
     * notification or alarm sounds.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Before API 23 there is no runtime write-settings check, so true is returned and the request
     * goes straight to the storage step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The pending type and track are stored before the dialog appears. OK opens the system
     * write-settings screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult
     * continues from there; Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int permType, int trackIndex) {
        pendingPermissionType = permType;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
    
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = pendingPermissionTrack = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * With storage permission already granted, the pending request is carried out at once and
     * cleared. Otherwise the system prompt is shown, after an explanation dialog when
     * shouldShowRequestPermissionRationale asks for one, and the permission type itself is the
     * request code that onRequestPermissionsResult uses to finish the job.
     */
    private void requestStoragePermission(int permType, int trackIndex) {
        pendingPermissionType = permType;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio603957.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionType);
                                    break;
    
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = pendingPermissionTrack = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingPermissionType);
            }
        } else {
            // Maps each permission type to the RingtoneManager type that SetRingtoneService
            // receives; an unknown type does nothing, and the pending state is cleared afterwards
            // in either case.
            switch (pendingPermissionType) {
            case PERMISSION_SET_RINGTONE:
                startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_SET_NOTIFICATION_SOUND:
                startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_SET_ALARM_SOUND:
                startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            pendingPermissionType = pendingPermissionTrack = -1;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ------------------------------------------------------------------
    // onClick handlers
    // ------------------------------------------------------------------
    @Override
    public void onClick(View view) {
        // Each control starts the matching action on AudioService through startService; play,
        // pause and stop need a bound service, while previous and next also work without one.
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The service gets this playlist before the play intent, so the index sent,
                    // the local current index or 0 without a playlist, refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getString(R.string.Audio603957_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603957");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // When the service is playing this list it moves the track itself; otherwise only
                // the local cursor moves and the rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
    
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
    
            case R.id.indicator_shuffle:
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other mode
                // becomes SEQUENTIAL, with a toast naming the new state.
                ShuffleMode newShuffleMode = getShuffleMode();
    
                if (ShuffleMode.SEQUENTIAL == newShuffleMode) {
                    newShuffleMode = ShuffleMode.SHUFFLE;
                    setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    newShuffleMode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;
    
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, saving each step and showing
                // a toast.
                RepeatMode newRepeatMode = getRepeatMode();
    
                switch (newRepeatMode) {
                case OFF:
                    newRepeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode,
                            getString(R.string.repeating_current_song));
                    break;
    
                case ONE_TRACK:
                    newRepeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode,
                            getString(R.string.repeating_all_songs));
                    break;
    
                case ALL_TRACKS:
                    newRepeatMode = RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                    break;
    
                default:
                    ;
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * The group id selects the action, and each menu item's id carries the playlist index set in
     * onCreateItemContextMenu. The group values must stay distinct.
     */
    private static final int CM_TRACK_INFO_GROUP = 6;
    private static final int CM_SET_RINGTONE_GROUP = 1;
    private static final int CM_SET_NOTIFICATION_SOUND_GROUP = 2;
    private static final int CM_SET_ALARM_SOUND_GROUP = 3;
    private static final int CM_SHARE_TRACK_GROUP = 4;
    private static final int CM_CACHE_PLAY_GROUP = 11;
    private static final int CM_CACHE_DISABLED_GROUP = 12;
    private static final int CM_CACHE_CANCEL_GROUP = 13;
    private static final int CM_CACHE_PLAY_NOW_GROUP = 14;
    private static final int CM_CACHE_WONT_DELETE_GROUP = 15;
    private static final int CM_CACHE_PAUSE_GROUP = 16;
    private static final int CM_CACHE_STOP_GROUP = 17;
    private static final int CM_CACHE_RESET_GROUP = 18;
    private static final int CM_CACHE_DELETE_GROUP = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        // The play request is wrapped in a PendingIntent that the cache service fires after
        // downloading, carrying the index, playlist id, manager action prefix, title and a second
        // PendingIntent that reloads the playlist file. Each PendingIntent gets a fresh request
        // code from IdGenerator, because PendingIntents that differ only in extras and share a
        // request code are matched to the existing one.
        case CM_CACHE_PLAY_GROUP:
            if (playlist != null) {
                AudioItem cacheItem = playlist.getItem(index);
                if (cacheItem != null) {
                    if (cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String itemTitle = cacheItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio603957_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Audio603957_PlaylistManager.createLoadIntent(this,
                                "Audio603957_playlist.json");
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; without one, the same
                            // download is requested through a DOWNLOAD intent with autoplay on and
                            // the PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI",
                                        cacheItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getString(R.string.Audio603957_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603957");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

        // Starts a download without autoplay, through the bound service or a DOWNLOAD intent with
        // autoplay off. Items that are not cacheable or are live streams are skipped.
        case CM_CACHE_DISABLED_GROUP:
            if (playlist != null) {
                AudioItem cacheItem = playlist.getItem(index);
                if (cacheItem != null) {
                    if (cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(cacheItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", cacheItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;

        // Resets the stored position of the item to zero. If it is the current item of the list
        // the service is playing, the service also seeks to zero; rows are redrawn only when
        // something was reset.
        case CM_CACHE_RESET_GROUP:
            if (audioService != null && playlist != null) {
                boolean itemInCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index));
                boolean postProgress = false;
                if (itemInCurrentPlaylist) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(index), 0);
                    }
                    postProgress = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(index), 0);
                        postProgress = true;
                    }
                }
                if (postProgress) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case CM_CACHE_CANCEL_GROUP:
            if (playlist != null && audioCacheService != null) {
                AudioItem cacheItem = playlist.getItem(index);
                if (cacheItem != null) {
                    audioCacheService.cancelDownload(cacheItem.uri);
                }
            }
            break;

        // Both groups simply play the item and log a Play event.
        case CM_CACHE_PLAY_NOW_GROUP:
        case CM_CACHE_WONT_DELETE_GROUP:
            playTrack(index);
            getAnalyticsEvent();
            getString(R.string.Audio603957_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603957");
            break;

        // Pause and stop act only when the item is the current one of the list the service is
        // playing; any other row is ignored.
        case CM_CACHE_PAUSE_GROUP:
            if (audioService != null && playlist != null) {
                boolean itemInCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index));
                if (itemInCurrentPlaylist) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case CM_CACHE_STOP_GROUP:
            if (audioService != null && playlist != null) {
                boolean itemInCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index));
                if (itemInCurrentPlaylist) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case CM_CACHE_DELETE_GROUP:
            if (playlist != null) {
                AudioItem cacheItem = playlist.getItem(index);
                if (cacheItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCacheEntry(cacheItem.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", cacheItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
            break;

        // Only stores the item and shows the progress dialog; onPrepareDialog starts the lookup
        // for it.
        case CM_TRACK_INFO_GROUP:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null) {
                    pendingTrackItem = trackItem;
                    showDialog(3);
                }
            }
            break;

        // On API 23 and later, write-settings permission is requested first and storage permission
        // afterwards; the three sound types share this flow and differ only in the permission type
        // code.
        case CM_SET_RINGTONE_GROUP:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_SET_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, index);
                }
            }
            break;

        case CM_SET_NOTIFICATION_SOUND_GROUP:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_SET_NOTIFICATION_SOUND, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, index);
                }
            }
            break;

        case CM_SET_ALARM_SOUND_GROUP:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_SET_ALARM_SOUND, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, index);
                }
            }
            break;

        // The shared text comes from formatTrackText; when that text is empty, a fallback built
        // from TrackLabels.getLabel with trackIndex is used instead. A missing item or playlist
        // shows a toast and sends nothing.
        case CM_SHARE_TRACK_GROUP:
            if (contextShareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem albumItem = playlist.getItem(index);
                    if (albumItem != null) {
                        String listeningText = formatTrackText(albumItem);
                        if (listeningText.length() == 0) {
                            listeningText = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", listeningText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * All start true and are not changed in this class; the context menu and its handlers check
     * them before adding or acting on an entry.
     */
    private boolean notificationEnabled = true, ringtoneEnabled = true, alarmEnabled = true,
            contextShareEnabled = true, shareMenuEnabled = true;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CM_TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(CM_SET_RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CM_SET_NOTIFICATION_SOUND_GROUP, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CM_SET_ALARM_SOUND_GROUP, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (contextShareEnabled) {
                    menu.add(CM_SHARE_TRACK_GROUP, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEvent();
            getString(R.string.Audio603957_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603957");
        }
    }

    /**
     * The local current index moves even when nothing else happens. Playback starts only when the
     * adapter has an item at the index and a service object exists; the service receives this list
     * first so the index refers to it. Clearing trackTitleView makes the next updateControls
     * rewrite the title, and when the service is not bound the play intent is also used to bind,
     * so onServiceConnected refreshes the controls.
     */
    private void playTrack(int index) {
        Playlist list = playlist;
        if (list != null) {
            list.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(index) : null;
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(list);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Track info dialog
    // ------------------------------------------------------------------
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
        case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the details dialog by OK or by cancel clears the flag,
                                // so it is not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            break;

        case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Audio603957.this.removeDialog(3);
                        }
                    }
                });
                d = progressDialog;
            break;

        default:
            d = super.onCreateDialog(id);
            break;
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        // Each section's heading, separator line and text are shown together when its text is
        // non-empty and hidden together otherwise. An empty title falls back to the
        // track_has_no_title string.
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once could be clamped to the old content height. It is
                        // restored only when a description is present.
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
            break;

        case 3:
            // Picks the lookup by item type: live streams use StreamInfoTask unless isNewBadHtml
            // rejects the uri, assets use AssetInfoTask on a descriptor opened from the app
            // assets, and other items use FileInfoTask on the uri. A missing item posts a failure
            // toast.
            final AudioItem gettingInfoItem = pendingTrackItem;
            if (gettingInfoItem != null) {
                if (gettingInfoItem.type.isLiveStream()) {
                    if (isNewBadHtml(gettingInfoItem.uri)) {
                        pendingTrackItem = gettingInfoItem;
                        StreamInfoTask.ResultListener receiver = new Audio603957StreamInfoListener(this, gettingInfoItem);
                        trackInfoTask = new StreamInfoTask(receiver);
                        trackInfoTask.execute(gettingInfoItem.uri);
                    } else {
                        showTrackInfo(gettingInfoItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = gettingInfoItem;
                    TrackInfoListener receiver = new Audio603957FileTrackInfoListener(this, gettingInfoItem);
                    if (gettingInfoItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
                        trackInfoTask = assetInfoTask;
                        AssetFileDescriptor fd;
                        try {
                            // Asset paths are relative to the playlist folder when it is set; for
                            // example folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            String path = gettingInfoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            fd = getAssets().openFd(path);
                            assetInfoTask.execute(fd);
                        } catch (IOException err) {
                            err.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio603957FallbackTrackInfoRunnable(this, gettingInfoItem));
                            }
                        }
                    } else {
                        trackInfoTask = new FileInfoTask(receiver);
                        trackInfoTask.execute(gettingInfoItem.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio603957TrackInfoFailureToast(this));
                }
            }
            break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio603957_activity_title);
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared on the inflated layout's root instead of overwriting it.
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // trackInfoSaved is true when the details dialog was showing or a lookup item was saved;
        // it picks a maximum age of 0 instead of one day for the playlist file.
        boolean trackInfoSaved = false;
        if (savedInstanceState != null) {
            trackInfoSaved = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoSaved;
            lastBadHtml = savedInstanceState.getString(BAD_HTML_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null) {
                trackInfoSaved = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POS_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // start the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(INTENT_EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded from its file and arrives by
        // broadcast, while any other list is built here from the resource arrays and shown at
        // once. When the manager is busy, its result will arrive by broadcast; the expandable flag
        // is recomputed only on a fresh start because saved state already holds it.
        if (!Audio603957_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio603957_track_types, R.array.Audio603957_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFile(trackInfoSaved ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio603957/playlist_65";
                expander = expander.addTracks(this, R.array.Audio603957_track_files,
                        R.array.Audio603957_track_titles, R.array.Audio603957_track_descriptions,
                        R.array.Audio603957_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio603957_track_types,
                        R.array.Audio603957_track_files);
            }
            if (Audio603957_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Starts with theme-derived colours; applyColors can later replace them.
        applyThemeColors(-1);
    }

    /**
     * The adapter is created once and later only given the new playlist, then the saved scroll
     * position is restored. With a service present, autoplay starts only when the service is
     * stopped, or paused on a different list, so it never interrupts audio already playing. A
     * requested track index is consumed either way, while the pending flag is cleared only when it
     * was handled; without a service, autoplay waits for onServiceConnected.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio603957));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisOne = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisOne)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisOne = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisOne)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        outState.putString(BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_POS_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final boolean checkAccess() {
        boolean valid = adGate.isAllowed(this, "none");
        return valid;
    }

    private static AccessPolicy adGate = new AccessPolicy();

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    private static boolean initialized = true;

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603957_activity_title);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio603957_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Without a title the uri alone is used. With a title, the present parts of album, artist and
     * year follow in parentheses, comma-separated, and a remote item's uri is appended after a
     * space. For example title "Song", album "A" and year "1999" with no artist gives "Song (A,
     * 1999)". The result is wrapped in the listening_to string, with an empty track text for a
     * null item.
     */
    private String formatTrackText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            } else {
                trackText = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum, haveArtist, haveYear;
                haveAlbum = (album != null && album.length() > 0);
                haveArtist = (artist != null && artist.length() > 0);
                haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    trackText += " (";
                    if (haveAlbum) {
                        trackText += album;
                        if (haveArtist) {
                            trackText += ", " + artist;
                        }
                        if (haveYear) {
                            trackText += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            trackText += artist;
                            if (haveYear) {
                                trackText += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                trackText += year;
                            }
                        }
                    }
                    trackText += ")";
                }
                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev528355.app507036.Audio603957.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603957.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603957.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio603957_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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
        if (audioServiceReceiver != null) {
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getAnalyticsEvent();
            getString(R.string.Audio603957_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio603957");
            handled = true;
            break;

        case R.id.share:
            // A prepared service supplies the now-playing text, unless it is the placeholder, plus
            // the uri of a remote current item. Without one, the local current item is formatted
            // instead, and an empty result falls back to the TrackLabels text.
            String trackText = "";
            if (audioService != null && audioService.isPrepared()) {
                String currentPlaying = audioService.getNowPlayingText();
                if (currentPlaying != null && currentPlaying.length() > 0
                        && !currentPlaying.equals(getString(R.string.no_track))) {
                    trackText = getString(R.string.listening_to, currentPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem trackItem = playlist.getCurrentItem();
                trackText = formatTrackText(trackItem);
            }
            if (trackText.length() == 0) {
                trackText = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", trackText);
            startActivity(intent);
            handled = true;
            break;

        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                int id = R.id.shuffle_mode_on;
                ShuffleMode mode = getShuffleMode();
                if (ShuffleMode.SEQUENTIAL == mode) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem checkItem = modeMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                }
                MenuItem checkItem = modeMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            
        case PERMISSION_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            
        case PERMISSION_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
            
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = pendingPermissionTrack = -1;
    }
    
    /**
     * Null or empty text is ignored; otherwise the single Toast is created on first use and its
     * text replaced.
     */
    private void showToast(final String text) {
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
     * The local list takes the mode and is shuffled when shuffle is turned on. The service's list
     * takes the mode too, but a second shuffle is skipped when it already has the same order as
     * the local one, which keeps a shared list from being shuffled twice. The mode is saved by
     * name so getSavedShuffleMode can read it back.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null) {
                    shouldShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(SHUFFLE_KEY, mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Colour marks the state: SHUFFLE uses the accent colour and keeps the current drawable, while
     * SEQUENTIAL or any other mode resets the drawable and uses the secondary colour.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int colorToUse;
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorToUse = secondaryColor;
                break;

            case SHUFFLE:
                colorToUse = accentColor;
                break;

            default:
                button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorToUse = secondaryColor;
                break;
            }
            button.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told through setRepeatMode while the local list's field is set directly, and
     * the mode is saved by name for getSavedRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_KEY, mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK has its own icon; OFF and ALL_TRACKS share an icon and differ by colour, the
     * accent for active modes and the secondary colour for OFF.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorToUse;
            switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                colorToUse = secondaryColor;
                break;
    
            case ONE_TRACK:
                imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorToUse = accentColor;
                break;
    
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                colorToUse = accentColor;
                break;
    
            default:
                imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                colorToUse = secondaryColor;
                break;

            }
            imageView.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for ringtones only. Each failure shows its own toast; otherwise SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id = -1;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    // Hands the newly loaded playlist to the audio service, carrying over the current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service list matches the current local list, index reconciliation is
                // skipped. When it is a different playlist altogether, the method returns without
                // handing the new list to the service, so playback of another list is left alone.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when, in the new list, it points at the item
                    // actually playing. Otherwise the playing item is looked up in the new list, first by
                    // equality and then by uri. For example, if the playing track moved from
                    // position 3 to 5 in the loaded file, the new list's current index becomes 5.
                    if (index == -1
                            || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's state, so the rows reflect what is actually
                // playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's replies. LOADED adopts the loaded list with the saved modes, syncs
         * it to the service, shows it and saves it again. NOT_LOADED expands the list from
         * resources, and EXPANDED adopts the result the way LOADED does but without saving, then
         * stops the refresh indicator. An ERROR reply with status ERROR_EXPANDING stops the
         * indicator too.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio603957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedPlaylist;
                boolean loadedSet;
                // loadedSet is computed before playlist is replaced because it compares the
                // service's list with the old local list; true means the service has no list or
                // holds the same playlist.
                loadedSet = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) ? true : false;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Audio603957_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager once its modes and
                    // service state have been applied.
                    savePlaylist();
                    if (loadedSet) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio603957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else {
                Playlist loadedPlaylist;
                boolean loadedSet;
                if ("com.mivorio.dev528355.app507036.Audio603957.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        .equals(action)) {
                    loadedSet = (audioService != null && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist))) ? true : false;
                    RepeatMode repeatMode = getRepeatMode();
                    ShuffleMode shuffleMode = getShuffleMode();
                    loadedPlaylist = Audio603957_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        setupAdapter();
                        updateShuffleIcon(getShuffleMode());
                        updateRepeatIcon(getRepeatMode());
                        if (loadedSet) {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                        }
                    }
                    stopRefreshProgress();
                } else if (!"com.mivorio.dev528355.app507036.Audio603957.PlaylistManager.broadcast.PLAYLIST_SAVED"
                        .equals(action)
                        && "com.mivorio.dev528355.app507036.Audio603957.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusText = intent
                            .getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                    if (statusText != null) {
                        // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                        switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the file
     * path comes from the cache service and is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * Reconciles cache records with the files on disk and with the current playback, on a
     * background thread. The activity field must be set before execute, and a true result makes
     * onPostExecute redraw the rows. Cancellation is checked between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio603957 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean enabledAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int i, size = activity.playlist.size();
                    for (i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playing = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded keeps the mark only while caching is
                                // enabled and its file exists; otherwise the mark is cleared.
                                if (cached.downloaded) {
                                    if (!(cachingEnabled && activity.cachedFileExists(cached.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cached.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // Queued items start downloading only when auto-download is
                                // enabled and the item is cacheable and not a live stream. Rows
                                // still marked PLAYING or STREAMING that are not the item being
                                // played on this list become STOPPED.
                                if (enabledAutoDownload && cached.state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (cached.state == CacheItem.CacheState.PLAYING
                                        || cached.state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !playing) {
                                        activity.audioCacheService
                                                .setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The item the service is playing on this list gets STREAMING or
                            // PLAYING according to the service's mode, or PAUSED when paused.
                            if (playingThisPlaylist) {
                                if (playing) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.PLAYING);
                                        }
                                        result = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded marks are reconciled. For
                    // example, a record marked downloaded whose file is gone loses the mark, while
                    // a DOWNLOADED record whose file exists gains it, and either change counts as
                    // a result.
                    int i, size = activity.playlist.size();
                    for (i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(uri);
                                if (cached.downloaded) {
                                    if (cachingEnabled && activity.cachedFileExists(cached.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cached.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            if (!isCancelled() && b && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called by the track-info callbacks (Audio603957FileTrackInfoListener,
     * Audio603957FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
     * dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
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
