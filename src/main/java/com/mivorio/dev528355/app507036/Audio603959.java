/*
 * Shows a list of audio tracks, plays them through a bound playback service and reflects that
 * service's state in a bar of media controls, while a second bound service tracks cached copies of
 * tracks. The playlist is either built at once from resource arrays or loaded and expanded by a
 * playlist manager service, whose results come back as local broadcasts. Binding and receiver
 * registration happen in onStart and are undone in onStop, so service references and receivers are
 * only live between those calls. Context menu actions share a track, download or uncache it, show
 * its info in a progress dialog (id 3) followed by an info dialog (id 2), or set it as a ringtone
 * after the write-settings and storage permissions are granted. Shuffle and repeat modes are kept
 * in shared preferences, which take priority over the values stored on the playlist.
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
 * Acts as the click listener for every control button and as both listeners of the PlaylistAdapter
 * it creates, so list taps and per-row context menus come back into this class with the row index
 * as their argument.
 */
public class Audio603959 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances; checkAccess asks it whether access is allowed, passing the fixed
     * key "none".
     */
    private static AccessPolicy adGate = new AccessPolicy();

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must be set before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last toolbar color passed to applyColors that was not -1; it is painted onto the
     * music controls bar.
     */
    private int controlsBackgroundColor;

    // Service-related
    private AudioService audioService;
    /**
     * Set by cacheConnection once the cache service binds and otherwise null; most cache actions
     * fall back to sending an intent to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private ImageButton playButton;
    /**
     * Set to true by onServiceConnected and reset in onStop; the playback controls treat
     * audioService as usable only after it has been assigned.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called and cleared in onStop, so a second onStart or playTrack
     * before the connection arrives does not bind again.
     */
    private boolean bindRequested;
    private ImageButton pauseButton;
    /**
     * Non-null exactly while the receiver is registered with broadcastManager; onStart creates it
     * only when it is null, and onStop unregisters it and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Follows the same rule as audioServiceReceiver: it is non-null only between registration in
     * onStart and unregistration in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the load, expand, save and error results from the playlist manager; it is
     * registered in onStart and removed in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Playlist-related
    AudioItem gettingTrackInfoItem;
    /**
     * May be replaced with the service's own Playlist instance when the service connects, so that
     * both sides then change the same object.
     */
    private Playlist playlist;
    /**
     * Holds the last text passed to setTrackTitle, even when no title view was found. It is saved
     * across recreation and compared with the no_track string to decide whether a real title is
     * showing.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, whose action view is expanded to show progress. It stays null until
     * the options menu is built, and also when the refresh item has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for playlists that
     * can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Records a progress request made before the menu existed; onCreateOptionsMenu uses it once
     * refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays describe a playlist that the manager must load or expand,
     * rather than one built here at once.
     */
    private boolean playlistExpandable;

    /**
     * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) across the permission
     * dialogs and the settings screen; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, holds the index of the selected playlist item that the pending ringtone
     * action applies to; -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Passed to TrackLabels.getLabel when a share text would otherwise be empty.
     */
    int lastIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Context menu and share menu options
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide which context-menu and options-menu entries are offered, and whether a
     * selected entry acts at all.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    // Auto-play when created
    private boolean pendingAutoPlay;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; it is played once the
     * service and the playlist are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    private TrackInfoLoader interstitialAd;

    // Misc data-related
    private Toast toast = null;
    /**
     * Set to true when the activity is being recreated for a configuration change, and cleared
     * again in onPause.
     */
    private boolean configurationChanging;

    // Theme colors
    private int activeColor = 0xdfffffff;
    /**
     * Both colors are recomputed by applyThemeColors. Active color paints the buttons and texts,
     * and inactive color paints the shuffle and repeat indicators when they are off.
     */
    private int inactiveColor = 0xdfffffff;

    // Blinker for the Paused state
    private TextView currentTimeView;
    /**
     * Holds the visibility to apply on the next blink tick, then flips, so consecutive ticks
     * alternate between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick toggles the current-time text while playback is paused; it does nothing until
     * setCurrentTimeText has found that view. stopBlinking ends the ticking and forces the text
     * visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    // Media controls...
    private boolean cacheBound;
    /**
     * Looked up again by updateControls and by the Stopped branch of the state receiver, and
     * cleared in onStop so stale views are not updated after the activity stops.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackView;
    /**
     * Cancelled and dropped in onStop so a running background sync does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of the info dialog. fillTrackInfo fills them,
     * onPrepareDialog case 2 renders them, and they are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied
     * after layout when the dialog is prepared.
     */
    int trackInfoScrollY;

    // Used to decide whether to fetch the track info of a stream again
    volatile String lastBadHtml;
    /**
     * The running lookup for dialog 3. It is cancelled when that dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo and resetTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * True while the info dialog is open; it is saved so that a recreated activity prepares that
     * dialog again, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Created during construction on the main thread, so anything posted to it runs on the UI
     * thread, even when it is posted from a background task callback.
     */
    private final Handler handler = new Handler();

    /**
     * A toolbar color of -1 leaves the controls background as it is. The control color is passed
     * on as given, and -1 there makes applyThemeColors take the color from the toolbar theme.
     */
    @Override
    protected final void applyColors(int toolbarColor, int controlColor) {
        if (toolbarColor != -1) {
            controlsBackgroundColor = toolbarColor;
            // This lookup by R.id.music_controls works only because onCreate keeps the stub
            // layout's own root id when it inflates the layout.
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(controlColor);
    }

    /**
     * Uses the row index as the item id of every entry added here, so onContextItemSelected reads
     * it back with getItemId. The group id encodes the action, and because Menu.NONE is 0 the
     * groups are 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int menuInfo) {
        if (playlist == null) {
            return;
        }
        // An index outside the playlist adds no entries at all, leaving the menu without a header
        // or any items.
        if (!playlist.isValidIndex(menuInfo)) {
            return;
        }
        AudioItem selectedItem = playlist.getItem(menuInfo);

        // Set the header title
        if (selectedItem != null) {
            // Track info is offered only when a real item exists at that index; otherwise the menu
            // gets a generic header.
            contextMenu.setHeaderTitle(selectedItem.title);
            contextMenu.add(Menu.NONE + 6, menuInfo, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Build the context menu
        if (ringtoneEnabled && hasPhoneService()) {
            // The ringtone entry also requires hasPhoneService, which treats a missing
            // TelephonyManager as having a phone.
            contextMenu.add(Menu.NONE + 1, menuInfo, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            contextMenu.add(Menu.NONE + 2, menuInfo, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            contextMenu.add(Menu.NONE + 3, menuInfo, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareContextEnabled) {
            contextMenu.add(Menu.NONE + 4, menuInfo, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // Reads the class list from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices, such as a position that no longer exists, are ignored before any
        // playback starts.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        // Log an analytics event for this track
        getEventName();
        getString(R.string.Audio603959_activity_title);
        // Records a play event with the category "Audio" and this class's name as the label.
        Analytics.logEvent("Audio", "Play", "Audio603959");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603959_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        // Access is decided by the shared policy object for the key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        // Runs the superclass refresh first, then loads an ad into the content ad container.
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // The result code is ignored and the permission is checked again directly, because that
        // screen returns no useful result.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Resumes the ringtone action only when both the group and the item index
                    // survived. For example, group 2 with item 5 calls
                    // setRingtoneWithPermission(2, 5), which may still ask for the storage
                    // permission.
                    if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                        setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    // When write access was refused, the pending action is dropped so a later
                    // permission result cannot act on it.
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
            default:
                break;
        }

        // The superclass sees every result, including request 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the activity's playlist to the service, resets its retry count and sends the
        // play action for the current index, or 0 when there is no playlist. For example, with
        // index 2 selected the intent carries TRACK_INDEX 2 and PLAYER_TYPE 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                int firstIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", firstIndex);
                intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Log an analytics event
                getEventName();
                getString(R.string.Audio603959_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603959");
            }
        } else if (id == R.id.pause) {
            // Pause and stop only act once the service is bound; before that, a tap does nothing.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, the service moves to the previous track.
            // Otherwise only the local selection moves, and the list is redrawn so the highlight
            // follows it.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Next advances the local selection with the MANUAL reason when the service is
                    // using another playlist.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL is switched to SEQUENTIAL, so a tap toggles between
            // the two modes and shows a toast with the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves one step along the cycle OFF to ONE_TRACK to ALL_TRACKS and back to
            // OFF.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist row index that onCreateItemContextMenu stored; an id of
        // -1 carries no row, so the superclass handles it.
        int selectedItem = item.getItemId();
        if (selectedItem == -1) {
            return super.onContextItemSelected(item);
        }

        boolean result = true;
        switch (item.getGroupId()) {
            // When write access to system settings is already granted, the action goes ahead with
            // the storage-permission check. Otherwise a dialog leads to the settings screen, and
            // the group and row are remembered for onActivityResult.
            case Menu.NONE + 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(Menu.NONE + 1, selectedItem);
                    } else {
                        requestWriteSettingsPermission(Menu.NONE + 1, selectedItem);
                    }
                }
                break;
            case Menu.NONE + 2: // Notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(Menu.NONE + 2, selectedItem);
                    } else {
                        requestWriteSettingsPermission(Menu.NONE + 2, selectedItem);
                    }
                }
                break;
            case Menu.NONE + 3: // Alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(Menu.NONE + 3, selectedItem);
                    } else {
                        requestWriteSettingsPermission(Menu.NONE + 3, selectedItem);
                    }
                }
                break;
            // Builds a plain-text share intent from describeTrack. A missing playlist or item
            // shows an error toast instead, and then no intent is started.
            case Menu.NONE + 4: // Share this...
                if (shareContextEnabled) {
                    int errId = -1;
                    Intent shareIntent = null;
                    if (playlist == null) {
                        errId = R.string.error_no_playlist;
                    } else {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem == null) {
                            errId = R.string.error_could_not_get_selected_item;
                        } else {
                            String title = describeTrack(audioItem);
                            // An empty description falls back to a label derived from lastIndex.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, TrackLabels.getLabel(this, lastIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                    }
                    if (errId != -1) {
                        Toast.makeText(this, errId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Remembers the item and opens progress dialog 3. onPrepareDialog for that id is what
            // actually starts the lookup.
            case Menu.NONE + 6: // Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Only cacheable items that are not live streams are handled. A play intent for the
            // audio service is wrapped in a PendingIntent, together with a second PendingIntent
            // that reloads the saved playlist file, and is handed to the cache service to fire
            // after the download.
            case Menu.NONE + 11: // Download and play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItem);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from being matched with an
                        // earlier one for the same service, since the extras do not count toward
                        // PendingIntent equality.
                        int requestCode = IdGenerator.next();
                        Playlist currentList = playlist;
                        String title = audioItem.title;
                        final Intent serviceIntent = new Intent(
                                "com.mivorio.dev528355.app507036.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        serviceIntent.putExtra(
                                "com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
                                selectedItem);
                        serviceIntent.putExtra(
                                "com.mivorio.dev528355.app507036.extra.PLAYER_TYPE",
                                0);
                        if (currentList != null) {
                            serviceIntent.putExtra(
                                    "com.mivorio.dev528355.app507036.extra.PLAYLIST_ID",
                                    currentList.id
                            );
                        }
                        serviceIntent.putExtra(
                                "com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio603959_PlaylistManager.getActionPrefix()
                        );
                        if ((title != null) && (!title.isEmpty())) {
                            serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                        }

                        // Create a PendingIntent that will load the playlist before
                        // we start playing
                        Intent loadPlaylist = Audio603959_PlaylistManager.createLoadIntent(
                                this, "Audio603959_playlist.json");
                        // A separate request code likewise keeps the load PendingIntent distinct
                        // from the play PendingIntent and from earlier ones.
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadPlaylist,
                                0);
                        serviceIntent.putExtra(
                                "com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                loadPlaylistPendingIntent
                        );

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                serviceIntent,
                                0);

                        // A null PendingIntent ends with an error toast, and no download is
                        // requested.
                        if (pendingIntent != null) {
                            // Delegate to the cache service if it is bound
                            if (cacheService != null) {
                                // When the cache service is bound it is called directly. Otherwise
                                // a DOWNLOAD intent carrying the uri, AUTOPLAY true and the play
                                // PendingIntent starts the service to do the same work.
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Use an intent to cache the file
                                Intent intent = new Intent(
                                        "com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev528355.app507036.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.mivorio.dev528355.app507036.extra.AUTOPLAY",
                                        true);
                                intent.putExtra(
                                        "com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT",
                                        pendingIntent
                                );

                                startService(intent);
                            }

                            // Log an analytics event
                            getEventName();
                            getString(R.string.Audio603959_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603959");
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            // A download without playback, again limited to cacheable items that are not live
            // streams; the unbound path sends AUTOPLAY false.
            case Menu.NONE + 12: // Download
                if (playlist != null) {
                    AudioItem selectedItem2 = playlist.getItem(selectedItem);
                    if (selectedItem2 != null) {
                        // Ignore if this is a stream
                        if ((selectedItem2.isCacheable()) && (!selectedItem2.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem2.uri);
                            } else {
                                Intent cacheServiceIntent = new Intent(
                                        "com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheServiceIntent.putExtra(
                                        "com.mivorio.dev528355.app507036.extra.FROM_URI",
                                        selectedItem2.uri);
                                cacheServiceIntent.putExtra(
                                        "com.mivorio.dev528355.app507036.extra.AUTOPLAY",
                                        false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; unlike the other cache actions,
            // there is no fallback intent.
            case Menu.NONE + 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selectedItem3 = playlist.getItem(selectedItem);
                    if (selectedItem3 != null) {
                        cacheService.cancelDownload(selectedItem3.uri);
                    }
                }
                break;
            case Menu.NONE + 14: // Play
            case Menu.NONE + 15: // Play
                // Start playback
                playTrack(selectedItem);
                // Log an analytics event
                getEventName();
                getString(R.string.Audio603959_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603959");
                break;
            case Menu.NONE + 16: // Pause
                // Pause applies only when the service holds this playlist and the row is its
                // current track. Auto-resume is switched off so the pause holds.
                if ((audioService != null) && ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)))) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case Menu.NONE + 17: // Stop
                // Stop uses the same guard as pause: the service must hold this playlist and the
                // row must be its current track.
                if ((audioService != null) && ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)))) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case Menu.NONE + 18:
                // Restarts a track from position 0. When the row is the service's current track
                // the service seeks to 0; in every case a bound cache service records position 0
                // for the uri. The list is redrawn only if something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(selectedItem), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(selectedItem), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached copy, either directly on the bound cache service or through
            // a DELETE intent when it is not bound.
            case Menu.NONE + 19: // Remove from cache
                if (playlist != null) {
                    AudioItem selectedItem2 = playlist.getItem(selectedItem);
                    if (selectedItem2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheEntry(selectedItem2.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent(
                                    "com.mivorio.dev528355.app507036.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheServiceIntent.putExtra(
                                    "com.mivorio.dev528355.app507036.extra.FROM_URI",
                                    selectedItem2.uri);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;

            default:
                // Groups this switch does not handle go to the superclass, whose answer becomes
                // the result.
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Broadcast manager to handle messages from the service
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603959_activity_title);

        // Inflate the music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, so the inflated root keeps the id declared in music_controls.
            // onColorsChanged finds the controls by R.id.music_controls as a LinearLayout, which
            // works only if that layout's root carries that id.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            // When inflation yields no view, the stub is hidden so it takes no space.
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not already held, and this activity handles every
        // control's clicks in onClick.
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

        ImageButton controlView = (ImageButton) findViewById(R.id.prev);
        if (controlView != null) {
            controlView.setOnClickListener(this);
        }

        controlView = (ImageButton) findViewById(R.id.next);
        if (controlView != null) {
            controlView.setOnClickListener(this);
        }

        controlView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (controlView != null) {
            controlView.setOnClickListener(this);
        }

        controlView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (controlView != null) {
            controlView.setOnClickListener(this);
        }

        // Get the list view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row height does not depend on content, so the list can skip full relayouts when its
        // adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        // Becomes true when a track-info lookup was in progress before recreation; onCreate then
        // asks for the playlist with a max age of 0.
        boolean gettingTrackInfo = false;
        // Restores the values written by onSaveInstanceState under the same keys, including the
        // dialog fields and the refresh state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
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
            // Puts the last title back into the title view, so the bar does not show an empty
            // title until the service reports in.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If requested, remember to play the requested audio track after
        // the service connection happens
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a rotation does not replay the
        // track; -1 means none was requested.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track is off here, and only a later assignment elsewhere would
        // switch it on.
        pendingAutoPlay = false;

        // When the manager is idle, a playlist that can be expanded is requested from the saved
        // file, and any other playlist is built at once from the resource arrays. When the manager
        // is busy, its result arrives later through playlistReceiver.
        if (!Audio603959_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expand the playlist from the resources
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio603959_track_types,
                    R.array.Audio603959_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in a long without
                // overflow.
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000; // One day
                if (showingTrackInfo || gettingTrackInfo) {
                    // When a track-info dialog or lookup is being restored, the max age sent to
                    // the manager is 0 instead of one day.
                    maxAgeMilliseconds = 0;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Uses the same playlist name as expandPlaylist, so isSamePlaylist can match this
                // playlist with one the service already holds.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio603959/playlist_66";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio603959_track_files,
                        R.array.Audio603959_track_titles,
                        R.array.Audio603959_track_descriptions,
                        R.array.Audio603959_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                // The playlist is built synchronously and shown at once; the service learns of it
                // when it connects.
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // Get the playlist info from the resources if
            // we're starting from scratch
            if (savedInstanceState == null) {
                // Only on a fresh start are the expandable and refresh flags recomputed; after
                // recreation the restored values stand.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio603959_track_types,
                        R.array.Audio603959_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If we're expanding then show the progress icon
            if (Audio603959_PlaylistManager.isExpanding(this)) {
                // When the manager is expanding, the progress indicator is shown; if the menu does
                // not exist yet, it appears once the menu is created.
                startRefreshProgress();
            }
        }

        // Adjust the volume for playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into the content ad container during creation; refreshAds repeats this
        // later.
        AdLoader.load(this, adLayout);

        // Save the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The default display's rotation is recorded, when a display is available.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the control color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the indeterminate progress dialog shown during a lookup, and id 2 is the info
        // dialog built from the trackInfo fields.
        Dialog dialog = null;
        switch (id) {
            case 3: {
                ProgressDialog prog = new ProgressDialog(this);
                dialog = prog;
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // builds a fresh one. The cleanup is skipped when no task is running.
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
            }
            break;
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so a recreated activity does
                                // not reopen the dialog.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the Share menu item and set its icon
        if (shareMenuEnabled) {
            // The share item is pinned to the toolbar with a share icon, or removed entirely when
            // sharing from the menu is off.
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

        // Either add or remove the refresh menu item depending on whether
        // this activity can refresh the playlist
        if (needRefreshAction) {
            // Keeps a reference for the progress action view, and starts the progress that
            // startRefreshProgress deferred while the menu did not yet exist.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            // Without a refresh action, the item is removed and the reference cleared, so
            // startRefreshProgress falls back to setting the deferred flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup so its callback does not reach a destroyed activity, stops
        // the blinker and drops the item and service references.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item sets result to true; any item left false is passed to the superclass
        // at the end.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // The repeat items change the mode only when a playlist exists; with none, the
                // item falls through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share: {
                // While the service is prepared, the text is listening_to with its now-playing
                // text, which is skipped if empty or equal to no_track, followed by the uri when
                // the item is remote. For example, "Tune" with remote uri U gives
                // listening_to("Tune") + " " + U. Otherwise the current playlist item is
                // described.
                String title = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String streamTitle = audioService.getNowPlayingText();
                    if ((streamTitle != null) && (streamTitle.length() > 0) && (!streamTitle.equals(getString(R.string.no_track)))) {
                        title = getString(R.string.listening_to, streamTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    title = describeTrack(playlist.getCurrentItem());
                }
                // When neither source yielded any text, a label for lastIndex is used instead.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, TrackLabels.getLabel(this, lastIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
            }
            result = true;
            break;
            // The shuffle items change the mode but leave result false, so the superclass is also
            // given the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so
                // refreshPlaylistView can restore it.
                saveListPosition();
                expandPlaylist();
                result = true;

                // Log an analytics event
                getEventName();
                getString(R.string.Audio603959_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603959");
                break;
            case R.id.goto_current_track:
                // This item shows only a toast and does not move the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the scroll position and current track each time the activity leaves the
        // foreground.
        saveListPosition();

        // Cleared here because onRetainCustomNonConfigurationInstance sets it when a configuration
        // change begins.
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Preparing dialog 3 starts the lookup for the remembered item. Non-stream items are
            // read either from assets or from a file; a live stream is queried only when
            // isNewBadHtml says its uri differs from lastBadHtml. Without an item, a runnable
            // reports failure.
            case 3: {
                // We need to kick off the task again to get the track data
                AudioItem audioItem = gettingTrackInfoItem;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        gettingTrackInfoItem = audioItem;
                        Audio603959TrackInfoCallback callback = new Audio603959TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            // Assets are read through a file descriptor obtained from the asset
                            // manager, so the task gets the path joined with the playlist folder.
                            trackInfoTask = new AssetInfoTask(callback);
                            // Opening the asset throws IOException when no asset exists at the
                            // joined path.
                            try {
                                // Get the track path, using the folder specified
                                // in the playlist if appropriate
                                String trackPath = audioItem.uri;
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder "music" with uri "a.mp3" opens "music/a.mp3". A null or
                                // empty folder opens the uri as it is. A missing playlist counts
                                // as having no folder.
                                final String folder = (playlist != null) ? playlist.folder : null;
                                final boolean emptyFolder = (folder == null) || ("".equals(folder));
                                String assetPath = trackPath;
                                if (!emptyFolder) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                // Start the task
                                ((TrackInfoTask) trackInfoTask).execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();

                                // On failure the lookup state is cleared, and the item is still
                                // shown through a runnable posted to the UI thread.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio603959ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Items that are not assets are passed to the file task by their uri
                            // string.
                            trackInfoTask = new FileInfoTask(callback);
                            ((FileInfoTask) trackInfoTask).execute(audioItem.uri);
                        }
                    } else {
                        // A stream whose uri equals lastBadHtml skips the network query and shows
                        // empty info at once.
                        if (isNewBadHtml(audioItem.uri)) {
                            gettingTrackInfoItem = audioItem;
                            Audio603959TrackResultListener callback = new Audio603959TrackResultListener(this, audioItem);
                            trackInfoTask = new StreamInfoTask(callback);
                            ((StreamInfoTask) trackInfoTask).execute(audioItem.uri);
                        } else {
                            TrackInfo2 trackInfo2 = TrackInfo2.empty();
                            showTrackInfo(audioItem, trackInfo2);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new UnableToGetInfoRunnable(this));
                }
            }
            break;
            case 2:
                // Fills the info dialog only while it is meant to be showing. Each of the artist,
                // album, year, shoutcast and description sections hides its heading, line and text
                // together when its value is null or empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle;
                        // An empty or missing title is replaced with the track_has_no_title
                        // string.
                        if ((title == null) || (title.length() <= 0)) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after the dialog is laid out;
                                // earlier, the ScrollView would have no content height to scroll.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Find the shuffle on/off menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks whichever shuffle submenu entry matches the current mode from preferences; only
        // SEQUENTIAL maps to the "off" entry.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem checkItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        // Find the repeat mode menu item
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Modes that are neither ONE_TRACK nor ALL_TRACKS check the "off" entry.
                int checkId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkItem = subMenu.findItem(checkId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the context-menu groups used by setRingtoneWithPermission. On a
        // grant, the remembered row is set as the matching sound type; on a denial nothing is set.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Restart the playlist expansion process
        if (playlistExpandable) {
            // When the activity restarts, an expandable playlist is refreshed again. EXPANDED
            // triggers a new expansion, SAVED loads the file with a one-day max age, and any other
            // status does nothing.
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio603959_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 24L * 60 * 60 * 1000; // One day's worth
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Mark that the Activity is being destroyed due to a configuration change
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Remember the item we were getting info for, if any
        if (gettingTrackInfoItem != null) {
            // The item is saved as a Parcelable, so onCreate can tell that a lookup was in
            // progress.
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        // Remember the last stream that had bad HTML when we tried to get track info
        outState.putString("LastBad7Html", lastBadHtml);

        // Save whether we're showing track info and its data
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog shows; otherwise the key is absent
        // and onCreate reads the default 0.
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

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start so a change made elsewhere is picked up.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Start the audio service if necessary
        if ((!serviceBound) && (!bindRequested)) {
            // Marks the bind as requested before calling bindService, so another start before the
            // connection arrives does not bind twice. The intent carries the START action and
            // PLAYER_TYPE 0.
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev528355.app507036.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever no connection has been recorded yet.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up a broadcast manager to listen for state changes
        if (audioServiceReceiver == null) {
            // Listens for the service's state, now-playing text, position, track and error
            // broadcasts; AudioServiceReceiver ignores them unless the service holds this
            // playlist.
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
            // Listens for the ringtone service's success and error broadcasts.
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
            // broadcasts, which deliver the results of loadPlaylist, expandPlaylist and
            // savePlaylist.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the control state
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if necessary
        if ((playlistExpandable) && (!Audio603959_PlaylistManager.isSavingOrExpanding(this))) {
            // Saves an expandable playlist on stop, unless the manager is already saving or
            // expanding it.
            savePlaylist();
        }

        // Clean up cache asyncTask if necessary
        if (cacheTask != null) {
            // Cancels the background cache sync so it stops reading activity state after stop.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregisters and clears each receiver, so onStart registers new ones.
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

        // Clearing these views makes setTrackTitle and updateControls look them up again; a null
        // trackView also makes updateControls refresh the title.
        trackView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user is leaving us
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been created
     * yet, the request is left in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view when the item exists, and in every case drops any deferred
     * request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * On connect, the service reference comes from the binder. If the service holds a non-empty
     * playlist with the same identity, that instance replaces the local one. If it holds no
     * playlist or an empty one, it receives this one. If it holds a different playlist, neither
     * changes. Afterwards any requested autoplay runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceReference.get() may return null, which is why every later step checks
            // audioService again.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateControls();

            // If we're attaching to a service that is paused, start flashing the paused indicator
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // Reconnecting to a paused service on this playlist starts the paused blink at
                // once, without waiting for a state broadcast.
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Reconciliation needs both a local playlist and a service; when the playlist has not
            // loaded yet, the manager's broadcast handles the hand-over later.
            if ((playlist != null) && (audioService != null)) {
                Playlist currentServicePlaylist = audioService.getPlaylist();
                if ((currentServicePlaylist != null) && (currentServicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(currentServicePlaylist)) {
                        // Both sides now share one Playlist object, so index and mode changes made
                        // here are seen by the service.
                        playlist = currentServicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentServicePlaylist);
                        }
                    }
                } else {
                    // The service doesn't have a playlist - give it this one
                    audioService.setPlaylist(playlist);
                    // A playlist handed to the service starts with a retry count of 0 and
                    // auto-resume off.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // Start the selected audio track, if requested
                if (autoPlayTrack >= 0) {
                    // The intent's track is played once and then cleared, so a later reconnect
                    // does not replay it.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // Play the first track if no track was specified
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are redrawn from the preference-backed modes after the reconciliation
            // above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called unexpectedly
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // After binding, the shared cache file is selected first and then this activity's own
            // cache file is merged into it, in that order.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio603959_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called unexpectedly
            cacheBound = false;
            interstitialAd = null;
        }
    };

    /**
     * Moves the playlist's current index first, then reads the item through the adapter. Without
     * an adapter item or a bound service nothing is sent, though the index has already moved.
     * Otherwise the service gets the playlist and the play intent with TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing trackView makes the next updateControls refresh the title for the new
            // track.
            trackView = null;

            // When the service is not yet bound, the same intent is used to bind, and
            // onServiceConnected then updates the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // The audio service is already bound - just update the controls
                updateControls();
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (the layout manager
     * reports -1). It also stores the playlist's player state and current track in this activity's
     * private preferences, which are separate from the file getPrefs returns.
     */
    private void saveListPosition() {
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

    /**
     * The named preferences file that holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back to OFF when nothing is stored, so the result is null only when prefs is null.
     * valueOf throws IllegalArgumentException if the stored text names no constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
    }

    /**
     * Falls back to SEQUENTIAL when nothing is stored, so the callers' fallbacks to the playlist
     * or the service apply only when prefs is null.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter the first time, with this activity as both of its listeners, and later
     * just swaps the playlist. It then restores the scroll position and handles any pending
     * autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603959));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An autoplay request plays only when the service is stopped, or paused on another
            // playlist. For example, when the service is paused on this playlist, nothing plays
            // but the request is still cleared.
            if (autoPlayTrack >= 0) {
                final boolean thisIsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!thisIsServicePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no request at all, the method returns here, leaving pendingAutoPlay
                // untouched.
                if (!pendingAutoPlay) {
                    return;
                }
                final boolean thisIsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!thisIsServicePlaylist))) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * True when the service holds a playlist with the same identity as this one, whether or not it
     * is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * The saved preference wins. The playlist's mode, the service's mode and finally OFF are
     * consulted only when no preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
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

    /**
     * Before Android M, writing system settings needed no runtime grant, so the method reports
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    static private boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a phone type of NONE counts
     * as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Registers an empty named playlist with the manager as the current one, then sends EXPAND
     * with the resource array ids, the file name and a request to save after expanding. The result
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio603959_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio603959/playlist_66";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // The manager must hold this playlist before the EXPAND intent is sent, since
        // setCurrentPlaylist is what hands the expander's output to it.
        Audio603959_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio603959_track_files);
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio603959_track_titles);
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio603959_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio603959_track_types);
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                "Audio603959_playlist.json");
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * The manager reads the playlist to save from its current-playlist slot, so that slot is set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.action.SAVE",
                null,
                this,
                Audio603959_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                "Audio603959_playlist.json");
        Audio603959_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved file if it is no older than maxAgeMilliseconds.
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reports the result, and PLAYLIST_NOT_LOADED leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.action.LOAD",
                null,
                this,
                Audio603959_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                "Audio603959_playlist.json");
        intent.putExtra(
                "com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    private static String getEventName() {
        // Lowercases "Audio" and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text. For example, title "T" with artist "A" and year "Y" gives "T (A, Y)";
     * with only album "B" and year "Y" it gives "T (B, Y)". A remote item appends its uri, and a
     * missing title uses the uri alone. The result is always wrapped in listening_to, and a null
     * item wraps an empty string.
     */
    private String describeTrack(AudioItem audioItem) {
        String strTitle = "";
        if (audioItem != null) {
            String origTitle = audioItem.title;
            if ((origTitle != null) && (origTitle.length() > 0)) {
                strTitle = origTitle;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    strTitle += " (";
                    if (!hasArtist) {
                        if (hasAlbum) {
                            strTitle += album;
                            if (hasYear) {
                                strTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            strTitle += year;
                        }
                    } else {
                        strTitle += artist;
                        if (hasAlbum) {
                            strTitle += ", " + album;
                        }
                        if (hasYear) {
                            strTitle += ", " + year;
                        }
                    }
                    strTitle += ")";
                }
                if (audioItem.isRemote()) {
                    if (strTitle.length() > 0) {
                        strTitle += " ";
                    }
                    strTitle += audioItem.uri;
                }
            } else {
                String mediaStreamUri = audioItem.uri;
                if ((mediaStreamUri != null) && (mediaStreamUri.length() > 0)) {
                    strTitle = audioItem.uri;
                }
            }
        }
        strTitle = getString(R.string.listening_to, strTitle);
        return strTitle;
    }

    /**
     * The second argument is the row index. When storage permission is missing, the request code
     * is the menu group (1 to 3), so onRequestPermissionsResult can tell which sound type to set.
     * When the permission is already granted, the sound is set at once and the pending values are
     * cleared.
     */
    private void setRingtoneWithPermission(int permissionRequestCode, int type) {
        pendingRequestCode = permissionRequestCode;
        pendingRequestType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, a confirm dialog explains the request first.
            // OK requests the permission, and cancel or the negative button drops the pending
            // action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode when the button is pressed, not when
                                // the dialog is built.
                                ActivityCompat.requestPermissions(
                                        Audio603959.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                );
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode
                );
            }
            return;
        }
        switch (permissionRequestCode) {
            case Menu.NONE + 1: // Ringtone
                setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case Menu.NONE + 2: // Notification sound
                setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case Menu.NONE + 3: // Alarm sound
                setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Each check that fails shows its own toast. External storage must be mounted, the playlist
     * must exist, the index must be valid, the item must not be a live stream, and a ringtone
     * additionally needs phone service. Only then does SetRingtoneService receive the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int selectedItem, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(selectedItem)) {
                audioItem = playlist.getItem(selectedItem);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_live_stream, getSoundTypeName(type)
                            ),
                            Toast.LENGTH_LONG
                    ).show();
                } else if ((hasPhoneService()) || (type != RingtoneManager.TYPE_RINGTONE)) {
                    // Start the service to set the ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    /**
     * Stores the pending action, then offers to open the system write-settings screen for this
     * app's package. The result comes back to onActivityResult as request 50, and declining drops
     * the pending action.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int type) {
        pendingRequestCode = permissionRequestCode;
        pendingRequestType = type;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    /**
     * The same listener serves both buttons and tells them apart by the `which` argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * A null uri is never new, and neither is one equal to lastBadHtml.
     */
    private boolean isNewBadHtml(String bad7Html) {
        boolean result = false;
        if (bad7Html != null) {
            // Only new if it differs from the last bad stream
            result = !bad7Html.equals(lastBadHtml);
        }
        return result;
    }

    /**
     * May be called from task callbacks. The lookup state is cleared on the calling thread, while
     * dialog work is posted to the UI thread, where the progress dialog is removed before the
     * filled info dialog opens at the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real info, the title gets the song title appended after two line separators; for
     * example, "Radio" and "Tune" become "Radio", a blank line, then "Tune". The shoutcast block
     * lists status, current and unique listeners, peak listeners, maximum listeners and bitrate.
     * Artist, album and year are set empty, so their sections are hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        if ((info != null) && (info != TrackInfo2.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            shoutcastText = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Callers assign the new playlist to the field first, so the matches check compares the
     * service's playlist with the new one. A different playlist identity stops the hand-over; a
     * matching one keeps the service's current track selected and copies the player state before
     * the service gets the new playlist.
     */
    private void switchToPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only while, in newPlaylist, it points at the
                    // service's current item. Otherwise the item is looked up in newPlaylist,
                    // first by identity and then by uri. When neither lookup finds it, the index
                    // stays -1 and newPlaylist's own current index is left as it was.
                    if ((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // For example, if the service reports index 3 but row 3 of the new list
                        // holds another item, the current item is searched for and may be found at
                        // row 5, which becomes the current index.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All broadcasts are dropped while the service holds a different playlist, so another
            // screen's playback does not drive these controls.
            String action = intent.getAction();
            // Ignore broadcasts unless the service is using this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(value);
                switch (audioState) {
                    // Preparing shows the now-playing text and the pause button, and resets the
                    // position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing runs a full updateControls, which also restarts the once-per-second
                    // progress updates.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking of the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Stopped resets the position display. It clears the title only when a real
                    // title is showing, so no_track stays in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the track view
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Update the playlist view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list so the rows reflect the new playback state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar is held, which is after
                // updateControls and before onStop.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. When the service is stopped and a real title is
                // still showing, the title is blanked instead; for example, "Tune" arriving after
                // a stop clears the bar.
                String title = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                // Show the error message
                String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                // A service error message replaces the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs off the UI thread and reconciles the cache service's records for each playlist row with
     * the files on disk and the service's playback state. It reports whether the list needs
     * redrawing, and the loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio603959 activity;

        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean needRedraw = false;

            // Sync the cache state of each track in the playlist
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // See whether we should use the local copy instead of the
                // remote copy
                boolean useLocal = CacheSettings.isCacheEnabled();

                // See whether queued downloads may be restarted
                final boolean cacheActive = CacheSettings.isAutoDownloadEnabled();

                // processThis is true only when the service holds this playlist. When it does not,
                // rows are compared with AudioItem.empty().
                if (activity.audioService != null) {
                    // Whether the service is using this playlist
                    boolean processThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Get the playing item of this playlist
                    AudioItem playingItem = (processThis) ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String remoteMediaSource = audioItem.uri;

                            // See if this item matches the currently playing item
                            boolean playingThis = audioItem.isSameAs(playingItem);

                            // Only uris the cache service tracks have their download state
                            // checked.
                            boolean exists = activity.cacheService.isTracked(remoteMediaSource);
                            if (exists) {
                                // Get the cache item, which has the state
                                // we want to look at
                                CacheItem cacheItem = activity.cacheService.getCacheItem(remoteMediaSource);

                                // A row marked downloaded whose file is missing, or which may not
                                // use local copies, is marked as not downloaded.
                                if (cacheItem.downloaded) {
                                    // Check whether it's downloaded
                                    boolean downloaded = ((useLocal && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) && ((new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()));
                                    if (!downloaded) {
                                        activity.cacheService.setDownloaded(remoteMediaSource, false);

                                        // Need to redraw the UI
                                        needRedraw = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check whether it actually is downloaded
                                    boolean downloaded = ((useLocal && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) && ((new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()));
                                    // A DOWNLOADED state without the flag is settled either way:
                                    // the flag is set when the file exists, and otherwise the
                                    // state drops to NONE. The list is redrawn in both cases.
                                    if (downloaded) {
                                        activity.cacheService.setDownloaded(remoteMediaSource, true);
                                    } else {
                                        activity.cacheService.setStatus(remoteMediaSource, CacheItem.CacheState.NONE);
                                    }
                                    needRedraw = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Restart queued downloads
                                if ((cacheActive) && (state == CacheItem.CacheState.QUEUED)) {
                                    // Queued downloads restart only when auto-download is enabled
                                    // and the row is cacheable and not a live stream.
                                    if ((audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                                        activity.cacheService.startDownload(audioItem.uri);
                                    }
                                } else {
                                    // Mark it stopped if the service isn't playing it
                                    if ((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING)) {
                                        // A PLAYING or STREAMING record for a row that the service
                                        // is not currently playing is reset to STOPPED.
                                        if ((!processThis) || (!playingThis)) {
                                            activity.cacheService.setStatus(remoteMediaSource, CacheItem.CacheState.STOPPED);
                                            needRedraw = true;
                                        }
                                    }
                                }
                            }
                            // The row the service is playing gets STREAMING, PLAYING or PAUSED
                            // from the service's live state, whether or not the cache tracks it.
                            if (processThis && playingThis) {
                                // Update the state - paused or playing or streaming
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(remoteMediaSource, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(remoteMediaSource, CacheItem.CacheState.PLAYING);
                                    }
                                    needRedraw = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(remoteMediaSource, CacheItem.CacheState.PAUSED);
                                    needRedraw = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the download flags are reconciled; playback
                    // states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String remoteMediaSource = audioItem.uri;

                            boolean exists = activity.cacheService.isTracked(remoteMediaSource);
                            if (exists) {
                                // Get the cache item, which has the state
                                // we want to look at
                                CacheItem cacheItem = activity.cacheService.getCacheItem(remoteMediaSource);
                                if (cacheItem.downloaded) {
                                    // Check whether it's downloaded
                                    boolean downloaded = ((useLocal) &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            ((new File(activity.cacheService.getFilePath(
                                                    cacheItem.fileName))).exists()));
                                    if (!downloaded) {
                                        activity.cacheService.setDownloaded(remoteMediaSource, false);

                                        // Need to redraw the UI
                                        needRedraw = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check whether it actually is downloaded
                                    boolean downloaded = ((useLocal) &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            ((new File(activity.cacheService.getFilePath(
                                                    cacheItem.fileName))).exists()));
                                    if (downloaded) {
                                        activity.cacheService.setDownloaded(remoteMediaSource, true);
                                    } else {
                                        activity.cacheService.setStatus(remoteMediaSource, CacheItem.CacheState.NONE);
                                    }
                                    needRedraw = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(needRedraw);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean needRedraw) {
            // Runs on the UI thread and redraws only when the sync changed something and the task
            // was not cancelled.
            if ((!isCancelled()) && needRedraw && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updateControls() {
        // The seek bar is looked up on every call, because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls go live only when the service holds this playlist; otherwise the else
            // branch resets them to the no-track state.
            if (audioService != null && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service when the title view has not been
                    // found yet, or when no real title is showing.
                    if ((trackView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getCurrentPosition();
                    String seekdispr = "0:00";
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        seekdispr = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(seekdispr);

                    // A duration of -1 is shown as 0:00.
                    int totalTime = audioService.getDuration();
                    String strTotalTime = "0:00";
                    if (totalTime != -1) {
                        strTotalTime = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(strTotalTime);

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second position updates, which keep rescheduling
                        // themselves while playback lasts.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only changes made by the user seek, so the progress set by broadcasts
                        // and timers does not move playback.
                        if ((fromUser) && (audioService != null)) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Finds the total-time view on first use and writes the text when the view exists.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /*
    Runnable to update the progress indicator
     */
    private Runnable progressUpdater = new Runnable() {
        // Each tick copies the service position to the seek bar and the text, showing 0:00 for -1.
        // It reschedules itself while playing and stops when the service or the seek bar is gone.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int pos = audioService.getCurrentPosition();
            String curr = "0:00";
            if (pos != -1) {
                seekBar.setProgress(pos);
                curr = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(pos);
            }
            setCurrentTimeText(curr);

            // Reschedule the runnable if necessary
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Finds the current-time view lazily; stopBlinking and the blink runnable rely on this to
     * obtain currentTimeView.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when no view exists, so the saved state and the title checks
        // still see the latest title.
        statusText = title;
        if (trackView == null) {
            trackView = (TextView) findViewById(R.id.track_title);
        }
        if (trackView != null) {
            trackView.setText(title);
        }
    }

    /**
     * Only when the time view is known is the blinker stopped and the text forced visible, so the
     * text never stays hidden.
     */
    private void stopBlinking() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyThemeColors(int controlColor) {
        // Set the text and player active colors to the new control color,
        // or to the toolbar theme's color if none was given
        if (controlColor == -1) {
            // With -1, the text color of the toolbar theme is used when that attribute resolves (a
            // non-zero id); otherwise activeColor keeps its previous value.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.getTextColor(
                        ThemeUtils.createThemedContext(this, toolbarTheme));
                this.activeColor = controlColor;
            }
        } else {
            this.activeColor = controlColor;
        }
        // Inactive color derived from the toolbar background
        this.inactiveColor = this.activeColor;
        // The inactive color starts as a copy of the active color and is replaced by the theme's
        // secondary text color, derived from the active color, when the toolbar theme resolves.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme),
                    this.activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView currTime = (TextView) findViewById(R.id.time_current);
        if (currTime != null) {
            currTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // The indicators start with the inactive color; updateShuffleIndicator and
            // updateRepeatIndicator recolor them for the actual modes.
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only when the caller says playback is on and the service holds
        // this playlist; exactly one of play and pause is visible.
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it tests whether the service was free
                // or held the old playlist.
                boolean thisGotAttachedToService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Adopts the manager's playlist, applies the preference-backed modes, and hands it
                // over through switchToPlaylist before refreshing the list and indicators.
                Playlist newPlaylist = Audio603959_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    switchToPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(shuffleMode);
                    updateRepeatIndicator(repeatMode);
                    // A freshly loaded playlist is saved again right away.
                    savePlaylist();

                    // Set the service to play tracks from this new playlist
                    if (thisGotAttachedToService) {
                        // A service that was free, or held the old playlist, now plays from the
                        // new one.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need to expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except for saving, which the expansion request already
                // asked for. The refresh progress stops in any case.
                boolean thisGotAttachedToService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio603959_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    switchToPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(shuffleMode);
                    updateRepeatIndicator(repeatMode);

                    // Set the service to play tracks from this new playlist
                    if (thisGotAttachedToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.Audio603959.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the UI, by stopping the refresh progress; valueOf
                // throws if the status names no constant.
                String value = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(value);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Update the UI
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals((action))) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL shows the shuffle icon in the inactive color, and SHUFFLE keeps the current
        // icon in the active color.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int toolbarColor = activeColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    toolbarColor = inactiveColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String reasonText) {
        // Reshuffle the playlist when shuffle is turned on
        if (playlist != null) {
            // Enabling shuffle reshuffles the local playlist at once.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist, which may be the same object, gets the mode too. It is
        // reshuffled only when its order differs from the local playlist's, so two lists in the
        // same order keep the order just produced.
        Playlist playingPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist == null) || (!playingPlaylist.hasSameOrder(playlist)))) {
                playingPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored under PLAYLIST_MODE and committed synchronously; it is the value
        // getShuffleMode reads first.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((reasonText != null) && (reasonText.length() > 0)) {
            showToast(reasonText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon,
        // and ALL_TRACKS shows the repeat icon; the last two end in the active color.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int toolbarColor = activeColor;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    toolbarColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String reasonText) {
        // The mode is pushed to the service and the playlist, then stored under REPEAT_MODE, which
        // getRepeatMode reads first.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((reasonText != null) && (reasonText.length() > 0)) {
            showToast(reasonText);
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Reuse a single toast
            if (toast == null) {
                // A single Toast is reused, so rapid taps replace its text instead of queuing
                // several toasts.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Called by the track-info callbacks once the lookup has ended: the finished task is dropped
     * so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        gettingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(2);
    }
}
