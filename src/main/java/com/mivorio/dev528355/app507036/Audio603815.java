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

public class Audio603815 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean enabledByDefault = true;
    /**
     * One policy object for every instance of this activity; checkAccess asks it whether the
     * screen may open under the "none" key.
     */
    private static MivorioActivity.AccessPolicy adHelper = new MivorioActivity.AccessPolicy();
    /**
     * Holds the themeId value given to applyColors when it is not -1; it is then used as the
     * background colour of the music_controls layout.
     */
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several checks
     * compare it with the no_track string to decide whether a new title may overwrite it, and it
     * is saved and restored as "StatusText".
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; until the bind completes
     * it is null, so callers test it for null directly or through isPlaylistPlaying.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until onServiceDisconnected or onStop;
     * onStart binds the cache service again only while it is false.
     */
    private boolean cacheConnected;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a sync pass does not outlive the service bindings it
     * reads.
     */
    private PlaylistCacheSyncTask cacheTask;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved from the live ScrollView in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog; a new lookup resets it to
     * 0.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track-info dialog. showTrackInfo fills them, onPrepareDialog shows each
     * non-empty one as a section, and they survive recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. While non-null a lookup is pending: it is saved as
     * "GettingTrackInfo", and on recreation it makes onCreate treat track info as being restored.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; cancelling dialog 3 or destroying the activity cancels it, and
     * onTrackInfoLoaded clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * hasNewHtml compares an item URI with this value, and a live-stream lookup is started only
     * when they differ; it is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable on the track-type and track-file arrays. When true the list
     * comes from the playlist manager and is saved in onStop and reloaded in onRestart; when false
     * onCreate builds it directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next bind or adapter refresh starts track 0 if the player is free; both paths
     * clear it so it fires once.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu, or null when the menu has not been created yet or
     * refreshNeeded removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that stopRefreshAnimation was called before refreshMenuItem existed, so
     * onCreateOptionsMenu calls it again once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set from playlistExpandable in onCreate and
     * carried across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be visible; set when a result is shown and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * This screen's list. It may be replaced by the service's own instance in onServiceConnected
     * or by the manager's result in PlaylistManagerReceiver, after which both sides can share one
     * object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingAdLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index handed to TrackLabels.getLabel when a share message would otherwise be empty; it
     * starts at -1.
     */
    int lastIndex = -1;
    /**
     * Request code of a ringtone action waiting on a permission (1 ringtone, 2 notification, 3
     * alarm), with -1 meaning none; set with pendingTrackIndex and cleared on refusal, cancel or
     * result.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position the pending ringtone action applies to; onRequestPermissionsResult and
     * onActivityResult read it back, so it must stay set until the permission answer arrives.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active controls; applyThemeColors replaces the initial value, and onCreate calls it
     * with -1 so it is derived from the toolbar theme when one is set.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the inactive shuffle and repeat states; applyThemeColors sets it equal to
     * primaryColor or derives it from the toolbar theme's secondary text colour.
     */
    private int secondaryColor = -536870913;
    /**
     * True between the player's onServiceConnected and onServiceDisconnected or onStop; playTrack
     * binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called for the player, so onStart does not bind a second time before
     * the connection reports back; onStop clears it with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Switches for the context-menu actions and the share menu item; each action is offered and
     * handled only while its switch is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blinker applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; track-info
     * results are posted here before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. It is consumed by onServiceConnected or refreshPlaylistAdapter, whichever has
     * both a playlist and a service first.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Receives the player binding. The binder is expected to be a ServiceBinder, and the
        // service read from its serviceReference can be null, which is why the steps below test
        // audioService again.
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            Audio603815.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio603815.this.serviceBound = true;
            // The controls are refreshed first, so the seek bar, times and buttons reflect the
            // service before the playlists are reconciled.
            Audio603815.this.updatePlaybackUi();
            // A service that is already paused on this list restarts the time blinking that onStop
            // stopped.
            if (Audio603815.this.audioService != null && Audio603815.this.isPlaylistPlaying()
                    && Audio603815.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio603815.this.startBlinking();
            }
            // Reconciles the two lists: a non-empty service list that is the same playlist
            // replaces this screen's list so both share one object, an empty or missing service
            // list is replaced by this screen's list, and a different non-empty list is left
            // playing untouched.
            if (Audio603815.this.playlist != null && Audio603815.this.audioService != null) {
                Playlist servicePlaylist = Audio603815.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio603815.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio603815.this.playlist = servicePlaylist;
                        Audio603815.this.audioService.retryCount = 0;
                        Audio603815.this.audioService.setAutoResume(false);
                        // The adapter must show the adopted instance, otherwise its rows would
                        // read a list whose current index the service no longer moves.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio603815.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio603815.this.audioService.setPlaylist(Audio603815.this.playlist);
                    Audio603815.this.audioService.retryCount = 0;
                    Audio603815.this.audioService.setAutoResume(false);
                }
                // An explicit track from the launching intent wins over the pending start at track
                // 0; both are cleared so they run once. This branch needs both a playlist and a
                // service, otherwise refreshPlaylistAdapter handles them later.
                if (Audio603815.this.autoPlayTrack >= 0) {
                    Audio603815.this.playTrack(Audio603815.this.autoPlayTrack);
                    Audio603815.this.autoPlayTrack = -1;
                    Audio603815.this.autoPlayPending = false;
                } else if (Audio603815.this.autoPlayPending) {
                    Audio603815.this.playTrack(0);
                    Audio603815.this.autoPlayPending = false;
                }
            }
            // The icons are redrawn after binding because getShuffleMode and getRepeatMode can
            // fall back to the service's modes when no preferences are available.
            Playlist.ShuffleMode shuffleMode = Audio603815.this.getShuffleMode();
            Audio603815.this.updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = Audio603815.this.getRepeatMode();
            Audio603815.this.updateRepeatIcon(repeatMode);
        }

        // Only serviceBound is cleared; audioService and bindRequested keep their values.
        @Override
        public final void onServiceDisconnected(ComponentName component) {
            Audio603815.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Receives the cache binding; the service is read from the ServiceBinder's
        // serviceReference like the player's.
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            Audio603815.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio603815.this.cacheConnected = true;
            // The cache file is selected before this screen's own cache file is merged into it, so
            // the merge targets "audio_cache.dat".
            Audio603815.this.audioCacheService.selectFile("audio_cache.dat");
            Audio603815.this.audioCacheService.mergeCache("Audio603815_cache.dat");
        }

        // On disconnect the flag is cleared, which lets onStart bind the cache service again, and
        // the pending loader is dropped.
        @Override
        public final void onServiceDisconnected(ComponentName component) {
            Audio603815.this.cacheConnected = false;
            Audio603815.this.pendingAdLoader = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the label when blinkVisible is true, otherwise hides it, then flips
            // the flag. Starting from false, the first tick hides the label, the second shows it,
            // the third hides it, and so on.
            if (Audio603815.this.currentTimeView != null) {
                if (Audio603815.this.blinkVisible) {
                    Audio603815.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    // View.INVISIBLE rather than GONE, so the label keeps its space and the
                    // neighbouring controls do not shift while it blinks.
                    Audio603815.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio603815.this.blinkVisible = !Audio603815.this.blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once a second. It reposts itself only while the
     * service is playing, and it ends when the seek bar is null, which onStop arranges by clearing
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio603815.this.audioService != null) {
                if (Audio603815.this.seekBar == null) {
                    return;
                }
                int pos = Audio603815.this.audioService.getCurrentPosition();
                // A position of -1 means the service has none to report, so the label falls back
                // to 0:00 instead of formatting -1.
                if (pos != -1) {
                    Audio603815.this.seekBar.setProgress(pos);
                    Audio603815.this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    Audio603815.this.seekBar.setProgress(pos);
                    Audio603815.this.setCurrentTimeText("0:00");
                }
                if (Audio603815.this.audioService.isPlaying()) {
                    Audio603815.this.seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Listens for the player's local broadcasts and maps each one onto the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts that concern another playlist are dropped, so a different screen's
            // playback never changes this screen's controls.
            if (!Audio603815.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws for any
                // other string, including null.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
                switch (playerState) {
                    // A new track is starting: its title is shown, the pause button appears,
                    // blinking stops and progress restarts at 0:00.
                    case Preparing:
                        if (Audio603815.this.audioService != null) {
                            String trackTitle = Audio603815.this.audioService.getNowPlayingText();
                            Audio603815.this.setTrackTitle(trackTitle);
                        }
                        Audio603815.this.updatePlayPauseButtons(true);
                        Audio603815.this.stopBlinking();
                        if (Audio603815.this.seekBar != null) {
                            Audio603815.this.seekBar.setProgress(0);
                        }
                        Audio603815.this.setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again because onStop clears the field. The title
                    // is emptied unless it already reads the no_track text, which is kept.
                    case Stopped:
                        if (Audio603815.this.seekBar == null) {
                            Audio603815.this.seekBar = (SeekBar) Audio603815.this.findViewById(R.id.seekbar);
                        }
                        if (Audio603815.this.seekBar != null) {
                            Audio603815.this.seekBar.setProgress(0);
                        }
                        Audio603815.this.setCurrentTimeText("0:00");
                        Audio603815.this.updatePlayPauseButtons(false);
                        Audio603815.this.stopBlinking();
                        if (Audio603815.this.statusText != null && !Audio603815.this.statusText.equals(Audio603815.this.getString(R.string.no_track))) {
                            Audio603815.this.setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi reads duration and position and restarts the one-second
                    // progress loop.
                    case Playing:
                        Audio603815.this.updatePlaybackUi();
                        Audio603815.this.updatePlayPauseButtons(true);
                        Audio603815.this.stopBlinking();
                        break;
                    // Paused shows the play button and blinks the current time until playback
                    // resumes or stops.
                    case Paused:
                        Audio603815.this.updatePlayPauseButtons(false);
                        Audio603815.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the list can mark which track is playing,
                // paused or stopped.
                RecyclerView.Adapter adapter = Audio603815.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seeks reported by the service move the bar and time label directly; the extra
            // defaults to 0 when missing.
            if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio603815.this.seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    Audio603815.this.seekBar.setProgress(pos);
                    String timeStr = TimeFormatter.format(pos);
                    Audio603815.this.setCurrentTimeText(timeStr);
                }
                return;
            }
            // Missing or empty text becomes the no_track string. Non-empty text is replaced by ""
            // when the service is Stopped and the title does not already read no_track, so a
            // stopped player shows a blank title rather than a stale track name.
            if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio603815.this.audioService != null && Audio603815.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio603815.this.statusText != null && !Audio603815.this.statusText.equals(Audio603815.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio603815.this.getString(R.string.no_track);
                }
                Audio603815.this.setTrackTitle(nowPlaying);
                return;
            }
            // Track changes return without changes; the following STATE_CHANGED with Preparing
            // updates the title.
            if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // The service's error message takes the place of the track title; a broadcast without
            // a message changes nothing.
            if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    Audio603815.this.setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * Registered for the RINGTONE_SET and ERROR results of SetRingtoneService; onReceive changes
     * no state for either action.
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

    /**
     * Handles the playlist manager's results for load, expand, save and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio603815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before this.playlist is replaced: it is true when the service has no
                // list or is playing the old one, and decides whether the loaded list is pushed to
                // the service.
                boolean playlistPlaying = Audio603815.this.audioService != null && (Audio603815.this.audioService.getPlaylist() == null || Audio603815.this.audioService.getPlaylist().isSamePlaylist(Audio603815.this.playlist));
                // The current modes are captured first and copied onto the loaded list, so loading
                // from file does not change the shuffle and repeat modes the user chose.
                Playlist.RepeatMode repeatMode = Audio603815.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio603815.this.getShuffleMode();
                // The manager hands its result over through a static slot; null means there is
                // nothing to adopt, and the screen keeps its current list.
                Playlist loadedPlaylist = Audio603815_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio603815.this.playlist = loadedPlaylist;
                    Audio603815.this.playlist.repeatMode = repeatMode;
                    Audio603815.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after this.playlist is assigned because it compares
                    // the service list with this.playlist. The list is then saved so the copied
                    // modes are stored in the file too.
                    Audio603815.this.syncServicePlaylist(Audio603815.this.playlist);
                    Audio603815.this.refreshPlaylistAdapter();
                    Audio603815.this.updateShuffleIcon(Audio603815.this.getShuffleMode());
                    Audio603815.this.updateRepeatIcon(Audio603815.this.getRepeatMode());
                    Audio603815.this.savePlaylist();
                    if (playlistPlaying) {
                        Audio603815.this.audioService.setPlaylist(Audio603815.this.playlist);
                        Audio603815.this.audioService.retryCount = 0;
                    }
                    Audio603815.this.updatePlaybackUi();
                    // After the swap a paused service on this list resumes blinking, as after a
                    // new bind.
                    if (Audio603815.this.audioService != null && Audio603815.this.isPlaylistPlaying()
                            && Audio603815.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio603815.this.startBlinking();
                    }
                }
                return;
            }
            // No saved list could be used, so the list is rebuilt from the resource arrays.
            if ("com.mivorio.dev528355.app507036.Audio603815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio603815.this.expandPlaylist();
                return;
            }
            // Same adoption steps as PLAYLIST_LOADED, except no savePlaylist: expandPlaylist asks
            // the manager to save after expanding.
            if ("com.mivorio.dev528355.app507036.Audio603815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying2 = Audio603815.this.audioService != null && (Audio603815.this.audioService.getPlaylist() == null || Audio603815.this.audioService.getPlaylist().isSamePlaylist(Audio603815.this.playlist));
                Playlist.RepeatMode repeatMode2 = Audio603815.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio603815.this.getShuffleMode();
                Playlist loadedPlaylist2 = Audio603815_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist2 != null) {
                    Audio603815.this.playlist = loadedPlaylist2;
                    Audio603815.this.playlist.repeatMode = repeatMode2;
                    Audio603815.this.playlist.shuffleMode = shuffleMode2;
                    Audio603815.this.syncServicePlaylist(Audio603815.this.playlist);
                    Audio603815.this.refreshPlaylistAdapter();
                    Audio603815.this.updateShuffleIcon(Audio603815.this.getShuffleMode());
                    Audio603815.this.updateRepeatIcon(Audio603815.this.getRepeatMode());
                    if (playlistPlaying2) {
                        Audio603815.this.audioService.setPlaylist(Audio603815.this.playlist);
                        Audio603815.this.audioService.retryCount = 0;
                    }
                }
                // Collapses the refresh action view that expandPlaylist expanded, whether or not
                // the manager returned a list.
                Audio603815.this.startRefreshAnimation();
                return;
            }
            if ("com.mivorio.dev528355.app507036.Audio603815.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            // The STATUS extra must name a PlaylistStatus, since valueOf throws for other names.
            // Only ERROR_EXPANDING collapses the refresh view; other statuses change nothing.
            if ("com.mivorio.dev528355.app507036.Audio603815.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio603815.this.startRefreshAnimation();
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

    // Brings the cache entries of the playlist in line with the files on disk and the player state
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute: doInBackground reads the playlist and both services through
         * it on a background thread.
         */
        Audio603815 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean cacheChanges = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadsAllowed = CacheSettings.isAutoDownloadEnabled();
                // With a player connected, the pass also updates the playing status of entries;
                // without one, it only lines up downloaded flags with the files on disk.
                if (this.activity.audioService != null) {
                    // isCurrent is used only together with playlistPlaying, so when another list
                    // is playing no item of this one counts as current.
                    boolean playlistPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop checks cancellation before each item, so onStop's cancel ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only items the cache service already tracks are reconciled;
                            // untracked items are skipped.
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem entry = this.activity.audioCacheService.getCacheItem(url);
                                // A downloaded entry whose file is gone, or whose storage is
                                // disabled in CacheSettings, loses its downloaded flag.
                                if (entry.downloaded) {
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(entry.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        cacheChanges = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(entry.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanges = true;
                                }
                                CacheItem.CacheState status = entry.state;
                                // Queued entries start downloading only when auto-download is
                                // allowed and the item is cacheable and not a live stream.
                                if (downloadsAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheChanges = true;
                                }
                            }
                            // The current item's status mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state the
                            // item is skipped and keeps its status.
                            if (playlistPlaying && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(url, newStatus);
                                cacheChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded-flag rules above are applied.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem entry = this.activity.audioCacheService.getCacheItem(url);
                                if (entry.downloaded) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(entry.fileName)) {
                                        // File present and storage enabled: nothing changes, so
                                        // cacheChanges is not set.
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    // Entries neither flagged downloaded nor in state DOWNLOADED
                                    // need no change.
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileAvailable(entry.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanges = true;
                            }
                        }
                    }
                }
            }
            return cacheChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so this cast holds; the redraw is
            // skipped after cancellation or when nothing changed.
            Boolean cacheChanges = (Boolean) result;
            if (!isCancelled() && cacheChanges.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh action view, which the menu uses while the playlist is being expanded.
     * If the menu item does not exist yet, progressWhenReady is set so onCreateOptionsMenu repeats
     * this call once it does.
     */
    private void stopRefreshAnimation() {
        boolean delayed = false;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            delayed = true;
        }
        this.progressWhenReady = delayed;
    }

    /**
     * Collapses the refresh action view and clears the pending flag, so a later menu creation does
     * not expand it again.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears the field; layouts without one
     * return at once.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // Two outcomes: when this list is the service's, the controls are filled from the service;
        // otherwise everything is reset to idle.
        if (this.audioService != null && isPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            // Before the service is prepared its duration is not known, so only the progress is
            // zeroed and the max is left as it was.
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when no title view is cached, no status text exists,
                // or it reads no_track, so a more specific text such as an error message stays.
                // playTrack clears trackTitleView to force this replacement.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    String title = this.audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int pos = this.audioService.getCurrentPosition();
                String timeStr;
                // A position of -1 becomes 0:00; the total time uses the same rule for a duration
                // of -1.
                if (pos != -1) {
                    this.seekBar.setProgress(pos);
                    timeStr = TimeFormatter.format(pos);
                } else {
                    this.seekBar.setProgress(0);
                    timeStr = "0:00";
                }
                setCurrentTimeText(timeStr);
                int totalMs = this.audioService.getDuration();
                setTotalTimeText(totalMs != -1 ? TimeFormatter.format(totalMs) : "0:00");
                // Starts the one-second progress loop while the service is playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is attached on each call. User drags seek only when this list is
            // playing, while the time label follows the drag whenever a service exists.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && Audio603815.this.audioService != null) {
                        if (Audio603815.this.isPlaylistPlaying()) {
                            Audio603815.this.audioService.seekTo(progress);
                        }
                        String timeStr2 = TimeFormatter.format(progress);
                        Audio603815.this.setCurrentTimeText(timeStr2);
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            boolean playing = this.audioService.isPlaying();
            updatePlayPauseButtons(playing);
            return;
        }
        // Idle state: bar disabled at zero, play button shown, times at 0:00, the no_track title
        // and no blinking.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The list travels through the manager's static slot rather than the intent, so it must be set
     * before startService runs.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev528355.app507036.Audio603815.PlaylistManager.action.SAVE", null, this, Audio603815_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603815_playlist.json");
        Audio603815_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void stopBlinking() {
        // The blinker is stopped only when the time label has been looked up before.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            // This ensures a stop mid-blink never leaves the time hidden.
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are non-empty, appends a space and
     * the URI for remote items, and uses the bare URI when there is no title. For example, title
     * "Song", no artist, album "LP" and year "1999" give "Song (LP, 1999)". The text is returned
     * inside the listening_to string.
     */
    private String describeItem(AudioItem item) {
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
                // With only a year, the brackets hold just the year, e.g. "Song (1999)".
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager to load the saved list file. maxAge is in milliseconds: onCreate passes
     * 86400000, which is 24 × 60 × 60 × 1000, one day, or 0 while track info is shown or being
     * restored, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev528355.app507036.Audio603815.PlaylistManager.action.LOAD", null, this, Audio603815_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603815_playlist.json");
        loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the dialog fields for an item. Artist, album and year are set empty, so
     * onPrepareDialog hides those sections.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 metadata) {
        String shoutcast;
        // metadata is compared by identity with TrackInfo2.empty(). Real stream metadata appends
        // its song title after a blank line, e.g. item "Radio" and song "X" give "Radio", an empty
        // line, then "X".
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // The stream section has five lines: online or offline status, current and unique
            // listeners, peak, maximum and bitrate, joined with the platform line separator.
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                    + separator + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + separator + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + separator + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then moves the UI work onto the handler's thread:
     * the wait dialog 3 is removed, the fields are filled, the scroll is reset and dialog 2 is
     * shown.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackInfo2 metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio603815.this.removeDialog(3);
                    Audio603815.this.showTrackInfo(item, metadata);
                    Audio603815.this.trackInfoScrollY = 0;
                    Audio603815.this.showingTrackInfo = true;
                    Audio603815.this.showDialog(2);
                    Audio603815.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable tinted secondaryColor; SHUFFLE keeps the current
     * drawable tinted primaryColor; any other mode gets the drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int iconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = this.secondaryColor;
                    break;
                case SHUFFLE:
                    iconColor = this.primaryColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and the service's, redraws the icon, stores it as
     * PLAYLIST_MODE and shows msg when given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        Playlist currentPlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // The service list is reshuffled only when its order differs from this screen's or
            // this screen has no list. When both hold the same instance, the shuffle at the top
            // has already run and a second one would reorder it again.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !currentPlaylist.hasSameOrder(this.playlist) : true)) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // commit writes synchronously, so getShuffleMode reads the new value straight after.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the repeat drawable in secondaryColor; ONE_TRACK shows the repeat-one drawable in
     * primaryColor; ALL_TRACKS shows the repeat drawable and ends tinted primaryColor with SRC_IN,
     * the last setColorFilter call winning.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int iconColor;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = this.primaryColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service through its setter and on this screen's list directly, redraws
     * the icon, stores it as REPEAT_MODE and shows msg when given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The same listener serves both buttons, so callers tell OK and Cancel apart by the which
     * argument; back or outside touches go to onCancel.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancel).create().show();
    }

    /**
     * The pause button is shown only when playing and this list is the service's; otherwise the
     * play button is shown. Exactly one of the two takes space.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaylistPlaying();
        // Both buttons are looked up once and cached; onCreate usually has them already.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False for a missing cache service or an empty name; otherwise the cache service supplies
        // the file path and the file must exist on disk.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean hasNewHtml(String html) {
        // True for a non-null value that differs from lastBadHtml; a null value never counts as
        // new.
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Stores the request before anything else, because the permission answer comes back
     * asynchronously. If the permission is missing and a rationale is due, a confirm dialog asks
     * first; without a rationale the system prompt appears at once; if the permission is already
     * held the sound is set now. Request code 1 means ringtone, 2 notification and 3 alarm.
     */
    private void requestStoragePermission(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio603815.this.pendingPermissionRequest = -1;
                                Audio603815.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is reused, so onRequestPermissionsResult
                                // maps the answer back to the right sound type.
                                ActivityCompat.requestPermissions(Audio603815.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio603815.this.pendingPermissionRequest);
                                return;
                            default:
                                Audio603815.this.pendingPermissionRequest = -1;
                                Audio603815.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                showConfirmDialog(title, listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio603815.this.pendingPermissionRequest = -1;
                        Audio603815.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Only the granted path reaches here; the other paths keep the pending values for
        // onRequestPermissionsResult or clear them on refusal.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Pushes a newly adopted list to the service. When the service already has a list, its
     * position and player state are carried into the new one first; when it has none, the new list
     * is handed over as it is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Both callers assign newPlaylist to this.playlist first, so this compares the
                // service list with the new one. A service list that neither matches it nor is the
                // same playlist is left alone and the new list is not pushed.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if it points, in the new list, at the item the
                    // service is actually playing. Otherwise the item is looked up in the new
                    // list, first as an item and then by its URL.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 3 but item 3 of the new list is a different
                    // track; the service's current item is searched in the new list, found at 5,
                    // and 5 becomes the current index. If it is not found by item or URI, index
                    // stays -1 and is set only if isValidIndex accepts it.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied onto the new list, so saveListPosition stores the
                // real player state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queueing more toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The single toast is made on first use with empty text.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Unlike the storage request, the dialog is shown every time. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult carries on
     * from there using the stored pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = position;
        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio603815.this.pendingPermissionRequest = -1;
                        Audio603815.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                        Audio603815.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio603815.this.pendingPermissionRequest = -1;
                        Audio603815.this.pendingTrackIndex = -1;
                        return;
                }
            }
        };
        showConfirmDialog(title, listener, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio603815.this.pendingPermissionRequest = -1;
                Audio603815.this.pendingTrackIndex = -1;
            }
        });
    }

    private void setTotalTimeText(String timeStr) {
        // The view is looked up once and cached; layouts without it are ignored.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeStr);
        }
    }

    private void applyThemeColors(int iconColor) {
        // -1 asks for the toolbar theme's text colour; if the theme attribute is missing,
        // primaryColor keeps its previous value.
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.primaryColor = iconColor;
            }
        } else {
            this.primaryColor = iconColor;
        }
        // The secondary tint starts equal to the primary one and is replaced by the toolbar
        // theme's secondary text colour when a toolbar theme exists.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.primaryColor);
        }
        // Play, pause, previous, next, title and time labels take the primary tint; shuffle and
        // repeat take the secondary one until updateShuffleIcon and updateRepeatIcon retint them
        // by mode.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid position, not a live
     * stream, and telephony for type 1. It then asks SetRingtoneService to set the sound; the
     * outcome comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                // Invalid positions leave item null and end in the could-not-get-item toast, which
                // covers a pendingTrackIndex of -1.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String errMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds can
                    // still be set.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String errMsg3 = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
        Toast.makeText(this, errMsg3, Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String timeStr) {
        // The view is looked up once and cached, so the blinker and progress loop can use the
        // field.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeStr);
        }
    }

    /**
     * Moves this screen's current index first, then hands the list to the service with a play
     * request for that index. Without a service or without an adapter item, only the index moves.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter, so the adapter must be showing this.playlist for the
        // position to mean the same track.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            i.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", position);
            startService(i);
            // Clearing the cached title view lets updatePlaybackUi replace the title with the
            // service's now-playing text.
            this.trackTitleView = null;
            // When not bound, the bind is made with the play intent and onServiceConnected
            // refreshes the controls; when bound, they are refreshed at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(i, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so saved state and later title
        // checks see the latest text.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Accepts the three RingtoneManager types and throws IllegalArgumentException for any other
     * value; every caller in this class passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The list is handed to the manager as an empty shell carrying name, source, modes and owner
     * class; the intent carries the resource IDs of the file, title, description and type arrays
     * from which the manager fills it. The manager saves the result, and stopRefreshAnimation
     * marks the refresh item busy until the broadcast returns.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev528355.app507036.Audio603815.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603815_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio603815/playlist_12";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClass = getClass().getName();
        Audio603815_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        playlistIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603815_track_files);
        playlistIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603815_track_titles);
        playlistIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603815_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603815_track_types);
        playlistIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603815_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        stopRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its list, then restores the saved
     * scroll position.
     */
    private void refreshPlaylistAdapter() {
        boolean playlistPlaying;
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio603815));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        // Auto-play waits for both a playlist and a service. It starts only when the player is
        // stopped, or paused on a different playlist, so playback already running or paused on
        // this list is not interrupted; autoPlayTrack is consumed either way.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                playlistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistPlaying)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (!this.autoPlayPending) {
                // No pending start: autoPlayPending is left as it is.
                return;
            } else {
                playlistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistPlaying)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // One preferences file for the repeat and shuffle modes, shared by every screen that reads
        // this name.
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins. The fallbacks to the playlist, the service and OFF apply only when no
     * preferences object is returned, because loadRepeatMode gives OFF for an absent key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored mode, then this list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        // The stored string must be a RepeatMode name, since valueOf throws otherwise;
        // setRepeatMode writes it with name().
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        // The stored string must be a ShuffleMode name; setShuffleMode writes it with name().
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences file; with nothing saved the list scrolls to
        // position 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // No fully visible row yields -1, which is stored as 0. The player state and current
            // index go into the same file with the list position.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // This screen's list counts as playing when the service holds the same playlist, whatever
        // the player's state.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 apps could write system settings without asking, so the check passes
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE
        // counts as none.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * themeId is used as a colour value and stored in controlsColor unless it is -1; controlColor
     * goes to applyThemeColors, where -1 means take it from the toolbar theme.
     */
    @Override
    protected final void applyColors(int themeId, int controlColor) {
        if (themeId != -1) {
            this.controlsColor = themeId;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.controlsColor);
            }
        }
        applyThemeColors(controlColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareActionEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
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
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getString(R.string.Audio603815_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603815");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603815_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        // Delegates to the shared access policy with the key "none".
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View target) {
        if (target != null) {
            int id = target.getId();
            if (id == R.id.play) {
                // Play hands this list to the service and asks it to play the list's current
                // index, or 0 without a list.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    i.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                    startService(i);
                    eventName();
                    getString(R.string.Audio603815_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603815");
                }
                return;
            }
            if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return;
            }
            if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return;
            }
            // When this list is playing, previous and next go through the service; otherwise only
            // this list's current index moves and the rows are redrawn, so a later Play starts
            // from the new position.
            if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
            if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            }
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId != 6) {
            switch (groupId) {
                case 1:
                    // On API 23 and later the write-settings permission is asked first; once it is
                    // granted the storage permission follows and then the sound is set. The code
                    // passed along records which type to set.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Shares the described item as plain text through the system chooser; a
                    // missing list or item shows an error toast instead.
                    if (this.shareActionEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(position);
                            if (shareItem != null) {
                                String message = describeItem(shareItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, TrackLabels.getLabel(this, this.lastIndex));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", message);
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
                // Downloads the item and plays it when the download completes: the play request
                // and a reload of the saved list are wrapped in PendingIntents that the cache
                // service fires. Only cacheable items that are not live streams qualify.
                case 11:
                    if (this.playlist != null) {
                        AudioItem prefetch = this.playlist.getItem(position);
                        if (prefetch != null && prefetch.isCacheable() && !prefetch.type.isLiveStream()) {
                            // Fresh request codes come from IdGenerator for both PendingIntents.
                            // PendingIntents with the same request code and an equal intent ignore
                            // extras when matched, so reusing a code with flag 0 would return an
                            // earlier PendingIntent still holding an earlier track index.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = prefetch.title;
                            Intent playStartedIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
                            playStartedIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", position);
                            playStartedIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playStartedIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playStartedIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603815_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playStartedIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio603815_PlaylistManager.createLoadIntent(this, "Audio603815_playlist.json");
                            playStartedIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playStartedAction = PendingIntent.getService(this, requestCode, playStartedIntent, 0);
                            if (playStartedAction != null) {
                                // The bound cache service is called directly; without a binding
                                // the same request is sent as a DOWNLOAD intent with AUTOPLAY
                                // true.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(prefetch.uri, false, true, playStartedAction);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", prefetch.uri);
                                    serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", playStartedAction);
                                    startService(serviceIntent);
                                }
                                eventName();
                                getString(R.string.Audio603815_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio603815");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads without playing; the bound cache service is called directly when
                // connected, otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                case 12:
                    if (this.playlist != null) {
                        AudioItem download = this.playlist.getItem(position);
                        if (download != null && download.isCacheable() && !download.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", download.uri);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                this.audioCacheService.startDownload(download.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the action does nothing.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem np = this.playlist.getItem(position);
                        if (np != null) {
                            this.audioCacheService.cancelDownload(np.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    eventName();
                    getString(R.string.Audio603815_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603815");
                    break;
                // Pause and stop act only when this row is the current track of the list the
                // service is playing; other rows change nothing.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // For the playing track, playback seeks to 0 and the stored position is reset; for
                // any other row only the stored position is reset, which needs the cache service.
                // Rows are redrawn only when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPosition(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the item's cache entry through the bound service, or through a DELETE
                // intent when not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem rem = this.playlist.getItem(position);
                        if (rem != null) {
                            if (this.audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", rem.uri);
                                startService(deleteIntent);
                            } else {
                                this.audioCacheService.deleteCacheEntry(rem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else if (this.playlist != null) {
            AudioItem trackItem = this.playlist.getItem(position);
            if (trackItem != null) {
                this.trackInfoItem = trackItem;
                showDialog(3);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio603815_activity_title);
        // The music controls come from a ViewStub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, so the inflated controls keep the id from their own layout.
            musicControlsView.setInflatedId(View.NO_ID);
            if (musicControlsView.inflate() == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip relayout of its own size when the adapter's
        // contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup still pending at save time counts as restoring track info, so the load
            // below uses a max age of 0.
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent startIntent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (startIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio603815_PlaylistManager.isLoadingOrExpanding(this)) {
            // The expandable check is made only when the manager is idle, so a running load or
            // expand is not started twice.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio603815_track_types, R.array.Audio603815_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio603815/playlist_12";
                Playlist.PlaylistExpander playlistExpander2 = playlistExpander.addTracks(this, R.array.Audio603815_track_files, R.array.Audio603815_track_titles, R.array.Audio603815_track_descriptions, R.array.Audio603815_track_types);
                playlistExpander2.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander2.shuffleMode = getShuffleMode();
                playlistExpander2.repeatMode = getRepeatMode();
                playlistExpander2.ownerClass = getClass().getName();
                this.playlist = playlistExpander2.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start refreshNeeded follows expandability; on recreation both keep their
            // saved values.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio603815_track_types, R.array.Audio603815_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // A running expand marks the refresh item busy again, or sets progressWhenReady if the
            // menu does not exist yet.
            if (Audio603815_PlaylistManager.isExpanding(this)) {
                stopRefreshAnimation();
            }
        }
        // AudioManager.STREAM_MUSIC, so the volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation is recorded for later comparison.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog2, int whichButton) {
                        Audio603815.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog2) {
                        Audio603815.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog trackInfoWaitDialog = new ProgressDialog(this);
                trackInfoWaitDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoWaitDialog.setIndeterminate(true);
                trackInfoWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio603815.this.trackInfoTask != null) {
                            Audio603815.this.trackInfoTask.cancel(true);
                            Audio603815.this.trackInfoTask = null;
                            Audio603815.this.trackInfoItem = null;
                            Audio603815.this.removeDialog(3);
                        }
                    }
                });
                return trackInfoWaitDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                stopRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean updateView = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                updateView = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio603815_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603815");
                updateView = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    updateView = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    updateView = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    updateView = true;
                }
                break;
            case R.id.share:
                // Share text comes from the prepared service's now-playing text, plus the URI for
                // remote items; otherwise from this list's current item through describeItem, and
                // finally from TrackLabels with lastIndex when still empty.
                String message = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = describeItem(this.playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, TrackLabels.getLabel(this, this.lastIndex));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(shareIntent);
                updateView = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                updateView = true;
                break;
            default:
                break;
        }
        return updateView || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream, description) is shown only when its text
            // is non-empty. Otherwise heading, divider and text are set GONE so the dialog
            // collapses.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout, when the ScrollView knows
                        // its content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio603815.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                    // Returns here so the description is not hidden again below.
                    return;
                }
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
        if (id == 3) {
            // Live streams are queried only when their URI differs from lastBadHtml; otherwise
            // empty info is shown at once.
            AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    if (hasNewHtml(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        TrackLoadListener listener = new TrackLoadListener(this, trackInfoItem);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{trackInfoItem.uri});
                        return;
                    }
                    onTrackInfoLoaded(trackInfoItem, TrackInfo2.empty());
                    return;
                }
                // Non-stream items use TrackInfoCallback, and assets are read through a descriptor
                // opened from the APK's assets.
                this.trackInfoItem = trackInfoItem;
                TrackInfoListener listener2 = new TrackInfoCallback(this, trackInfoItem);
                if (trackInfoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener2);
                    this.trackInfoTask = assetTask;
                    try {
                        String url = trackInfoItem.uri;
                        // Asset paths get the playlist folder as prefix, e.g.
                        // folder "music" and url "a.mp3" give "music/a.mp3".
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new TrackInfoFallback(this, trackInfoItem));
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is read from its URI by
                // FileInfoTask.
                FileInfoTask fileTask = new FileInfoTask(listener2);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[]{trackInfoItem.uri});
                return;
            }
            // Showing dialog 3 without a pending item posts the error runnable instead of starting
            // a lookup.
            if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu modeSubMenu = modeMenuItem.getSubMenu();
            if (modeSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeItem = R.id.shuffle_mode_off;
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = modeSubMenu.findItem(modeItem);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode2 = getRepeatMode();
                int repeatItem = R.id.repeat_mode_off;
                switch (mode2) {
                    case ONE_TRACK:
                        repeatItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem2 = repeatSubMenu.findItem(repeatItem);
                if (repeatItem2 != null) {
                    repeatItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio603815_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance's retained object; onPause
        // resets it.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIt = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
            startIt.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(startIt, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheConnected) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            // The DEFAULT category is added to each filter; the broadcasts these receivers expect
            // are matched against it.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev528355.app507036.Audio603815.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev528355.app507036.Audio603815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev528355.app507036.Audio603815.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev528355.app507036.Audio603815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev528355.app507036.Audio603815.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio603815_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheConnected) {
            unbindService(this.cacheConnection);
            this.cacheConnected = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The blinker is restarted by onServiceConnected after the next bind if still paused.
        if (this.blinker != null) {
            this.blinker.stop();
        }
        // The time label is left visible, since the blinker may have stopped while it was hidden.
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        // Cached views are dropped so they are looked up again after restart, and the seek bar
        // loop ends on its next tick.
        this.trackTitleView = null;
        this.seekBar = null;
        startRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called by the track-info callbacks (TrackInfoCallback, TrackInfoFallback) once the lookup has
     * ended: the finished task is dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        this.trackInfoTask = null;
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoItem = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(2);
    }
}
