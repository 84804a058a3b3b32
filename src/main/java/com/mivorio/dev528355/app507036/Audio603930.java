/*
 * An Android activity that shows a list of audio tracks with play, pause, seek, previous, next,
 * shuffle and repeat controls. From each row's context menu a track can be set as ringtone,
 * notification or alarm sound, shared, downloaded to or removed from a cache, or inspected in a
 * track info dialog. onStart binds the playback service and the cache service and registers local
 * broadcast receivers, and onStop undoes all of it. The playlist is either built at once from
 * resource arrays or loaded and expanded by a separate playlist manager service, whose broadcasts
 * replace the playlist field and pass it to the playback service when both hold the same playlist.
 * Shuffle and repeat modes are kept in shared preferences and read from there first, and sound
 * requests wait in pendingRequestType and pendingTrack while the settings and permission prompts
 * are answered.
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

public class Audio603930 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
                  PlaylistAdapter.ItemClickListener
{
    private static boolean enabled = true;
    /**
     * Blend mode used with the accent or secondary color on the control icons; SRC_IN keeps each
     * icon's shape and replaces its pixels with the filter color.
     */
    private static final PorterDuff.Mode colorFilterMode = PorterDuff.Mode.SRC_IN;
    /**
     * Shared by all instances; checkAccess asks it whether this screen may be shown.
     */
    private static MivorioActivity.AccessPolicy accessChecker = new MivorioActivity.AccessPolicy();
    /**
     * Sound types given to setAsSound, soundTypeName and SetRingtoneService. They differ from the
     * request types 1, 2 and 3 used as context-menu groups and permission request codes: alarm is
     * request type 3 but sound type 4.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_SOUND_TYPE = 2;
    private static final int ALARM_SOUND_TYPE = 4;
    /**
     * Ids for showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for each id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Playlist file name given to the manager for save, load and expand, so all three requests
     * work on the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio603930_playlist.json";

    /**
     * Background pass that brings the cache service's per-track records in line with the files on
     * disk and with what the playback service is doing, and reports whether any record changed so
     * the list can be redrawn. The activity field must be set before execute, because
     * doInBackground dereferences it on its first lines.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio603930 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean stateChanged = false;

            // With no playlist or no bound cache service there is nothing to reconcile and the
            // task returns false.
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per pass, so a change during the pass affects only
                // the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a playback service the loop also repairs playing and streaming states;
                // without one, the else branch below reconciles only the downloaded flag.
                if (activity.audioService != null) {
                    // When the service holds another playlist, the empty item makes isSameAs false
                    // for every row, so no track of this list counts as the one playing.
                    final boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int trackCount = activity.playlist.size();

                    // isCancelled is checked before every track, so a cancel from onStop ends the
                    // pass between tracks instead of after the whole list.
                    for (int track = 0; track < trackCount && !isCancelled(); ++track) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isPlayingItem = item.isSameAs(playingItem);

                        // Tracks the cache service does not know skip the cache repair but still
                        // reach the playing-state step below.
                        if (activity.cacheService.isTracked(uri)) {
                            // Item is in the cache
                            CacheItem cit = activity.cacheService.getCacheItem(uri);

                            // A record flagged as downloaded loses the flag when caching is off or
                            // its file is gone. A record in DOWNLOADED state without the flag gets
                            // the flag if the file is there and caching is on, and otherwise drops
                            // back to NONE; either change needs a redraw.
                            if (cit.downloaded) {
                                if (!(cacheEnabled && isCachedFile(activity, cit.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    stateChanged = true;
                                }
                            } else if (cit.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && isCachedFile(activity, cit.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                stateChanged = true;
                            }

                            // The state is read after the repair above. A QUEUED track starts
                            // downloading here only when auto download is on and the item is
                            // cacheable and not a live stream.
                            CacheItem.CacheState state = cit.state;
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                // Item is queued for download, start it now
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!isPlayingThisPlaylist || !isPlayingItem)) {
                                // Track is out of sync with the audio service
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                stateChanged = true;
                            }
                        }

                        // Initialize playing track state
                        if (isPlayingThisPlaylist && isPlayingItem) {
                            // The service's current track gets its state from the service:
                            // STREAMING or PLAYING while it plays, PAUSED while paused. When the
                            // service neither plays nor is paused, continue leaves the record as
                            // it is and sets no change.
                            CacheItem.CacheState playingState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playingState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playingState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playingState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(uri, playingState);
                            stateChanged = true;
                        }
                    }

                } else {
                    // Same downloaded-flag rules as the first loop; tracks the cache does not
                    // know, and records neither flagged nor in DOWNLOADED state, are skipped
                    // without a change.
                    final int trackCount = activity.playlist.size();

                    for (int track = 0; track < trackCount && !isCancelled(); ++track) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (!activity.cacheService.isTracked(uri)) {
                            // Not in cache
                            continue;
                        }

                        CacheItem cit = activity.cacheService.getCacheItem(uri);
                        // A flagged record whose file still exists with caching on is already
                        // correct and needs no redraw.
                        if (cit.downloaded) {
                            if (cacheEnabled && isCachedFile(activity, cit.fileName)) {
                                continue;
                            }
                            activity.cacheService.setDownloaded(uri, false);
                        } else {
                            if (cit.state != CacheItem.CacheState.DOWNLOADED) {
                                // Not downloaded
                                continue;
                            }
                            if (cacheEnabled && isCachedFile(activity, cit.fileName)) {
                                activity.cacheService.setDownloaded(uri, true);
                            } else {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }

                        stateChanged = true;
                    }
                }
            }

            // The boolean is boxed as the task result; onPostExecute casts it back to Boolean.
            return stateChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object res)
        {
            // The redraw is skipped after a cancel, when nothing changed, or when the list view is
            // gone, so a quiet pass costs no rebinding.
            Boolean changed = (Boolean) res;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService's result actions; onStart registers it with the local broadcast
     * manager and onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the one on screen, a
     * failed load starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Stays true unless the service is unbound or holds a different non-null playlist; a
            // service with no playlist counts as the same and is given the new one.
            boolean isSameAudioPlaylist = true;

            if ("com.mivorio.dev528355.app507036.Audio603930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old playlist before it is replaced, so it tells whether the
                // service was playing what this screen showed.
                if (audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isSameAudioPlaylist = false;
                }

                // Modes are captured before the swap, because currentRepeatMode and
                // currentShuffleMode can fall back on the playlist field; the loaded playlist then
                // takes the modes currently in use.
                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The manager hands the playlist over through a static accessor, not inside the
                // broadcast.
                Playlist loadedPlaylist = Audio603930_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Keeps the service's current track selected in the loaded list before the
                    // adapter shows it.
                    setPlaylistFromLoad(playlist);

                    refreshPlaylistAdapter();
                    updateModeIcons();

                    // Saving right after the load writes the carried-over modes into the playlist
                    // file.
                    savePlaylist();

                    // The service is moved to the new instance only when it was on the old
                    // playlist; a service playing something else keeps it.
                    if (isSameAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // After the refresh, a service paused on this playlist sets the current-time
                    // readout blinking again, as onServiceConnected does.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev528355.app507036.Audio603930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so the playlist is rebuilt from the track resource
                // arrays and saved by the manager.
                expandPlaylist();

            } else if ("com.mivorio.dev528355.app507036.Audio603930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as in the loaded case, except no save here, since expandPlaylist asked
                // the manager to save after expanding.
                if (audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isSameAudioPlaylist = false;
                }

                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio603930_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromLoad(playlist);

                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (isSameAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Outside the null check, so the spinner stops even when the manager hands back no
                // playlist.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev528355.app507036.Audio603930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev528355.app507036.Audio603930.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is parsed with valueOf, which throws IllegalArgumentException
                // for a name that is no PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect, stopping the spinner started by expandPlaylist.
                String loadStatus = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");

                if (loadStatus != null) {
                    switch (PlaylistStatus.valueOf(loadStatus)) {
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
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the playback controls from the playback service's broadcasts; each broadcast is
     * dropped unless the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Ignore broadcasts not for this playlist
                return;
            }

            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                // Playback state has changed
                final String stateStr = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);

                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the pause button, ends any blinking and resets the bar and
                    // the readout to zero before the new track's title arrives.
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
                    case Stopped:
                        // On stop the title is cleared unless it already shows the no-track text,
                        // which is kept.
                        resetSeekAndTime();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi sets the bar's maximum to the new duration and starts
                        // the one-second progress poll.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused keeps the position but shows the play button and makes the
                        // current-time readout blink.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so they can show the new playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                // Track position changed
                if (seekBar != null) {
                    // A missing extra moves the bar and the readout to 0.
                    final int trackPosition = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPosition);
                    setCurrentTime(TimeFormatter.format(trackPosition));
                }

            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Playing text changed
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");

                // Empty text turns into the no-track string. With the service stopped and a title
                // other than no-track showing, the text is blanked instead, so a stale track name
                // does not stay up.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                    && (audioService.getState() == AudioService.PlaybackState.Stopped)
                    && (statusText != null)
                    && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = ""; // Get rid of the "no track" text as soon as playback stops
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                // Only a present message replaces the title; an ERROR without the extra changes
                // nothing.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Refresh entry of the options menu; null until onCreateOptionsMenu has run and when the menu
     * removed it.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu starts it
     * then, and the flag survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; saved across recreation and cleared by the dialog's
     * OK button and cancel.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Playlist shown in the list. Load and expand broadcasts replace it, and onServiceConnected
     * swaps in the service's instance when both are the same playlist.
     */
    private Playlist playlist;
    private TrackInfoLoader adSession;
    private SeekBar seekBar;
    /**
     * Views found lazily by the setters below; onStop clears trackTitleView and seekBar so the
     * next use looks them up again in the current layout.
     */
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * Scroll offset of the info dialog, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog, kept in fields so onPrepareDialog can fill a recreated dialog and
     * the saved state can carry it across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; saved as a parcelable so a recreated activity reopens the
     * lookup.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, cancelled by the progress dialog's cancel and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile, so a write from any thread is seen at once by the others; isNewErrorHtml compares
     * uris against it and it is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays describe a playlist the manager must expand; decides in onCreate
     * between asking the manager and building the list directly.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service are ready; onCreate sets it to
     * false.
     */
    private boolean autoPlayPending;
    private boolean retainedConfig;

    /**
     * Last text given to setTrackTitle, compared with the no-track string to decide whether a
     * title needs replacing.
     */
    private String statusText;
    /**
     * Index passed to TrackLabels.getLabel when a share text would be empty; starts at -1.
     */
    int lastIndex = -1;
    /**
     * Sound request waiting for the settings screen or the permission prompt; -1 in both means
     * nothing is waiting.
     */
    private int pendingRequestType = -1;
    private int pendingTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int bgColor;
    /**
     * Tint of the playback controls, the time texts and the active mode icons; applyThemeColors
     * sets it and the secondary tint.
     */
    private int accentColor = -536870913;
    /**
     * Tint of inactive mode icons and the mode indicators.
     */
    private int secondaryColor = -536870913;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * bindRequested stops onStart from binding again while a bind is under way; onStop clears both
     * together when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * These flags decide which context-menu and options-menu entries appear and are acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blinker gives the time readout on its next tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so its posts run on the thread that built it, the UI thread for
     * an activity.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track from the launching intent's AutoPlayTrack extra, -1 when none; played and reset by
     * onServiceConnected or refreshPlaylistAdapter, whichever first finds both the playlist and
     * the service.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service instance is read from the binder's reference; audioService null checks
            // elsewhere allow for a missing one.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs first so the controls show the service's state before the playlist hand-over
            // below.
            refreshPlaybackUi();

            // A service already paused on this playlist makes the readout blink, matching the
            // Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            //
            // Set the playlist
            //

            if (playlist != null && audioService != null) {
                // When the service already holds a non-empty instance of this same playlist, that
                // instance replaces ours so both share index and order. When it holds a non-empty
                // different playlist, nothing is changed and it keeps playing its own.
                Playlist savedPlaylist = audioService.getPlaylist();

                if (savedPlaylist != null && savedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(savedPlaylist)) {
                        playlist = savedPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(savedPlaylist);
                        }
                    }
                } else {
                    // The service was started in stopped state
                    audioService.setPlaylist(playlist);
                    // The service gets our playlist with retries reset and auto resume off, so it
                    // does not start playing by itself.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A track from the launching intent wins over a pending start at track 0; both
                // requests are cleared once served.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the current modes, which may now come from the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * As soon as the cache service connects it is told to select one cache file and to merge this
     * screen's cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio603930_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            adSession = null;
        }
    };

    /**
     * Each tick flips the current-time readout between visible and invisible; stopBlinking stops
     * the ticks and leaves the readout visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second. It posts itself again only while the service
     * plays, so pausing or stopping ends the chain; a position of -1 shows 0:00 in the readout.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Expanding the refresh entry's action view shows the progress. Without a menu yet, the
     * request is kept in startProgressWhenReady and started by onCreateOptionsMenu.
     */
    private void toggleRefreshAnimation()
    {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Start once the refresh action exists
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu, so a later onCreateOptionsMenu does not
     * start the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again and fills bar, times, title and play/pause from the service when
     * it holds this playlist; otherwise the idle no-track look is shown. Without a seek bar in the
     * layout nothing is updated.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The bar is enabled only when the service holds this playlist; before the player is
        // prepared its progress is set to 0 and no times are read.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced when the view is unknown or shows nothing or no-track.
                // playTrack clears trackTitleView, so after a track change this check puts in the
                // new title.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String totalTime, currentTime;
                // The variable holds the position first and then the duration; -1 from the service
                // shows as 0:00, e.g. a stream with no known length gives a total time of 0:00.
                int duration = audioService.getCurrentPosition();
                currentTime = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (duration != -1) {
                    seekBar.setProgress(duration);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(currentTime);
                duration = audioService.getDuration();
                totalTime = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
                setTotalTime(totalTime);
                // Starts the one-second poll only while playing; a paused track keeps its position
                // on screen without polling.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean wasFromUser)
                {
                    // Only drags by the user act. They seek only when the service holds this
                    // playlist, but the readout follows the thumb in both cases.
                    if (wasFromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress); // Seek to the user selected position
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Reached only after the non-null check above, so the service is there.
            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // Rows are redrawn to match the idle state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is put in the manager's static slot before the SAVE request starts, so the
     * manager saves this instance to PLAYLIST_FILENAME.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603930.PlaylistManager.action.SAVE",
            null, this, Audio603930_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio603930_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME, passing the accepted age in milliseconds; the
     * answer is handled by the receiver's LOADED and NOT_LOADED branches, where NOT_LOADED leads
     * to an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603930.PlaylistManager.action.LOAD",
            null, this, Audio603930_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts a playlist built from name, source, modes and owner, with no tracks added, in the
     * manager's slot, then passes the four track resource arrays so the manager fills it and saves
     * it afterwards. The spinner started at the end is stopped by the EXPANDED broadcast or an
     * ERROR_EXPANDING error.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603930.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio603930_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same name is used when onCreate builds the list directly.
        builder.name = "Audio603930/playlist_53";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio603930_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio603930_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio603930_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio603930_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio603930_track_types);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        toggleRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise gives it the current playlist, restores
     * the saved scroll position, then serves any pending auto play.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio603930));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Auto play starts only when the service is stopped, or is paused on another playlist;
            // a session paused on this same playlist is left alone. The requested track is cleared
            // even when nothing is started.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method ends here and autoPlayPending keeps its
                // value.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Gives a newly loaded playlist to the playback service while keeping the service's current
     * track selected in it; without a service or a loaded playlist nothing happens.
     */
    private void setPlaylistFromLoad(Playlist loaded)
    {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // If the service's playlist does not match the old one on screen and is not the
                // same playlist as the loaded one either, it belongs to something else and the
                // method returns without touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }

                    // Keep the service's current track selected in the loaded playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(loaded.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes the service's player state, which saveScrollPosition
                // later stores.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.retryCount = 0;
        }
    }

    /**
     * Scrolls to the first row saved under listIndex, or to row 0 when none was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            int firstVisibleItem = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null) {
            // -1 when no row is fully visible, such as with an empty list, and it is stored as 0
            // so restoreScrollPosition gets a valid row.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    // Player state and current track are stored with the scroll position; commit
                    // writes them before returning.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startBlinking()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // Without a known readout nothing is stopped, because the readout's visibility could not
        // be reset.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekAndTime()
    {
        // The bar is looked up here because onStop clears the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isPlayingThisPlaylist()
    {
        // True when the service holds the same playlist as this screen, whether or not it is
        // playing.
        return (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the share text for an item as title followed by the artist, album and year that are
     * present, in brackets: title Song, artist Band, no album and year 1999 gives Song (Band,
     * 1999). A remote item gets its uri added after a space, and an item without title is shown by
     * its uri alone; the result is wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String trackDesc = "";

        if (item != null) {
            String trackTitle = item.title;
            String trackArtist = item.artist;
            String trackAlbum = item.album;
            String trackYear = item.year;
            boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
            boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
            boolean hasYear = (trackYear != null && trackYear.length() > 0);

            if (trackTitle != null && trackTitle.length() > 0) {
                trackDesc = trackTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    // track title (artist, album, year)
                    trackDesc += " (";
                    if (hasArtist) {
                        trackDesc += trackArtist;
                        if (hasAlbum) {
                            trackDesc += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackDesc += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackDesc += trackAlbum;
                        if (hasYear) {
                            trackDesc += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackDesc += trackYear;
                    }
                    trackDesc += ")";
                }

                if (item.isRemote()) {
                    if (trackDesc.length() > 0) {
                        trackDesc += " ";
                    }
                    trackDesc += item.uri;
                }
            } else {
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    trackDesc = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Called by the info listeners with the lookup result; it clears the lookup and posts the
     * dialog work to the handler. A null or empty result shows only the item title and
     * description, while stream statistics add the song title under the item title and a block of
     * listener and bitrate lines.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    String shoutcast;
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online.
                        shoutcast = getString((info.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                            + separator + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                            + separator + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                            + separator + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                            + separator + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts at the top instead of at a restored offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the icon and stores it
     * under REPEAT_MODE, which currentRepeatMode reads first; a non-empty message is shown as a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name()).commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF shows the plain icon in the secondary tint; ONE_TRACK shows the repeat-one icon
            // and ALL_TRACKS the plain icon, both in the accent tint.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, colorFilterMode);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, colorFilterMode);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, colorFilterMode);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, colorFilterMode);
                    break;
            }
        }
    }

    /**
     * Our playlist is shuffled again every time SHUFFLE is set.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        // The service's playlist takes the mode too, but is shuffled only when it is not in the
        // same order as ours, so a service sharing our new order is left as it is.
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name()).commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps the present image and only takes the accent tint; other modes reset
            // the image in the secondary tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, colorFilterMode);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, colorFilterMode);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, colorFilterMode);
                    break;
            }
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the button argument; cancel
        // goes to the separate cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing on this playlist; the two buttons get opposite
        // visibility.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, a file name is given and that file exists at the
     * path the cache service gives for it.
     */
    private static boolean isCachedFile(Audio603930 activity, String fileName)
    {
        return activity.cacheService != null && fileName != null && fileName.length() > 0
            && new File(activity.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Moves our playlist to the track, hands it to the service and starts the service's play
     * action with TRACK_INDEX. The item comes from the adapter, so before the adapter exists the
     * index moves but nothing plays.
     */
    private void playTrack(int track)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(track) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", track);
            startService(intent);

            // Clearing the view makes refreshPlaybackUi replace the title with the new track's
            // text.
            trackTitleView = null;

            // If the connection dropped, the same intent is bound so onServiceConnected refreshes
            // the UI; otherwise the UI is refreshed here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private boolean isNewErrorHtml(String uri)
    {
        // True for a non-null uri different from lastBadHtml; onPrepareDialog runs a stream lookup
        // only when it is true.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so later comparisons see the
        // intended text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String soundTypeName(int type)
    {
        int nameRes;
        // Takes sound types 1, 2 and 4; any other value, including request type 3, throws
        // IllegalArgumentException.
        switch (type) {
            case RINGTONE_TYPE:
                nameRes = R.string.ringtone;
                break;
            case NOTIFICATION_SOUND_TYPE:
                nameRes = R.string.notification_sound;
                break;
            case ALARM_SOUND_TYPE:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameRes);
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            // One toast is reused, so a new message replaces the text of the one on screen instead
            // of queuing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color)
    {
        // -1 means take the accent from the text color of the toolbar theme; when that theme
        // attribute resolves to 0 the accent keeps its current value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // The secondary tint equals the accent unless a toolbar theme gives its secondary text
        // color for that accent.
        secondaryColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, colorFilterMode);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, colorFilterMode);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, colorFilterMode);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, colorFilterMode);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, colorFilterMode);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, colorFilterMode);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Without WRITE_EXTERNAL_STORAGE the request is either explained first in a dialog or asked at
     * once, with the request type as request code so onRequestPermissionsResult can map it back.
     * With the permission granted the sound is set here: request types 1, 2 and 3 become sound
     * types 1, 2 and 4.
     */
    private void requestSoundPermission(int type, int track)
    {
        pendingRequestType = type;
        pendingTrack = track;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {

                String message = getString(R.string.file_save_permission_request);

                // Show an explanation to the user *asynchronously*, we'll try
                // the request after they acknowledge the message
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int buttonPressed)
                        {
                            switch (buttonPressed) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored type is used as request code, because the dialog
                                    // answers after this method has returned.
                                    ActivityCompat.requestPermissions(
                                        Audio603930.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestType);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining clears the waiting request so onActivityResult and
                                    // the permission result do not act on it.
                                    pendingRequestType = -1;
                                    pendingTrack = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestType = -1;
                            pendingTrack = -1;
                        }
                    });
                return;
            }

            ActivityCompat.requestPermissions(
                this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                type);
            return;
        }

        switch (type) {
            case 1:
                setAsSound(track, RINGTONE_TYPE);
                break;
            case 2:
                setAsSound(track, NOTIFICATION_SOUND_TYPE);
                break;
            case 3:
                setAsSound(track, ALARM_SOUND_TYPE);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrack = -1;
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package with
     * request code 50; onActivityResult matches that code and continues with
     * requestSoundPermission if writing is now allowed.
     */
    private void requestSettingsPermission(int type, int track)
    {
        pendingRequestType = type;
        pendingTrack = track;

        String message = getString(R.string.write_settings_permission_request);

        // Show an explanation to the user *asynchronously*, we'll try
        // the request after they acknowledge the message
        showConfirmDialog(message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int buttonPressed)
                {
                    switch (buttonPressed) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                            startActivityForResult(settingsIntent, 50);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrack = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingTrack = -1;
                }
            });
    }

    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings()
    {
        // Before Android M there is no runtime write-settings grant, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE turns the
        // ringtone option off.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sends a track to SetRingtoneService as ringtone, notification or alarm sound after checking
     * in turn for mounted storage, a playlist, a valid item, a non-stream item and, for ringtones,
     * telephony; each failed check shows a long toast instead.
     */
    private void setAsSound(int track, int type)
    {
        if (isStorageMounted()) {

            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && type == RINGTONE_TYPE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", audioItem);

                        // Use the playlist folder instead of the service one,
                        // playlist may not be the one the service is playing
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String text = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    private static String analyticsPrefix()
    {
        // Gives the lowercase activity type followed by _event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The PLAYLIST_MODE key holds the shuffle mode, not the playlist itself.
     */
    private SharedPreferences getPrefs()
    {
        // This file holds REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins; because savedRepeatMode falls back to OFF for a missing key, the
     * playlist, service and OFF fallbacks are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode mode = savedRepeatMode();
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

    private Playlist.ShuffleMode currentShuffleMode()
    {
        // Same order as currentRepeatMode: stored mode, then playlist, then service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = savedShuffleMode();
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

    private Playlist.RepeatMode savedRepeatMode()
    {
        SharedPreferences settings = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is no RepeatMode constant.
        return settings != null
            ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }

    private Playlist.ShuffleMode savedShuffleMode()
    {
        SharedPreferences settings = getPrefs();
        // Same parsing rule for the shuffle mode stored under PLAYLIST_MODE.
        return settings != null
            ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected final void applyColors(int backgroundColor, int themeColor)
    {
        // A background of -1 keeps the current background; the theme color is applied in either
        // case.
        if (backgroundColor != -1) {
            bgColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(bgColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The item id carries the row position for onContextItemSelected, and the group picks the
        // action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Ringtone needs telephony
        // as well as its flag.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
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

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    public final void onItemClick(int track)
    {
        // Negative positions from the adapter are ignored.
        if (track < 0) {
            return;
        }

        playTrack(track);

        analyticsPrefix();
        getString(R.string.Audio603930_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603930");
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio603930_activity_title);
    }

    @Override
    protected final boolean checkAccess()
    {
        return accessChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Matches the request code of requestSettingsPermission. With writing allowed the waiting
        // request goes on to the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrack != -1) {
                    requestSoundPermission(pendingRequestType, pendingTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play gives the service our playlist and starts it at our current index, or at 0
                // without a playlist; without a service nothing happens.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", ((playlist != null)
                        ? playlist.getCurrentIndex()
                        : 0));
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsPrefix();
                    getString(R.string.Audio603930_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603930");
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                // On the service's playlist the service moves; otherwise only our playlist's index
                // moves and the rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new mode.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (currentRepeatMode()) {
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
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu; -1 goes to the
        // superclass.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();

            if (groupId != 6) {
                switch (groupId) {
                    // Groups 1 to 3 check write-settings first and pass the group number on as
                    // request type.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestSoundPermission(1, index);
                            } else {
                                requestSettingsPermission(1, index);
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestSoundPermission(2, index);
                            } else {
                                requestSettingsPermission(2, index);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestSoundPermission(3, index);
                            } else {
                                requestSettingsPermission(3, index);
                            }
                        }
                        break;
                    case 4:
                        // The share text comes from formatNowPlaying, with the TrackLabels label
                        // as fallback for an empty text.
                        if (shareContextEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String shareMessage = formatNowPlaying(audioItem);
                                    if (shareMessage.length() == 0) {
                                        shareMessage = getString(R.string.listening_to, TrackLabels.getLabel(this, lastIndex));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Builds a PLAY intent for the service with track index, playlist id, manager
                    // prefix, title and a PendingIntent that reloads the playlist file, wraps it
                    // in a PendingIntent, and hands it to a cache download either directly or
                    // through a DOWNLOAD intent to the cache service. Each PendingIntent gets its
                    // own IdGenerator.next() request code.
                    case 11:
                        // Download to the cache and play when done
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY",
                                    null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio603930_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio603930_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (pendingAutoPlayIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, pendingAutoPlayIntent);
                                    } else {
                                        Intent startDownloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                        startDownloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                                        startDownloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                        startDownloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
                                        startService(startDownloadIntent);
                                    }

                                    analyticsPrefix();
                                    getString(R.string.Audio603930_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio603930");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Downloads a cacheable non-stream item without playing it, directly or
                    // through the cache service's DOWNLOAD intent.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent startDownloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                    startDownloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                                    startDownloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                                    startService(startDownloadIntent);
                                } else {
                                    cacheService.startDownload(audioItem.uri);
                                }
                            }
                        }
                        break;
                    // Cancelling needs a bound cache service; without one the choice does nothing.
                    case 13:
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    // Both groups play the chosen row.
                    case 14:
                    case 15:
                        playTrack(index);

                        analyticsPrefix();
                        getString(R.string.Audio603930_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio603930");
                        break;
                    case 16:
                        // Pause and stop act only when the row is the current track of the
                        // service's playlist, which is also ours.
                        if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Rewinds the row: the current track is sought to 0, and the stored position
                    // in the cache is reset to 0 whenever the cache service is bound; the rows are
                    // redrawn after either change.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setPosition(playlist.getUri(index), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(index), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Removes the row's cache entry, directly or through the cache service's
                    // DELETE intent.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                if (cacheService == null) {
                                    Intent deleteIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                    deleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                } else {
                                    cacheService.deleteCacheEntry(audioItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Group 6 stores the item and opens the progress dialog; onPrepareDialog starts
                // the lookup from pendingItem.
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            // Any valid position counts as handled here, including groups that did nothing.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio603930_activity_title);

        // The controls are inflated into the stub's place with NO_ID, so the inflated layout keeps
        // its own id and findViewById can find the buttons inside it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        // Fixed size lets row changes skip re-measuring the list itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;

        // Restores info dialog state, title text, spinner flags and expandability from the saved
        // state; trackInfoPending is set when the dialog was open or a lookup was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto play extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, its broadcast will bring the playlist,
        // so no new request is sent; the spinner is resumed if it is expanding.
        if (!Audio603930_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603930_track_types, R.array.Audio603930_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away when restoring track info, otherwise accept a day-old playlist
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);

            } else {
                // A list that needs no expansion is built at once from the four arrays and shown
                // without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio603930/playlist_53";
                Playlist.PlaylistExpander expander = builder
                    .addTracks(this,
                        R.array.Audio603930_track_files, R.array.Audio603930_track_titles,
                        R.array.Audio603930_track_descriptions, R.array.Audio603930_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }

        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio603930_track_types, R.array.Audio603930_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio603930_PlaylistManager.isExpanding(this)) {
                toggleRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is kept in rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops a running lookup and drops the dialog, so the next
                        // showDialog builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing allowed the share entry always shows in the action bar; otherwise it is
        // removed.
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

        // The refresh entry stays only for expandable playlists, and a spinner asked for earlier
        // starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                toggleRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
        // A running lookup is cancelled so it does not report to a destroyed activity.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is stored before expanding, so refreshPlaylistAdapter can
                // return to it once the EXPANDED broadcast arrives.
                saveScrollPosition();
                expandPlaylist();

                analyticsPrefix();
                getString(R.string.Audio603930_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603930");
                handled = true;
                break;

            // Repeat entries act only with a playlist; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String status = "";
                // Prefers the service's now-playing text when its player is prepared, adding the
                // uri of a remote item; otherwise the playlist's current item is formatted, and an
                // empty result falls back to the TrackLabels label.
                if (audioService != null && audioService.isPrepared()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, name);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += playingItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = formatNowPlaying(playlist.getCurrentItem());
                }

                if (status.length() == 0) {
                    status = getString(R.string.listening_to, TrackLabels.getLabel(this, lastIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);

                handled = true;
                break;

            // Shuffle entries apply the mode but report not handled, so the superclass also sees
            // them.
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

    @Override
    public void onPause()
    {
        super.onPause();

        // Scroll position and player state are stored each time the screen goes to the background.
        saveScrollPosition();
        retainedConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section's heading, line and text are shown when its field has text and
                // hidden otherwise; an empty title shows the no-title string.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView trackInfoTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitle != null) {
                        trackInfoTitle.setText((Audio603930.this.trackInfoTitle != null && Audio603930.this.trackInfoTitle.length() > 0)
                                ? Audio603930.this.trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View trackInfoArtistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (Audio603930.this.trackInfoArtist != null && Audio603930.this.trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeader != null) {
                            trackInfoArtistHeader.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistDivider != null) {
                            trackInfoArtistDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtist != null) {
                            trackInfoArtist.setText(Audio603930.this.trackInfoArtist);
                            trackInfoArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeader != null) {
                            trackInfoArtistHeader.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistDivider != null) {
                            trackInfoArtistDivider.setVisibility(View.GONE);
                        }
                        if (trackInfoArtist != null) {
                            trackInfoArtist.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoAlbumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (Audio603930.this.trackInfoAlbum != null && Audio603930.this.trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeader != null) {
                            trackInfoAlbumHeader.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumDivider != null) {
                            trackInfoAlbumDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbum != null) {
                            trackInfoAlbum.setText(Audio603930.this.trackInfoAlbum);
                            trackInfoAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeader != null) {
                            trackInfoAlbumHeader.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumDivider != null) {
                            trackInfoAlbumDivider.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbum != null) {
                            trackInfoAlbum.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoYearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (Audio603930.this.trackInfoYear != null && Audio603930.this.trackInfoYear.length() > 0) {
                        if (trackInfoYearHeader != null) {
                            trackInfoYearHeader.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearDivider != null) {
                            trackInfoYearDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYear != null) {
                            trackInfoYear.setText(Audio603930.this.trackInfoYear);
                            trackInfoYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeader != null) {
                            trackInfoYearHeader.setVisibility(View.GONE);
                        }
                        if (trackInfoYearDivider != null) {
                            trackInfoYearDivider.setVisibility(View.GONE);
                        }
                        if (trackInfoYear != null) {
                            trackInfoYear.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoShoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (Audio603930.this.trackInfoShoutcast != null && Audio603930.this.trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeader != null) {
                            trackInfoShoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastDivider != null) {
                            trackInfoShoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcast != null) {
                            trackInfoShoutcast.setText(Audio603930.this.trackInfoShoutcast);
                            trackInfoShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeader != null) {
                            trackInfoShoutcastHeader.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastDivider != null) {
                            trackInfoShoutcastDivider.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcast != null) {
                            trackInfoShoutcast.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoDescriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (Audio603930.this.trackInfoDescription != null && Audio603930.this.trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeader != null) {
                            trackInfoDescriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionDivider != null) {
                            trackInfoDescriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescription != null) {
                            trackInfoDescription.setText(Audio603930.this.trackInfoDescription);
                            trackInfoDescription.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoDescriptionHeader != null) {
                            trackInfoDescriptionHeader.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionDivider != null) {
                            trackInfoDescriptionDivider.setVisibility(View.GONE);
                        }
                        if (trackInfoDescription != null) {
                            trackInfoDescription.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // With no item the lookup cannot start and a failure toast is posted instead.
                final AudioItem item = pendingItem;
                if (item != null) {

                    // Live streams get a stream lookup when isNewErrorHtml allows it; otherwise
                    // the dialog shows at once with no stream data.
                    if (item.type.isLiveStream()) {
                        if (isNewErrorHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio603930StreamInfoListener(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        break;
                    }

                    pendingItem = item;
                    TrackInfoListener listener = new Audio603930FileTrackInfoListener(this, item);

                    // Asset items are opened from the assets, prefixed by a non-empty playlist
                    // folder: folder music and uri a.mp3 open music/a.mp3. Other items are read by
                    // uri in a file lookup.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try {
                            String path = item.uri;

                            String playlistFolder = (playlist != null) ? playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                path = playlistFolder + '/' + path;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });

                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio603930FallbackTrackInfoRunnable(this, item));
                            }
                        }

                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        infoTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }

                } else {
                    if (handler != null) {
                        handler.post(new Audio603930TrackInfoFailureToast(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entries that match the current shuffle and repeat modes each
                // time the menu opens.
                int currentMode = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(currentMode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if (subMenu != null) {
                int currentMode;
                switch (currentRepeatMode()) {
                    case ONE_TRACK:
                        currentMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentMode = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        currentMode = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(currentMode);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm; the sound is set only
        // when the first result is a grant.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RINGTONE_TYPE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, NOTIFICATION_SOUND_TYPE);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, ALARM_SOUND_TYPE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The waiting request is cleared after every result, granted or not and whatever the code.
        pendingRequestType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Expandable playlists are refreshed on return: EXPANDED status leads to a new expansion,
        // SAVED to a load that accepts a file up to 86400000 ms, that is 24 hours, old.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus loadStatus = Audio603930_PlaylistManager.readStatus(this);

            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change restart; onPause clears the mark.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The keys match those read back in onCreate.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog, since trackInfoScrollY changes only here
        // and in showTrackInfo.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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

    @Override
    public void onStart()
    {
        super.onStart();

        // Player type comes from the preferences each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the service, then bindService calls onServiceConnected()
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent service = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not; its connection callback sets cacheBound.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when not already held; onStop unregisters them and sets
        // the fields back to null.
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603930.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603930.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603930.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Shows the idle look until onServiceConnected refreshes with the service's state.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio603930_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Clearing both flags lets the next onStart bind again.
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

        // Dropping the view references makes the next lookup find them again in the current
        // layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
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
        // The lookup's item is used up and a new dialog starts at the top.
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(DIALOG_TRACK_INFO);
    }
}
