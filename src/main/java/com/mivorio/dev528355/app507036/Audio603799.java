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
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks, so the
 * adapter created in refreshList reports row taps to onItemClick and builds row menus through
 * onCreateItemContextMenu.
 */
public class Audio603799 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Shared by all instances of this activity; checkAccess asks it whether this screen may open,
     * passing the fixed key "none".
     */
    private static AccessPolicy adHelper = new AccessPolicy();
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * onSaveInstanceState and compared with the no_track string to decide whether a stopped player
     * may blank or replace the title.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    /**
     * Hold the sound type (1 ringtone, 2 notification, 3 alarm) and row of a set-as-sound request
     * while a permission dialog or the system settings screen is open; -1 in either means nothing
     * is pending, and every exit path resets both together.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Background color last applied to the controls bar by applyColors.
     */
    private int controlsBackgroundColor;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new shuffle or repeat message replaces the text
     * of the toast on screen instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Tints for the control icons and time texts, overwritten by applyIconColors; the shuffle and
     * repeat updaters use the primary color for an active mode and the secondary color for an
     * inactive one.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; binding is
     * asynchronous, so nearly every path that uses it tests it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound is set only by onServiceConnected; serviceBinding marks a bind request in
     * flight so onStart and playTrack do not issue a second bind before the connection arrives.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches read when the row context menu is built and again when an entry is handled;
     * all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareActionShown = true;
    /**
     * Row index handed to TrackLabels.getLabel to build share text when nothing else is available;
     * starts at -1.
     */
    int selectedIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both describe the same list, after which changes to its index or modes reach the
     * service directly.
     */
    private Playlist playlist;
    /**
     * Both receivers are registered in onStart only when null and unregistered and set back to
     * null in onStop, so each start registers exactly one instance.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Visibility the next blink tick will apply to the current-time view; it flips on every tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Each tick toggles the current-time view so a paused track's position blinks. It is started
     * when the service reports Paused for this playlist and stopped by resetTimeBlink, which also
     * forces the view back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Built during construction on the main thread, so runnables posted from track-info callbacks
     * run their dialog and UI work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * True when Playlist.isExpandable reports that the resource-defined tracks need expanding;
     * such playlists go through Audio603799_PlaylistManager for loading, expanding and saving, and
     * get a refresh action.
     */
    private boolean playlistExpandable;
    /**
     * Set to play track 0 once a service and playlist are both available; onCreate sets it false,
     * and both onServiceConnected and refreshList clear it after one use.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes precedence
     * over autoPlayFirst and is reset to -1 once used, so a later reconnect does not start the
     * track again.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * The toolbar refresh item, available only after onCreateOptionsMenu has run with
     * needRefreshAction set; null otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * replays it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Expanding the refresh item's action view shows the progress indicator; if the menu has not
     * been built yet the request is parked in startProgressWhenReady for onCreateOptionsMenu to
     * carry out.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the parked request in every case, so a menu built later will not start progress for
     * an expansion that has already finished or failed.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Connection to AudioService used by onStart and playTrack; on connect it reconciles the
     * activity's and the service's playlists and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the binder's serviceReference; the steps below
            // still test audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Brings the seek bar, times, title and play/pause buttons in line with the service
            // before any playlist handover.
            updateControls();

            // A service already paused on this playlist resumes the blinking time display that the
            // Paused broadcast would otherwise start.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Decides which side's playlist wins: the service's copy when it holds the same
            // non-empty list, otherwise the activity's.
            if ((playlist != null) && (audioService != null)) {
                // Try and find the playlist for the current service:
                Playlist srvPl = audioService.getPlaylist();
                if ((srvPl != null) && (srvPl.size() != 0)) {
                    // Adopting the service's instance makes both refer to one object, so the
                    // current index and play state shown in the rows are the service's own; the
                    // adapter is pointed at it too.
                    if (playlist.isSamePlaylist(srvPl)) {
                        playlist = srvPl;
                        // Retry count and auto-resume are reset on every handover so the service
                        // starts fresh with the list it has just been given or matched.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(srvPl);
                        }
                    }
                } else {
                    // Pass the activity list to the service
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play runs here only once both the service and the playlist exist;
                // refreshList performs the same step when the playlist arrives after the
                // connection.
                if (autoPlayTrack >= 0) {
                    // Start playing the track with this index
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Icons are refreshed last because getShuffleMode and getRepeatMode can fall back to
            // the service's modes now that it is bound.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Bound in onStart to keep per-track cache records; CacheSyncTask and the cache context-menu
     * entries use it, and several entries fall back to starting the service with an intent when it
     * is null.
     */
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart, so a bind that fails stays false and onStop
     * will not try to unbind.
     */
    private boolean cacheServiceBound;
    private TrackInfoLoader cacheListener;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Marks the binding live, then points the cache service at its working file before
            // merging this activity's cache file into it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            cacheService.selectFile("audio_cache.dat");

            // Must follow selectFile, since the merge acts on whichever file is selected.
            cacheService.mergeCache("Audio603799_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;

            // The listener is dropped along with the connection.
            cacheListener = null;
        }

    };

    /**
     * Builds share text for a track. The first flag tests artist and the second album. Example:
     * title "Song", artist "A", album "B", no year gives "Song (A, B)"; title "Song" with only
     * year "1999" gives "Song (1999)"; a title with no extra fields stays "Song". Remote items get
     * a space and their uri appended. With no title, the uri alone is used when non-empty. The
     * text is finally formatted into R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String mark_nowPlaying = item.title;

            if ((mark_nowPlaying != null) && (mark_nowPlaying.length() > 0)) {
                String artist_nowPlaying = item.artist;
                String album_nowPlaying = item.album;
                String year_nowPlaying = item.year;
                // A field counts as present only when non-null and non-empty, so empty strings
                // from the item are treated the same as missing ones.
                boolean hasAlbum_nowPlaying = (artist_nowPlaying != null) && (artist_nowPlaying.length() > 0);
                boolean hasArtist_nowPlaying = (album_nowPlaying != null) && (album_nowPlaying.length() > 0);
                boolean hasYear_nowPlaying = (year_nowPlaying != null) && (year_nowPlaying.length() > 0);

                if (hasAlbum_nowPlaying || hasArtist_nowPlaying || hasYear_nowPlaying) {
                    nowPlaying = mark_nowPlaying + " (";

                    if (hasAlbum_nowPlaying) {
                        nowPlaying += artist_nowPlaying;

                        if (hasArtist_nowPlaying) {
                            nowPlaying += ", " + album_nowPlaying;
                        }

                        if (hasYear_nowPlaying) {
                            nowPlaying += ", " + year_nowPlaying;
                        }
                    } else if (hasArtist_nowPlaying) {
                        nowPlaying += album_nowPlaying;

                        if (hasYear_nowPlaying) {
                            nowPlaying += ", " + year_nowPlaying;
                        }
                    } else if (hasYear_nowPlaying) {
                        nowPlaying += year_nowPlaying;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = mark_nowPlaying;
                }

                // For remote items the uri follows the title part, for example "Song (A) "
                // followed by the uri.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            } else {
                String source_nowPlaying = item.uri;

                if ((source_nowPlaying != null) && (source_nowPlaying.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService;
     * neither currently changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do right now
            } else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do right now
            }
        }

    }

    /**
     * Mirrors AudioService broadcasts on the controls: state changes, position ticks, now-playing
     * text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so playback started elsewhere does
            // not move this screen's seek bar or title.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                // The extra must be an exact PlaybackState constant name; Enum.valueOf throws for
                // an unknown name or a null string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateString);

                switch (state) {
                // A track is loading: show its title, show the pause button, stop any blinking and
                // rewind the bar and current time to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // updateControls reads duration and position from the service, sets the title if
                // needed and starts progressUpdater.
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    resetTimeBlink();
                    break;

                // Paused keeps the position on screen but makes it blink until play, stop or a new
                // track calls resetTimeBlink.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                case Stopped:
                    // onStop drops the cached seek bar, so it is looked up again before being
                    // reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    resetTimeBlink();

                    // After a stop the title is blanked unless it already shows the no_track text,
                    // which stays visible.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Rows show per-track playback state, so the whole list is redrawn after every
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                // The same value drives the bar and the current-time label; without a seek bar the
                // tick is dropped entirely.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                // Empty text maps to no_track. Non-empty text that arrives while the service is
                // stopped blanks the title instead, unless the title already reads no_track,
                // matching the Stopped case above.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do right now
            } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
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

    /**
     * Handles the playlist manager's replies to loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio603799.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, against the old list: the
                // service is given the new list only if it had none or was holding this same
                // playlist, so another screen's playback is left alone.
                boolean syncToService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // The current shuffle and repeat modes are read before the swap and copied onto
                // the loaded list, so loading never overrides the user's chosen modes.
                Playlist.RepeatMode rpt = getRepeatMode();
                Playlist.ShuffleMode smf = getShuffleMode();

                // The manager publishes its result through a static holder rather than the
                // broadcast's extras; a null result leaves everything as it was.
                Playlist newPlaylist = Audio603799_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rpt;
                    playlist.shuffleMode = smf;

                    // Runs before the rows are rebuilt so the new list already carries the
                    // service's current index and player state when the adapter draws it.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded list is written back through the manager, which also stores
                    // it as the manager's current playlist.
                    savePlaylist();

                    if (syncToService) {
                        // Pass the activity list to the service
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    // As in onServiceConnected, a paused service on this list restarts the
                    // blinking time display.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio603799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the tracks are rebuilt from the resource arrays;
                // that reply arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app507036.Audio603799.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover rule as PLAYLIST_LOADED, but the manager saves after expanding
                // itself, so no savePlaylist call is made here.
                boolean syncToService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode rpt = getRepeatMode();
                Playlist.ShuffleMode smf = getShuffleMode();

                Playlist newPlaylist = Audio603799_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rpt;
                    playlist.shuffleMode = smf;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncToService) {
                        // Pass the activity list to the service
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner is stopped whether or not the manager produced a playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev528355.app507036.Audio603799.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev528355.app507036.Audio603799.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be an exact PlaylistStatus name for valueOf; only
                // ERROR_EXPANDING has an effect, stopping the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pls = PlaylistStatus.valueOf(status);
                    switch (pls) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }

            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist srvPl = audioService.getPlaylist();
            if (srvPl != null) {
                // Static sync step on Playlist, run before the comparison below.
                Playlist.sync();
                if (!srvPl.matches(playlist)) {
                    // Lists that neither match nor describe the same playlist are not handed to
                    // the service at all.
                    if (!srvPl.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // First choice is the service's current index, but only while that index still
                    // points, in the new list, at the item the service is actually playing.
                    int defaultTrack = srvPl.getCurrentIndex();
                    if ((defaultTrack == -1) || !AudioItem.areSame(newPlaylist.getItem(defaultTrack), audioService.getCurrentItem())) {
                        AudioItem currTrack = audioService.getCurrentItem();
                        if (currTrack != null) {
                            defaultTrack = newPlaylist.indexOf(currTrack);
                            if (defaultTrack == -1) {
                                defaultTrack = newPlaylist.indexOfUri(currTrack.uri);
                            }
                        } else {
                            defaultTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(defaultTrack)) {
                        newPlaylist.setCurrentIndex(defaultTrack);
                    }
                }
                // Whenever the service has a list, its playback state is copied so rows can show
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the lists match, when the index was reconciled, or when the service had
            // no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean checkAccess() {
        // Passes this activity and the fixed key "none" to the shared AccessPolicy.
        return adHelper.isAllowed(this, "none");
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "audio_event".
     */
    private static String eventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Reconciles the cache service's records for every track with the files on disk and with what
     * AudioService is doing, off the main thread. The activity field must be assigned before
     * execute, since doInBackground dereferences it throughout.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio603799 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Becomes true only when a record changes, so onPostExecute redraws the list only when
            // needed.
            boolean listModified = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // With cache checking off, every found test below is false, so downloaded flags
                // are cleared and DOWNLOADED states fall back to NONE.
                boolean checkCache = CacheSettings.isCacheEnabled();
                boolean cleanUpCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current track, so no row here counts as current.
                    AudioItem currTrack = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked on each pass so onStop's cancel ends the walk early.
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String fileUri = track.uri;
                            boolean isCurrent = track.isSameAs(currTrack);
                            if (activity.cacheService.isTracked(fileUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fileUri);
                                // A record marked downloaded whose file has gone is marked not
                                // downloaded.
                                if (cacheItem.downloaded) {
                                    boolean found = checkCache && activity.cacheFileExists(cacheItem.fileName);
                                    if (!found) {
                                        activity.cacheService.setDownloaded(fileUri, false);
                                        listModified = true;
                                    }
                                } else {
                                    // A record whose state says DOWNLOADED but whose flag does not
                                    // is repaired from the disk: flagged downloaded if the file
                                    // exists, reset to NONE if not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean found = checkCache && activity.cacheFileExists(cacheItem.fileName);
                                        if (found) {
                                            activity.cacheService.setDownloaded(fileUri, true);
                                        } else {
                                            activity.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                        }
                                        listModified = true;
                                    }
                                }
                                // The state is read from the record fetched before the repairs
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued tracks that can be cached start
                                // downloading; live streams never do.
                                if (cleanUpCache && (state == CacheItem.CacheState.QUEUED)) {
                                    if (track.isCacheable()) {
                                        if (!track.type.isLiveStream()) {
                                            activity.cacheService.startDownload(track.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!same || !isCurrent) {
                                        activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                        listModified = true;
                                    }
                                }
                            }
                            // The current track's record is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; other service states
                            // leave it alone.
                            if (same && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                                    }
                                    listModified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                                    listModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; continue skips rows whose
                    // record was already consistent, so listModified counts real changes only.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String fileUri = track.uri;
                            if (activity.cacheService.isTracked(fileUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fileUri);
                                if (cacheItem.downloaded) {
                                    boolean found = checkCache && activity.cacheFileExists(cacheItem.fileName);
                                    if (!found) {
                                        activity.cacheService.setDownloaded(fileUri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean found = checkCache && activity.cacheFileExists(cacheItem.fileName);
                                        if (found) {
                                            activity.cacheService.setDownloaded(fileUri, true);
                                        } else {
                                            activity.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                listModified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // Nothing is done when the cache service is not bound.
                AudioCacheService service = activity.cacheService;
            }
            return listModified;
        }

        @Override
        protected void onPostExecute(Boolean listModified) {
            // A cancelled task leaves the list as it is.
            if (!isCancelled()) {
                if (listModified && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * False without a bound cache service or for a null or empty name; otherwise the service maps
     * the name to a path and the file's existence decides.
     */
    private boolean cacheFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True only when the service is bound, this activity has a playlist, and the service holds the
     * same playlist; used to gate controls and broadcasts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Second step of setting a sound, after write-settings access. The request code given to
     * requestPermissions is the sound type itself (1, 2 or 3), which onRequestPermissionsResult
     * maps back to the RingtoneManager type. Storage permission already granted means the sound is
     * set at once and the pending request is cleared.
     */
    private void requestRingtonePermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms first; OK asks
            // for the permission, while Cancel, any other button or dismissing the dialog drop the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio603799.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No rationale needed, so the system permission prompt is shown directly and
                // onRequestPermissionsResult continues the work.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            // Maps the menu's type code to the RingtoneManager type: 1 ringtone, 2 notification, 3
            // alarm; other codes do nothing.
            switch (ringtoneType) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of setting a sound when the app cannot yet write system settings: after
     * confirmation it opens the system's manage-write-settings screen for this package with
     * request code 50, and onActivityResult picks up the pending request. Declining or cancelling
     * clears it.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent permitIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    permitIntent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                    startActivityForResult(permitIntent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Before Android M write access is granted at install time, so the check only applies from API
     * 23 on.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the services and playlist manager are registered through this
        // manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603799_activity_title);

        // The controls bar is a ViewStub filled with the music_controls layout; with NO_ID as
        // inflated id, the inflated view keeps the id from its own layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View controlsView = musicControlsStub.inflate();
            if (controlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached, then all wired to onClick; any missing
        // from the layout are skipped.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Assumed present in the layout; the next call dereferences it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track-info lookup was in progress before recreation; it keeps the
        // saved playlist from being reused by age.
        boolean gettingInfo = false;

        // Restores what onSaveInstanceState wrote; the key strings here must match those used
        // there exactly.
        if (savedInstanceState != null) {
            // Restore dialog display:
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            // Title text shown before recreation is put back at once, before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore refresh action display/status
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is honored only on a fresh launch; after recreation the intent is
        // unchanged, and reading it again would restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // The manager may already be loading or expanding from an earlier instance; in that case
        // its broadcast will deliver the playlist and no new request is started.
        if (!Audio603799_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603799_track_types, R.array.Audio603799_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist is reused when younger than 86400000 ms (24 hours); while a
                // track-info dialog is shown or being fetched the age limit passed is 0 instead.
                long maxAgeMillis = !showingTrackInfo && !gettingInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built directly from the four resource arrays, with
                // the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Audio603799/playlist_4";
                pe = pe.addTracks(this, R.array.Audio603799_track_files, R.array.Audio603799_track_titles, R.array.Audio603799_track_descriptions, R.array.Audio603799_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClass = getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        } else {
            // The expandable flag is recomputed only on a fresh start; after recreation it was
            // restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio603799_track_types, R.array.Audio603799_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows refresh progress; a plain load in progress shows nothing.
            if (Audio603799_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for the icon colors to be derived from the toolbar theme.
        applyIconColors(-1);
    }

    /**
     * Checks, in order: external storage mounted, a playlist exists, the index is valid, the track
     * is not a live stream, and a ringtone is not being set on a device without phone service.
     * Only then does SetRingtoneService receive the track, the playlist folder and the
     * RingtoneManager type. Each failed check shows its own long toast.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * A missing telephony manager counts as having phone service, so only a device that reports
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException. Callers reach it from setAsSound with one of those three.
     */
    private String getSoundTypeName(final int ringtoneType) {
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
            String message = "Invalid type: " + String.valueOf(ringtoneType);
            throw new IllegalArgumentException(message);
        }
        return getString(resId);
    }

    /**
     * Encodes each action in the menu group id and the row position in the item id, which
     * onContextItemSelected decodes: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
     * Invalid positions add nothing at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            // The track info entry needs a track to look up, so a null row only gets a generic
            // header and the sound and share entries.
            if (track != null) {
                menu.setHeaderTitle(track.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs the switch on and a device with phone service.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids select the action and item ids carry the row index, as set up by
     * onCreateItemContextMenu; an item id of -1 means no row and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            Intent sendIntent = null;
            switch (item.getGroupId()) {
            // Stores the row's item, then shows the progress dialog; onPrepareDialog for that
            // dialog starts the actual lookup.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        pendingTrackInfoItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Each sound type needs write-settings access first; once granted, storage permission
            // is checked, and each step passes the type and row on.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            // Share text comes from the row's own fields; when that is empty, from
            // TrackLabels.getLabel with selectedIndex.
            case 4:
                if (shareMenuEnabled) {
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem itm = playlist.getItem(id);
                        if (itm != null) {
                            shareText = buildNowPlayingText(itm);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Play after download: builds an AudioService PLAY intent for this row, wraps it in a
            // PendingIntent, and gives it to the cache service to fire once the file is ready.
            // Each PendingIntent gets a fresh request code from IdGenerator, since Android returns
            // an existing PendingIntent for an equal intent with the same request code and, with
            // flags 0, keeps its old extras.
            case 11:
                if (playlist != null) {
                    AudioItem itm = playlist.getItem(id);
                    if ((itm != null) && itm.isCacheable() && !itm.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = this.playlist;

                        String title = itm.title;
                        Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603799_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the service reload this activity's saved
                        // playlist through the manager.
                        Intent playlistLoadIntent = Audio603799_PlaylistManager.createLoadIntent(this, "Audio603799_playlist.json");
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent pendingPlayActivity = PendingIntent.getService(this, requestCode, intent, 0);

                        if (pendingPlayActivity != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the service is started with an equivalent DOWNLOAD intent
                            // carrying the same auto-play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(itm.uri, false, true, pendingPlayActivity);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", itm.uri);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", pendingPlayActivity);

                                startService(downloadIntent);
                            }

                            eventName();
                            getString(R.string.Audio603799_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603799");
                        } else {
                            Toast toast = Toast.makeText(Audio603799.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;

            // Download only, with auto-play off; live streams and items that cannot be cached are
            // ignored.
            case 12:
                if (playlist != null) {
                    AudioItem itm = playlist.getItem(id);
                    if ((itm != null) && itm.isCacheable() && !itm.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", itm.uri);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);

                            startService(intent);
                        } else {
                            cacheService.startDownload(itm.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the entry does nothing.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem itm = playlist.getItem(id);
                    if (itm != null) {
                        cacheService.cancelDownload(itm.uri);
                    }
                }
                break;

            // Deletes the row's cache entry, through the bound service or by starting it with a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem itm = playlist.getItem(id);
                    if (itm != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", itm.uri);

                            startService(intent);
                        } else {
                            cacheService.deleteCacheEntry(itm.uri);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(id);

                eventName();
                getString(R.string.Audio603799_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603799");
                break;

            // Pause and stop apply only when the service is playing this playlist and this row is
            // its current track.
            case 16:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    sendIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(sendIntent);
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(sendIntent);
                }
                break;

            // Rewind: for the service's current track in this playlist, seek to 0 and reset the
            // cached position; for any other row, reset only the cached position. Rows redraw only
            // if something changed.
            case 18:
                boolean cacheChanged = false;
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(id), 0);
                        }
                        cacheChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(id), 0);
                        cacheChanged = true;
                    }
                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }

            // Every handled group consumes the event.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The index is set on the activity's list before the list is handed to the service, and the
     * PLAY intent carries the same index. Nothing is played when the adapter has no item at that
     * index or the service is not bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem currTrack = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currTrack = adapter.getItem(index);
        }
        if ((currTrack != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);

            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            // When the service is not bound, it is bound with the same intent and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * statusText is recorded even when no title view is found, so the text can still be saved and
     * restored.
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
     * Exactly one of play and pause is visible; pause shows only when playing and the service
     * holds this playlist, so another playlist's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean btnVis = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (btnVis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (btnVis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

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
     * Null or empty text is ignored; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Does nothing until the current-time view has been looked up, since only then can it be
     * forced back to visible.
     */
    private void resetTimeBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing and stops once it is not. A
     * position of -1 shows "0:00"; setProgress(-1) is clamped by ProgressBar to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Re-read position in 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The seek bar is looked up again on every call, since onStop drops it. With the service
     * playing this playlist the bar is enabled and, once the player is prepared, its maximum,
     * position, times and title come from the service. Otherwise the bar is disabled and the
     * controls show zero times and the no_track title.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // text was set, or the title still shows no_track, so an error or status
                    // message is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second position updates while playback runs.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service still holds this playlist; the
                // time label follows the drag in either case.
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

                // Reached only inside the branch where audioService is non-null.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                // Rows also lose their playback marks when the service is unavailable.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list scroll position and the playlist's state and index are stored each time the
        // activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would write the file anyway.
        if (playlistExpandable) {
            if (!Audio603799_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // A running cache sync is cancelled so it stops walking the list.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Bindings and receivers are all released here and recreated in onStart.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // The cached views are dropped and looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        // Stops any refresh progress; onCreate or onRestart shows it again if an expansion is
        // still running.
        hideRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission;
        // with access now granted the pending sound request moves on to the storage check,
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        if (view != null) {
            switch (view.getId()) {

            // Play hands the activity's list to the service and starts its current index, or index
            // 0 when there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    eventName();
                    getString(R.string.Audio603799_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603799");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;

            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the activity's list moves its current index and the rows redraw, with nothing
            // played.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;

            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                switch (repeatMode) {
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
                break;

            default:
                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending lookup item is saved so onCreate can tell that a track-info fetch was
        // running.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll offset is captured only while it is showing, so
        // onPrepareDialog can return to it after recreation.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh flags let the recreated activity rebuild its menu and progress state without
        // asking the manager again.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to a stopped activity with an expandable playlist re-reads the manager's
        // stored status: EXPANDED triggers a new expansion, SAVED reloads with the 24-hour age
        // limit, any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio603799_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; the next
        // onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START action intent unless a binding exists or is already being made;
        // onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // Uses the bind result, so a failed bind leaves the flag false.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, which onStop ensures after
        // unregistering, so a restart does not register duplicates.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603799.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603799.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603799.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the service connects, so it shows the no-service state until
        // onServiceConnected calls it again.
        updateControls();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the toolbar with its icon when enabled, or removed from
        // the menu.
        if (shareActionShown) {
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

        // The refresh item is kept and remembered only for expandable playlists; progress
        // requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        // Items that leave handled false are also passed to the base class at the end.
        boolean handled = false;

        switch (itemId) {
        // Always answers with the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The shuffle items change the mode without a toast and leave handled false.
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
            break;

        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
            break;

        // The repeat items apply only when a playlist exists.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        // The list position is saved first so it can be restored once the expanded playlist is
        // shown.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();

            eventName();
            getString(R.string.Audio603799_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio603799");
            handled = true;
            break;

        case R.id.share:
            Intent shareIntent = null;
            String shareText = "";

            // A prepared service supplies the share text from its now-playing text, skipped when
            // it equals no_track, plus the uri of a remote current item. Without one, the
            // activity's current item is described by buildNowPlayingText.
            if ((audioService != null) && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem currTrack = audioService.getCurrentItem();
                if ((currTrack != null) && currTrack.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currTrack.uri;
                }
            } else {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem track = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(track);
                }
            }

            // Falls back to the TrackLabels label for selectedIndex so the share never goes out
            // empty.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
            }

            shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(sendIntent);
            }
            handled = true;
            break;

        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The manager reads the playlist from its static holder, so the holder is set before the SAVE
     * request starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603799.PlaylistManager.action.SAVE", null, this, Audio603799_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603799_playlist.json");

        Audio603799_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the age limit is
     * passed on to the manager in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603799.PlaylistManager.action.LOAD", null, this, Audio603799_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603799_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Places an empty playlist with this activity's name, modes and owner in the manager's holder,
     * then asks the manager to fill it from the four resource arrays and save it to the playlist
     * file. The intent uses the application context, and refresh progress runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603799.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603799_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio603799/playlist_4";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClass = getClass().getName();
        Audio603799_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603799_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603799_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603799_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603799_track_types);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603799_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is shown; a repeat mode not matched below leaves repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int checkId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem checkItem = submenu.findItem(checkId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int checkId = R.id.repeat_mode_off;

                switch (repeat) {
                case ONE_TRACK:
                    checkId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                MenuItem checkItem = submenu.findItem(checkId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getString(R.string.Audio603799_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603799");
    }

    /**
     * A missing key yields SEQUENTIAL, so null is returned only when no preferences object is
     * available; a stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences appPrefs = getAppPreferences();
        return appPrefs != null ? Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Same rule as loadShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences appPrefs = getAppPreferences();
        return appPrefs != null ? Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * One private preferences file holds both the PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins; the playlist's mode, then the service's, then SEQUENTIAL are used only
     * when loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Same order of fallbacks as getShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Sets the mode on the activity's list and the service's list, shuffling each when turning
     * shuffle on. The service's list is not reshuffled when hasSameOrder says it already matches
     * the activity's, which keeps the two orders aligned. The mode is stored with commit, which
     * writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist srvPl = null;
        if (audioService != null) {
            srvPl = audioService.getPlaylist();
        }
        if (srvPl != null) {
            srvPl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                if (playlist != null) {
                    if (srvPl.hasSameOrder(playlist)) {
                        reshuffle = false;
                    }
                }
                if (reshuffle) {
                    srvPl.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editPrefs = appPrefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("PLAYLIST_MODE", shuffleMode.name());

                editPrefs.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, the activity's list by direct assignment;
     * the choice is also stored and optionally toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editPrefs = appPrefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("REPEAT_MODE", repeatMode.name());

                editPrefs.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Only SHUFFLE keeps the current drawable and just tints it with the primary color; the other
     * modes restore the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imgbtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgbtn != null) {
            switch (mode) {
            case SEQUENTIAL:
                imgbtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imgbtn.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imgbtn.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imgbtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imgbtn.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK uses its own drawable; ALL_TRACKS and OFF share the plain repeat drawable and
     * differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as both item-click and context-menu
     * listener, and later only swaps its playlist. It then restores the saved scroll position and
     * runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603799);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // Auto-play only starts when the service is stopped, or paused on a different
            // playlist, so playback in progress is not interrupted. The pending request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean autoPlay = false;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    autoPlay = true;
                } else if (audioService.isPaused() && !samePlaylist) {
                    autoPlay = true;
                }

                if (autoPlay) {
                    // Start playing the track with this index
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean autoPlay = false;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    autoPlay = true;
                } else if (audioService.isPaused() && !samePlaylist) {
                    autoPlay = true;
                }

                if (autoPlay) {
                    // Start playing the first track
                    playTrack(0);
                }

                autoPlayFirst = false;
            }
        }
    }

    /**
     * Uses this activity's own preferences, so each activity keeps its own list position; a
     * missing value scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. With a playlist it also
     * stores the player state name and current index; playerState must therefore be non-null
     * whenever a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playerState;
                        editor.putString("playerState", playerState.name());

                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A background of -1 keeps the current controls background; the icon color goes to
     * applyIconColors, where -1 likewise means derive it from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyIconColors(iconColor);
    }

    private void applyIconColors(int iconColor) {
        // With -1 the primary color is the text color of the toolbar theme; if the theme defines
        // none, the previous primary color stays.
        if (iconColor == -1) {
            int toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarId));

                primaryIconColor = iconColor;
            }
        } else {
            primaryIconColor = iconColor;
        }

        // The secondary color starts as the primary and is replaced by the toolbar theme's
        // secondary text color when that theme exists.
        secondaryIconColor = primaryIconColor;
        int toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarId != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarId), primaryIconColor);
        }

        // Play, pause, previous, next and the time and title texts take the primary color; the
        // shuffle and repeat indicators take the secondary one until their update methods retint
        // them for the active mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }

    }

    /**
     * The same listener serves both buttons and tells them apart by the button constant it
     * receives; dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String promptText, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(promptText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null string that differs from lastBadHtml; null is never new.
     */
    private boolean isNewErrorHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Request codes 1 to 3 come from requestRingtonePermission and name the sound type. An empty
     * grantResults, as on an interrupted request, sets nothing. The pending request is cleared
     * after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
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

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603799_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * After the base refresh, the content layout is loaded again.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Item whose info is being fetched; set before DIALOG_GETTING_TRACK_INFO is shown, saved
     * across recreation, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Managed dialog ids for showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * True while the info dialog is meant to be visible; the OK button and cancel clear it, and
     * onCreate restores it.
     */
    boolean showingTrackInfo;
    /**
     * Root view of the latest info dialog, read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Running lookup task, cancelled from the progress dialog or in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Texts shown in the info dialog's sections; empty or null ones hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's description, restored after recreation.
     */
    int trackInfoScrollY;
    /**
     * Declared volatile so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Clears the task and pending item at once, then does the UI work on the main thread through
     * handler. Example: item title "Radio X" and stream song "Tune" give "Radio X", two line
     * breaks, then "Tune". Status, listener counts, peak, maximum and bitrate fill the stream
     * section; artist, album and year are blanked; the description comes from the item.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String streamInfo = "";

                    // A null info object, or the very instance TrackInfo2.empty() returns, means
                    // no stream data; only the item's title is shown.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        String nl = System.getProperty("line.separator");

                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + nl + nl + trackInfo.getSongTitle() : item.title;

                        // A non-zero status reads as online, zero as offline.
                        streamInfo = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        streamInfo += nl + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        streamInfo += nl + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        streamInfo += nl + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        streamInfo += nl + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = streamInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens at the top of the description.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialogs each time they are shown: the info dialog from the stored fields, the
     * progress dialog by starting the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section's heading, separator line and text are shown together when its text is
            // non-empty and hidden together otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String infoTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);

                    textView.setText(infoTitle);
                }

                View lineView;
                View headingView;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup uses the stored item; a null item only shows the failure toast.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri matches lastBadHtml skips the network query and
                    // shows the dialog with empty info.
                    if (isNewErrorHtml(item.uri)) {
                        // Preserve track info item so it can be restored during onPrepareDialog
                        pendingTrackInfoItem = item;

                        // Stream results come back through this listener, which has the activity
                        // and item.
                        StreamInfoTask.ResultListener streamListener = new Audio603799StreamInfoListener(this, item);

                        StreamInfoTask task = new StreamInfoTask(streamListener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, TrackInfo2.empty());
                    }
                } else {
                    // Preserve track info item so it can be restored during onPrepareDialog
                    pendingTrackInfoItem = item;

                    // File and asset lookups share one listener.
                    TrackInfoListener fileListener = new Audio603799FileTrackInfoListener(this, item);

                    // Asset paths are prefixed with the playlist folder when there is one: folder
                    // "tracks" and uri "a.mp3" give "tracks/a.mp3". A playlist not loaded yet
                    // counts as having no folder.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(fileListener);
                        trackInfoTask = task;
                        try {
                            String assetPath;
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                assetPath = folder + "/" + uri;
                            } else {
                                assetPath = uri;
                            }
                            // openFd throws for a missing asset, or one stored compressed, which
                            // the catch below handles.
                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // The lookup is abandoned and the fallback runnable shows what the
                            // item itself holds.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Try and display what we can:
                            if (handler != null) {
                                handler.post(new Audio603799FallbackTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset tracks are read by uri in a background task.
                        FileInfoTask task = new FileInfoTask(fileListener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio603799TrackInfoFailureToast(this));
                }
            }
        }
    }

    /**
     * Both dialogs are managed: created once here, refilled by onPrepareDialog, and discarded with
     * removeDialog when they must be rebuilt.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in trackInfoView, since onPrepareDialog and onSaveInstanceState look up the
            // dialog's views through it.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Closing by OK or cancel clears showingTrackInfo so the dialog is not
                            // restored after recreation.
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
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            // Cancelling stops the lookup, forgets the item and removes the dialog so the next
            // request builds a new one; with no task running, cancelling changes nothing here.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

            });

            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the blink timer stopped so neither touches the activity's
        // views once it is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        pendingTrackInfoItem = null;
        // The service reference is dropped; the binding itself was already released in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called by the track-info callbacks (Audio603799FileTrackInfoListener,
     * Audio603799FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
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
