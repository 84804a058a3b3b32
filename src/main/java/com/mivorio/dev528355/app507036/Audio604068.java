/*
 * Runs a music player screen: a RecyclerView shows a playlist, a bound AudioService plays it, a
 * bound AudioCacheService keeps downloads, and a context menu can also set a track as ringtone,
 * notification or alarm sound. The playlist is either built at once from resource arrays or, when
 * it is expandable, loaded or expanded by Audio604068_PlaylistManager, which replies through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop undoes all of it, so service fields and receivers are live only between
 * those two calls. Playback state comes back through AudioServiceReceiver broadcasts and a
 * self-reposting one-second progress loop, which update the seek bar, time labels, title and
 * play/pause buttons. Track details are fetched by background tasks started from onPrepareDialog
 * for the progress dialog; the results go into the trackInfo* fields, which fill the info dialog
 * and are saved across recreation.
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
 * The activity is its own click listener for the control buttons, and refreshTrackList passes it
 * to PlaylistAdapter three times, so it also gets row clicks and builds row context menus. Item
 * ids in those menus are track positions and group ids pick the action.
 */
public class Audio604068 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean initialized = true;
    /**
     * Shared by every instance of the screen; checkAccess asks it whether this screen may open,
     * passing "none".
     */
    private static MivorioActivity.AccessPolicy adHelper = new MivorioActivity.AccessPolicy();
    /**
     * Set by applyColors only when it is given a color other than -1, and used there as the
     * background of the music_controls layout.
     */
    private int controlsBackgroundColor;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It can also be
     * null if the binder's reference no longer holds the service, so nearly every use checks it
     * first.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. Download, cancel, delete and position actions use it
     * when it is present and fall back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * The inflated body of the info dialog (id 2). onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset; it is replaced each time onCreateDialog builds
     * that dialog again.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved only while the dialog is shown, so after any
     * other recreation it comes back as the default 0, and onPrepareDialog scrolls back to it once
     * layout has run.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are what the info dialog shows. Each section of the dialog is hidden
     * when its string is null or empty, and all of them go through the saved-state Bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is set before showDialog(3) so onPrepareDialog
     * knows what to look up, and it is cleared when a result or failure arrives. It is saved as
     * "GettingTrackInfo", so a lookup cut short by recreation counts as one to restore.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set to null once a result arrives so a late cancel has nothing to stop.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile because it is read and written from more than one thread. A live stream
     * whose URI equals this value skips the network lookup in onPrepareDialog and gets empty
     * details instead.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or cancel clears it;
     * it is saved so the dialog can be rebuilt after rotation.
     */
    boolean showingTrackInfo;

    /**
     * The activity's copy of the playlist. It can be the very object the service holds (see
     * onServiceConnected), and isSamePlaylist against the service's list decides whether the
     * controls act on the service.
     */
    private Playlist playlist;
    private TrackInfoLoader volumeTask;

    /**
     * seekBar, trackTitleView, currentTimeView, totalTimeView and the two play buttons are looked
     * up lazily and cached. onStop drops seekBar and trackTitleView, so they are found again the
     * next time they are used.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, stored even when the view is missing. Several paths
     * compare it with the no_track string to decide whether to overwrite or blank the title, and
     * it is saved as "StatusText".
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast reused by showToast, so a quick series of messages replaces the shown text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Start values only; applyColorTheme, called at the end of onCreate, replaces them.
     * primaryColor tints active controls and secondaryColor tints inactive mode indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound goes true only in onServiceConnected. bindRequested marks a bindService call
     * still waiting for a connection, so onStart does not bind twice. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheServiceBound;

    /**
     * Flipped after every blinker tick, so successive ticks alternately show and hide the
     * current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is built on the main thread, so runnables posted from
     * lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and set to null in onStop.
     */
    private Audio604068.CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created in onCreate; methods that call trackList.getAdapter() without a null check rely on
     * onCreate having run.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when the refresh progress is wanted before the options menu exists. onCreateOptionsMenu
     * then starts it on the new menu item. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshProgressShowing;
    /**
     * True when the resource arrays describe a playlist the manager must load or expand. It
     * decides the load path in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh menu item is kept. It is set together with playlistExpandable when the
     * playlist goes through the manager, and restored from saved state.
     */
    private boolean needRefreshAction;

    /**
     * Stays -1 in this class; share text falls back to TrackLabels.getLabel for this index when no
     * track description is available.
     */
    int selectedIndex = -1;
    /**
     * The sound request waiting on a permission: a type of 1, 2 or 3 (ringtone, notification,
     * alarm) and a track position. -1 means none. They are set before any dialog or permission
     * request because the answers come back asynchronously, and the type also serves as the
     * permission request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each of these flags gates both the context-menu entry and its handler in
     * onContextItemSelected; shareActionEnabled gates the share item in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Set when the framework asks for a non-configuration instance, which happens during a
     * configuration change, and cleared again in the next onPause.
     */
    private boolean retainingInstance;
    /**
     * From the launching intent's "AutoPlayTrack" extra, read only on a fresh start. Whichever of
     * onServiceConnected or refreshTrackList first has both a playlist and a service plays it and
     * resets it to -1, so the track starts only once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Connection for AudioService. On connect it makes the activity and the service agree on one
     * playlist and then runs any pending auto-play. On disconnect it only clears serviceBound and
     * leaves audioService pointing at the old object.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the service's onBind returns a ServiceBinder; the reference may no longer
            // hold the service, which leaves audioService null and skips the playlist steps below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist steps, so the seek bar first shows whatever the service is
            // already doing.
            refreshPlaybackUi();
            // A playlist that was paused while the screen was away comes back with the blinking
            // time label.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // Service already holds a non-empty list: if it is the same playlist, the activity
                // adopts the service's object so both share one current index and shuffle order; a
                // different playlist is left untouched. With no list or an empty one, the service
                // takes the activity's list.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // A specific auto-play track wins over the pending "play from start" flag.
                // Example: launched with AutoPlayTrack 4, the service plays index 4 and the field
                // goes back to -1. Both checks are inside the playlist guard, so with no playlist
                // yet refreshTrackList does this later.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Draws the shuffle and repeat indicators from the saved modes after the playlist may
            // have changed.
            refreshIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it selects the shared "audio_cache.dat" store
     * and then merges this screen's own cache file into it; on disconnect it clears the flag and
     * volumeTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio604068_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            volumeTask = null;
        }
    };

    // Toggles the current time label to make it blink while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the label has been looked up once. resetBlink stops the timer and
            // leaves the label VISIBLE, whatever phase the timer was in.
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
     * Moves the seek bar and time label to the service's position and reposts itself every 1000 ms
     * while the service is playing. Once playback stops it stops reposting, and refreshPlaybackUi
     * or a Playing broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 still goes to the seek bar, but the label shows "0:00"
                    // instead of a formatted -1.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio604068.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * With no menu item yet, only refreshProgressShowing is set and onCreateOptionsMenu starts the
     * progress later. With the item present the action view is expanded now and the flag is
     * cleared, since nothing is left to replay.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshProgressShowing = pending;
    }

    /**
     * Also clears the replay flag, so a menu created later does not show progress left over from
     * an earlier request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressShowing = false;
    }

    /**
     * Redraws the controls from the service. If the service is playing this activity's playlist,
     * the seek bar is enabled and filled, a seek listener is attached and the button state follows
     * isPlaying. Otherwise every control is reset to an idle "no track" state. The seek bar is
     * looked up every time because onStop drops it.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // The seek bar's maximum is set to the duration, so progress is in the same units
                // that getCurrentPosition and seekTo use.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown yet or it reads no_track, so
                    // an error or now-playing text set by a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String time;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        time = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop only while playing; a paused track
                    // shows a fixed position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user are acted on. The service seeks only if it still
                // holds this playlist; the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: after controls and title are reset, the list is redrawn so no row keeps
            // state from the service.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static setter before starting the SAVE
     * request, so the service finds it already set when the intent arrives; the JSON file name
     * matches the one used to load it.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604068.PlaylistManager.action.SAVE", null, this, Audio604068_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604068_playlist.json");
        Audio604068_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for one item. A title gets a parenthesised list of whichever of
     * artist, album and year are present, remote items get their URI appended, and an item with no
     * title falls back to its URI alone. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty on this branch, so a remote item reads "title uri" with
                // one space between them.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager to load the saved playlist file, passing how old a saved copy may be;
     * onCreate and onRestart pass 86400000 ms (24 hours), and onCreate passes 0 while the info
     * dialog is being restored.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604068.PlaylistManager.action.LOAD", null, this, Audio604068_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604068_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the dialog fields for one item. With real stream details, the title gets the current
     * song after a blank line, and a five-line block lists status, current and unique listeners,
     * peak, maximum and bitrate. Artist, album and year are always cleared, so those sections stay
     * hidden.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        // Reference comparison: only the exact instance returned by TrackInfo2.empty() counts as
        // no details.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Lookup callbacks end here. The task and pending item are cleared first so cancelling the
     * progress dialog has nothing to stop, and the UI work is posted to the main-thread handler.
     * There the progress dialog is removed, the fields are filled, the scroll is reset to the top
     * and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(trackItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the plain shuffle icon in the secondary color and SHUFFLE keeps the current
     * icon in the primary color; any other mode returns early with the plain icon in the secondary
     * color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's, shuffling when it turns on.
     * The service's list is shuffled only when its order differs from the activity's, so a shared
     * object adopted in onServiceConnected is not shuffled a second time. The mode is stored under
     * "PLAYLIST_MODE" with a synchronous commit, and menu callers pass a null message so no toast
     * appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getModePreferences();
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

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, ALL_TRACKS the repeat icon ending in the primary color through the final
     * SRC_IN filter; other values return early in the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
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
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the local playlist. The mode is stored under "REPEAT_MODE",
     * where getRepeatMode reads it back before looking at either object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getModePreferences();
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

    /**
     * The same listener is attached to both buttons, and callers tell them apart by the which
     * argument; backing out of the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
     * the service holds this activity's playlist, so another screen's playback leaves the play
     * button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPaused = isPlaying && this.isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPaused) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPaused) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves a cache file name through the cache service and checks the disk. It is false when
     * the service is unbound or the name is null or empty.
     */
    private boolean isFileCached(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * False for a null URI; otherwise true unless the URI equals the one recorded in lastBadHtml.
     */
    private boolean hasNewHtml(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * Second step of setting a sound: the storage permission. If it is already granted the sound
     * is set at once; if the system says a reason should be shown, the dialog asks first;
     * otherwise the request goes straight out. The ringtone type doubles as the request code, so
     * onRequestPermissionsResult can tell which sound was asked for.
     */
    private void requestWriteStoragePermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        // Any value but PERMISSION_GRANTED means the permission must still be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Every other button, like cancelling, drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio604068.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                return;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        // Maps the menu's numbering to RingtoneManager types, which are not the same numbers.
        // Example: type 3 becomes TYPE_ALARM, which is 4.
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
        // Clears the request once acted on here; the asynchronous paths clear it in their own
        // callbacks.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Gives a freshly loaded or expanded playlist to the service without losing what it is
     * playing. If the service still holds the old list of the same playlist, its current track is
     * found in the new list and made current there, and the player state is copied over. A service
     * playing some other playlist is left alone by the early return. Callers set the playlist
     * field to bestPlaylist before calling, so the matches test compares the service's list with
     * the new one.
     */
    private void syncServicePlaylist(Playlist bestPlaylist) {
        if (this.audioService != null && bestPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(bestPlaylist)) {
                        return;
                    }
                    int possibleIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if the new list's item at that
                    // index is the item the service is playing. Otherwise look the item up in the
                    // new list, first by item and then by URI. Example: the playing track moved
                    // from index 5 to 2 after a reload, so indexOfItem returns 2.
                    if (possibleIndex == -1 || !AudioItem.areSame(bestPlaylist.getItem(possibleIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            possibleIndex = bestPlaylist.indexOf(currentTrack);
                            if (possibleIndex == -1) {
                                possibleIndex = bestPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            possibleIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list on its own current index.
                    if (bestPlaylist.isValidIndex(possibleIndex)) {
                        bestPlaylist.setCurrentIndex(possibleIndex);
                    }
                }
                bestPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(bestPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Ignores null or empty messages, so callers can pass an optional message straight through.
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
     * First step of setting a sound on devices that require the WRITE_SETTINGS grant. OK opens the
     * system screen for this package with request code 50, and onActivityResult continues from
     * there. Any other button or cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * -1 means take the text color of the toolbar theme; if that attribute does not resolve,
     * primaryColor keeps its earlier value. The secondary color is derived from the primary
     * through the same theme, falling back to the primary. Buttons, title and times get the
     * primary color and the two mode indicators the secondary, until updateShuffleIndicator and
     * updateRepeatIndicator tint them by mode.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid position, not a live stream, and
     * phone hardware when a ringtone is wanted. Each failure shows a long toast and stops.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type; its result comes back as a local broadcast.
     */
    private void setAsSound(int trackPosition, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem obj = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
                if (obj != null) {
                    if (obj.type.isLiveStream()) {
                        // getSoundTypeName throws for types other than ringtone, notification and
                        // alarm; the callers here pass only those three.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
                    setSoundIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", obj);
                    setSoundIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setSoundIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setSoundIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index before the checks, so it moves even when nothing plays.
     * Playback starts only if the adapter has an item at that index and the service object exists;
     * the service gets the playlist and then a play intent carrying the index. trackTitleView is
     * dropped so setTrackTitle looks the view up again. While unbound, a bind is requested and
     * onServiceConnected redraws; otherwise the UI is redrawn now.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter audioViewAdapter = (PlaylistAdapter) trackList.getAdapter();
        if ((audioViewAdapter != null ? audioViewAdapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text survives into saved
     * state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Turns a RingtoneManager type into its display name. Any other value, such as the menu's
     * alarm number 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int titleResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE /*1*/:
                titleResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION /*2*/:
                titleResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM /*4*/:
                titleResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(titleResId);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty playlist
     * carrying the name, current modes and owner class is published first through the static
     * setter, then EXPAND passes the ids of the file, title, description and type arrays with
     * saving afterwards turned on. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604068.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604068_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio604068/playlist_104";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio604068_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604068_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604068_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604068_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604068_track_types);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604068_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, and afterwards
     * only swaps in the playlist. The saved scroll position is restored. Pending auto-play then
     * runs only if the service is stopped, or paused on another playlist, so a track already
     * playing is not replaced. Example: service paused on this same playlist, so nothing starts
     * but the request is still used up.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio604068));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Neither a track nor "from start" is pending, so there is nothing to consume.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then puts both the bar and the time label
     * back at zero.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shuffle and repeat modes live in this named private preferences file, separate from the
     * getPreferences file that keeps the list scroll and player state.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved lookup supplies OFF as its default, so the playlist and service fallbacks are used
     * only when the preferences object is null. A stored string that is no enum name makes valueOf
     * throw IllegalArgumentException.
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
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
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

    private void startBlinking() {
        if (this.blinker != null) {
            blinker.start();
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the "listIndex" stored by saveListScroll, or to the top when nothing is stored.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), along with
     * the playlist's player state name and current index. It is called from onPause and before a
     * refresh, so restoreListScroll can return to the same row.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Both indicators are drawn from the resolved modes, which prefer the stored preferences over
     * either playlist.
     */
    private void refreshIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Tests only whether the service holds the same playlist, not whether anything is playing;
     * paused and stopped count as true.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M no WRITE_SETTINGS grant is needed, so this is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the string value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A background color of -1 leaves the control bar as it is; the text color goes on to
     * applyColorTheme, where -1 means the theme's default.
     */
    @Override
    protected final void applyColors(int color, int textColor) {
        if (color != -1) {
            controlsBackgroundColor = color;
            LinearLayout buttonLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (buttonLayout != null) {
                buttonLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColorTheme(textColor);
    }

    /**
     * Builds a row's menu: the group id picks the action and the item id carries the row position,
     * which onContextItemSelected reads back. An out-of-range position gets an empty menu. The
     * info entry (group 6) appears only for a real item, and the ringtone entry also needs phone
     * hardware.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu items, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                items.setHeaderTitle(item.title);
                items.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                items.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneHardware()) {
                items.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                items.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                items.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                items.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions, such as a row no longer bound to an adapter position, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getEventName();
        getString(R.string.Audio604068_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604068");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604068_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Return from the system write-settings screen opened with request code 50. The result code is
     * not used; the grant itself is checked again. If granted, the pending sound goes on to the
     * storage-permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestWriteStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the activity's playlist to the service and starts at its
     * current index, or 0 without a playlist, taking over from any other playlist. Pause and stop
     * go to the service. Previous and next move the service when it holds this playlist; otherwise
     * they only move the local index and redraw the list without playing. Shuffle toggles, and
     * repeat steps OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        Intent i;
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getString(R.string.Audio604068_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604068");
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                    return;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Item ids are track positions, so -1 marks an item not built by onCreateItemContextMenu and
     * goes to the superclass. Groups 1 to 3 set sounds, first through the write-settings step when
     * that grant is missing. Group 4 shares, 11 downloads then plays, 12 only downloads, 13
     * cancels a download, 14 and 15 play, 16 and 17 pause or stop only the service's current
     * track, 18 rewinds, 19 deletes the cached file, and group 6 opens the track-info lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int itemGroupId = item.getGroupId();
        if (itemGroupId != 6) {
            Intent intent;
            switch (itemGroupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem atrack = playlist.getItem(itemId);
                            if (atrack != null) {
                                String trackLabel = describeTrack(atrack);
                                String shareText = trackLabel.length() == 0
                                        ? getString(R.string.listening_to, TrackLabels.getLabel(this, this.selectedIndex)) : trackLabel;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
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
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // the play and load intents do not replace one another in the system's
                            // PendingIntent table.
                            int requestCode = IdGenerator.next();
                            String title = track.title;
                            // Built from a fixed action and the AudioService class rather than
                            // from audioService, so the download-and-play path works while the
                            // service is unbound.
                            Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio604068_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                            }
                            // The play intent carries a PendingIntent that reloads this screen's
                            // playlist file, along with the playlist id and the manager's action
                            // prefix.
                            Intent loadIntent = Audio604068_PlaylistManager.createLoadIntent(this, "Audio604068_playlist.json");
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null) {
                                if (this.cacheService != null) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise a DOWNLOAD intent with AUTOPLAY true
                                    // carries the same pending play intent.
                                    cacheService.download(track.uri, false, true, pendingPlay);
                                } else {
                                    intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(intent);
                                }
                                getEventName();
                                getString(R.string.Audio604068_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio604068");
                                break;
                            }
                            // Reached only when PendingIntent.getService returned null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService == null) {
                                intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getString(R.string.Audio604068_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604068");
                    break;
                case 16:
                    // Pause acts only when the service holds this playlist and this row is its
                    // current track; any other row is ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewind: for the service's current track the service seeks to 0 and the
                    // cached position is reset too; for any other row only the cached position is
                    // reset, and only if the cache service is bound. The list is redrawn only when
                    // something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCacheEntry(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else if (this.playlist != null) {
            AudioItem track = playlist.getItem(itemId);
            if (track != null) {
                pendingTrackItem = track;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Builds the screen in order: inflate the control stub, attach button listeners, set up the
     * list, restore saved dialog and title state, read the auto-play extra, then obtain the
     * playlist. If the manager is idle, an expandable playlist is requested from it and any other
     * is built now from resource arrays; if the manager is busy, the screen waits for its
     * broadcast and shows progress while it expands. Colors come last, once every view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio604068_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            // A stub that yields no view is hidden instead of leaving an empty slot.
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) this.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // A lookup cut short by recreation counts as restoring track info, which makes the
                // later playlist load pass a max age of 0.
                restoringTrackInfo = true;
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
            refreshProgressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent i = getIntent();
        // Read only on a fresh start, so rotating the screen does not replay the launch track.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        // Cleared here, so only an explicit AutoPlayTrack extra can start playback from onCreate's
        // path.
        this.autoPlayPending = false;
        if (!Audio604068_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604068_track_types, R.array.Audio604068_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved copy up to 86400000 ms (24 hours) old is accepted; while the
                // info dialog is being shown or restored, 0 is passed instead.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio604068/playlist_104";
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio604068_track_files,
                        R.array.Audio604068_track_titles, R.array.Audio604068_track_descriptions,
                        R.array.Audio604068_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                this.playlist = tracks.build();

                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // With no saved state the flags are computed here; the chained assignment gives
                // needRefreshAction the same value as playlistExpandable.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio604068_track_types, R.array.Audio604068_track_files);
            }
            if (Audio604068_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyColorTheme take the toolbar theme's text color.
        this.applyColorTheme(-1);
    }

    /**
     * Dialog 2 is the info dialog. Its inflated body is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState, and both OK and cancel clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog; cancelling it stops the lookup and removes it, but only while
     * a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item stays with an icon when sharing is enabled and is removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and a progress request made before
     * the menu existed is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShowing) {
                startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops the lookup and the blink timer and drops the service and pending-item references
     * before the superclass tears down; unbinding already happened in onStop.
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
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll first, so the rebuilt list returns to the same row. Repeat choices
     * act only with a playlist. The shuffle choices act but report false, so the superclass
     * handler also runs. Share uses the service's now-playing text and remote URI when it is
     * prepared, otherwise the local current item, and falls back to a generic label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio604068_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604068");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, track);
                    }
                    AudioItem serviceCurrentTrack = audioService.getCurrentItem();
                    if (serviceCurrentTrack != null && serviceCurrentTrack.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + serviceCurrentTrack.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, TrackLabels.getLabel(this, this.selectedIndex)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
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
            case R.id.stop:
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

    /**
     * Saves scroll and player state every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * Dialog 2: each section's heading, line and text are shown with the stored string, or hidden
     * when it is empty, and the saved scroll is reapplied after layout. Dialog 3: the lookup for
     * pendingTrackItem starts here. Live streams use StreamInfoTask unless their URI is recorded
     * in lastBadHtml, assets are opened from the APK, and anything else is read by FileInfoTask.
     * With no pending item a failure toast is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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
                        // Scrolling is posted because the new text is not laid out yet, and
                        // scrollTo on unlaid content would have no height to move into.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio604068StreamInfoListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A URI recorded as bad skips the network and shows the dialog at once with
                    // empty details.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoListener receiver = new Audio604068FileTrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
                    trackInfoTask = assetInfoTask;
                    try {
                        String assetRef = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is prefixed with the playlist folder when it has one.
                        // Example: folder "tracks" and URI "a.mp3" give "tracks/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetRef : assetRef;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio604068FallbackTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask fileInfoTask = new FileInfoTask(receiver);
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Audio604068TrackInfoFailureToast(this));
            }
        }
    }

    /**
     * Checks the submenu entry that matches the current modes; any repeat mode other than
     * ONE_TRACK and ALL_TRACKS checks the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffle = shuffleItem.getSubMenu();
            if (shuffle != null) {
                MenuItem item = shuffle.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatModeMenu = repeatItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int i = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(i);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types sent by requestWriteStoragePermission. Other
     * codes go to the superclass, but the pending sound request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Runs only if the first result is granted. The pending fields are cleared
                // below whatever the outcome, so a denied request leaves nothing behind.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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

    /**
     * Only for expandable playlists: ads are reset, then the manager's stored status decides
     * whether to expand again or reload the saved file with a 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio604068_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog is shown; otherwise
     * it is not written and comes back as 0. The other dialog strings, flags and title are always
     * written, with keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShowing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService only when neither bound nor already waiting on a bind, and binds the
     * cache service when it is not bound. Each receiver is registered once, guarded by its null
     * field, which onStop resets. The closing refreshPlaybackUi shows the idle state until the
     * connection arrives and redraws.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio604068.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604068.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604068.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * cancels the sync task, unbinds both services, unregisters all three receivers and drops the
     * cached views. Resetting serviceBound and bindRequested lets the next onStart bind again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio604068_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions, "ringtone set" and "error".
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies playlist-manager results. A loaded or expanded playlist replaces the local one but
     * keeps the stored repeat and shuffle modes, is reconciled with the service and redrawn.
     * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops the progress
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio604068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list: true when the service has no list or the same playlist as before.
                boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist serverPlaylist = Audio604068_PlaylistManager.getCurrentPlaylist();
                if (serverPlaylist != null) {
                    // The modes are read before the swap and applied after, so a stored mode
                    // overrides whatever the loaded file carried.
                    playlist = serverPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    refreshIndicators();
                    // The loaded list is saved again at once; the expanded branch below skips this
                    // because EXPAND already saves.
                    savePlaylistState();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev528355.app507036.Audio604068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev528355.app507036.Audio604068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentlyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist currentPlaylist = Audio604068_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    refreshIndicators();
                    if (isCurrentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress stops even when the manager had no playlist to hand over.
                stopRefreshProgress();
                return;
            }
            // True only for ERROR; SAVED needs no handling. valueOf throws on a status string that
            // is no PlaylistStatus name.
            if (!"com.mivorio.dev528355.app507036.Audio604068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev528355.app507036.Audio604068.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts, but only while the service holds this activity's playlist,
     * so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown. Preparing shows the
                // pause button and resets time; Stopped resets progress and blanks a real title;
                // Playing redraws, which restarts the progress loop; Paused shows play and starts
                // blinking. The list is redrawn afterwards in every case.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, moving the bar and label to the start.
                    int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text is blanked while the service is
                // stopped and the title already shows something other than no_track, matching the
                // Stopped handling above.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // True only for ERROR; TRACK_CHANGED is registered but needs nothing here. The error
            // message replaces the title when present.
            if (!"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Background pass that makes the cache service's records match the files on disk and the
     * current playback. The activity field must be set before execute. The loop stops early once
     * cancelled, and a true result, meaning some record changed, makes onPostExecute redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio604068 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean result = false;
            // Needs both a playlist and a bound cache service; otherwise it returns false without
            // touching anything.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean activePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands as the
                    // active item, so no row matches the service's current track.
                    AudioItem activeItem = activePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;
                            boolean isActiveTrack = playlistItem.isSameAs(activeItem);
                            if (this.activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(fromUri);
                                // A record marked downloaded whose file is gone, or whose cache is
                                // switched off, loses the mark.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.isFileCached(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isFileCached(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live streams are started.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        this.activity.cacheService.startDownload(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!activePlaylist || !isActiveTrack)) {
                                    this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The active track's state follows the service: streaming playback
                            // gives STREAMING, other playback PLAYING, paused PAUSED, and any
                            // other state leaves the record as it is. This runs even for URIs the
                            // cache service does not track.
                            if (activePlaylist && isActiveTrack) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setStatus(fromUri, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the disk checks run, and the playback states
                    // are left as they are.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (this.activity.cacheService.isTracked(fromUri)) {
                                CacheItem lastCacheItem = this.activity.cacheService.getCacheItem(fromUri);
                                if (lastCacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.isFileCached(lastCacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(fromUri, false);
                                } else {
                                    if (lastCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isFileCached(lastCacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean itemsChanged) {
            // A cancelled task or an unchanged result leaves the list alone; the Boolean is never
            // null because doInBackground returns a boxed primitive.
            if (!isCancelled() && itemsChanged.booleanValue() && this.activity.trackList != null) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called by the track-info callbacks (Audio604068FileTrackInfoListener,
     * Audio604068FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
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
