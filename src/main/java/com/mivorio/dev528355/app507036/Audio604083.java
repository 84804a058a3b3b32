/*
 * Shows a list of audio tracks with transport controls, and drives playback through a bound
 * AudioService while an AudioCacheService handles downloads. The playlist is either built here
 * from resource arrays or loaded and expanded by Audio604083_PlaylistManager. That manager's local
 * broadcasts replace the activity's playlist and hand it to the player, and player broadcasts keep
 * the seek bar, times and title current. Bindings and receivers are made in onStart and released
 * in onStop, and the playlist, player and cache references are state shared by all of these paths.
 * Row context menus can set a track as a ringtone, notification or alarm sound after the settings
 * and storage permission steps, share it, manage its cache entry, or look up its details through
 * dialogs 3 and 2. Shuffle and repeat modes are stored in preferences and pushed to both the
 * activity's and the player's playlists.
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
import android.text.format.DateUtils;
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
import com.mivorio.dev528355.app507036.CacheItem.CacheState;
import com.mivorio.dev528355.app507036.Playlist.AdvanceReason;
import com.mivorio.dev528355.app507036.Playlist.PlaylistExpander;
import com.mivorio.dev528355.app507036.Playlist.PlaylistSource;
import com.mivorio.dev528355.app507036.Playlist.RepeatMode;
import com.mivorio.dev528355.app507036.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the transport buttons and the adapter's row-click and row
 * context-menu callbacks, so the adapter calls back into onItemClick and onCreateItemContextMenu
 * with a row index.
 */
public class Audio604083 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; checkAccess asks it whether this activity may open under the
     * "none" rule.
     */
    private static MivorioActivity.AccessPolicy ads = new MivorioActivity.AccessPolicy();
    /**
     * The five text fields and the scroll offset below hold what dialog 2 displays. showTrackInfo
     * fills them, onSaveInstanceState writes them out and onCreate reads them back, so an open
     * info dialog is rebuilt with the same text and scroll position after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being looked up. It is set before dialog 3 is shown, read by
     * onPrepareDialog, and cleared when the lookup finishes or is cancelled. If it is still set
     * when state is saved, onCreate treats the info dialog as showing.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup started by onPrepareDialog for dialog 3. It is cancelled by the progress
     * dialog's cancel listener and by onDestroy, and set to null when showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds a live stream URI whose info lookup is skipped: isNewBadHtml compares stream URIs
     * against it, and a match makes onPrepareDialog show empty info at once. Because it is
     * volatile, a write made on another thread is seen by the UI thread. It is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when no track description is
     * available.
     */
    int selectedIndex = -1;
    /**
     * Starting values only. applyThemeColors, called at the end of onCreate and from applyColors,
     * replaces both before the control icons are tinted with them.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set once the player connection reports connected. bindRequested is set as
     * soon as bindService is called, so an onStart that runs before the connection arrives does
     * not bind a second time. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates one entry of the row context menu. onContextItemSelected checks the same
     * flag again before acting, so clearing a flag both hides the entry and ignores its selection.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * Makes the toolbar share item an always-shown icon; when false, onCreateOptionsMenu removes
     * the item.
     */
    private boolean showShareAction = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * True when the track arrays must go through Audio604083_PlaylistManager rather than being
     * built in place. It decides whether onStop saves the playlist and whether onRestart refreshes
     * it, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack comes from the "AutoPlayTrack" extra of the first launch intent, with -1
     * meaning none, and it wins over autoPlayPending. Both are consumed once, by
     * onServiceConnected or by setupAdapter, whichever first finds both the playlist and the
     * player present.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private TrackInfoLoader cacheMonitor;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Flipped by the blink runnable on each tick; its value before flipping decides whether the
     * current time is shown or hidden on that tick.
     */
    private boolean blinkVisible = false;
    private MenuItem refreshMenuItem;
    /**
     * refreshInProgress records a refresh animation that was asked for before the refresh menu
     * item existed, so that onCreateOptionsMenu can start it. needsRefresh keeps the refresh entry
     * in the menu. Both are saved across recreation.
     */
    private boolean refreshInProgress;
    private boolean needsRefresh;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. Track-info results, fallback runnables and failure toasts are posted
     * through it.
     */
    private final Handler handler = new Handler();
    private int themeColor;
    private int displayRotation = -1;
    /**
     * Set when the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean configRetained;
    /**
     * Carry a context-menu request across the permission dialogs and the system settings screen.
     * pendingRequestCode is 1, 2 or 3 for ringtone, notification or alarm. pendingRingtoneType
     * holds the playlist position that requestStoragePermission stores from its typePosition
     * argument and that setAsRingtone reads as a position. A value of -1 in either means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * The last text passed to setTrackTitle. It is saved and restored so the title line survives
     * recreation, and it is compared with the no_track string to decide when player text may
     * replace it.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick successive mode changes replace the shown text
     * instead of each queueing its own toast.
     */
    private Toast toast = null;

    /**
     * Handles the player binding. On connect it takes the service from the binder, redraws the
     * controls and then reconciles playlists. If the player holds the same playlist, the activity
     * adopts the player's object so both read one current index. If the player holds none or an
     * empty one, the activity's playlist is handed over. A different non-empty playlist in the
     * player is left alone. Any pending auto-play runs last, on the reconciled list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the ServiceBinder's serviceRef and is checked for null below
            // before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // Paused playback of this playlist restarts the blinking time that onStop stopped.
            if (audioService != null && isCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist fromService = audioService.getPlaylist();
                if (fromService != null && fromService.size() != 0) {
                    if (playlist.isSamePlaylist(fromService)) {
                        // Switching to the player's own instance keeps the list rows and the
                        // player reading one object. Retries are reset and auto-resume is turned
                        // off, as in the other hand-overs.
                        playlist = fromService;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(fromService);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the launch intent wins over a pending start at track 0,
                // and both are cleared so auto-play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The icons are redrawn now that a playlist may have been adopted from the player.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Handles the cache binding. Each connect, including every rebind after onStop, selects the
     * cache file and then merges the activity's own cache file. A disconnect clears the bound flag
     * and the monitor reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio604083_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The flag's value before flipping picks the visibility, so consecutive ticks
                // alternate between visible and invisible.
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
     * Refreshes the seek bar and current time once and, while the player is still playing,
     * schedules itself again one second later. When playback stops it stops rescheduling, and
     * updatePlayerUi starts it again. A position of -1 passes -1 to setProgress, which the seek
     * bar clamps to 0, and shows 0:00. With seekBar set to null in onStop, a pending run does
     * nothing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio604083.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * A mainColor of -1 keeps the current bar colour; any other value is stored and painted behind
     * the music controls. The toolbar colour is always passed on to applyThemeColors, where -1
     * means it is derived from the theme.
     */
    @Override
    protected final void applyColors(int mainColor, int toolbarColor) {
        if (mainColor != -1) {
            themeColor = mainColor;
            LinearLayout lowerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (lowerLayout != null)
                lowerLayout.setBackgroundColor(themeColor);
        }
        applyThemeColors(toolbarColor);
    }

    /**
     * Each added item uses the row index as its item id and a group number as its action, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. For example, row 4 with every flag set and isNonPhoneDevice true adds items
     * (6,4), (1,4), (2,4), (3,4) and (4,4). An invalid index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // isNonPhoneDevice is true when there is no TelephonyManager or when its phone type is
            // anything other than PHONE_TYPE_NONE; only then is the ringtone entry offered.
            if (showRingtoneOption && isNonPhoneDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        Resources resources = getResources();

        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * A negative index, such as RecyclerView.NO_POSITION, is ignored. Any other row starts playing
     * through playTrackAt, and an Audio/Play analytics event is logged.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;
        playTrackAt(index);
        getEventName();
        getString(R.string.Audio604083_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604083");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604083_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        return ads.isAllowed(this, "none");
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

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now held and a request is pending, the
     * code moves on to the storage permission step with the same kind and position; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop go to the player as service intents and
     * need the player reference. Previous and next go to the player only when it holds this
     * playlist; otherwise they move the local current index and redraw the list, or show a toast
     * when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the activity's playlist to the player first, then starts at the
                // playlist's current index, or at 0 without a playlist, with player type 0.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                // Play
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio604083_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604083");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Stop
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylist()) {
                // Skip backward
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylist()) {
                // Skip forward
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL becomes SHUFFLE; any other mode, SHUFFLE included, becomes SEQUENTIAL.
            // The toast text names the new state.
            ShuffleMode currentMode = getShuffleMode();
            if (currentMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode currentMode = getRepeatMode();

            // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS and then back to OFF, showing a
            // toast for the new state at each step.
            switch (currentMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the playlist position and the group id is the action, as set by
     * onCreateItemContextMenu. An id of -1 is not one of these items and goes to the superclass,
     * as does any unknown group. Handled groups return true even when their flag blocked the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. The settings permission
            // is checked first. If it is held, the storage permission step starts directly; if
            // not, a dialog leads to the settings screen. The group number and position travel
            // along as the pending request.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (showShareOption) {
                    // Share builds its text from describeNowPlaying and uses the fallback label
                    // text if that text is empty. A missing item or playlist shows an error toast,
                    // and nothing is started.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String message = describeNowPlaying(item2);
                            String fallback = "";
                            if (message.length() == 0) {
                                fallback = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                                message = fallback;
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
            // Group 11 plays a remote, non-live track after downloading it. A PLAY intent for this
            // position, carrying the playlist id, manager prefix and title, is wrapped in a
            // PendingIntent and given to the cache download as its auto-play intent. The intent
            // also carries a PendingIntent that loads the saved playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem content = playlist.getItem(position);
                    if (content != null && content.isRemote() && !content.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.next.
                        // PendingIntents that differ only in their extras count as the same one,
                        // and with flag 0 the earlier one would be returned with its old extras,
                        // which name an earlier track.
                        int alarmCode = IdGenerator.next();
                        Playlist servicePlaylist = playlist;
                        String itemTitle = content.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (servicePlaylist != null) {
                            serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", servicePlaylist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio604083_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Audio604083_PlaylistManager.createLoadIntent(this, "Audio604083_playlist.json");
                        PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", loadPending);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, alarmCode, serviceIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with the same URI and auto-play intent starts the
                            // service.
                            if (cacheService != null)
                                cacheService.download(content.uri, false, true, playPendingIntent);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", content.uri);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getString(R.string.Audio604083_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604083");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads a remote, non-live track without playing it, either through the
            // bound service or with a DOWNLOAD intent whose AUTOPLAY extra is false.
            case 12:
                if (playlist != null) {
                    AudioItem content = playlist.getItem(position);
                    if (content != null && content.isRemote() && !content.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", content.uri);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else
                            cacheService.startDownload(content.uri);
                    }
                }
                break;
            // Group 13 cancels a download, and only when the cache service is bound; otherwise it
            // does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem content = playlist.getItem(position);
                    if (content != null)
                        cacheService.cancelDownload(content.uri);
                }
                break;
            // Groups 14 and 15 both play the chosen position and log the play event.
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getString(R.string.Audio604083_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604083");
                break;
            // Groups 16 and 17 pause or stop playback only when the chosen row is the current
            // track of the playlist the player holds; any other row is ignored.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Group 18 restarts a track from the beginning. For the player's current track it
            // seeks to 0 and also resets the cache's stored position. For any other track only the
            // stored position is reset, so a later play starts at 0. The list is redrawn when
            // either happens; with no cache service and a non-current track, nothing changes.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        restarted = true;

                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                        }
                    } else if (cacheService != null) {
                        restarted = true;
                        cacheService.setPosition(playlist.getUri(position), 0);
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Group 19 deletes the track's cache entry, either through the bound service or with a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem content = playlist.getItem(position);
                    if (content != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", content.uri);
                            startService(cacheIntent);
                        } else
                            cacheService.deleteCacheEntry(content.uri);
                    }
                }
                break;
            // Group 6 shows track info: the item is stored in pendingTrackItem and dialog 3 is
            // shown, and that dialog's onPrepareDialog starts the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem content = playlist.getItem(position);
                    if (content != null) {
                        pendingTrackItem = content;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls and the list and restores saved dialog and refresh state. It then gets a
     * playlist, either directly from the resource arrays or by asking the playlist manager, whose
     * broadcasts deliver the result to PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is kept for registering and unregistering the three
        // receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604083_activity_title);

        // The controls are inflated from a ViewStub. Passing NO_ID as the inflated id lets the
        // inflated root keep the id set in the music_controls layout. A null result hides the
        // stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already held; updatePlayPauseButtons uses the same
        // lazy lookup.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler view, since it is used here and elsewhere without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The local copy starts from the saved dialog flag and also turns true when a lookup was
        // pending, while the field keeps only the saved flag. The local value picks a zero maximum
        // age for the playlist load below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null && savedInstanceState == null) {
            // Auto-play is read only on a fresh start and not after recreation, so a rotation does
            // not start the track again.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);

            startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading or expanding, an expandable playlist is
        // requested from it, while a plain one is built here from the four resource arrays and
        // shown at once. When the manager is busy, its broadcast delivers the playlist, and only
        // the refresh flags are set here.
        if (!Audio604083_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist not yet initialized
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604083_track_types, R.array.Audio604083_track_files);
            if (playlistExpandable) {
                needsRefresh = true;

                // One day, 86,400,000 ms, is the maximum age passed normally; a showing info
                // dialog lowers it to 0.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo)
                    maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                // Built with the same name, source, modes and owner class that expandPlaylist
                // uses, but with the tracks added here from the arrays.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = "Audio604083/playlist_112";
                expander = expander.addTracks(this, R.array.Audio604083_track_files, R.array.Audio604083_track_titles, R.array.Audio604083_track_descriptions, R.array.Audio604083_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // Playlist already initialized
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed again; after recreation the saved values
                // are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio604083_track_types, R.array.Audio604083_track_files);
                needsRefresh = playlistExpandable;
            }
            // An expansion already under way shows the refresh animation, or defers it until the
            // menu exists.
            if (Audio604083_PlaylistManager.isExpanding(this))
                startRefreshing();
        }

        // Volume keys in this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is kept in displayRotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the gathered track details, and dialog 3 is an indeterminate progress dialog
     * shown while a lookup runs. onPrepareDialog fills dialog 2 and starts the lookup for dialog 3
     * each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog(3) creates a new one. With no task running, it does nothing.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced to an always-shown action with its icon, or removed. The refresh entry stays
     * only when needsRefresh is set, and a refresh requested before the menu existed starts its
     * animation now. The inflater and menu are then passed to the superclass's createOptionsMenu,
     * whose result is returned.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any lookup and drops the player reference; the binding itself was released in
     * onStop.
     */
    @Override
    public void onDestroy() {
        // If we are getting track info, cancel it
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here set processed and return true. The shuffle items and unknown ids leave
     * processed false, so the superclass's result decides the return value. Repeat items count as
     * handled only when a playlist is present.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio604083_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604083");
                processed = true;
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
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            // The share text prefers the player's now-playing text when the player is prepared and
            // the text is not the no_track string, followed by a space and the URI for a remote
            // item. For example, "Song A" on a remote item gives listening_to("Song A"), a space,
            // then the URI. Without a prepared player it describes the playlist's current item,
            // and with neither it falls back to the label text.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, nowPlaying);
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeNowPlaying(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                startActivity(intent);
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                processed = true;
                break;
            default:
                break;
        }

        if (processed || super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Saves the list scroll, player state and current track each time the screen leaves the
     * foreground, and clears configRetained.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configRetained = false;
    }

    /**
     * For dialog 2, each of the five sections (artist, album, year, stream info and description)
     * is shown as a heading, divider and text only when its field is non-empty, and hidden
     * entirely otherwise. An empty title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so that it runs after the dialog has
                            // laid out the description, when there is content height to scroll
                            // into.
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
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Dialog 3 starts the lookup for pendingTrackItem. A live stream is queried with
            // StreamInfoTask unless its URI equals lastBadHtml, in which case empty info is shown
            // at once. A file is read with AssetInfoTask when it is an asset and with FileInfoTask
            // otherwise. With no item, a failure toast is posted instead.
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    TrackInfoListener callback = null;
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.ResultListener streamCallback = new Audio604083StreamInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(streamCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        callback = new Audio604083FileTrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String assetPath = playlist != null ? playlist.folder : null;
                                // Asset paths are joined with the playlist folder: folder "audio"
                                // and uri "a.mp3" give "audio/a.mp3", while a null or empty folder
                                // leaves "a.mp3".
                                if (assetPath != null && !"".equals(assetPath)) fileName = assetPath + "/" + fileName;
                                task.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio604083FallbackTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio604083TrackInfoFailureToast(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entry that matches the current modes. Any shuffle mode other than
     * SEQUENTIAL checks the on entry, and any repeat mode other than ONE_TRACK and ALL_TRACKS
     * checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode currentMode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (currentMode != ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        shuffleModeItem = menu.findItem(R.id.repeat_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode currentMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the storage permission requests for ringtone, notification and
     * alarm. Only the first result is checked because each request asks for one permission. The
     * pending request is cleared afterwards in every case, including codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For an expandable playlist, coming back to the screen resets ads and refreshes the list
     * according to the manager's stored status. EXPANDED expands again, SAVED reloads with a
     * one-day maximum age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio604083_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that a non-configuration instance is being retained, before returning the superclass's
     * object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match the ones read in onCreate. The dialog's scroll offset is read live
     * and written only while the info dialog is open; otherwise no offset is written, and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the three local receivers. The player
     * binding is guarded by bindRequested and each receiver by its null check. BIND_AUTO_CREATE
     * creates a service that is not running. The controls are then drawn.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // onServiceConnected calls this again once the player connection arrives.
        updatePlayerUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio604083_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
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

        // The title view and seek bar are forgotten so they are looked up again later. With
        // seekBar null, a pending progress update does nothing and does not reschedule.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
        // Started again by onServiceConnected after the next onStart when still paused. The time
        // is left visible, as stopBlinking leaves it.
        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * If the refresh item exists, its action view is expanded now; otherwise the request is
     * remembered in refreshInProgress for onCreateOptionsMenu to start.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else
            refreshInProgress = true;
    }

    /**
     * Collapses the action view when the item exists, and always clears the deferred request.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Redraws the controls from the player. When the player holds this playlist, the seek bar is
     * enabled. If the track is prepared, its range, position and times come from the player, and
     * the once-a-second progress update starts while playing. Otherwise everything resets to zero
     * with the no-track title, blinking stops and the list is redrawn. Nothing happens when the
     * layout has no seek bar.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The player's text replaces the title only when no title view is held yet, no
                    // status was set, or the status is the no_track string; other text already
                    // shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    // A position of -1 shows 0 and 0:00, and a duration of -1 likewise shows 0:00.
                    int position = audioService.getCurrentPosition();
                    String tStr = null;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        tStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        tStr = "0:00";
                    }
                    setCurrentTimeText(tStr);

                    tStr = null;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        tStr = TimeFormatter.format(duration);
                    } else {
                        tStr = "0:00";
                    }
                    setTotalTimeText(tStr);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every call. Only user drags act:
                // they seek only while the player still holds this playlist, and they update the
                // time text either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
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
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts the
     * service. The filename matches the one used by load and expand.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.action.SAVE", null, Audio604083.this, Audio604083_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604083_playlist.json");
        Audio604083_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs the time view to have been found already. It stops blinking and leaves the time
     * visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text for an item. If there is a title, album, artist and year are added in
     * brackets in that order, separated by commas: title "Song", album "LP", year "1999" and no
     * artist give "Song (LP, 1999)". A remote item then gets a space and its URI. Without a title
     * the URI alone is used, and a null item gives an empty string. The result is always wrapped
     * in the listening_to string.
     */
    private String describeNowPlaying(AudioItem content) {
        String message = "";
        if (content != null) {
            String title = content.title;
            if (title != null && title.length() > 0) {
                String album = content.album;
                String artist = content.artist;
                String year = content.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (content.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += content.uri;
                }
                message = title;
            } else {
                if (content.uri != null && content.uri.length() > 0) {
                    message = content.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age in milliseconds;
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.action.LOAD", null, Audio604083.this, Audio604083_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604083_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes a lookup. The task and pending item are cleared at once, and the dialog work is
     * posted to the handler: the progress dialog is removed, the fields for dialog 2 are filled,
     * and that dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    String endl = System.getProperty("line.separator");

                    // When stream info is present, the current song is added under the title after
                    // a blank line: "Radio", a blank line, then "Tune". The stream block is built
                    // from status, listeners, peak, maximum and bitrate, one per line. Album,
                    // artist and year are cleared here, and the dialog starts at the top.
                    if (info != null && info != TrackInfo2.empty()) {
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + endl + endl + info.getSongTitle() : item.title;
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = shoutcast + endl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast = shoutcast + endl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast = shoutcast + endl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast = shoutcast + endl + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml. A null URI gives false, so
     * onPrepareDialog shows empty info for it.
     */
    private boolean isNewBadHtml(String title) {
        return title != null && !title.equals(lastBadHtml);
    }

    /**
     * SHUFFLE tints the current icon with the accent colour. SEQUENTIAL restores the plain shuffle
     * icon in the secondary colour, and any other mode does the same and returns early.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = 0;

            switch (shuffleMode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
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
     * ALL_TRACKS and ONE_TRACK use the accent colour with the repeat or repeat-one icon, and OFF
     * uses the plain icon in the secondary colour. For ALL_TRACKS, the primary-colour filter set
     * first is replaced by the accent filter below.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color = 0;

            switch (repeatMode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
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
     * Set the shuffle mode for playback.
     *
     * @param mode        REQUIRED: the shuffle mode to set.
     * @param description Optional description of the new state (toasted)
     */
    private void setShuffleMode(ShuffleMode mode, String description) {
        // Sets the mode on the activity's playlist and on the player's playlist if there is one,
        // redraws the icon, stores the mode name under PLAYLIST_MODE and shows the description as
        // a toast. The local list is shuffled on every SHUFFLE. The player's list is shuffled only
        // when its order differs from the local one, so a list already in the local order is left
        // as it is.
        Playlist fromService = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            fromService = audioService.getPlaylist();
        }

        if (fromService != null) {
            fromService.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;

                if (playlist != null) {
                    reshuffle = !fromService.hasSameOrder(playlist);
                }

                if (reshuffle) {
                    fromService.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Set the repeat mode for playback
     *
     * @param mode        REQUIRED: the repeat mode to set.
     * @param description Optional description of the new state (toasted)
     */
    private void setRepeatMode(RepeatMode mode, String description) {
        // The player gets the mode through its setter and the local playlist through its field.
        // The name is stored under REPEAT_MODE, which readSavedRepeatMode parses back.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Null or empty messages are ignored.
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
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the request, then sets the sound at once if storage writing is already allowed.
     * Otherwise it asks for the permission, showing the rationale dialog first when the system
     * says one is due, and onRequestPermissionsResult finishes the job. Declining or cancelling
     * the rationale drops the pending request.
     */
    private void requestStoragePermission(int requestCode, int typePosition) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = typePosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending request code is used so that the result matches the
                                // kind recorded above.
                                ActivityCompat.requestPermissions(Audio604083.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(typePosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(typePosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(typePosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Records the request and explains why the settings permission is needed. OK opens this
     * package's write-settings page with request code 50, which onActivityResult picks up; cancel
     * drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int typePosition) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = typePosition;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Needs external storage mounted, a playlist and a valid position, and live streams are
     * refused. The ringtone type is also refused unless isNonPhoneDevice is true, while
     * notification and alarm types skip that check. An accepted request starts SetRingtoneService
     * with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams are not supported.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (isNonPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and then kept.
     */
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Picks the accent colour. For -1 it uses the text colour of the toolbar theme when that
     * attribute resolves, and otherwise keeps the earlier accent; any other value is used as
     * given. The secondary colour starts as the accent and becomes the theme's secondary text
     * colour when the theme resolves. The accent tints play, pause, previous, next, the title and
     * both times, and the secondary colour tints shuffle and repeat.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int colorOverlay = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorOverlay != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, colorOverlay));
                toolbarColor = accentColor;
            }
        } else {
            accentColor = toolbarColor;
        }
        secondaryColor = accentColor;
        int colorOverlay = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorOverlay != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, colorOverlay), accentColor);
        }
        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null)
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null)
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(accentColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(accentColor);
        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null)
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        btn = (ImageView) findViewById(R.id.next);
        if (btn != null)
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(accentColor);
    }

    /**
     * True only with a player reference whose playlist isSamePlaylist reports as this activity's;
     * most control updates and player broadcasts depend on it.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The modes are kept in this named preferences file, apart from the activity-private
     * preferences that hold the list scroll.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored; valueOf throws if the stored text is not a
     * RepeatMode constant. It returns null only if no preferences object is returned.
     */
    private RepeatMode readSavedRepeatMode() {
        RepeatMode result = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            result = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        return result;
    }

    /**
     * Follows the same pattern as readSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private ShuffleMode readSavedShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            result = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible, as in an empty list)
     * stored as 0. With a playlist present, it also stores the player state name and the current
     * index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Scrolls back to the stored row, or to row 0 when none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * A stored mode wins. The playlist's mode, then the player's, are used only when no stored
     * mode can be read, with SEQUENTIAL as the last resort.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = readSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Uses the same order as getShuffleMode, ending with OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = readSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int stringResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }

    /**
     * Settings.System.canWrite exists only from API 23; on earlier versions this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? android.provider.Settings.System.canWrite(this) : true;
    }

    /**
     * True when no TelephonyManager is available or when its phone type is anything other than
     * PHONE_TYPE_NONE; the context menu and setAsRingtone use this result for the ringtone type.
     */
    private boolean isNonPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, meaning mounted with read and
     * write access.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registers with the manager a playlist carrying the name, source, modes and owner class,
     * built without adding tracks. It then sends EXPAND with the four resource array ids, the
     * filename and a request to save after expanding, and starts the refresh animation. The
     * receiver's PLAYLIST_EXPANDED branch adopts the result and stops the animation.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604083_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Audio604083/playlist_112";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio604083_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604083_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604083_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604083_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604083_track_types);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604083_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshing();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll.
     * With both the playlist and the player present, a pending auto-play starts when the player is
     * stopped, or paused on a different playlist, and the request is cleared either way. Without
     * the player the request stays pending for onServiceConnected.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604083));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused and not on this
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    // Hands the loaded playlist to the player, keeping the track the player is on.
    private void syncServicePlaylist(Playlist loaded) {
        // Only a player that already has a playlist gets the index fix-up and the state copy; a
        // player with none is simply handed the loaded list.
        if (audioService != null && loaded != null) {
            Playlist fromService = audioService.getPlaylist();
            if (fromService != null) {
                Playlist.sync();
                // When the player's playlist does not match, it must still be the same playlist as
                // the loaded one, or the hand-over is skipped entirely.
                if (!fromService.matches(playlist)) {
                    if (!fromService.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The player's own index is kept while, in the loaded list, it points at the
                    // item the player reports as current. Otherwise the item is looked up in the
                    // loaded list, first as an item and then by URI, since a reload can move or
                    // rebuild tracks.
                    int position = fromService.getCurrentIndex();
                    // For example, the player is at index 3, but loaded item 3 is another track
                    // and the player's item is found at loaded index 5, so the loaded list's
                    // current index becomes 5. If neither lookup finds the item, position is -1
                    // and the loaded index is left unchanged.
                    if (position == -1 || !AudioItem.areSame(loaded.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = loaded.indexOf(item);
                            if (position == -1) {
                                position = loaded.indexOfUri(item.uri);
                            }
                        } else
                            position = -1;
                    }
                    if (loaded.isValidIndex(position)) {
                        loaded.setCurrentIndex(position);
                    }
                }
                // The player's playback state is copied into the loaded list.
                loaded.playerState = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.retryCount = 0;
        }
    }

    /**
     * Moves the local current index even when nothing can be played. Playback needs the adapter to
     * return an item at that position and a player reference. The playlist is then handed over and
     * a PLAY intent with the index starts it. When not yet bound, the same intent is used to bind,
     * and onServiceConnected redraws the controls.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            // Get started by sending a play intent with the track at the specified index
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio604083.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", position);
            startService(intent);
            // Forgetting the title view makes the next setTrackTitle look it up again and lets
            // updatePlayerUi replace the title with the player's text.
            trackTitleView = null;
            // Bind to the player if we need to.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Records the text in statusText before showing it, so the text is saved even when the view is
     * not found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The pause button shows only when asked for and when the player holds this playlist;
     * otherwise the play button shows. When both views exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean buttonPushed) {
        boolean showPause = false;
        if (buttonPushed && isCurrentPlaylist()) showPause = true;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds "audio_event" from the activity type.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Reconciles the cache service's record for every playlist item with the files on disk and the
     * player's state, stopping early if cancelled. The activity field must be set before execute,
     * since doInBackground reads the playlist and services through it. The result tells whether
     * any record changed, and onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Object, Object> {
        Audio604083 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            boolean useCache, playingThis;
            AudioItem item, currentItem;
            String uri;
            CacheItem cacheItem;
            CacheState cacheState, desiredCacheState;
            boolean itemChecked, streamIsCurrent;
            if (activity.playlist != null && activity.cacheService != null) {
                // With caching disabled, itemChecked is false for every item below, so every
                // downloaded record is cleared.
                useCache = CacheSettings.isCacheEnabled();

                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (playingThis) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        item = activity.playlist.getItem(n);
                        if (item != null) {
                            uri = item.uri;
                            streamIsCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(uri)) {
                                cacheItem = activity.cacheService.getCacheItem(uri);

                                // A record marked downloaded keeps the mark only if caching is on,
                                // the record names a file and that file exists. A record in the
                                // DOWNLOADED state without the mark gets the mark when the file
                                // exists, and drops to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    itemChecked = useCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (itemChecked) {
                                        File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        itemChecked = file.exists();
                                    }

                                    if (!itemChecked) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    itemChecked = useCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (itemChecked) {
                                        File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        itemChecked = file.exists();
                                    }
                                    if (itemChecked) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    changed = true;
                                }
                                // The item may have been modified so get the updated version
                                cacheState = cacheItem.state;

                                // With auto-download on, a QUEUED remote, non-live item starts
                                // downloading. A PLAYING or STREAMING record that is not the
                                // player's current item on this playlist is set to STOPPED.
                                if (autoCache && cacheState == CacheState.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.startDownload(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    if (!playingThis || !streamIsCurrent) {
                                        activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The player's current item gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and no change in any other state.
                            if (playingThis && streamIsCurrent) {
                                desiredCacheState = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        desiredCacheState = CacheState.STREAMING;
                                    } else {
                                        desiredCacheState = CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    desiredCacheState = CacheState.PAUSED;
                                }

                                if (desiredCacheState != null) {
                                    activity.cacheService.setStatus(uri, desiredCacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the disk check runs and play states are left
                    // untouched.
                    int count = activity.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        item = activity.playlist.getItem(n);
                        if (item != null) {
                            uri = item.uri;

                            if (activity.cacheService.isTracked(uri)) {
                                cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    itemChecked = useCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (itemChecked) {
                                        File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        itemChecked = file.exists();
                                    }

                                    if (!itemChecked) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    itemChecked = useCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (itemChecked) {
                                        File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        itemChecked = file.exists();
                                    }
                                    if (itemChecked) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null && activity.cacheService == null) {
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the player holds this playlist;
     * other broadcasts are dropped. The STATE extra must name a PlaybackState constant, since
     * valueOf throws otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio604083.this.isCurrentPlaylist())
                return;
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Playing redraws the controls and stops blinking. Preparing shows the new
                    // title and resets the position. Paused shows the play button and starts
                    // blinking. Stopped resets the position and clears the title unless it is the
                    // no_track string. Every state change then redraws the list.
                    case Playing:
                        Audio604083.this.updatePlayerUi();
                        Audio604083.this.updatePlayPauseButtons(true);
                        Audio604083.this.stopBlinking();
                        break;
                    case Preparing:
                        if (Audio604083.this.audioService != null) {
                            Audio604083.this.setTrackTitle(Audio604083.this.audioService.getNowPlayingText());
                        }
                        Audio604083.this.updatePlayPauseButtons(true);
                        Audio604083.this.stopBlinking();
                        if (Audio604083.this.seekBar != null) {
                            Audio604083.this.seekBar.setProgress(0);
                        }
                        Audio604083.this.setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        Audio604083.this.updatePlayPauseButtons(false);
                        if (Audio604083.this.blinkTimer != null)
                            Audio604083.this.blinkTimer.start();
                        break;
                    case Stopped:
                        if (Audio604083.this.seekBar == null)
                            Audio604083.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (Audio604083.this.seekBar != null)
                            Audio604083.this.seekBar.setProgress(0);
                        Audio604083.this.setCurrentTimeText("0:00");
                        Audio604083.this.updatePlayPauseButtons(false);
                        Audio604083.this.stopBlinking();
                        if (Audio604083.this.statusText != null && !Audio604083.this.statusText.equals(getString(R.string.no_track))) {
                            Audio604083.this.setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = Audio604083.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar to be held; after onStop it is null and the
                // updates are ignored.
                if (Audio604083.this.seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    Audio604083.this.seekBar.setProgress(position);
                    Audio604083.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track string. While stopped, new text replaces only an
                // empty or no_track title; otherwise description stays empty and the title is
                // cleared, so stopped with status "Song" and new text "Other" leaves an empty
                // title. In other states the text is shown as given.
                String trackText = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");

                String description = "";
                if (trackText == null || trackText.length() == 0) {
                    description = getString(R.string.no_track);
                } else if (Audio604083.this.audioService != null && Audio604083.this.audioService.getState() == PlaybackState.Stopped) {
                    if (Audio604083.this.statusText == null || Audio604083.this.statusText.equals(getString(R.string.no_track))) {
                        description = trackText;
                    }
                } else {
                    description = trackText;
                }

                setTrackTitle(description);
            } else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a missing message leaves the title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set; nothing to do.
            } else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action)) {
                // Setting the ringtone failed; nothing to do.
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED replace the activity's playlist with the
     * manager's current one, keep the present shuffle and repeat modes, sync it to the player, and
     * redraw the list and icons. LOADED also saves the list and redraws the controls, while
     * EXPANDED stops the refresh animation. NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the player's list with
                // the previous one.
                boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the current repeat and shuffle settings.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio604083_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the newly loaded list back through the manager.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    // A paused player on this playlist restarts the blinking time.
                    if (audioService != null && isCurrentPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (Audio604083.this.blinkTimer != null) {
                                Audio604083.this.blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the current repeat and shuffle settings.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio604083_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The animation stops even when the manager returned no playlist.
                stopRefreshing();
            } else if ("com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev528355.app507036.Audio604083.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the refresh animation, and other statuses are
                // ignored. The status text must name a PlaylistStatus constant.
                String statusStr = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio604083.this.stopRefreshing();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Called by the track-info callbacks (Audio604083FileTrackInfoListener,
     * Audio604083FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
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
