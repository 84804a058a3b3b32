/*
 * Shows a list of audio tracks and controls playback through a bound AudioService. A bound
 * AudioCacheService handles downloads and cached positions. The playlist is either built directly
 * from resource arrays in onCreate, or loaded and expanded by Audio603909_PlaylistManager, which
 * answers through local broadcasts that PlaylistManagerReceiver turns into the activity's
 * playlist. Services are bound and receivers registered in onStart, and both are released in
 * onStop; the service connection reconciles the activity's list with the one the service already
 * holds. AudioServiceReceiver broadcasts and a one-second progress runnable keep the seek bar,
 * time texts, title and play/pause buttons current. Context menu items set ringtones after the
 * settings and storage permission steps, and also share, download and fetch track info into
 * dialogs 3 and 2.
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

import com.mivorio.dev528355.app507036.Playlist.RepeatMode;
import com.mivorio.dev528355.app507036.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for its own transport buttons and as item-click and context-menu listener
 * for the PlaylistAdapter it installs in refreshPlaylistView. Most state lives in fields that the
 * lifecycle callbacks, the two service connections and the broadcast receivers read and write on
 * the main thread. The exceptions are the track-info lookups and CacheSyncTask, which run work in
 * the background.
 */
public class Audio603909 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /*
    Fields
     */
    private static MivorioActivity.AccessPolicy licenseChecker = new MivorioActivity.AccessPolicy();

    /**
     * Assigned in onCreate and used in onStart and onStop to register and unregister the three
     * receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Starts as STREAM and is replaced in each onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused, so a new shuffle or repeat message replaces the
     * text of the visible toast instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * The activity's own list. It is null until onCreate builds it or PlaylistManagerReceiver
     * takes it from the manager. It can be swapped for the service's instance when the tracks
     * match, after which both sides share one object and its current index.
     */
    private Playlist playlist;

    /**
     * Null when the options menu has no refresh item or has not been created yet;
     * startRefreshAnimation then only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu existed. onCreateOptionsMenu
     * consumes it, and it is saved in the instance state so a rotation during expansion keeps the
     * spinner.
     */
    private boolean startProgressWhenReady;

    /**
     * These initial values stay in effect only when applyThemeColors finds no toolbar theme;
     * otherwise both are overwritten in onCreate.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    private TextView trackTitleView;

    /**
     * Guards against binding twice. onStart sets serviceBinding before calling bindService, the
     * connection sets serviceBound, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Runs when AudioService binds. It reconciles the activity's playlist with the service's list,
     * then consumes any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; get() may yield null, which is
            // why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The seek bar and buttons are refreshed right away with the current list, before any
            // list swap below; PlaylistManagerReceiver and refreshPlaylistView update them again
            // later if the list changes.
            updatePlaybackUi();
            // A paused track of this list makes the current-time text blink, the same as when a
            // Paused broadcast arrives.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty or missing service list is treated like no list. Ours is handed over,
                // and the retry count and auto-resume are reset so the service does not resume an
                // earlier track on its own.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // The service has no playlist yet, set it.
                    //
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // Only take the service's playlist if its tracks match ours
                    //
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // Adopting the service's instance means index changes made by the service
                        // (next, previous, end of track) appear in the adapter without copying.
                        playlist = svcPlaylist;

                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // An explicit track from the launch intent wins over a pending expansion, and both
                // are consumed once. For example, AutoPlayTrack 3 plays track 3 and resets
                // autoPlayTrack to -1, so a later rebind does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    expandPending = false;
                }
                else if (expandPending) {
                    playTrack(0);
                    expandPending = false;
                }
            }

            // Update UI
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Binds the cache service that tracks download state, file names and playback positions per
     * track uri.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Selects the current cache file first, then merges entries from the older file name
            // into it.
            audioCacheService.selectFile("audio_cache.dat");

            // Read legacy cache file
            //
            audioCacheService.mergeCache("Audio603909_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            infoLoader = null;
        }
    };
    /**
     * A track index to play once the service and playlist are ready; -1 means none. It is read
     * from the launch intent only when there is no saved state, so a rotation does not replay the
     * track.
     */
    private int autoPlayTrack = -1;
    private int musicControlsColor;
    private AudioCacheService audioCacheService;
    private String currentTrackText;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The blinker's runnable flips the time text between visible and invisible on each tick.
     * resetTimeBlink stops it and forces the text visible again.
     */
    private boolean timeBlinkVisible = false;
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private SeekBar seekBar;
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second and reschedules itself only while the service reports
     * playing, so it winds down by itself after a pause or stop. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has none. The seek bar receives -1, which
                // ProgressBar clamps to 0, and the label shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /*
    Views
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to TrackLabels.getLabel to build a fallback share text when no track text could be
     * built.
     */
    int selectedIndex = -1;

    /**
     * Together with pendingTrackIndex, holds a ringtone request across the write-settings screen
     * and the storage permission dialog. Type 1, 2 or 3 matches the context menu group and is also
     * used as the permission request code; -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /*
    Flags
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate. refreshPlaylistView and the service connection play track 0 when
     * they see it true, then clear it.
     */
    private boolean expandPending;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Keeps the refresh item in the options menu; it is true whenever the playlist is expandable.
     */
    private boolean refreshNeeded;

    /**
     * These flags gate both the creation and the handling of the matching context and options menu
     * items, so disabling one removes the item and ignores stale selections.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /*
    Track Info Stuff
     */
    private View trackInfoView;
    /**
     * These fields are saved in onSaveInstanceState and restored in onCreate, so the track info
     * dialog and its scroll position can be rebuilt after a rotation.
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
     * The item whose info is being fetched. It is non-null only while a lookup is pending, which
     * onCreate uses to tell that a lookup was interrupted.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isNewBadHtml. It is volatile because the value is read
     * on the main thread and may be touched by callbacks from lookup tasks.
     */
    volatile String lastBadHtml;
    private TrackInfoLoader infoLoader;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // For tracking rotation changes
    private int displayRotation = -1;

    /**
     * Left empty, so nothing runs here when the user navigates away.
     */
    @Override
    protected void onUserLeaveHint() {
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
    protected final String getActivityTitle() {
        return getString(R.string.Audio603909_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        // The decision is delegated to the shared static policy for this activity.
        return licenseChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // After the base refresh, reloads the ad into this layout's contentAdLayout container.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A bgColor of -1 leaves the music controls background unchanged; the accent color is passed
     * on to applyThemeColors, where -1 means derive it from the theme.
     */
    @Override
    protected final void applyColors(int bgColor, int accentColor) {
        if (bgColor != -1) {
            musicControlsColor = bgColor;
            LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Computes the accent and inactive colors and tints the controls. Accent goes to play, pause,
     * prev, next and the three texts. Inactive goes to shuffle and repeat until updateShuffleIcon
     * and updateRepeatIcon recolor them for the active mode.
     */
    private void applyThemeColors(int accentColor) {
        // With -1, the accent is the contrast color of the toolbar theme. If the theme attribute
        // resolves to 0, the previous accent is kept.
        if (accentColor == -1) {
            // Derive the accent color from the toolbar theme
            //
            int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                int color = ThemeUtils.themeColor(this, styleResId);
                this.accentColor = ThemeUtils.contrastColor(color);
            }
        }
        else {
            this.accentColor = accentColor;
        }
        // The inactive color falls back to the accent, then becomes a muted mix of the theme color
        // and the accent when the toolbar theme resolves.
        inactiveColor = this.accentColor;

        // Derive the inactive color from the toolbar theme
        //
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int color = ThemeUtils.themeColor(this, theme);
            inactiveColor = ThemeUtils.getMutedColor(color, this.accentColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor,PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor,PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.accentColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.accentColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor,PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor,PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.accentColor);
        }
    }

    @Override
    public final void onItemClick(int track) {
        // The adapter reports a negative index for rows that cannot be chosen, so nothing is
        // played.
        if (track < 0) {
            return; // Not selectable right now
        }

        // Start playing the track
        playTrack(track);
        // The event name and title are computed but not used; only the fixed category, action and
        // label reach Analytics.
        getEventName();
        getString(R.string.Audio603909_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603909");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int track) {
        // Without a playlist or a valid index no items are added, so the framework shows no menu
        // for the row.
        if (playlist == null || !playlist.isValidIndex(track)) {
            // no context menu - return
            return;
        }

        // Each item encodes the action as its group id and the track index as its item id;
        // onContextItemSelected decodes both. Track info (group 6) is offered only when the item
        // exists.
        AudioItem item = playlist.getItem(track);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, track, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone choice appears only when hasPhone finds a telephony radio; notification and
        // alarm sounds need no phone.
        if (ringtoneMenuEnabled && hasPhone()) {
            menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, track, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values are needed; a -1 in either means the request was already
                // cancelled or finished.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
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

    @Override
    public void onClick(View view) {
        // Dispatches the transport buttons by view id. Each action reaches the service as a
        // started intent with the service's own action strings, not as a direct call.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the current playlist to the service and starts it at the list's
                // current index, or 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getString(R.string.Audio603909_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603909");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this list, the service moves to the previous track.
                // Otherwise only the local list's current index changes and the rows are redrawn,
                // without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    // No playlist
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    // Same split as previous: the service handles next for its own list, otherwise
                    // the local index advances with reason MANUAL.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    // No playlist
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, and the
                // toast text names the new state.
                if (getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, from
                // ONE_TRACK one tap gives ALL_TRACKS with the repeating-all toast.
                RepeatMode repeat = getEffectiveRepeatMode();
                switch (repeat) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the track index given when the menu was built; -1 means no track, and
        // the base class handles the item.
        int track = menuItem.getItemId();
        if (track != -1) {
            int id = menuItem.getGroupId();
            switch (id) {
                case 1: // Ringtone
                    // Setting a sound takes two permissions. On Android M and later the app must
                    // be allowed to write system settings first; only then is the storage
                    // permission requested, and only after both does setAsRingtone run.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, track);
                        } else {
                            requestWriteSettingsPermission(1, track);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, track);
                        } else {
                            requestWriteSettingsPermission(2, track);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, track);
                        } else {
                            requestWriteSettingsPermission(3, track);
                        }
                    }
                    break;

                case 6: // Track info
                    // Storing the item and showing dialog 3 starts the lookup, because
                    // onPrepareDialog for id 3 reads trackInfoItem and launches the matching task.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                case 4: // Share
                    if (shareMenuEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(track);
                            if (item != null) {
                                String text = buildNowPlayingText(item);
                                // An empty text falls back to a listening-to text built from
                                // TrackLabels and selectedIndex.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // No playlist
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                // Builds a PendingIntent that will start AudioService with PLAY for this track. It
                // carries the playlist id, the manager's action prefix, the title when present,
                // and a nested PendingIntent that reloads the saved playlist file. The
                // PendingIntent is passed to the cache download with autoplay on.
                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // A new request code per download keeps PendingIntents for different
                            // tracks apart. Android treats PendingIntents with the same request
                            // code and an equal intent (extras ignored) as one, which would reuse
                            // the old extras under flags 0.
                            int requestCode = IdGenerator.next();
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", track);
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603909_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio603909_PlaylistManager.createLoadIntent(this, "Audio603909_playlist.json");
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service gets a direct call; otherwise the same
                                // request goes out as a started DOWNLOAD intent with the uri, the
                                // autoplay flag and the PendingIntent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getString(R.string.Audio603909_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio603909");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Download without autoplay. Live streams and items that are not cacheable are
                // skipped quietly.
                case 12: { // Download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else {
                                audioCacheService.startDownload(item.uri);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; if it is not bound the choice does
                // nothing.
                case 13: { // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the track.
                case 14:
                case 15: { // Play
                    playTrack(track);
                    getEventName();
                    getString(R.string.Audio603909_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603909");
                    break;
                }

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track, so a stale menu on another row cannot stop unrelated
                // playback.
                case 16: { // Pause
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(track)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }

                case 17: { // Stop
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(track)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }

                // Rewind resets the track to position 0. For the track being played, the service
                // seeks to 0 and the cached resume position is cleared too. For any other track,
                // only the cached position is reset, which needs the cache service. The rows are
                // redrawn only when one of these happened.
                case 18: { // Rewind to the beginning of the track
                    if (audioService != null && playlist != null) {
                        boolean updateStatus = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(track), 0);
                            }

                            updateStatus = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(track), 0);
                            updateStatus = true;
                        }

                        if (updateStatus) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file through the bound service, or through a started DELETE
                // intent when the service is not bound.
                case 19: { // Delete cached file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                            else {
                                audioCacheService.deleteCacheEntry(item.uri);
                            }
                        }
                    }
                    break;
                }

                default:
                    // Unknown groups go to the base class instead of being reported as handled.
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onStart so the receivers can be registered there.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603909_activity_title);

        // The stub is replaced by the music_controls layout. NO_ID as the inflated id lets the
        // inflated root keep the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Button lookups are cached in fields and filled lazily, so updatePlayPauseButtons can
        // reuse them.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The list view must exist before refreshPlaylistView and the service connection use its
        // adapter, which is why it is set up before any playlist is loaded or built.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        // Restores the track info fields and flags. A restored trackInfoItem means a lookup was
        // running when the activity was destroyed, and it is recorded in gettingTrackInfo.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            gettingTrackInfo = (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            currentTrackText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once so the header does not flash the no-track text
            // before the service binds.
            if (currentTrackText != null) {
                setTrackTitle(currentTrackText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play index is read only on a fresh start; after a rotation the bundle exists
        // and the request is not repeated. The notification flag is read but not kept.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        expandPending = false;

        // Three paths follow. If the manager is busy, its result arrives later by broadcast. If
        // the list is expandable, a saved copy is requested. Otherwise the list is built here at
        // once.
        if (!Audio603909_PlaylistManager.isLoadingOrExpanding(this)){
            // Figure out if we have a track list and if we'll let the service load it
            // or if we have to do it ourselves here.
            //
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603909_track_types, R.array.Audio603909_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // A saved playlist younger than 24 hours may be reused. While track info is shown
                // or being fetched, 0 is passed instead.
                long maxAge = 86400000; // 24hrs
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Build the playlist here
                //
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio603909/playlist_43";
                expander = expander.addTracks(this, R.array.Audio603909_track_files, R.array.Audio603909_track_titles, R.array.Audio603909_track_descriptions, R.array.Audio603909_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // Playlist data is managed by the PlaylistManager, we have to pull it from there

            if (savedInstanceState == null) {
                // Determine if we have a track list or not, but don't expand or
                // load the playlist here.
                //
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio603909_track_types, R.array.Audio603909_track_files);
            }

            // An expansion already running restarts the spinner, which starts at once or waits for
            // the menu through startProgressWhenReady.
            if (Audio603909_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 derives the accent from the toolbar theme, as applyThemeColors describes.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows the fetched details; OK and cancel both clear showingTrackInfo so the
            // dialog is not reopened after a rotation.
            case 2: { // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            // Dialog 3 is the indeterminate progress shown while a lookup runs. Cancelling it
            // cancels the task, forgets the item and removes the dialog, so the next showDialog(3)
            // builds it again and starts a new lookup.
            case 3: { // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown directly in the action bar when enabled and removed when not.
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. A spinner requested before the
        // menu existed starts now that the item can be found.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is passed to the base class's createOptionsMenu together with the inflater for
        // its own items.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancels the running lookup and the blink timer so neither touches views after
        // destruction; the service reference is dropped here and not in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (timeBlinker != null) {
            timeBlinker.stop();
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat items need a playlist to count as handled; without one the item goes on to
            // the base class.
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

            // Shuffle items change the mode but leave handled false, so the base class also
            // receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved first so the list can return to it when the
                // expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio603909_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603909");
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            case R.id.share: {
                String text = "";
                // With a prepared service, the text comes from the service's now-playing text,
                // unless it is empty or the no-track text, plus the uri for remote items.
                // Otherwise the local list's current item is described with buildNowPlayingText.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If neither source gave text, a label from TrackLabels is used.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(share);
                handled = true;
                break;
            }

            default:
                break;
        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The visible row, player state and current track are stored each time the activity
        // pauses.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills the details dialog from the trackInfo fields. Each optional field hides its
            // heading, divider and text together when empty, so no empty sections are left.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView info = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (info != null) {
                        info.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    info = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoArtist);
                            info.setVisibility(View.VISIBLE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    info = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoAlbum);
                            info.setVisibility(View.VISIBLE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    info = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoYear);
                            info.setVisibility(View.VISIBLE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoShoutcast);
                            info.setVisibility(View.VISIBLE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    info = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoDescription);
                            info.setVisibility(View.VISIBLE);

                            // The stored scroll offset is posted to run after layout, because
                            // scrolling before the text is measured would stop at the old content
                            // height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            // Starts the lookup for the stored item, picking the task by kind of item. Each task
            // reports back through its listener, which ends in onTrackInfoLoaded or the reset
            // methods at the end of the class.
            case 3: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {

                        // A live stream is queried only when its uri differs from lastBadHtml.
                        // Otherwise empty info is reported at once and the dialog shows only the
                        // item's own title and description.
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask.ResultListener listener = new AudioTrackDownloadListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else {
                            onTrackInfoLoaded(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;

                        TrackInfoListener listener = new AudioTrackInfoListener(this, item);

                        // Asset tracks are opened through the AssetManager. The playlist folder is
                        // prefixed when set; for example folder "music" and uri "a.mp3" open
                        // "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new AudioTrackRefreshTask(this, item));
                                }
                            }
                        }
                        else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null){
                    handler.post(new AudioTrackErrorTask(this));
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the effective shuffle mode, so the radio group
        // reflects saved preferences before it opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Find the checked one
                //
                int itemId = getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Find the checked one
                //
                RepeatMode mode = getEffectiveRepeatMode();
                // Anything other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type passed to requestPermissions (1 ringtone, 2
        // notification, 3 alarm), and the track comes from pendingTrackIndex. A denial or an empty
        // result after cancelling only clears the pending request.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every result, including codes handled by the base
        // class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed when the activity returns from the background.
        // The manager's saved status decides whether to expand again or to load the saved copy
        // with the 24-hour limit.
        if (playlistExpandable)
        {
            AdLoader.reset();

            // This will determine if we need to expand the list or not
            //
            PlaylistStatus status = Audio603909_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
        // The flag is set before the base class decides what to retain; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a lookup is pending; its presence tells onCreate to pass a
        // max age of 0 when it loads the playlist.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The header text is saved so onCreate can show it before the service binds again.
        savedInstanceState.putString("StatusText", currentTrackText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags keep a second bind from starting while the first is still connecting. The
        // START intent tells the service which player type to use.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // clears it, so every start pairs with one stop.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603909.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603909.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603909.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls with whatever service is bound; before the connection completes
        // this shows the stopped state.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Need to save current playlist here
        if (playlistExpandable && !Audio603909_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled because the cache service binding is released below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached view references are dropped so the next lookups find them again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }
    /*
    Methods
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    infoLoaded(item, info);
                }
            });
        }
    }

    /**
     * Removes the progress dialog, builds the display fields and shows the details dialog. With
     * stream info the title gets the song on a line after a blank line; for example "Radio" and
     * song "Tune" give "Radio", an empty line, then "Tune".
     */
    private void infoLoaded(AudioItem item, TrackInfo2 info) {
        removeDialog(3);

        if (info != null && info != TrackInfo2.empty()) {
            String nl = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;

            // A non-zero status counts as online; listener counts and bitrate are formatted into
            // the status text one per line.
            String description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            description += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            description += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
            description += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
            description += nl + getString(R.string.metadata_bitrate, info.bitrate);

            trackInfoShoutcast = description;
        }
        else {
            // Didn't get shoutcast stuff
            //
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared so values from an earlier lookup do not show up here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;

        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);

        isNewBadHtml(item.uri);
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri returns false.
     */
    private boolean isNewBadHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If denied, an explanation dialog or
     * a direct request follows, with the type as request code so onRequestPermissionsResult knows
     * which sound to set. If granted, the sound is set now.
     */
    private void requestStoragePermission(int type, int track) {
        pendingRingtoneType = type;
        pendingTrackIndex = track;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission from the user.
                                ActivityCompat.requestPermissions(Audio603909.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No explanation required, we can request permission from the user.
                //
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Done, reset pending state
            //
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request and, if confirmed, opens the system screen where the user allows this
     * package to change settings. The answer comes back in onActivityResult under code 50;
     * declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingRingtoneType = type;
        pendingTrackIndex = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Let the user allow this app to write settings.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Order of precedence is saved preference, then the playlist, then the service, then OFF. The
     * saved value is read with a default of OFF, so a non-null preferences object decides the mode
     * even before anything was saved.
     */
    private RepeatMode getEffectiveRepeatMode() {
        RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same precedence as the repeat mode, with SEQUENTIAL as the last fallback.
     */
    private ShuffleMode getEffectiveShuffleMode() {
        ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        // valueOf throws IllegalArgumentException if the stored text is not an enum constant name.
        return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private SharedPreferences getAudioPreferences() {
        // A named, private preferences file for the modes, separate from the activity's default
        // preferences used for the list scroll.
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service is bound, a local list exists, and the service reports its list
        // as the same playlist as ours.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the first fully visible row saved by saveListState, or row 0 if nothing
            // was saved.
            int track = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(track);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            int index;
            // The first fully visible row is saved; NO_POSITION, for example on an empty list, is
            // stored as 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Below Android M settings writing needs no runtime grant, so this returns true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Only a manager reporting PHONE_TYPE_NONE counts as no phone; a missing manager is
        // treated as having one.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cacheFileExists(String fileName) {
        // False when the cache service is unbound or the name is empty; otherwise asks the file
        // system about the path the service resolves.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603909.PlaylistManager.action.SAVE", null, this, Audio603909_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603909_playlist.json");
        // The playlist goes to the manager through its static setter before the service starts,
        // since the intent carries only the file name.
        Audio603909_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long expiryTime) {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603909.PlaylistManager.action.LOAD", null, this, Audio603909_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603909_playlist.json");
        // The age limit in milliseconds tells the manager how old a saved file may be and still be
        // used.
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTime);
        startService(intent);
    }

    // Starts the playlist manager, which expands the playlist in the
    // background and broadcasts when it's done.
    //
    private void expandPlaylist() {
        Intent expand = new Intent("com.mivorio.dev528355.app507036.Audio603909.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603909_PlaylistManager.class);

        // Seeds the manager with an empty named playlist that carries the current modes and owner;
        // the manager fills it from the resource arrays given as extras and saves the result to
        // the JSON file once done.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio603909/playlist_43";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio603909_PlaylistManager.setCurrentPlaylist(expander.build());

        expand.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603909_track_files);
        expand.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603909_track_titles);
        expand.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603909_track_descriptions);
        expand.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603909_track_types);
        expand.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603909_playlist.json");
        expand.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        startRefreshAnimation();
    }

    /**
     * Formats the title with any of artist, album and year in brackets, then the uri for remote
     * items. For example title "Song", artist "A" and year "1999" give "Song (A, 1999)". With no
     * title only the uri is used, and the result is wrapped in the listening-to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = item.title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }
                else {
                    nowPlaying = item.title;
                }

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    // Brings the loaded playlist in line with the one the service is playing
    private void syncService(Playlist newPlaylist) {
        // Without a service or new list nothing happens. A service with no list gets the new one
        // directly; otherwise the service's current track and state are carried over first.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // The static sync runs before the service list is compared with the activity's
                // list.
                Playlist.sync();
                if (!svcPlaylist.matches(playlist)) {
                    // When the service is playing some other playlist, it is left untouched.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's own index while it still points at the played item in the new list.
                    // Otherwise look the item up in the new list, first as an item and then by
                    // uri. With no current item the index becomes -1, and an invalid index leaves
                    // the new list's current index as it was.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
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
                // The new list records the service's current state so the rows can mark the
                // playing track.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Turns service broadcasts into UI updates. Every broadcast is ignored unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String stringState = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stringState)) {
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the new title, shows the pause button and resets the
                            // position to 0:00 before playback starts.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before resetting.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // A stopped track clears the title unless it already shows the no-track
                        // text.
                        if (currentTrackText != null && !currentTrackText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes the whole bar, which also restarts the one-second
                        // progress updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    // Paused shows the play button and starts the time text blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int seek = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setCurrentTimeText(TimeFormatter.format(seek));
                }
            }
            else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackDescription = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. When the service is stopped while a real
                // title is shown, the title is cleared instead.
                if (trackDescription == null || trackDescription.length() == 0) {
                    trackDescription = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped && currentTrackText != null && !currentTrackText.equals(getString(R.string.no_track))) {
                        trackDescription = "";
                    }
                }
                setTrackTitle(trackDescription);
            }
            else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Show the error in place of the track title
                    setTrackTitle(message);
                }
            }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio603909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should get the new list is decided before playlist is
                // replaced, by comparing the service list with the old local one.
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap and written onto the loaded list, so saved
                // preferences survive a list from the manager.
                RepeatMode repeatMode = getEffectiveRepeatMode();
                ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist plist = Audio603909_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncService(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // The loaded list is handed back to the manager for saving, with the modes and
                    // any synced current index it now has.
                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // A paused track of this list restarts the time blink after the swap.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev528355.app507036.Audio603909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Could not load playlist, expand it
                expandPlaylist();
            }
            else if ("com.mivorio.dev528355.app507036.Audio603909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list, without saving again, since the expand request
                // asks the manager to save after expanding. The spinner stops whether or not a
                // list arrived.
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeat = getEffectiveRepeatMode();
                ShuffleMode shuffle = getEffectiveShuffleMode();

                Playlist plist = Audio603909_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncService(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev528355.app507036.Audio603909.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev528355.app507036.Audio603909.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING has a
                    // reaction, which stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
            // Nothing to do
        }
    }

    /**
     * With no refresh item yet the request is stored, and onCreateOptionsMenu starts the spinner
     * once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending request is cleared even when there is no item, so a later menu creation does not
     * start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only the service's copy of this list enables the bar. Any other state shows the
            // stopped look, with 0:00 times, the no-track title and the blink stopped.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration in the same units as the positions,
                    // so progress maps directly to seek targets.
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when none is shown or it is the
                    // no-track text, which keeps an error message or newer text in place.
                    if (trackTitleView == null ||
                            currentTrackText == null ||
                            currentTrackText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed each time. User drags seek the service only while it
                // plays this list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the mode to service and playlist, updates the icon and stores it as the saved
     * preference. Menu calls pass a null message and so show no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off uses the plain repeat icon in the inactive color; both repeating modes use the accent,
     * with a separate icon for one track.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffling happens only when switching to SHUFFLE; going back to SEQUENTIAL changes the mode
     * but leaves the current order as it is.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;

            // Shuffle the service playlist unless it has the same contents as ours
            //
            if (shuffleMode == ShuffleMode.SHUFFLE &&
                    (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // SHUFFLE keeps the current drawable and only switches it to the accent color.
                case SHUFFLE: {
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing flag counts only when the service is playing this list; exactly one of the
        // play and pause buttons is visible after the call.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // a cancel by back or outside touch goes to the separate cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created once with an empty text and reused afterwards.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String currentTrack) {
        // The text is stored before the view is touched, so it is saved as StatusText even when
        // the view is missing.
        currentTrackText = currentTrack;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(currentTrack);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Installs the adapter on first use and swaps its playlist later, restores the scroll
     * position, then handles a pending auto-play or expansion play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603909));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            boolean sameList;
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // A pending track plays when the service is stopped, or paused on a different
                // list; a service that is playing, or paused on this list, is not interrupted. For
                // example, autoPlayTrack 2 with a stopped service plays track 2.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // Without a pending expansion play there is nothing more to do, and the flags stay
                // as they are.
                if (!expandPending) {
                    return;
                }

                sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }

            // The pending expansion play is consumed whether or not track 0 actually started.
            expandPending = false;
        }
    }

    /**
     * Plays the given track of the playlist through the audio service.
     * @param track The index of the track to play
     */
    private void playTrack(int track) {
        // Sets the local current index first, then hands the whole list to the service and starts
        // it at the given index. Nothing is sent when the adapter has no item there or the service
        // is not bound.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", track);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // After a stop the binding may be gone, so the play intent doubles as the bind intent
            // and the connection refreshes the UI when it comes back.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Lower-cases the fixed type string and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
     * and a phone when the type is ringtone. Only then does SetRingtoneService receive the item,
     * the playlist folder and the type; each failed check shows its own toast.
     */
    private void setAsRingtone(int track, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void resetTimeBlink() {
        // The blinker is reset only when the time view was already looked up; otherwise it keeps
        // running.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the running sync task so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    // Brings the cache states of the playlist's tracks up to date
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] os) {
            boolean dataChanged = false;
            // Needs both a playlist and the cache service; otherwise it reports no change. It
            // checks isCancelled on each loop step, so onStop can end it between tracks.
            if (playlist != null && audioCacheService != null) {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack = isAudioPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            // The row matching the service's current item counts as playing. When
                            // the service plays another list, the empty item is compared instead,
                            // so no row matches.
                            boolean playing = item.isSameAs(currentTrack);
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A track marked downloaded stays so only if caching is enabled
                                // and its file exists. A DOWNLOADED state without the flag is
                                // promoted to downloaded when the file is there, or reset to NONE.
                                if (cacheItem.downloaded) {
                                    // Items marked cached whose file is gone are no longer cached
                                    //
                                    if (!(keepFiles && cacheFileExists(cacheItem.fileName))) {
                                        audioCacheService.setDownloaded(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && cacheFileExists(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued cacheable tracks start
                                // downloading. Tracks still marked playing or streaming that are
                                // no longer the current one are moved to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isAudioPlaylist || !playing)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. In any other state the track is
                            // skipped without counting a change.
                            if (isAudioPlaylist && playing) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setStatus(
                                            uri,
                                            audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
                else {
                    // With no audio service only the downloaded flags are reconciled. Rows whose
                    // state is already consistent are skipped so they do not count as changes.
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (keepFiles && cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && cacheFileExists(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }

            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The boolean from doInBackground decides the redraw, so rows are redrawn only after a
            // change and never after cancellation.
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called by the track-info callbacks once the lookup has ended: the finished task is
     * dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(2);
    }
}
