/*
 * Runs a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView and hands playback to a bound AudioService, then mirrors that service's state in a
 * seek bar, time labels, play/pause buttons and shuffle/repeat indicators. onStart binds the audio
 * and cache services and registers three local broadcast receivers, and onStop unbinds and
 * unregisters them, so the service fields are only live between those two callbacks. Playlist
 * contents arrive asynchronously from Audio604005_PlaylistManager as PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcasts, which replace the playlist field and sync it into the service.
 * Context menu actions cover ringtones, sharing, track info dialogs and cache downloads; a pending
 * ringtone request is held in two fields until a permission result returns.
 */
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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener, so taps on rows and on controls all end up in methods of this class and
 * share its fields.
 */
public class Audio604005 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog; ID_TRACK_INFO shows results, ID_GETTING_TRACK_INFO shows progress while a
     * lookup runs.
     */
    private static final int ID_TRACK_INFO = 2;
    private static final int ID_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from 1, 2 and 3, the codes used for storage permission requests, so the two callbacks never
     * confuse their results.
     */
    private static final int ID_WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    private static boolean initialAutoPlay = true;
    /**
     * Static, so every instance of this screen asks the same policy object; checkAccess consults
     * it with the key "none".
     */
    private static AccessPolicy adGate = new AccessPolicy();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a background cache sync does not outlive the visible
     * screen.
     */
    private Audio604005.CacheSyncTask cacheSyncTask;
    /**
     * The list this screen shows. It can differ from the list the AudioService plays;
     * isPlayingCurrentPlaylist compares the two, and most control updates only run when they are
     * the same playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The trackInfo fields hold the track info dialog's content. They are written to the saved
     * instance bundle and read back in onCreate, so onPrepareDialog can refill the dialog after
     * the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem has been found, and stopRefreshProgress
     * clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it only for an expandable
     * playlist, and it is carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private int backgroundColor;
    private Toast toast = null;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both colours are replaced in applyThemeColors, which onCreate calls with -1 so that they are
     * taken from the toolbar theme.
     */
    private int primaryColor = -536870913;
    private int indicatorColor = -536870913;
    private String statusText;
    /**
     * serviceBinding stops onStart from calling bindService again while a bind is already in
     * flight; onStart binds only when both flags are false, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Feature switches checked both when the context or options menu is built and when an item is
     * chosen, so a disabled entry stays inert even if its group id arrives.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the playlist is loaded and expanded by the playlist manager rather than built
     * directly from resource arrays; decides whether onStop saves it and whether onRestart reloads
     * or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Toggles the current-time label on each tick to mark a paused track; it is started when the
     * service reports Paused and stopped through stopBlinking, which also leaves the label
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipping after each use makes consecutive ticks alternate between VISIBLE and
                // INVISIBLE.
                titleVisible = !titleVisible;
            }
        }
    });
    private boolean titleVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the track-info callbacks run on the main thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Moves the seek bar and current-time label to the service's position, then reposts itself a
     * second later while the service is playing; on pause or stop it is simply not posted again,
     * and updateControls starts it anew.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar is still given -1, which
                    // SeekBar clamps to its minimum 0, and the label reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String time = TimeFormatter.format(pos);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(pos);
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
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * needsAutoPlay asks for track 0 once both the playlist and the service exist; onCreate sets
     * it to false.
     */
    private boolean needsAutoPlay;
    /**
     * Holds the AutoPlayTrack extra from the launching intent until the playlist and the service
     * both exist; whichever of onServiceConnected and updatePlaylistAdapter sees both first plays
     * it and resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Links the bound AudioService to this screen: stores it, refreshes the controls, lets the
     * service and the screen share one playlist object where possible and runs any pending
     * autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            //get service
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // updateControls runs before the playlist handoff below, so right after binding it may
            // first show the idle state and is corrected by later broadcasts.
            updateControls();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    // Reconnecting to a service that is paused on this screen's playlist resumes
                    // the blinking time label.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this screen's playlist outright. Otherwise the
                // service's list is adopted only when it is the same playlist, so a list started
                // from another screen keeps playing untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Using the service's own instance makes the adapter and the service share
                        // its current index and player state.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit autoplay index wins over needsAutoPlay; both are cleared so the
                // request fires once only, even if the service reconnects.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    needsAutoPlay = false;
                } else {
                    if (needsAutoPlay) {
                        playTrack(0);
                        needsAutoPlay = false;
                    }
                }
            }
            // The indicators are redrawn on every connection from getShuffleMode and
            // getRepeatMode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here; serviceBinding keeps its value until onStop
            // resets it.
            serviceBound = false;
        }
    };
    int selectedIndex = -1;
    /**
     * pendingRequestType holds the ringtone kind (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestIndex the row, across the confirm dialog, settings screen or permission
     * prompt; -1 in either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Stores the bound AudioCacheService and points it at its cache files as soon as the
     * connection is made.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            //get service
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // set files for cache service
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio604005_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending loader is dropped together with the connection.
            pendingLoader = null;
        }
    };
    // track info related vars
    AudioItem pendingTrackInfoItem;
    private TrackInfoLoader pendingLoader;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * volatile so a value written on another thread is seen on the main thread. It is compared
     * with an item's uri in isDifferentFromLastHtml and saved under LastBad7Html across
     * recreation.
     */
    volatile String lastBadHtml;

    /**
     * Expands the refresh action view to show progress. If the menu has not been built yet, the
     * request is deferred through startProgressWhenReady and replayed in onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag even when there is no menu item, so a stale request is not replayed
     * when the menu is built later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar on each call because onStop nulls the field. When the service plays
     * this screen's playlist it copies duration, position, times and title from the service and
     * attaches the seek listener; otherwise it resets the controls to the idle no-track state.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // setup seek bar
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when there is no cached title view,
                    // no status text, or the no_track text; a title already shown is otherwise
                    // kept, and playTrack nulls the view to force this branch.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String time = TimeFormatter.format(pos);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second updater; from here progressUpdater keeps itself
                    // going while playback lasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call. Only drags by the user seek the
                // service, and only while it plays this playlist, but the time label follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int pos, boolean byUser) {
                        if (byUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(pos);
                            }
                            String time = TimeFormatter.format(pos);
                            setCurrentTime(time);
                        }
                    }
                });
                // updatePlayPauseButtons checks isPlayingCurrentPlaylist again itself, so passing
                // the raw isPlaying is enough.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // need to update the adapter so it reflects that it is not playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager through the static setter before the SAVE intent is
     * started, so it is in place when the request is handled; the file name must match the one
     * loadPlaylist and startPlaylistExpand use.
     */
    private void savePlaylist() {
        Intent savePlaylist = new Intent("com.mivorio.dev528355.app507036.Audio604005.PlaylistManager.action.SAVE", null, Audio604005.this, Audio604005_PlaylistManager.class);
        savePlaylist.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604005_playlist.json");
        Audio604005_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    /**
     * Needs both the blinker and the label. The label is forced visible because the blinker may
     * have stopped on an INVISIBLE tick.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, then appends the uri
     * for remote items; with no title it uses the uri alone. E.g. title Song, artist Band, year
     * 1999, no album gives "Song (Band, 1999)", then a space and the uri if remote, all wrapped in
     * the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String audioName = "";
        if (item != null) {
            String streamTitle = item.title;
            if (streamTitle != null && streamTitle.length() > 0) {
                audioName = streamTitle;
                boolean hasAlbum = ((item.album != null) && (item.album.length() > 0));
                boolean hasArtist = ((item.artist != null) && (item.artist.length() > 0));
                boolean hasYear = ((item.year != null) && (item.year.length() > 0));
                // The parentheses are added only when at least one of album, artist or year is
                // present, so a bare title stays without an empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    audioName += " (";
                    if (hasAlbum) {
                        // Have Album with or without artist.
                        audioName += item.album;
                        if (hasArtist) {
                            audioName += ", " + item.artist;
                        }
                        if (hasYear) {
                            audioName += ", " + item.year;
                        }
                    } else {
                        if (hasArtist) {
                            // Have an artist and either have or don't have year.
                            audioName += item.artist;
                            if (hasYear) {
                                audioName += ", " + item.year;
                            }
                        } else {
                            // By this point we know we have a year but do not have album or artist.
                            audioName += item.year;
                        }
                    }
                    audioName += ")";
                }
                // append the address.
                if (item.isRemote()) {
                    // audioName already holds the title here; the check only decides whether a
                    // separating space is needed.
                    if (audioName.length() > 0) {
                        audioName += " ";
                    }
                    audioName += item.uri;
                }
            } else {
                String description = item.uri;
                if ((description != null) && (description.length() > 0)) {
                    audioName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, audioName);
    }

    /**
     * maxAge is the oldest saved playlist, in milliseconds, the manager should accept; onCreate
     * passes 0 while a track info dialog is involved and 86400000 (24 hours) otherwise, and
     * onRestart passes 86400000.
     */
    private void loadPlaylist(final long maxAge) {
        Intent loadPlaylist = new Intent("com.mivorio.dev528355.app507036.Audio604005.PlaylistManager.action.LOAD", null, Audio604005.this, Audio604005_PlaylistManager.class);
        loadPlaylist.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604005_playlist.json");
        loadPlaylist.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylist);
    }

    /**
     * The finished lookup is released first, so onSaveInstanceState no longer saves a pending
     * item; the dialog work is posted to handler, which runs it on the main thread whatever thread
     * the caller is on.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Free the information downloader's resources for our track info.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_GETTING_TRACK_INFO);
                    String data;
                    // A null result, or the very object returned by TrackInfo2.empty(), shows only
                    // the item's title with no listener data.
                    if ((info == null) || (info == TrackInfo2.empty())) {
                        trackInfoTitle = item.title;
                        data = "";
                    } else {
                        // Fields are joined with the platform line separator. E.g. item title
                        // Radio with song title Live gives Radio, a blank line, then Live; data
                        // gets one line each for status, current and unique listeners, peak,
                        // maximum and bitrate.
                        String line = System.getProperty("line.separator");
                        String name = info.getSongTitle();
                        if (name.length() > 0) {
                            trackInfoTitle = item.title + line + line + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows the offline string; any other value shows online.
                        data = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line;
                        data += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line;
                        data += getString(R.string.metadata_peak_listeners, info.peakListeners) + line;
                        data += getString(R.string.metadata_max_listeners, info.maxListeners) + line;
                        data += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = data;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only the title, listener data and description appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The new dialog starts at the top, and showingTrackInfo lets onPrepareDialog
                    // fill it and onSaveInstanceState keep it across rotation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the drawable and tints it with indicatorColor; SHUFFLE keeps the current
     * drawable and tints it with primaryColor; any other mode gets the sequential look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both this screen's playlist and the service's playlist, reshuffling
     * where needed, then redraws the indicator, saves the mode under PLAYLIST_MODE and shows text
     * as a toast when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shuffleMode;
            // Do not shuffle the same playlist twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the very next getShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
     * drawable and are told apart by tint, indicatorColor for OFF and primaryColor for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through its own setRepeatMode rather than through
     * its playlist; the mode is saved under REPEAT_MODE and text is toasted when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back presses
     * and outside taps go to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of the two buttons: pause only when playing and the service is on this
     * screen's playlist, play otherwise. The views are looked up on first use and kept in fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrentPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if we have a different html page from the last bad html
     */
    private boolean isDifferentFromLastHtml(String newHtml) {
        // A null uri never counts as different, so no stream lookup is started for it.
        return ((newHtml != null) && (!newHtml.equals(lastBadHtml)));
    }

    /**
     * Hands a freshly loaded playlist to the service. If the service's list matches neither this
     * screen's playlist nor the new one, it returns without touching the service; otherwise the
     * new list takes over the current track and player state before setPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when, in the new playlist, it points
                    // at the item the service is really playing. Otherwise the item is searched for
                    // in the new playlist, first by item and then by uri.
                    int playIndex = servicePlaylist.getCurrentIndex();
                    if ((playIndex == -1) || (!AudioItem.areSame(newPlaylist.getItem(playIndex), audioService.getCurrentItem()))) {
                        // to be here we are either not pointing to an index or not pointing to the actual audio service item.
                        AudioItem servicePlaying = audioService.getCurrentItem();
                        if (servicePlaying != null) {
                            // E.g. the service plays item B; in the new list B sits at index 5, so
                            // indexOf gives 5. If no equal item is found, indexOfUri matches on
                            // B's uri instead, and -1 remains when neither finds it.
                            playIndex = newPlaylist.indexOf(servicePlaying);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUri(servicePlaying.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    // An index of -1 or outside the list leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        // Maintain the same current track we had as well.
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // The state is copied whenever the service has a playlist, including when it
                // already matched.
                newPlaylist.playerState = audioService.getState();
            }
            // Every path except the early return ends here, so a service with no playlist also
            // receives the new one and its retry count is reset.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * ringtone is the kind code 1, 2 or 3 and doubles as the permission request code, so
     * onRequestPermissionsResult maps the result back to the kind. When the permission is already
     * held the ringtone is set at once and the pending pair cleared.
     */
    private void requestStoragePermission(int ringtone, int index) {
        pendingRequestType = ringtone;
        pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses pendingRequestType, which equals ringtone because both
                                // fields were set on entry.
                                ActivityCompat.requestPermissions(
                                        Audio604005.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
            } else {
                // can request permissions directly without more information
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtone);
            }
        } else {
            // A code outside 1 to 3 does nothing here but still clears the pending pair below.
            switch (ringtone) {
                case 1: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * A single Toast is reused, so quick mode changes replace its text instead of queueing several
     * toasts.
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
     * After the user confirms, opens the system page for modifying system settings for this
     * package; the result returns to onActivityResult under ID_WRITE_SETTINGS_PERMISSION_REQUEST,
     * which then goes on to the storage check.
     */
    private void requestSettingsPermission(int ringtone, int index) {
        pendingRequestType = ringtone;
        pendingRequestIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                        startActivityForResult(intent, ID_WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    /**
     * The view is looked up on first use and kept; a layout without time_total makes this a no-op.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * color -1 takes primaryColor from the toolbar theme's text colour, keeping the old value when
     * no toolbar theme resolves. indicatorColor is then the theme's secondary text colour derived
     * from primaryColor, or primaryColor itself without a theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // get toolbar icon color from theme
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = color;
        }
        indicatorColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), primaryColor);
        }
        // Play, pause, prev, next and the time and title texts use primaryColor; the shuffle and
        // repeat icons start in indicatorColor until their indicator methods retint them by mode.
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for TYPE_RINGTONE, that the device has telephony; each failure shows
     * a long toast, and only the last branch starts SetRingtoneService with the item, folder and
     * type.
     */
    private void setRingtone(int index, int ringtoneType) {
        // Still has to check for external storage because it stores the ringtone to it.
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                Audio604005.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Set bad ringtone.
                        Toast.makeText(
                                Audio604005.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio604005.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            Audio604005.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        Audio604005.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    Audio604005.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up on first use and kept; the blinker toggles this same view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist's current index first, then pushes the whole playlist to the service and
     * starts its play action with the index. Without an adapter item or a service nothing plays,
     * though the index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
            if (item != null) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    // The action and target class come from the service instance itself, so the
                    // intent reaches whatever service is bound.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio604005.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
                    startService(playIntent);
                    // Nulling the cached title view makes updateControls take the new now-playing
                    // text from the service.
                    trackTitleView = null;
                    // When not yet bound, the play intent also serves as the bind intent and
                    // onServiceConnected refreshes the controls; when bound, they are refreshed
                    // right away.
                    if (!serviceBound) {
                        serviceBinding = true;
                        bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                    } else {
                        updateControls();
                    }
                }
            }
        }
    }

    /**
     * statusText mirrors the title shown and is saved with the instance state, so it survives
     * recreation even before the view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Lowercases the literal, so the result is audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist built without tracks, carrying the current shuffle and repeat modes, as
     * the manager's current playlist, then asks the manager to fill it from the four resource
     * arrays and save it. The result arrives as PLAYLIST_EXPANDED, and the refresh spinner started
     * here stops on that or on ERROR_EXPANDING.
     */
    private void startPlaylistExpand() {
        final Intent expandPlaylist = new Intent("com.mivorio.dev528355.app507036.Audio604005.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604005_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio604005/playlist_80";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        final Playlist initialPlaylist = expander.build();
        Audio604005_PlaylistManager.setCurrentPlaylist(initialPlaylist);
        expandPlaylist.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev528355.app507036.R.array.Audio604005_track_files);
        expandPlaylist.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev528355.app507036.R.array.Audio604005_track_titles);
        expandPlaylist.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev528355.app507036.R.array.Audio604005_track_descriptions);
        expandPlaylist.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev528355.app507036.R.array.Audio604005_track_types);
        expandPlaylist.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604005_playlist.json");
        expandPlaylist.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylist);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, passing this as the context and as both listeners, or else
     * swaps the playlist into the existing one; then scrolls back to the saved row and performs
     * any pending autoplay.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio604005));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // Autoplay never interrupts this screen's own playback: it plays when the service is
            // stopped, or paused on a different playlist; otherwise the request is dropped. E.g.
            // AutoPlayTrack 3 while another screen's list is paused plays track 3.
            if (autoPlayIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()) {
                    // Nothing is playing; just play it.
                    playTrack(autoPlayIndex);
                 } else if (audioService.isPaused() && (!samePlaylist)) {
                    // We were playing something other than the current playlist.
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                needsAutoPlay = false;
            } else {
                if (needsAutoPlay) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped()) {
                        // Nothing is playing; just play it.
                        playTrack(0);
                    } else if (audioService.isPaused() && (!samePlaylist)) {
                        // We were playing something other than the current playlist.
                        playTrack(0);
                    }
                    needsAutoPlay = false;
                }
            }
        }
    }

    /**
     * Preference file keyed by name, separate from the activity-private preferences that hold the
     * list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * readSavedRepeatMode yields OFF by default whenever prefs exist, so the playlist, service and
     * default fallbacks below apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode ret;
        // get the repeat mode saved in shared preferences
        ret = readSavedRepeatMode();
        if (ret == null) {
            if (playlist != null) {
                // get it from the playlist if there is one
                ret = playlist.repeatMode;
            } else if (audioService != null) {
                // get it from the service if there is one
                ret = audioService.getRepeatMode();
            } else {
                // finally just get the default
                ret = Playlist.RepeatMode.OFF;
            }
        }
        return ret;
    }

    /**
     * As with repeat, the saved value defaults to SEQUENTIAL, so the fallbacks apply only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode ret;
        // get the shuffle mode saved in shared preferences
        ret = readSavedShuffleMode();
        if (ret == null) {
            if (playlist != null) {
                // get it from the playlist if there is one
                ret = playlist.shuffleMode;
            } else if (audioService != null) {
                // get it from the service if there is one
                ret = audioService.getShuffleMode();
            } else {
                // finally just get the default
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return ret;
    }

    /**
     * Maps the stored enum name back with valueOf; OFF's name is the default when nothing was
     * saved.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same pattern under PLAYLIST_MODE, with SEQUENTIAL's name as the default.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }
    /**
     * Reads listIndex from the activity-private preferences written by saveListState; 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state name and current index when there is a playlist.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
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

    private boolean isPlayingCurrentPlaylist() {
        // If the audio service exists and is playing the same playlist return true otherwise false;
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Before API 23 this permission is granted at install time, so true is returned without
     * asking.
     */
    private boolean canWriteSettings() {
        boolean ret;
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.M) {
            // ... this is a Marshmallow or later phone
            ret = Settings.System.canWrite(this);
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * A missing TelephonyManager counts as a phone; only a device reporting PHONE_TYPE_NONE is
     * treated as not one, which hides the ringtone menu entry and makes setRingtone refuse
     * TYPE_RINGTONE.
     */
    private boolean isCellPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * External storage must be mounted, because setRingtone stores the sound there.
     */
    private static boolean isStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * background -1 leaves the controls' background untouched; primary is passed on, where -1
     * means take the colour from the theme.
     */
    @Override
    protected final void applyColors(int background, int primary) {
        if (background != -1) {
            backgroundColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(primary);
    }

    /**
     * Group ids encode the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * item ids carry the row position, which onContextItemSelected reads back. An invalid position
     * adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (isCellPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled){
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

   /**
    * Class names come from a string array resource.
    */
   @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Plays the tapped row and logs a Play analytics event for this screen.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            // we did not click an audio item
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio604005_activity_title);
        Analytics.logEvent(getActivityType(), "Play", "Audio604005");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604005_activity_title);
    }

    /**
     * Access is decided by the shared static policy.
     */
    @Override
    protected final boolean checkAccess() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base refresh, reloads the ad into the content ad layout.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returning from the write-settings page resumes the pending ringtone request only when the
     * permission is now granted and both pending values are set; a refusal drops the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ID_WRITE_SETTINGS_PERMISSION_REQUEST: {
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) && (pendingRequestIndex != -1)) {
                        requestStoragePermission(pendingRequestType, pendingRequestIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons by view id; views without a matching id are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // The service is first pointed at this screen's playlist, so play switches
                        // it to this list and resumes at the playlist's current index, or 0
                        // without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio604005.this, audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getString(R.string.Audio604005_activity_title);
                        Analytics.logEvent(getActivityType(), "Play", "Audio604005");
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio604005.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio604005.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    // While the service plays this playlist, prev and next go through the service;
                    // otherwise only the local cursor moves and the list redraws, without starting
                    // playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio604005.this, audioService.getClass());
                        startService(prevIntent);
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
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio604005.this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // The toggle reads the saved mode rather than the playlist's field.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode
                    // each time.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                default: {

                    break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id picks the action. onCreateItemContextMenu
     * adds only groups 1, 2, 3, 4 and 6; the other group ids are still handled below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Ringtone kinds first need write-settings access; without it the settings page is
                // shown and onActivityResult continues on to the storage permission check.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareContextEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String audioName = formatNowPlaying(selectedItem);
                                // An empty formatted text falls back to the label for
                                // selectedIndex.
                                if (audioName.length() == 0) {
                                    audioName = TrackLabels.getLabel(this, selectedIndex);
                                    audioName = getString(R.string.listening_to, audioName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, audioName);
                            } else {
                                Toast.makeText(
                                        Audio604005.this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    Audio604005.this,
									R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Stores the item and shows the progress dialog; onPrepareDialog for
                // ID_GETTING_TRACK_INFO then starts the actual lookup.
                case 6: {
                    AudioItem pendingItem = null;
                    if (playlist != null) {
                        pendingItem = playlist.getItem(index);
                        if (pendingItem != null) {
                            pendingTrackInfoItem = pendingItem;
                            showDialog(ID_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Download then play: builds a play intent for the row with the playlist id,
                // manager prefix, title and a pending playlist-load intent, wraps it in a
                // PendingIntent and hands it to the cache service as the autoplay intent of the
                // download.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // intents for different rows are not matched to one another and do not
                            // share extras.
                            int newId = IdGenerator.next();
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio604005_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio604005_PlaylistManager.createLoadIntent(this, "Audio604005_playlist.json");
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, newId, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts the service with the same autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                                } else {
                                    // download and play it once the cache service is running
                                    Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getString(R.string.Audio604005_activity_title);
                                Analytics.logEvent(getActivityType(), "Play", "Audio604005");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only; when the cache service must be started, AUTOPLAY is false so
                // nothing plays afterwards.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.startDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // remove the item from the queue
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Both groups play the row and log a Play event.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getString(R.string.Audio604005_activity_title);
                    Analytics.logEvent(getActivityType(), "Play", "Audio604005");
                    break;
                // Pause here and stop in group 17 act only when the row is the service's current
                // track on this same playlist.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio604005.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio604005.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // For the playing row it seeks the service to 0 and resets the cached position;
                // for any other row it only resets the cached position, which needs the cache
                // service. The list redraws only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(index), 0);
                            }
                            needRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(index), 0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cache entry, directly when bound or by starting the cache
                // service with a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            } else {
                                // service is running delete the item
                                audioCacheService.deleteCacheEntry(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }
            default: {
                return super.onContextItemSelected(item);
             }
            }
            // Every handled group reports the item as consumed.
            return true;
        }
        // An item id of -1 carries no row and is left to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and list, restores saved dialog and menu state, then either waits for a
     * manager load already in progress, asks the manager to load an expandable playlist, or builds
     * a plain one straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio604005_activity_title);
        final Intent intent = getIntent();
        if (intent != null) {
            int pos = intent.getIntExtra("AutoPlayTrack", -1);
            // A recreated activity has already handled the launching intent's autoplay request.
            autoPlayIndex = (savedInstanceState == null) ? pos : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        // inflate the music controls into the stub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null){
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // recyclerView is used without null checks from here on, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; a non-null GettingTrackInfo item means a lookup
        // was running when the activity was torn down.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsAutoPlay = false;
        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing new is started; otherwise an expandable playlist is loaded from its
        // file and a plain one is built at once from the four arrays.
        if (!Audio604005_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean playlistExists = Playlist.isExpandable(this, R.array.Audio604005_track_types, R.array.Audio604005_track_files);
            playlistExpandable = playlistExists;
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age drops to 0 when a track info dialog is showing or being fetched.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : 86400000);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio604005/playlist_80";
                expander = expander.addTracks(
                        this,
                        R.array.Audio604005_track_files,
                        R.array.Audio604005_track_titles,
                        R.array.Audio604005_track_descriptions,
                        R.array.Audio604005_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                updatePlaylistAdapter();
            }
        } else {
            // Only a fresh launch recomputes these flags; a recreated activity keeps the values
            // restored above.
            if ((savedInstanceState == null)) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio604005_track_types, R.array.Audio604005_track_files);
            }
            // A running expansion gets its refresh spinner back.
            if (Audio604005_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Theme colours are applied last, after the controls stub has been inflated, so the views
        // exist to be tinted.
        applyThemeColors(-1);
    }

    /**
     * ID_TRACK_INFO builds the info dialog around a freshly inflated trackInfoView that
     * onPrepareDialog fills; OK or cancel clears showingTrackInfo so it is not restored.
     * ID_GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case ID_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dlg = builder.create();
                break;
            }
            case ID_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dlg = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task runs; removeDialog makes the next
                        // showDialog create a fresh dialog instead of reusing this one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dlg = super.onCreateDialog(id);
                break;
            }
        }
        return dlg;
    }

    /**
     * Keeps or removes the share and refresh items. refreshMenuItem is captured here, and a
     * spinner request made before the menu existed is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev528355.app507036.R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(com.mivorio.dev528355.app507036.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev528355.app507036.R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev528355.app507036.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev528355.app507036.R.id.refresh);
        }

        // Finishes through the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running lookup and stops the blinker before the activity goes away, and drops the
     * service and pending item references.
     */
    @Override
    public void onDestroy() {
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

    /**
     * Shuffle items set the mode but report unhandled, so the base class also sees them; repeat
     * items are unhandled only without a playlist. Anything left unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case com.mivorio.dev528355.app507036.R.id.goto_current_track: {
                Toast.makeText(
                        Audio604005.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // The scroll position is saved before re-expanding, so updatePlaylistAdapter can
            // restore it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListState();
                startPlaylistExpand();
                getEventName();
                getString(com.mivorio.dev528355.app507036.R.string.Audio604005_activity_title);
                Analytics.logEvent(getActivityType(), "Refresh", "Audio604005");
                break;
            // Prefers the prepared service's now-playing text, plus the uri for a remote item;
            // without a prepared service it formats the playlist's current item; with neither, it
            // shares the label for selectedIndex.
            case R.id.share:
                AudioItem item1 = null;
                AudioItem item2 = null;
                String streamTitle = "";
                String shareMessage = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    streamTitle = audioService.getNowPlayingText();
                    // If we have a track title use that
                    if ((streamTitle != null) && (streamTitle.length() > 0) && (!streamTitle.equals(getString(R.string.no_track)))) {
                        shareMessage = getString(R.string.listening_to, streamTitle);
                    }
                    item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (shareMessage.length() > 0) {
                                shareMessage += " ";
                            }
                            shareMessage += item1.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    item2 = playlist.getCurrentItem();
                    shareMessage = formatNowPlaying(item2);
                }
                String message;
                if (shareMessage.length() == 0) {
                    // nothing is playing
                    message = getString(R.string.listening_to, TrackLabels.getLabel(Audio604005.this, selectedIndex));
                } else {
                    message = shareMessage;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio604005.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The list position is saved on each pause so restoreListPosition can return to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * ID_TRACK_INFO fills the dialog's view from the trackInfo fields. ID_GETTING_TRACK_INFO
     * starts the lookup for pendingTrackInfoItem, picking a stream, asset or file task by item
     * type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ID_TRACK_INFO: {
                // Nothing is filled when the dialog is not meant to be showing or its view is
                // missing.
                if ((!showingTrackInfo) || (trackInfoView == null)) {
                    break;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each of the five sections follows one rule: a non-empty value shows heading,
                // line and text; a null or empty value hides all three.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll is restored only in the description branch, and posted
                        // so it runs after layout, when the content's height is known.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case ID_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams are looked up with StreamInfoTask on their uri unless that uri
                    // equals lastBadHtml, in which case the dialog shows at once with empty info.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Audio604005StreamInfoListener(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new Audio604005FileTrackInfoListener(this, item);
                        // Assets are opened relative to playlist.folder when it is set, e.g.
                        // folder music and uri a.mp3 give music/a.mp3; otherwise the uri is used
                        // as is.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String pathName;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    pathName = folder + "/" + fileName;
                                } else {
                                    pathName = fileName;
                                }
                                AssetFileDescriptor file = getAssets().openFd(pathName);
                                task.execute(file);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio604005FallbackTrackInfoRunnable(this, item));
                                }
                                return;
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after state was lost, a failure toast is
                    // posted instead.
                    if (handler != null) {
                        handler.post(new Audio604005TrackInfoFailureToast(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int ID = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        ID = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        ID = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                item = submenu.findItem(ID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds from requestStoragePermission; a grant sets that
     * kind for pendingRequestIndex. Every path clears the pending pair afterwards, including the
     * default one.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is granted, the result arrays are not empty.
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is granted, the result arrays are not empty.
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is granted, the result arrays are not empty.
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * For expandable playlists, resumes by the manager's status: EXPANDED re-runs the expansion,
     * SAVED reloads the file with a 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus ret = Audio604005_PlaylistManager.readStatus(this);
            if (ret == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (ret == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is read from the live view only while the info dialog shows; otherwise no
     * TrackInfoScrollY is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START action and the cache service unless they are already
     * bound, registers each receiver only if it is not already present, then refreshes the
     * controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, Audio604005.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // register a receiver for the now playing text (station and song);
            // register a receiver for playback state changes
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev528355.app507036.Audio604005.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev528355.app507036.Audio604005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev528355.app507036.Audio604005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev528355.app507036.Audio604005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev528355.app507036.Audio604005.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // The controls are refreshed right away; onServiceConnected refreshes them again once the
        // bind completes.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
     * what onStart set up. seekBar and trackTitleView are nulled so they are looked up again after
     * the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio604005_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbind service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
    protected void onUserLeaveHint() {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts. Each broadcast is dropped unless
     * the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stateName;
            if (!isPlayingCurrentPlaylist()) {
                // ignore it if it is not the current playlist
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                stateName = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Resets progress and buttons and clears a custom title, leaving the no_track
                    // text when it is already shown.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // If the status text is not the no track string clear it.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // A pause starts the blinking time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // updateControls resyncs the duration and restarts progressUpdater before the
                    // buttons switch to pause.
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Preparing counts as playing for the buttons, and the position starts from
                    // 0:00.
                    case Preparing: {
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
                    }
                }
                // need to update the adapter so it reflects what is playing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Only the cached seekBar is used, so a null field means no update.
                    int pos = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String time = TimeFormatter.format(pos);
                    setCurrentTime(time);
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        // Once stopped, clear the now playing text unless it already shows no track.
                        if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do for a track change
            } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                // The error message replaces the title, reusing the stateName variable.
                stateName = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (stateName != null) {
                    setTrackTitle(stateName);
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager: new playlists replace the field and are synced to
     * the service, and the refresh spinner stops on expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio604005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field changes: the service counts as on the same list when it
                // has none or its list matches the old one.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // The old modes are read first and written onto the new playlist, so a reload
                // never changes the user's shuffle or repeat choice.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio604005_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    // update the view, shuffle and repeat icons
                    updatePlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // save the playlist in its "default" state as soon as possible
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    // A service paused on this list restarts the blinker.
                    if ((audioService != null) && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio604005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not loaded get a fresh one from the expansion file
                startPlaylistExpand();
            } else if ("com.mivorio.dev528355.app507036.Audio604005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that nothing is saved, and the spinner
                // below stops even when no playlist came back.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio604005_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    // update the view, shuffle and repeat icons - do not save because it is already saved
                    updatePlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();

            } else if ("com.mivorio.dev528355.app507036.Audio604005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist has been saved.
            } else if ("com.mivorio.dev528355.app507036.Audio604005.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING gets a response, stopping the spinner; other statuses are
                // ignored.
                String stateName = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and reconciles the cache service's records with the
     * files on disk and with what the audio service plays, returning whether any record changed.
     * The activity field must be set before execute, because doInBackground reads everything
     * through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio604005 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsUpdated = (Boolean) result;
            // Redraws only for a run that was not cancelled and changed at least one record.
            if (!isCancelled() && itemsUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // If I cancel it obviously I do not have anything to show.
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updatedItems = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Is the Audio Service playing the same playlist as it showing?
                    final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist an empty item is compared instead of the service's
                    // current one.
                    AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int ii = 0;
                    int count = activity.playlist.size();
                    // isCancelled is checked for each row, so onStop's cancel ends the walk early.
                    while ((ii < count) && (!isCancelled())) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item == null) {
                            ii++;
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(serviceItem);
                        if (activity.audioCacheService.isTracked(url)) {
                            // only edit cached items
                            CacheItem cachedItem = activity.audioCacheService.getCacheItem(url);
                            // A downloaded record whose file is missing, or any downloaded record
                            // while caching is disabled, is marked not downloaded.
                            if (cachedItem.downloaded) {
                                boolean cacheExists = false;
                                if (cacheEnabled && (activity.audioCacheService != null) && (cachedItem.fileName != null) && (cachedItem.fileName.length() > 0)) {
                                    // The cache item has a filename
                                    String fileName = activity.audioCacheService.getFilePath(cachedItem.fileName);
                                    File cacheFile = new File(fileName);
                                    if (cacheFile.exists()) {
                                        cacheExists = true;
                                    }
                                }
                                if (!cacheExists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    updatedItems = true;
                                }
                            } else {
                                // This is an internet url.
                                if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = false;
                                    if (cacheEnabled && (activity.audioCacheService != null) && (cachedItem.fileName != null) && (cachedItem.fileName.length() > 0)) {
                                        // The cache item has a filename
                                        String fileName = activity.audioCacheService.getFilePath(cachedItem.fileName);
                                        File cacheFile = new File(fileName);
                                        if (cacheFile.exists()) {
                                            cacheExists = true;
                                        }
                                    }
                                    if (cacheExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updatedItems = true;
                                }
                            }
                            CacheItem.CacheState cachedItemState = cachedItem.state;
                            // With auto-download on, queued rows are queued again when cacheable
                            // and not live.
                            if (autoDownload && (cachedItemState == CacheItem.CacheState.QUEUED)) {
                                // Queue the download again for queued items.
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if (((cachedItemState == CacheItem.CacheState.PLAYING) || (cachedItemState == CacheItem.CacheState.STREAMING)) && (!samePlaylist || !isCurrentItem)) {
                                // Here the audio service is playing a different playlist or is playing the same playlist but not this particular track.
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                updatedItems = true;
                            }
                        }
                        // The row the service is on gets STREAMING, PLAYING or PAUSED from the
                        // service's live state; other states leave it as is.
                        if (samePlaylist && isCurrentItem) {
                            CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                                activity.audioCacheService.setStatus(url, cacheState);
                                updatedItems = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                updatedItems = true;
                            }
                        }
                        ii++;
                    }
                } else {
                    // when we do not have a player we can only set cache information
                    int ii = 0;
                    // The same file checks as above, without any playback states.
                    int count = activity.playlist.size();
                    while ((ii < count) && (!isCancelled())) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item == null) {
                            ++ii;
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.isTracked(url)) {
                            // only edit cached items
                            CacheItem cachedItem = activity.audioCacheService.getCacheItem(url);

                            if (cachedItem.downloaded) {
                                boolean cacheExists = false;
                                if (cacheEnabled && (activity.audioCacheService != null) && (cachedItem.fileName != null) && (cachedItem.fileName.length() > 0)) {
                                    // The cache item has a filename
                                    String fileName = activity.audioCacheService.getFilePath(cachedItem.fileName);
                                    File cacheFile = new File(fileName);
                                    if (cacheFile.exists()) {
                                        cacheExists = true;
                                    }
                                }
                                if (!cacheExists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    updatedItems = true;
                                }
                            } else {
                                // This is an internet url.
                                if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = false;
                                    if (cacheEnabled && (activity.audioCacheService != null) && (cachedItem.fileName != null) && (cachedItem.fileName.length() > 0)) {
                                        // The cache item has a filename
                                        String fileName = activity.audioCacheService.getFilePath(cachedItem.fileName);
                                        File cacheFile = new File(fileName);
                                        if (cacheFile.exists()) {
                                            cacheExists = true;
                                        }
                                    }

                                    if (cacheExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updatedItems = true;
                                }
                            }
                        }
                        ii++;
                    }

                }
            }
            return Boolean.valueOf(updatedItems);
        }
    }

    /**
     * Called by the track-info callbacks (Audio604005FileTrackInfoListener,
     * Audio604005FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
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
        removeDialog(ID_TRACK_INFO);
    }
}
