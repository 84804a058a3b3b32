/*
 * Shows one screen's playlist of audio tracks and controls a bound AudioService for playback and a
 * bound AudioCacheService for downloaded copies. The playlist is either built at once from
 * resource arrays or requested from Audio603949_PlaylistManager, which answers with local
 * broadcasts; PlaylistManagerReceiver then installs the list, hands it to the player through
 * syncServicePlaylist and redraws the RecyclerView. Playback state, position, title and errors
 * also arrive as broadcasts and drive the seek bar, time labels and play/pause buttons, but only
 * while isActivePlaylist says the service holds this screen's list. Shuffle and repeat modes live
 * in shared preferences and are copied onto both the activity's and the service's playlist.
 * Services are bound and receivers registered in onStart and released in onStop, so fields tied to
 * them are null or stale outside that window.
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

public class Audio603949 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Group ids of context-menu items. onCreateItemContextMenu adds items with these groups and
     * uses the track index as each item's id, so onContextItemSelected reads the group to pick the
     * action and the id to pick the track. That method adds the track-info, ringtone,
     * notification, alarm and share groups; onContextItemSelected handles the other groups as
     * well.
     */
    final int CONTEXT_GROUP_RINGTONE = 1;
    final int CONTEXT_GROUP_NOTIFICATION = 2;
    final int CONTEXT_GROUP_ALARM = 3;
    final int CONTEXT_GROUP_SHARE = 4;
    final int CONTEXT_GROUP_TRACKINFO = 6;
    final int CONTEXT_GROUP_DOWNLOAD = 11;
    final int CONTEXT_GROUP_DOWNLOAD_ONLY = 12;
    final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    final int CONTEXT_GROUP_PLAY = 14;
    final int CONTEXT_GROUP_PLAY_ALTERNATE = 15;
    final int CONTEXT_GROUP_PAUSE = 16;
    final int CONTEXT_GROUP_STOP = 17;
    final int CONTEXT_GROUP_REWIND = 18;
    final int CONTEXT_GROUP_DELETE = 19;
    /**
     * Base request code for the storage permission. requestStoragePermission passes the sound
     * choice 1, 2 or 3 as the request code, so onRequestPermissionsResult reads 1 as ringtone, 1 +
     * 1 = 2 as notification and 1 + 2 = 3 as alarm.
     */
    final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Request code for the system write-settings screen; onActivityResult checks it to resume a
     * pending ringtone request.
     */
    final int SETTINGS_REQUEST_CODE = 50;
    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism: the track details
     * dialog and the indeterminate progress dialog shown while details are fetched.
     */
    final int DIALOG_TRACK_INFO = 2;
    final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;
    /**
     * Shared by all instances; checkAccess asks it whether this screen may open.
     */
    private static MivorioActivity.AccessPolicy licenseChecker = new MivorioActivity.AccessPolicy();

    /**
     * Last primary color handed to applyColors, used as the background of the playback controls.
     */
    private int backgroundColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is not found. It is saved in
     * instance state, and several handlers compare it with the no_track string to decide whether
     * the title may be replaced or cleared.
     */
    private String statusText;
    /**
     * Player service instance, set in onServiceConnected and cleared in onDestroy. Most uses check
     * it for null or go through isActivePlaylist, which returns false when it is null.
     */
    private AudioService playerService;

    /**
     * Turns the player service's broadcasts into UI updates; registered on the local broadcast
     * manager in onStart and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a list other than this screen's playlist are dropped, so another
            // screen's playback does not move these controls.
            if (!isActivePlaylist()) {
                return;
            }

            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws on a null or unknown state name, so the broadcast must carry
                // one of the PlaybackState names.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // A track is about to play: the pause button shows, blinking stops and the
                    // position is reset to the start.
                    case Preparing: {
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    // A real title is blanked on stop, but the no_track placeholder is left in
                    // place.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    // updatePlayerUi reads duration, position and title from the service and
                    // starts the one-second progress updates while playing.
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                    }
                    break;
                    // The play button returns and the current time label starts blinking until a
                    // Preparing, Stopped or Playing state calls stopBlink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                    }
                    break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so the list can reflect the new state;
                // recyclerView is set in onCreate before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // updatePlayerUi sets from the service's duration.
                    int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no_track placeholder. A non-empty text is
                // replaced by an empty title when the service is stopped and the title shows
                // something other than the placeholder, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place; a broadcast without the extra leaves
                // the title unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts; onStart registers it for those two
     * actions and onStop removes it.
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
     * Handles results from the playlist manager: a loaded or expanded list replaces this screen's
     * playlist, a missing saved list starts an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio603949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is true when the service has no list yet or holds the same list as
                // this screen, meaning the service should move to the newly loaded instance; it
                // does not depend on whether anything is actually playing.
                boolean wasPlaying = false;
                if (playerService != null) {
                    Playlist playerPlaylist = playerService.getPlaylist();
                    if (playerPlaylist == null || playerPlaylist.isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }

                // The modes are read before the field is replaced, so any fallback to playlist
                // fields uses the old list, and the loaded list then takes the user's current
                // modes instead of those stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static holder rather than through
                // the intent.
                Playlist loadedPlaylist = Audio603949_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist must run after the field is assigned, because it
                    // compares the service's list with the playlist field as well as with its
                    // argument.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateModeIndicators();

                    // The loaded list is written back with the modes just applied.
                    savePlaylistToFile();

                    // When the lists matched before loading, the service receives the new instance
                    // and its retry counter is reset.
                    if (wasPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }

                    updatePlayerUi();
                    // updatePlayerUi does not start the blink, so a paused service needs it
                    // restarted here after the list swap.
                    if (playerService != null && isActivePlaylist()
                            && playerService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio603949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list came back, so the list is rebuilt from the track resource
                // arrays.
                startPlaylistExpansion();
            } else if ("com.mivorio.dev528355.app507036.Audio603949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that the list is not saved here, since
                // startPlaylistExpansion already asks the manager to save after expanding.
                boolean wasPlaying = false;
                if (playerService != null) {
                    Playlist playerPlaylist = playerService.getPlaylist();
                    if (playerPlaylist == null || playerPlaylist.isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio603949_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateModeIndicators();

                    if (wasPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                }

                // The spinner stops even when no expanded list was handed over.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev528355.app507036.Audio603949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.Audio603949.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws on an unknown status name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only an expansion error ends the refresh spinner; other error statuses
                        // leave the UI as it is.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each receiver is non-null while registered: onStart creates and registers one only when its
     * field is null, and onStop unregisters it and nulls the field, which keeps a receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * All three receivers are registered on this local manager, so only broadcasts sent through it
     * within the app process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Reconciles the cache service's records for this playlist with the files on disk and with the
     * player's state, off the main thread. The activity field must be set before execute, since
     * every step reads through it. doInBackground returns true when it changed any record, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio603949 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean rslt = false;

            Playlist playlist = activity.playlist;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once for the whole pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.playerService != null) {
                    // currentTrack is the service's playing item only when the service holds this
                    // list; otherwise AudioItem.empty() is used, and playingTrack is combined with
                    // playlistMatch wherever it decides anything.
                    boolean playlistMatch = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    AudioItem currentTrack = playlistMatch ? activity.playerService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each track, so cancelling in onStop ends it
                    // early; a cancelled AsyncTask never reaches onPostExecute.
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track == null) {
                            continue;
                        }

                        String trackFileUri = track.uri;
                        boolean playingTrack = track.isSameAs(currentTrack);

                        // Untracked tracks skip the record fixes but can still be marked below as
                        // playing or paused.
                        if (activity.cacheService.isTracked(trackFileUri)) {
                            CacheItem item = activity.cacheService.getCacheItem(trackFileUri);
                            // Two mismatches are fixed: a record flagged downloaded whose file is
                            // gone or whose caching is off loses the flag, and a record in state
                            // DOWNLOADED without the flag gets the flag when its file exists, or
                            // is reset to NONE when it does not.
                            if (item.downloaded) {
                                if (!(cacheEnabled && activity.cachedFileExists(item.fileName))) {
                                    // Marked as downloaded but the file is gone.
                                    activity.cacheService.setDownloaded(trackFileUri, false);
                                    rslt = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                    activity.cacheService.setDownloaded(trackFileUri, true);
                                } else {
                                    activity.cacheService.setStatus(trackFileUri, CacheItem.CacheState.NONE);
                                }
                                rslt = true;
                            }

                            // status comes from the record object fetched before the updates
                            // above.
                            CacheItem.CacheState status = item.state;
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                // Resume a download that was queued but never finished.
                                if (track.isCacheable() && !track.type.isLiveStream()) {
                                    activity.cacheService.startDownload(track.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playlistMatch || !playingTrack)) {
                                activity.cacheService.setStatus(trackFileUri, CacheItem.CacheState.STOPPED);
                                rslt = true;
                            }
                        }

                        // The playing track is marked STREAMING or PLAYING while the service plays
                        // it, PAUSED while paused, and left alone in any other state; this runs
                        // even when the track has no cache record.
                        if (playlistMatch && playingTrack) {
                            if (activity.playerService.isPlaying()) {
                                if (activity.playerService.isStreaming()) {
                                    activity.cacheService.setStatus(trackFileUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(trackFileUri, CacheItem.CacheState.PLAYING);
                                }
                                rslt = true;
                            } else if (activity.playerService.isPaused()) {
                                activity.cacheService.setStatus(trackFileUri, CacheItem.CacheState.PAUSED);
                                rslt = true;
                            }
                        }
                    }
                } else {
                    // With no player service, only the download flags are reconciled and no
                    // playback marks change.
                    int count = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track == null) {
                            continue;
                        }

                        String trackFileUri = track.uri;

                        // The same two mismatches as above are fixed here; records that already
                        // agree are skipped without setting the result.
                        if (!activity.cacheService.isTracked(trackFileUri)) {
                            continue;
                        }

                        CacheItem item = activity.cacheService.getCacheItem(trackFileUri);
                        if (item.downloaded) {
                            if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                continue;
                            }
                            activity.cacheService.setDownloaded(trackFileUri, false);
                        } else {
                            if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                activity.cacheService.setDownloaded(trackFileUri, true);
                            } else {
                                activity.cacheService.setStatus(trackFileUri, CacheItem.CacheState.NONE);
                            }
                        }
                        rslt = true;
                    }
                }
            }

            return rslt;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; the list is redrawn only for a run
            // that changed something and was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Running reconcile task, if any; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of the track details dialog, inflated in onCreateDialog, filled in
     * onPrepareDialog and read in onSaveInstanceState for its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the details text, saved and restored across recreation and reset to 0
     * whenever new details are shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the details dialog, filled by showTrackInfo and saved in instance state;
     * onPrepareDialog hides the heading, divider and text of any entry that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched: set by the context menu before the progress dialog
     * opens, parcelled into instance state and restored in onCreate, and cleared when details
     * arrive or the fetch is cancelled.
     */
    AudioItem gettingTrackItem;
    /**
     * Fetch task in progress; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * isNewError compares a stream's URI with it: when they are equal, a live stream's details are
     * shown without fetching. Saved and restored with instance state; volatile makes writes
     * visible across threads.
     */
    volatile String lastErrorHtml;

    /**
     * True when the track list can be expanded by the playlist manager; then the list goes through
     * a saved JSON file, onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh plays track 0 and clears the
     * flag; onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Set while the instance is being kept across a configuration change and cleared in onPause.
     */
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null when the menu has none or has not been created.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was asked for while no refresh item existed;
     * onCreateOptionsMenu starts the spinner once the item does. Saved in instance state.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the list is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the details dialog is meant to be visible; saved so its contents can be restored.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader infoLoader;

    /**
     * Views are looked up lazily by the setters below; onStop nulls seekBar and trackTitleView so
     * the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Only one of the two is visible at a time; updatePlayPauseButtons swaps them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to TrackLabels.getLabel to build the fallback share text.
     */
    int currentIndex = -1;
    /**
     * Sound choice (1 to 3) and track index waiting for a permission or settings round trip; -1
     * means nothing is pending. Both are cleared together once the request ends.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPos = -1;
    /**
     * Read from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * ARGB colors used until applyThemeColor replaces them; accentColor tints the play controls
     * and labels, tintColor the shuffle and repeat indicators in their off state.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceBound follows the connection callbacks; bindRequested stops onStart from binding
     * again while a bind is already pending. onStop clears both after unbinding a bound service.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the context-menu entries and the share action; all start on, and the matching
     * handlers check them again.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Current phase of the blinking time label, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler on the thread that creates the activity, used to run dialog and UI work from task
     * callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is played once when
     * the service connects or the playlist is refreshed, then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The later null checks allow for a reference that yields no service.
            playerService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            if (playerService != null && isActivePlaylist()
                    && playerService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Three cases: a service with no list or an empty one takes this screen's list; a
            // service holding the same list makes the activity adopt the service's instance, so
            // both share one current index and state; a service holding a different list is left
            // untouched.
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

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending autoplay is consumed here once; an explicit track index wins over
                // autoPlayPending, which plays track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playerService keeps the last instance.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The cache service is pointed at audio_cache.dat first, then mergeCache is given this
            // screen's own file name.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio603949_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Each tick shows or hides the current time label; stopBlink makes it visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service and reposts itself every 1000 ms while
     * the service is playing, so it stops on its own once playback ends. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playerService == null || seekBar == null) {
                return;
            }

            int pos = playerService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }

            if (playerService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * -1 stands for no primary color: the controls keep their background, and the dark color still
     * goes to applyThemeColor, where -1 means the toolbar theme's text color.
     */
    @Override
    protected final void applyColors(int primaryColor, int primaryColorDark) {
        if (primaryColor != -1) {
            backgroundColor = primaryColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColor(primaryColorDark);
    }

    /**
     * Builds a row's context menu. Nothing is added for an invalid index; a valid index with a
     * null item gets the generic title and no details entry. Every item carries the track index as
     * its id.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACKINFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio, since setAsSound
            // refuses ringtones without one.
            if (ringtoneMenuEnabled && isTelephonyAvailable()) {
                menu.add(CONTEXT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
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
     * A negative index is ignored; otherwise the track plays and a play event is logged.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        String event = eventName();
        String activityName = getString(R.string.Audio603949_activity_title);

        Analytics.logEvent("Audio", "Play", "Audio603949");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603949_activity_title);
    }

    /**
     * The license check is delegated to the shared AccessPolicy.
     */
    @Override
    protected final boolean checkAccess() {
        return licenseChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        // The ad view in contentAdLayout is reloaded after the superclass refresh.
        super.refreshAds();

        {
            AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }

    /**
     * Back from the write-settings screen: with permission now granted and a request pending, the
     * flow continues to the storage permission; without it, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackPos != -1) {
                        requestStoragePermission(pendingRingtoneType, pendingTrackPos);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackPos = -1;
                }
                break;
            default:
                break;
        }

        // The superclass still sees every result, including the settings one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as intents with the
     * service's own action names; prev and next go to the service only when it holds this list,
     * otherwise they just move this list's current index.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (playerService != null) {
                    // The service must hold this list before the play intent arrives, so the
                    // intent's track index refers to it; without a playlist index 0 is sent.
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    String event = eventName();
                    String activityName = getString(R.string.Audio603949_activity_title);

                    Analytics.logEvent("Audio", "Play", "Audio603949");
                }
                break;
            case R.id.pause:
                if (playerService != null) {
                    Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (playerService != null) {
                    Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                if (isActivePlaylist()) {
                    // isActivePlaylist returning true guarantees playerService is non-null here.
                    Intent backIntent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                    startService(backIntent);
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
                if (isActivePlaylist()) {
                    Intent forwardIntent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(forwardIntent);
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
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE, showing a toast with the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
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
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls are inflated and wired first, then the RecyclerView and its
        // layout manager are set up, then saved state is restored, and only then is the playlist
        // requested or built, since refreshPlaylistView needs the list view and the request's
        // maximum age depends on the restored dialog state.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603949_activity_title);

        // The controls come from a ViewStub; NO_ID as inflated id lets the inflated layout keep
        // its own id.
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(ViewStub.NO_ID);
            View inflatedView = controlsView.inflate();
            if (inflatedView == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields so updatePlayPauseButtons need not look
        // them up; the others are only wired to onClick.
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

        ImageButton rewindButton = (ImageButton) findViewById(R.id.prev);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(this);
        }

        ImageButton forwardButton = (ImageButton) findViewById(R.id.next);
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that item changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info dialog was showing or being loaded before the restart.
        boolean validSavedValues = false;

        // Restores the dialog state, title, spinner and menu flags written in onSaveInstanceState;
        // the keys must match those written there.
        if (savedInstanceState != null) {
            validSavedValues = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = validSavedValues;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An interrupted details fetch also counts as saved dialog state.
            if (gettingTrackItem != null) {
                validSavedValues = true;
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

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is made; its result
        // still reaches PlaylistManagerReceiver.
        boolean isPlaylistExpanding = Audio603949_PlaylistManager.isLoadingOrExpanding(this);
        if (!isPlaylistExpanding) {
            // Expandable lists are requested from the manager with the normal maximum age, or with
            // 0 when a details dialog is being restored. Other lists are built here at once from
            // the resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603949_track_types, R.array.Audio603949_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !validSavedValues ? 86400000L : 0L); // 24 hours
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio603949/playlist_61";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio603949_track_files,
                        R.array.Audio603949_track_titles, R.array.Audio603949_track_descriptions,
                        R.array.Audio603949_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flags are computed here;
            // after recreation the restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio603949_track_types, R.array.Audio603949_track_files);
            }

            // An expansion already running gets its spinner back.
            boolean isExpanding = Audio603949_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        {
            AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }

        // The rotation is recorded only when the window manager returns a display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColor take its colors from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates each dialog; onPrepareDialog fills it every time it is shown.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                // Both OK and cancelling clear showingTrackInfo, so a later save does not record
                // the dialog as open.
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog builds a fresh one and onPrepareDialog starts a new fetch.
                final ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item becomes an action-bar icon when sharing is on and is removed otherwise.
        // The refresh item is kept only for expandable lists, and a spinner asked for earlier is
        // started now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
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

    @Override
    public void onDestroy() {
        // Stops the running fetch and the blinker and drops the service reference before the
        // activity goes away.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items marked unhandled fall through to the superclass. The shuffle items change the mode
        // and still pass on; repeat items pass on only when there is no playlist.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpansion();
                {
                    String event = eventName();
                    String activityName = getString(R.string.Audio603949_activity_title);

                    Analytics.logEvent("Audio", "Refresh", "Audio603949");
                }
                break;
            case R.id.goto_current_track: {
                // Only shows the no_current_track toast.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
            }
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // Share text: when the service has a prepared track, the now-playing text wrapped
                // in listening_to plus, for a remote track, its URI after a space; otherwise the
                // description of this list's current item; and if both give nothing, listening_to
                // with a label from TrackLabels. A prepared local track titled Song gives
                // listening_to applied to Song.
                String text = "";
                if (playerService != null && playerService.isPrepared()) {
                    String trackTextView = playerService.getNowPlayingText();
                    if (trackTextView != null && trackTextView.length() > 0
                            && !trackTextView.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTextView);
                    }

                    AudioItem track = playerService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this,
                            currentIndex));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
            }
            break;
            case R.id.stop:
                if (playerService != null) {
                    Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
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

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list's scroll position and current track each time the screen leaves the
        // foreground.
        saveListPosition();
        retained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the dialog about to be shown. For the details dialog each entry is shown only when
        // its text is non-empty. For the progress dialog the fetch starts here, so every showing
        // of it fetches the item in gettingTrackItem.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled when the dialog was not meant to be open or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title falls back to the track_has_no_title text.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    titleTextView.setText(title);
                }

                // Artist, album, year, stream status and description follow one pattern: heading,
                // divider and text become VISIBLE with a non-empty value and GONE without one.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out.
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

                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = gettingTrackItem;
                // Without an item the failure toast is posted and no fetch starts.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio603949TrackInfoFailureToast(this));
                    }
                    return;
                }

                // Live streams fetch stream status only for a URI other than lastErrorHtml; for
                // the same URI onTrackInfoLoaded gets TrackInfo2.empty() at once.
                if (item.type.isLiveStream()) {
                    if (isNewError(item.uri)) {
                        gettingTrackItem = item;

                        StreamInfoTask.ResultListener streamCallback = new Audio603949StreamInfoListener(this, item);

                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        TrackInfo2 clearInfo = TrackInfo2.empty();
                        onTrackInfoLoaded(item, clearInfo);
                    }
                    break;
                }

                gettingTrackItem = item;

                TrackInfoListener fileCallback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A file's tags are no stream info: the dialog shows the item's title and
                        // description, as for a file it can't read.
                        onTrackInfoLoaded(item, null);
                    }
                };

                // Asset items are opened through the AssetManager, with the playlist folder
                // prepended when set: folder music and uri a.mp3 give music/a.mp3. Other items go
                // to FileInfoTask with their URI.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                    infoTask = assetTask;
                    try {
                        String key = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            key = folder + "/" + key;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(key)});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and the dialog
                        // still appears with the item's own title and description.
                        e.printStackTrace();
                        infoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onTrackInfoLoaded(item, null);
                                }
                            });
                        }
                    }
                } else {
                    FileInfoTask fileTask = new FileInfoTask(fileCallback);
                    infoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Updates options menu before it is displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the current shuffle and repeat modes in their submenus; any repeat mode besides
        // ALL_TRACKS and ONE_TRACK marks the off entry.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.ShuffleMode mode = getShuffleMode();
                id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem optionItem = subMenu.findItem(id);
                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem optionItem = subMenu.findItem(id);
                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound choice passed by requestStoragePermission. A denied
        // or empty result sets nothing, and the pending values are cleared in every case,
        // including codes handed to the superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPos, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_CODE + 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPos, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_CODE + 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPos, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackPos = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Depending on the status the manager recorded, an EXPANDED list is expanded again and a
        // SAVED one is loaded from the file; other statuses change nothing.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio603949_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24 hours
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
        // Marks that the instance is being kept for a configuration change.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the values onCreate restores, under the same keys. The details scroll offset is
        // read from the dialog and written only while the dialog is showing.
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds both services, registers the three receivers and refreshes the controls; onStop
        // undoes each step. The player service bind sends the START action with player type 0.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603949.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603949.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603949.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is still saving or expanding it, then
        // cancels the reconcile task, unbinds, unregisters, forgets the title view and seek bar,
        // and stops the spinner.
        super.onStop();

        if (playlistExpandable) {
            boolean isExpanding = Audio603949_PlaylistManager.isSavingOrExpanding(this);
            if (!isExpanding) {
                savePlaylistToFile();
            }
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

    @Override
    protected void onUserLeaveHint() {
    }

    private void startRefreshAnimation() {
        // Without a refresh item yet, the request is stored in progressActive so
        // onCreateOptionsMenu can start it; with one, the item's action view is expanded and
        // nothing stays pending.
        boolean activeSet = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            activeSet = false;
        }

        progressActive = activeSet;
    }

    private void stopRefreshAnimation() {
        // Collapses the action view if present and clears any pending request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up again on every call. Without a service, or when it holds
        // another list, everything shows the idle state. Otherwise an unprepared track shows
        // position 0, and a prepared one sets the bar's maximum to the duration, fills in time
        // labels and title, and starts the one-second updater while playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (playerService == null || !isActivePlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);

        if (!playerService.isPrepared()) {
            seekBar.setProgress(0);
        } else {
            seekBar.setMax(playerService.getDuration());

            // The title is replaced only when it has no text of its own: the view is not cached
            // yet, or the status is null or the placeholder.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                String title = playerService.getNowPlayingText();

                setTrackTitle(title);
            }

            int pos = playerService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int totalDuration = playerService.getDuration();
            // -1 from getDuration shows 0:00.
            setTotalTime(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

            boolean isPlaying = playerService.isPlaying();
            if (isPlaying) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

        // A new listener is set on each call. Only user drags seek, and only when the service
        // holds this list; the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && playerService != null) {
                    if (isActivePlaylist()) {
                        playerService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Reached only with a non-null service holding this list.
        boolean isPlaying = playerService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    private void showTrackInfo(AudioItem item, TrackInfo2 info) {
        // Fills the details fields. With stream info the title gets the song title after a blank
        // line, so item title Radio and song Tune give Radio, two line separators, Tune; the
        // stream text lists status, current and unique listeners, peak, maximum and bitrate.
        // Without info only the item title is used. Artist, album and year are always cleared and
        // the description comes from the item. The comparison with TrackInfo2.empty() is by
        // reference.
        if (info != null && info != TrackInfo2.empty()) {
            String eol = System.getProperty("line.separator");

            trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title);
            String shoutcast = "";
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
            shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol;
            shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
            shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
            shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = shoutcast;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and tints it with the accent color; any other mode
        // sets the shuffle drawable with tintColor.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Applies the shuffle mode to this screen's list and to the service's list, then stores
        // it. The service list is shuffled only when there is no list here or its order differs
        // from this list's.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (playerService != null) {
            serviceList = playerService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is saved under PLAYLIST_MODE, which getShuffleMode reads before any
                // playlist field.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }

        // ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the accent
        // color, OFF and any other value with tintColor.
        switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
        // Applies the repeat mode to the service and this list, updates the indicator, stores it
        // under REPEAT_MODE and shows msg when non-empty.
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void savePlaylistToFile() {
        // The list is set in the manager's static holder before the SAVE intent with the file name
        // is sent.
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603949.PlaylistManager.action.SAVE", null,
                this, Audio603949_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603949_playlist.json");
        Audio603949_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the service this activity's playlist, keeping its current track when both lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a list.
        if (playerService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = playerService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.sync();
            // The callers in this class assign the playlist field from newPlaylist first, so this
            // compares the service's list with the new one. When they match, no index is carried
            // over; when the service holds an unrelated list, it returns before setPlaylist and
            // the service keeps its own list.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int position = servicePlaylist.getCurrentIndex();
                // The service's own index is used only if, in the new list, it points at the item actually playing.
                // Otherwise the playing item is looked up in the new list, first as an item, then
                // by URI.
                if (position == -1 || !AudioItem.areSame(newPlaylist.getItem(position), playerService.getCurrentItem())) {
                    AudioItem track = playerService.getCurrentItem();
                    if (track != null) {
                        position = newPlaylist.indexOf(track);
                        if (position == -1) {
                            position = newPlaylist.indexOfUri(track.uri);
                        }
                    } else {
                        position = -1;
                    }
                }
                // Example: the service is at index 3 playing X and the new list has X at 5: item 3
                // is not X, indexOf finds 5, and the new list's current index becomes 5. A
                // position of -1 leaves the index unset.
                if (newPlaylist.isValidIndex(position)) {
                    newPlaylist.setCurrentIndex(position);
                }
            }

            // The new list takes over the service's playback state before the service receives it.
            newPlaylist.playerState = playerService.getState();
        }

        playerService.setPlaylist(newPlaylist);
        playerService.retryCount = 0;
    }

    void onTrackInfoLoaded(final AudioItem track, final TrackInfo2 info) {
        // Called from the fetch callbacks; the fetch fields are cleared at once and the dialog
        // work is posted to the handler so it runs on the handler's thread.
        infoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next fetch gets
                    // a new one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewError(track.uri);
                }
            });
        }
    }

    private String describeItem(AudioItem item) {
        // Builds share text from an item: the title, then whichever of artist, album and year are
        // present inside parentheses, then the URI for remote items; with no title, the URI alone.
        // Title Song, artist Ann, album Live and no year give Song (Ann, Live). The result is
        // always wrapped in listening_to, even when empty.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                if (item.isRemote()) {
                    description += (description.length() > 0 ? " " : "") + item.uri;
                }
            } else {
                String stringStream = item.uri;

                if (stringStream != null && stringStream.length() > 0) {
                    description = item.uri;
                }
            }
        }

        description = getString(R.string.listening_to, description);
        return description;
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load Audio603949_playlist.json, passing maxAge as the maximum age in
        // milliseconds; PlaylistManagerReceiver handles the LOADED or NOT_LOADED answer.
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603949.PlaylistManager.action.LOAD", null,
                this, Audio603949_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603949_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void setAsSound(int index, int type) {
        // Checks each condition in turn and toasts the first that fails: no mounted external
        // storage, no playlist, no item at the index, a live stream, or a ringtone on a device
        // without telephony. Otherwise SetRingtoneService gets the item, the playlist folder and
        // the RingtoneManager type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    boolean mobilePhone = isTelephonyAvailable();
                    if (!mobilePhone && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void applyThemeColor(int color) {
        // With -1, the accent comes from the toolbar theme's text color, or stays as it was when
        // no toolbar theme is set. tintColor equals the accent unless a toolbar theme gives a
        // secondary text color for it. Play, pause, prev, next and the time and title labels take
        // the accent; the shuffle and repeat indicators take the tint.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    private void setCurrentTime(String s) {
        // Looks the label up once and caches it; a missing view makes the call do nothing, as in
        // setTotalTime.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setTrackTitle(String s) {
        // statusText is updated before the view lookup, so the saved title is right even when the
        // view is missing.
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up only when not cached; the time label resets even without one.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlink() {
        // Forces the label visible, since the blinker may stop in its hidden phase; without a
        // cached label it does nothing.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // True only when the cache service is bound, the name is non-empty and a file exists at
        // the path the service gives for it.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean isActivePlaylist() {
        // True when the service is known and holds the same list as this screen, as decided by
        // Playlist.isSamePlaylist.
        if (playerService == null || playlist == null) {
            return false;
        }

        Playlist servicePlaylist = playerService.getPlaylist();
        boolean rslt = playlist.isSamePlaylist(servicePlaylist);
        return rslt;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying;
        // A playing state from another list is shown as not playing; then play is visible and
        // pause hidden, and while this list plays the reverse.
        if (isPlaying && !isActivePlaylist()) {
            playing = false;
        }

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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int index) {
        // Sets the current index on this list, gets the item through the adapter and, when both
        // item and service exist, gives the service this list and sends a play intent for the
        // index. The title view cache is dropped so the next setTrackTitle looks it up again. If
        // the service is not bound, it is bound with that same intent; otherwise the controls
        // update at once.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.retryCount = 0;
            playerService.setAutoResume(false);

            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void showToast(String msg) {
        // Empty or null messages show nothing.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; -1 and unknown groups go
        // to the superclass, and handled groups return true.
        int selectedIndex = item.getItemId();
        if (selectedIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_GROUP_TRACKINFO:
                // Only the item is recorded here; onPrepareDialog of the progress dialog starts
                // the fetch.
                if (playlist != null) {
                    AudioItem data = playlist.getItem(selectedIndex);
                    if (data != null) {
                        gettingTrackItem = data;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_GROUP_RINGTONE:
                // Ringtone, notification and alarm pass their sound choice 1, 2 or 3. When the app
                // may already write system settings the storage permission is checked next;
                // otherwise the user is first asked to allow writing settings.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(1, selectedIndex);
                    }
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(2, selectedIndex);
                    }
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(3, selectedIndex);
                    }
                }
                break;
            case CONTEXT_GROUP_SHARE:
                // Shares the row's description as plain text, with the TrackLabels label as
                // fallback; a missing playlist or item is toasted instead.
                if (shareMenuEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem data = playlist.getItem(selectedIndex);
                        if (data != null) {
                            String text = describeItem(data);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case CONTEXT_GROUP_DOWNLOAD: {
                // Download then play: a PLAY intent for this track, with playlist id, manager
                // prefix, optional title and a pending load intent, is wrapped in a PendingIntent
                // given to the cache service to start after the download. Each PendingIntent gets
                // a fresh IdGenerator request code so it does not match an earlier one.
                if (playlist != null) {
                    AudioItem data = playlist.getItem(selectedIndex);
                    if (data != null) {
                        if (data.isCacheable() && !data.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();

                            Playlist sourcePlaylist = playlist;

                            String dataTitle = data.title;

                            Intent startIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", selectedIndex);
                            startIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                            if (sourcePlaylist != null) {
                                startIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", sourcePlaylist.id);
                            }
                            startIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603949_PlaylistManager.getActionPrefix());

                            if (dataTitle != null && !dataTitle.isEmpty()) {
                                startIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", dataTitle);
                            }

                            Intent loadIntent = Audio603949_PlaylistManager.createLoadIntent(this, "Audio603949_playlist.json");
                            startIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, startIntent, 0);

                            // With a bound cache service the download starts directly; otherwise a
                            // DOWNLOAD intent carries the URI and the autoplay PendingIntent to
                            // the service.
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(data.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", data.uri);
                                    downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }

                                String event = eventName();
                                String activityName = getString(R.string.Audio603949_activity_title);

                                Analytics.logEvent("Audio", "Play", "Audio603949");
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                }
                break;
            }
            case CONTEXT_GROUP_DOWNLOAD_ONLY: {
                // Download without autoplay, directly or through a DOWNLOAD intent when the cache
                // service is not bound.
                if (playlist != null) {
                    AudioItem data = playlist.getItem(selectedIndex);
                    if (data != null) {
                        if (data.isCacheable() && !data.type.isLiveStream()) {
                            Intent downloadIntent;
                            if (cacheService == null) {
                                downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", data.uri);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.startDownload(data.uri);
                            }
                        }
                    }
                }
                break;
            }
            case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem data = playlist.getItem(selectedIndex);
                    if (data != null) {
                        cacheService.cancelDownload(data.uri);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_PLAY_ALTERNATE: {
                playTrack(selectedIndex);

                String event = eventName();
                String activityName = getString(R.string.Audio603949_activity_title);

                Analytics.logEvent("Audio", "Play", "Audio603949");
                break;
            }
            case CONTEXT_GROUP_PAUSE: {
                // Pause and stop act only on the row that is the current item of the list the
                // service holds.
                if (playerService != null && playlist != null) {
                    boolean playlistMatch = playlist.isSamePlaylist(playerService.getPlaylist());

                    if (playlistMatch && playlist.isCurrentIndex(selectedIndex)) {
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
            break;
            case CONTEXT_GROUP_STOP: {
                if (playerService != null && playlist != null) {
                    boolean playlistMatch = playlist.isSamePlaylist(playerService.getPlaylist());

                    if (playlistMatch && playlist.isCurrentIndex(selectedIndex)) {
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            break;
            case CONTEXT_GROUP_REWIND:
                // The current row of the list the service holds is sought to 0; any row also gets
                // its saved cache position reset to 0 when the cache service is bound. The list
                // redraws only if something changed.
                if (playerService != null && playlist != null) {
                    boolean playlistMatch = playlist.isSamePlaylist(playerService.getPlaylist());

                    boolean updated = false;
                    if (playlistMatch && playlist.isCurrentIndex(selectedIndex)) {
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        playerService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(selectedIndex), 0);
                        }
                        updated = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(selectedIndex), 0);
                            updated = true;
                        }
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_DELETE:
                // Removes the row's cache entry, directly or through a DELETE intent when the
                // cache service is not bound.
                if (playlist != null) {
                    AudioItem data = playlist.getItem(selectedIndex);
                    if (data != null) {

                        if (cacheService == null) {
                            Intent clearIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            clearIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", data.uri);
                            startService(clearIntent);
                        } else {
                            cacheService.deleteCacheEntry(data.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException.
        int resId = 0;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private static String eventName() {
        // Lower-cases Audio and appends _event, giving audio_event.
        String s = "Audio";
        return s.toLowerCase() + "_event";
    }

    private void startPlaylistExpansion() {
        // Asks the manager to expand the track resource arrays and save the result to
        // Audio603949_playlist.json. An expander with name, source, modes and owner but no tracks
        // is first put in the manager's static holder. The spinner starts at once;
        // PLAYLIST_EXPANDED or an expansion error stops it.
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603949.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio603949_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio603949/playlist_61";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio603949_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603949_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603949_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603949_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603949_track_types);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603949_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Attaches a new adapter on first use or gives the existing one the current list, then
        // restores the saved scroll. A pending autoplay runs only when the service is stopped, or
        // paused on a different list, so it does not interrupt playing; either way it is then
        // cleared.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio603949));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || playerService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean playlistsMatch = playlist.isSamePlaylist(playerService.getPlaylist());
            if (playerService.isStopped() || ((playerService.isPaused()) && (!playlistsMatch))) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean playlistsMatch = playlist.isSamePlaylist(playerService.getPlaylist());
            if (playerService.isStopped() || ((playerService.isPaused()) && (!playlistsMatch))) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Preferences come first; the playlist, then the service, then OFF are fallbacks used only
        // when no preferences are available. getShuffleMode follows the same order with SEQUENTIAL
        // last.
        Playlist.RepeatMode mode = readRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * PLAYLIST_MODE holds the shuffle mode name and REPEAT_MODE the repeat mode name.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getPrefs() {
        // Named preferences file, distinct from the getPreferences file that holds the list
        // position.
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return null;
        }
        // A missing entry reads as OFF; a stored name that is not a RepeatMode makes valueOf
        // throw, as for shuffle below.
        Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                Playlist.RepeatMode.OFF.name()));
        return mode;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return null;
        }
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        return mode;
    }

    private void restoreListPosition() {
        // Scrolls to the index saved by saveListPosition, or to the top when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // Saves the first fully visible row, using 0 when no row is fully visible, plus the player
        // state and current index when a list exists.
        int firstViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstViewIndex == -1) {
            firstViewIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstViewIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean canWriteSettings() {
        boolean rslt = true;
        // Before Android M there is no runtime check and the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rslt = Settings.System.canWrite(this);
        }
        return rslt;
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager mgr;
        // Defaults to true when there is no TelephonyManager; only PHONE_TYPE_NONE counts as no
        // telephony.
        mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean mobilePhone = true;

        if (mgr != null) {
            if (mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                mobilePhone = false;
            }
        }
        return mobilePhone;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * requestCodeId 1 to 3 selects the sound type, and trackPos is the track index. Without
     * permission, a rationale dialog may come first, and the outcome arrives in
     * onRequestPermissionsResult. With permission, the sound is set at once and the pending values
     * are cleared.
     */
    private void requestStoragePermission(int requestCodeId, int trackPos) {
        pendingRingtoneType = requestCodeId;
        pendingTrackPos = trackPos;

        final String[] permissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ContextCompat.checkSelfPermission(this,
                permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permissions[0])) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the sound choice 1 to 3 as it stands when
                                // the user taps OK.
                                ActivityCompat.requestPermissions(Audio603949.this, permissions, pendingRingtoneType);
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
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPos = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, permissions, pendingRingtoneType);
            return;
        }

        // Permission already held: the sound is set at once.
        switch (pendingRingtoneType) {
            case 1:
                setAsSound(pendingTrackPos, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(pendingTrackPos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(pendingTrackPos, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackPos = -1;
    }

    private void requestWriteSettingsPermission(int requestCodeId, int trackPos) {
        // Asks the user to allow writing system settings; OK opens the system screen for this
        // package, whose result arrives in onActivityResult with SETTINGS_REQUEST_CODE. The
        // negative button or cancelling clears the pending values.
        pendingRingtoneType = requestCodeId;
        pendingTrackPos = trackPos;

        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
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
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackPos = -1;
            }
        });
    }

    private boolean isNewError(String html) {
        // True for a non-null value different from lastErrorHtml; null gives false.
        boolean rslt = (html != null && !html.equals(lastErrorHtml));
        return rslt;
    }

    private static boolean isExternalStorageMounted() {
        boolean mediaAvailable = false;
        // True only when external storage reports MEDIA_MOUNTED; a read-only mount counts as
        // unavailable.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mediaAvailable = true;
        }
        return mediaAvailable;
    }
}
