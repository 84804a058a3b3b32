/*
 * Runs a screen that lists a fixed set of audio tracks and controls their playback through a bound
 * AudioService, with a second bound AudioCacheService that tracks downloaded copies. The playlist
 * is either built straight from four resource arrays or loaded or expanded by the
 * Audio603874_PlaylistManager service. That service hands its result back through its static
 * current playlist and a local broadcast handled by PlaylistManagerReceiver. Playback changes come
 * back as local broadcasts to AudioServiceReceiver, which updates the title, seek bar, play/pause
 * buttons and list rows, but only while the service is playing this screen's playlist.
 * Long-pressing a row can set the track as a ringtone, notification or alarm sound after
 * write-settings and storage permission steps, share it, or fetch track info into a dialog.
 * Binding and receiver registration happen in onStart and are undone in onStop, while shuffle and
 * repeat modes persist in a private preferences file.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the row click and long-press handler
 * that PlaylistAdapter calls back into.
 */
public class Audio603874 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a string-array resource, so changing it needs no
        // code change here.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean checkAccess() {
        // Delegates the access decision to the shared static policy, passing "none" as its
        // argument.
        return accessChecker.isAllowed(this, "none");
    }

    private static boolean firstLaunch = true;

    /**
     * Static, so one policy object is shared by every instance of this activity.
     */
    private static MivorioActivity.AccessPolicy accessChecker = new MivorioActivity.AccessPolicy();

    /**
     * Used to register and unregister the three receivers below; set once in onCreate before
     * onStart can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Set while the activity is being kept across a configuration change.
    private boolean retainingInstance;

    /**
     * Taken from the binder's service reference in onServiceConnected, so it may be null if that
     * reference was already cleared; it is left in place on disconnect and dropped only in
     * onDestroy.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. Several context menu actions fall back to sending intents
     * to AudioCacheService while this is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * The list this screen shows. The service may hold a different object for the same list, which
     * isSamePlaylist detects, or a different list entirely.
     */
    private Playlist playlist;

    // ---------------------------------------------------------------------------------------------
    // Whether the refresh action is shown in the action bar. refreshMenuItem is only set once the
    // menu has been created; until then progressWhenReady remembers that the progress animation
    // has to be started.
    // ---------------------------------------------------------------------------------------------

    private boolean needRefreshAction;
    /**
     * Set by startProgress when the refresh item does not exist yet; onCreateOptionsMenu then
     * starts the progress view. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Only non-null when needRefreshAction was true at menu creation, so startProgress and
     * stopProgress do nothing to the menu otherwise.
     */
    private MenuItem refreshMenuItem;

    /**
     * The text last put in the title view, kept even when the view is missing so
     * onSaveInstanceState can restore it. Several checks compare it with the "no track" string.
     */
    private String statusText;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Remembered background color of the controls bar, set only when applyColors gets a value
     * other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Both tints start as the same translucent white and are replaced by applyThemeColors in
     * onCreate. Primary marks active controls; secondary marks shuffle and repeat when they are
     * off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Views are looked up lazily and cached. onStop clears trackTitleView and seekBar so the next
     * use looks them up again in the current layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Stops onStart from binding a second time while a bind is still waiting for
     * onServiceConnected; both flags are reset in onStop after unbinding.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    /**
     * True between the cache connection's onServiceConnected and either its disconnect or the
     * unbind in onStop.
     */
    private boolean cacheServiceBound;

    // Context menu groups.
    private static final int MENU_ITEM_SET_RINGTONE_ID = 1;
    /**
     * The group ids 1 to 3 equal the storage permission request codes 1 to 3 below.
     * setAudioWithPermission passes the group id as the request code, and
     * onRequestPermissionsResult maps it back to a sound type.
     */
    private static final int MENU_ITEM_SET_NOTIFICATION_ID = 2;
    private static final int MENU_ITEM_SET_ALARM_ID = 3;
    private static final int MENU_ITEM_SHARE_ID = 4;
    /**
     * Group ids 11 to 19, handled in onContextItemSelected, have no named constants in this class.
     */
    private static final int MENU_ITEM_VIEW_TRACK_INFO_ID = 6;

    /**
     * These flags gate both building the context menu items and acting on them in
     * onContextItemSelected; shareActionEnabled controls the share action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none. It is consumed once, either in onServiceConnected or in setupPlaylistAdapter,
     * whichever can act first.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so quick mode changes replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Flipped on every blink tick and decides whether the next tick shows or hides the
     * current-time view.
     */
    private boolean titleVisible = false;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick toggles the current-time view, so a paused track's time flashes;
        // stopTitleBlink stops the timer and forces the view back to visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Created when the activity object is constructed, so posted runnables run on the main thread.
     * Track-info results may arrive from background work and are posted here.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Whether the track list comes through the playlist manager (load, expand, save) rather than
     * being built directly. Decided in onCreate from the track type and file arrays, then saved
     * across recreation.
     */
    private boolean playlistExpandable;

    // ---------------------------------------------------------------------------------------------
    // Usually used to hold the existing permission request.
    // ---------------------------------------------------------------------------------------------

    private int permissionRequestIndex = -1;

    // ---------------------------------------------------------------------------------------------
    // Normally only used to hold the track index while a permission request is in progress.
    // ---------------------------------------------------------------------------------------------

    private int permissionRequestType = -1;

    // ---------------------------------------------------------------------------------------------
    // Support for track info.
    // ---------------------------------------------------------------------------------------------

    boolean showingTrackInfo;
    /**
     * Values shown by the track-info dialog. They are filled by showTrackInfo, read by
     * onPrepareDialog and saved in onSaveInstanceState so an open dialog survives recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, and finding it at restore
     * means a lookup was in progress.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task, kept so cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a stream item's URI before a stream lookup starts. It is volatile because it
     * may be read off the main thread, and saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * trackInfoScrollY is the saved scroll offset of the info dialog. lastPlayedIndex starts at -1
     * and feeds TrackLabels as the fallback share label.
     */
    int trackInfoScrollY, lastPlayedIndex = NO_PLAYING_TRACK;
    /**
     * A cache reconciliation task; onStop cancels it if set.
     */
    private CacheSyncTask cacheTask;
    String trackInfoShoutcast, trackInfoDescription;

    private TrackInfoLoader pendingCallback;

    /**
     * When true and no explicit index is pending, the first track (index 0) is played once both
     * the playlist and service are ready.
     */
    private boolean autoPlayPending;

    /**
     * The cache service selects CACHE_FILENAME first and then merges CACHE_DATA_FILENAME into it,
     * in that order, on connection.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_DATA_FILENAME = "Audio603874_cache.dat";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms; a stored playlist older than this is not used by the
     * load request.
     */
    private static final long PLAYLIST_EXPIRATION = 1000L * 60L * 60L * 24L;   // 1 day.

    /**
     * The name given to every playlist this screen builds, whether expanded or built directly from
     * resources.
     */
    private static final String AUDIO_PLAYLIST = "Audio603874/playlist_26";
    /**
     * File that the playlist manager reads on load and writes after expanding or saving.
     */
    private static final String Audio_Playlist_JSON =
            "Audio603874_playlist.json";

    /**
     * Keys in the activity's own preferences, written by saveListScroll next to the list scroll
     * index.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_INDEX_KEY = "currentTrack";

    /**
     * All three sentinels are -1: an unknown playback position, no playing track, and an index not
     * found in a playlist.
     */
    private static final int NO_POSITION = -1;
    private static final int NO_PLAYING_TRACK = -1;
    private static final int PL_UNKNOWN_POS = -1;

    private static final String INTENT_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String INTENT_FROM_NOTIFICATION = "fromNotification";

    /**
     * Ids for the managed dialogs: 3 shows a spinner while info is fetched, and 2 shows the
     * result.
     */
    private static final int DIALOG_AUDIO_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, returned to onActivityResult. It is kept
     * apart from the storage permission codes 1 to 3.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Bundle keys for onSaveInstanceState and onCreate. Changing a value only loses state saved
     * under the old key.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Stores the menu group (type) and track index first, because every path except the
     * already-granted one finishes later in a dialog or permission callback that reads them back.
     * For example, with storage already granted, setAudioWithPermission(3, 7) calls setAsSound(7,
     * TYPE_ALARM) and clears both fields at once.
     */
    private void setAudioWithPermission(int type, int typeExtra) {
        permissionRequestIndex = type;
        permissionRequestType = typeExtra;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The permission has not already been granted.
            // We should show an explanation if we need to request it.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Shown when the system reports that the user already declined once; only OK goes
                // on to the real permission request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored group id (1, 2 or 3),
                                        // which onRequestPermissionsResult turns back into
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Audio603874.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestIndex);
                                        break;
                                    default:
                                        // Cancel clears the stored request so a later callback
                                        // cannot act on it.
                                        permissionRequestIndex = -1;
                                        permissionRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the dialog with back or an outside tap is handled the
                                // same way as Cancel.
                                permissionRequestIndex = -1;
                                permissionRequestType = -1;
                            }
                        }
                );
            } else {
                // Take no extra action. Just request the permission outright.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission has been granted. Go ahead and do the thing.
            switch (type) {
                // Any other type, such as the share group, does nothing here but still clears the
                // stored request below.
                case MENU_ITEM_SET_RINGTONE_ID:
                    setAsSound(typeExtra, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_ITEM_SET_NOTIFICATION_ID:
                    setAsSound(typeExtra, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ITEM_SET_ALARM_ID:
                    setAsSound(typeExtra, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear out permission request data.
            permissionRequestIndex = -1;
            // Cleared right away because the granted path finishes synchronously.
            permissionRequestType = -1;
        }
    }

    /**
     * Used when the app cannot write system settings. It stores the request and, on OK, opens the
     * system screen for this package. The answer returns to onActivityResult under
     * PERMISSION_WRITE_SETTINGS (50), which retries setAudioWithPermission with the stored values
     * and so leads into the storage permission step.
     */
    private void requestWriteSettingsPermission(int type, int typeExtra) {
        permissionRequestIndex = type;
        permissionRequestType = typeExtra;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The URI names this app's package so the settings screen opens on
                                // its own entry.
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                                startActivityForResult(settingsIntent, PERMISSION_WRITE_SETTINGS);
                                break;
                            default:
                                // The Cancel button and the dialog's cancel listener both drop the
                                // stored request.
                                permissionRequestIndex = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestIndex = -1;
                        permissionRequestType = -1;
                    }
                }
        );
    }

    private SharedPreferences getPlayerPrefs() {
        // One private preferences file holds the saved shuffle and repeat modes for this screen;
        // the list scroll position uses getPreferences instead.
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL when no mode was ever saved, so it returns null only if the preferences
     * object is null. Enum.valueOf throws if the stored text is not a ShuffleMode constant name.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode savedMode;
        SharedPreferences sharedPrefs = getPlayerPrefs();
        if (sharedPrefs != null) {
            savedMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            savedMode = null;
        }
        return savedMode;
    }

    /**
     * Same pattern as savedShuffleMode: OFF when nothing is stored, null only without preferences,
     * and an exception for an unknown stored name.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode savedMode;
        SharedPreferences sharedPrefs = getPlayerPrefs();
        if (sharedPrefs != null) {
            savedMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            savedMode = null;
        }
        return savedMode;
    }

    /**
     * Asks the playlist manager service to read the JSON file if it is no older than maxAgeMillis.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. onCreate passes 0 when track info was shown or being fetched,
     * otherwise one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent extractIntent = new Intent(
                "com.mivorio.dev528355.app507036.Audio603874.PlaylistManager.action.LOAD",
                null, this, Audio603874_PlaylistManager.class);
        extractIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", Audio_Playlist_JSON);
        extractIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(extractIntent);
    }

    /**
     * The saved preference wins. Because savedShuffleMode supplies a default, the playlist,
     * service and SEQUENTIAL fallbacks are reached only when the preferences object is null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode currentMode = savedShuffleMode();
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.shuffleMode;
            } else if (audioService != null) {
                currentMode = audioService.getShuffleMode();
            } else {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return currentMode;
    }

    /**
     * Same order as currentShuffleMode: saved preference, then this playlist, then the service,
     * then OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode currentMode = savedRepeatMode();
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.repeatMode;
            } else if (audioService != null) {
                currentMode = audioService.getRepeatMode();
            } else {
                currentMode = Playlist.RepeatMode.OFF;
            }
        }

        return currentMode;
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view check so the text survives recreation even when
        // the layout has no title view.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, this screen has a playlist, and the service's
        // playlist is the same list. Broadcasts and most control actions are gated on this.
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // ---------------------------------------------------------------------------------------------
    // Sets up and launches the intent needed to set an audio track as a ringtone, notification
    // sound, or alarm sound.
    // ---------------------------------------------------------------------------------------------

    private void setAsSound(int trackIndex, int soundType) {
        // Checks run in this order: storage mounted, playlist present, index valid, not a live
        // stream, and telephony present for ringtones. Each failure shows its own toast. On
        // success the item, folder and sound type go to SetRingtoneService, which reports back
        // through RINGTONE_SET or ERROR broadcasts.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // A live stream has no fixed file to save, so it is refused for all three
                    // sound types.
                    if (audioItem.type.isLiveStream()) {
                        String unableToSetLiveStream = getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(soundType));
                        Toast.makeText(this, unableToSetLiveStream, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service gets the whole AudioItem plus the playlist folder it needs to
                    // locate the track.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra(
                            "com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    setRingtoneIntent.putExtra(
                            "com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setRingtoneIntent.putExtra(
                            "com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE",
                            soundType);

                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String unableToSetNoStorage = getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType));
            Toast.makeText(this, unableToSetNoStorage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels for the error toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getSoundTypeLabel(int type) {
        int soundName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(type));
        }

        return getString(soundName);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only a phone type of
        // PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, returns false, which hides the ringtone menu
        // item and refuses ringtones.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Uses the storage state string from Environment; any state other than mounted counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean differsFromLastBad(String html) {
        // A null URI never differs. When this returns false for a stream item, onPrepareDialog
        // skips the network lookup and shows empty info instead.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String fileName) {
        // Needs the cache service to resolve the file path, so it returns false while that service
        // is unbound or the name is empty, and the cache sync then treats the file as missing.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // ---------------------------------------------------------------------------------------------
    // May be called from a background thread, so all UI updates are posted to the mainHandler.
    // ---------------------------------------------------------------------------------------------

    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Clearing these first means a cancel in the progress dialog finds nothing to cancel and a
        // state save does not record a lookup still pending.
        infoTask = null;
        pendingInfoItem = null;

        // The posted runnable does all view and dialog work on the main thread.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner dialog is removed, not just dismissed, so it is created fresh
                    // for the next lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String lineSeparator = System.getProperty("line.separator");

                    // The check is a reference comparison with the value TrackInfo2.empty()
                    // returns, so that value, like null, falls back to the item title alone.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // When a song title is known it goes below the item title after two line
                        // separators, for example "Station", a blank line, then "Song".
                        boolean showTrack = trackInfo.getSongTitle().length() > 0;
                        if (showTrack) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines joined by the platform line separator: online or
                        // offline (any nonzero status counts as online), current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                                String.format("%s%s%s%s%s%s%s%s%s",
                                        getString(
                                                trackInfo.status != 0
                                                    ?
                                                        R.string.metadata_status_online
                                                    :
                                                        R.string.metadata_status_offline),
                                        lineSeparator,
                                        getString(
                                                R.string.metadata_current_listeners,
                                                trackInfo.currentListeners,
                                                trackInfo.uniqueListeners),
                                        lineSeparator,
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                trackInfo.peakListeners),
                                        lineSeparator,
                                        getString(
                                                R.string.metadata_max_listeners,
                                                trackInfo.maxListeners),
                                        lineSeparator,
                                        getString(
                                                R.string.metadata_bitrate,
                                                trackInfo.bitrate)
                                );
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // The stream lookup gives no artist, album or year, so these are blanked and
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Starts the new dialog scrolled to the top; showingTrackInfo tells
                    // onPrepareDialog to fill it and onSaveInstanceState to save it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_AUDIO_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible. Pause appears only when playback is on and
        // the service is playing this screen's playlist; playing another list still shows Play.
        boolean hasPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hasPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hasPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant, so Cancel
     * (BUTTON_NEGATIVE) reaches the listener's default branch. Dismissing without a button goes to
     * cancelListener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio603874_activity_title); }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the content ad into the layout's ad container after the base refresh.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // -1 means "no background change"; the foreground value goes on to applyThemeColors, where
        // -1 means "derive from the theme".
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Reacts to the player service binding: it stores the service, refreshes the controls, and
     * reconciles the two playlists before any pending auto-play runs.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, so audioService can come out null and
            // every later use checks for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();
            // Restarts the time blink when the screen reopens on a paused track of this playlist.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // If the service has no playlist, it is given this one. If it holds the same list,
            // this screen adopts the service's instance so the current index and state are shared,
            // and the adapter shows it. A different list the service is playing is left alone.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // An explicit index from the launch intent wins over the pending first-track flag;
                // both are cleared so auto-play happens once. This only runs once a playlist
                // exists.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are set from the stored or current modes whether or not a playlist was
            // reconciled.
            updateModeIconsFromCurrent();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Connecting selects the cache file and then merges the data file into it, in that
            // order.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.mergeCache(CACHE_DATA_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The pending loader is dropped together with the connection it depended on.
            pendingCallback = null;
        }
    };

    /**
     * Receives the player service's local broadcasts. Each one is ignored unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a missing or unknown state name, so the service must
                // send a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing a new track shows the service's now-playing text and the pause
                    // button, and resets the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Clears the title when stopping unless it already shows the "no track"
                    // placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi re-reads duration and position and restarts the
                    // once-a-second progress polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // A paused track shows Play and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so the playing-row marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates drive both the seek bar and the elapsed-time text; both use the
                // same units as the seek bar's maximum.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                // An empty text shows the "no track" string. A text arriving while the service is
                // stopped blanks the title unless it already shows "no track".
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (
                        audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                setTrackTitle(status);
            } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                // Error messages from the service replace the title; a null message leaves it as
                // is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background reconciliation between the cache service's records and this playlist. The result
     * tells onPostExecute whether any record changed and the list must be redrawn. With a bound
     * player service it also mirrors the current item's playing state; without one it only checks
     * downloaded files.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        Audio603874 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to compare, so it
            // reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, the current item is the empty item,
                    // which is meant to match no playlist entry.
                    boolean isSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem curItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistLength = activity.playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String uri = playlistItem.uri;
                        boolean isCurrentItem = playlistItem.isSameAs(curItem);
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // Downloaded entries are only kept while caching is on and their file
                            // still exists.
                            if (cacheItem.downloaded) {
                                // Downloaded entries are only kept while their file still exists.
                                if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download on, queued cacheable non-stream items start
                            // downloading. A PLAYING or STREAMING mark on anything other than the
                            // service's current item of this list becomes STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(playlistItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isSameList || !isCurrentItem)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item's state mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused. In any other service state no status is
                        // written for it.
                        if (isSameList && isCurrentItem) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // No player service: only the downloaded flag and the DOWNLOADED state are
                    // checked against the file on disk.
                    int playlistLength = activity.playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String uri = playlistItem.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            } else {
                                // Entries that are neither flagged nor in the DOWNLOADED state
                                // need no file check.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task or one with no changes leaves the list alone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopTitleBlink() {
        // Makes the time visible again so stopping mid-blink never leaves it hidden.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Looked up on demand because onStop clears the cached seek bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String time) {
        // Both time setters look their view up lazily and quietly skip a layout without it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Update our UI from the current service state
     */
    private void refreshPlaybackUi() {
        // Always re-read because onStop clears the field; without a seek bar in the layout nothing
        // else is refreshed.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        boolean hasPlaying = audioService != null && isPlayingCurrentPlaylist();

        // When nothing from this playlist is playing, the controls show an empty state: the seek
        // bar is disabled at zero, both times are "0:00" and the title is "no track".
        if (!hasPlaying) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            // The seek bar's maximum is the track duration, so progress, getCurrentPosition and
            // seekTo all use the same units.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The now-playing text replaces the title only when there is no title view yet, no
                // text, or the placeholder, so text set by broadcasts is kept.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getCurrentPosition();
                // NO_POSITION (-1) shows as zero.
                if (currentPosition != NO_POSITION) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTime = audioService.getDuration();
                // An unknown duration (-1) shows as "0:00".
                if (totalTime != -1) {
                    setTotalTime(TimeFormatter.format(totalTime));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the one-second polling loop, which reposts itself only while the service
                // keeps playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // An unprepared track shows zero progress while the seek bar stays enabled.
                seekBar.setProgress(0);
            }

            // progressUpdater continues to run while the audioService is playing. Listen for
            // changes made by the user to the seek bar and update the service accordingly.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags reach the service; the progress set by the updater
                            // and broadcasts has fromUser false and is ignored. A drag while
                            // another playlist plays moves the time text only.
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

            // Buttons follow the service's actual playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index (0 without a playlist), with a fresh retry count, then logs an analytics
            // event.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    String action = eventName();
                    String label = getString(R.string.Audio603874_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603874");
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent as service intents whenever the service is bound,
                // whichever list it is playing.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves back itself; otherwise only this
                // playlist's cursor moves and the list is redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous; the local move records MANUAL as the reason.
                if (isPlayingCurrentPlaylist()) {
                    Intent listIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(listIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a press switches it to
                // SEQUENTIAL.
                Playlist.ShuffleMode currentMode = currentShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static String eventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Redraws both mode icons from the resolved modes, used after binding and after a playlist
     * arrives.
     */
    private void updateModeIconsFromCurrent() {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE is tinted with the primary color; every other mode uses the shuffle drawable
        // with the secondary tint.
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this playlist and the service's playlist, shuffling this one when turned
     * on. The service's list is reshuffled only if its order differs from this one, so a shared
     * instance is not shuffled twice. The mode is then drawn, saved synchronously with commit, and
     * announced only for a non-empty message; menu choices pass null and show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !activePlaylist.hasSameOrder(playlist)) {
                    activePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences sharedPrefs = getPlayerPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable, and both repeat modes end with the primary tint;
        // OFF and unknown modes use the plain drawable with the secondary tint.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service and this playlist independently, so it applies even when only
     * one of them exists; then the icon and the saved preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences sharedPrefs = getPlayerPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String toastMessage) {
        // An empty or null message shows nothing; otherwise the shared toast's text is replaced
        // and shown again.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Moves this playlist's cursor even if the adapter has no item at that index; playback starts
     * only when both an item and a service exist. The service gets this playlist, a fresh retry
     * count and auto-resume off before the play intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached view makes the next title update look it up again.
            trackTitleView = null;  // Force update of track title.
            // If not yet bound, it binds with the same play intent and onServiceConnected
            // refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Hands the playlist manager an empty playlist carrying this screen's name, modes and owner
     * class through its static current playlist. The manager then fills it from the four resource
     * arrays and saves it to the JSON file. Completion arrives as PLAYLIST_EXPANDED or an ERROR
     * broadcast, and both stop the progress view started here.
     */
    private void expandPlaylist() {
        Intent expandPlaylist = new Intent(
                "com.mivorio.dev528355.app507036.Audio603874.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio603874_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = AUDIO_PLAYLIST;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio603874_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylist.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio603874_track_files);
        expandPlaylist.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio603874_track_titles);
        expandPlaylist.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio603874_track_descriptions);
        expandPlaylist.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio603874_track_types);
        expandPlaylist.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", Audio_Playlist_JSON);
        expandPlaylist.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylist);
        startProgress();
    }

    /**
     * The playlist is placed in the manager's static slot before the service starts, so the save
     * writes this object to the JSON file.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev528355.app507036.Audio603874.PlaylistManager.action.SAVE", null,
                this, Audio603874_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", Audio_Playlist_JSON);
        Audio603874_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Carries the playback state of the service's playlist over to a newly loaded playlist.
    private void mergePlaylistState(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded playlist to the service while keeping playback on the
        // track being played. Callers in this class set the playlist field to newPlaylist first,
        // so the matches check compares the service's list with the new one. If they differ and
        // are not the same playlist, the service keeps its own list untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.sync();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // For example, if the service is at index 4 but the new list holds another
                    // item there, the played item is looked up (say at 6) and 6 becomes current.
                    // If neither lookup finds it, the index stays invalid and the current index is
                    // not changed.
                    int newIndex = currentPlaylist.getCurrentIndex();
                    // The service's current index is trusted only while it still points, in the new list, at the
                    // item being played. Otherwise the item is looked up in the new list, first as
                    // an item, then by URI.
                    if (newIndex == PL_UNKNOWN_POS ||
                            !AudioItem.areSame(
                                    newPlaylist.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            newIndex = newPlaylist.indexOf(track);
                            if (newIndex == PL_UNKNOWN_POS) {
                                newIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            newIndex = NO_PLAYING_TRACK;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist, in which case the new list is handed
            // over without index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Polls the service once a second while playing; it stops rescheduling once playback stops or
     * onStop clears the seek bar.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != NO_POSITION) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void setupPlaylistAdapter() {
        // Without the recycler view there is nowhere to attach an adapter; onCreate sets it before
        // any call here.
        if (recyclerView == null) {
            // Too early to set up the adapter, wait until we have necessities.
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, which keeps row
        // views and the listeners on this activity.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio603874));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved in saveListScroll.
        restoreListScroll();

        // Auto-play needs both the playlist and the service; if the service binds later,
        // onServiceConnected consumes the pending values instead.
        if (playlist != null && audioService != null) {
            boolean samePlaylist = false;
            if (autoPlayTrackIndex >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so it plays when the service is stopped, or paused on
                // a different list. For example, a track already playing or paused in this same
                // list is not interrupted, but the pending values are still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending){
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) with the playlist's player
     * state and current index in this activity's own preferences, committed synchronously. Called
     * on every pause and before a refresh.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString(
                                PLAYER_STATE_KEY, playlist.playerState.name());
                        edit.putInt(
                                CURRENT_TRACK_INDEX_KEY, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Restores only the scroll position; the stored player state and index are not read here.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Applies the colors of the player controls.
     *
     * @param primaryColor The primary color to use, or -1 to derive it from the toolbar theme.
     */
    private void applyThemeColors(int primaryColor) {
        // With -1 the primary color is a contrast color computed from the toolbar theme's color.
        // If the theme attribute resolves to 0, the previous primary is kept.
        if (primaryColor == -1) {
            int toolbarStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                int color = ThemeUtils.themeColor(this, toolbarStyleId);
                primaryColor = ThemeUtils.contrastColor(color);
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // The secondary color starts equal to the primary and becomes a muted mix of the toolbar
        // color and the primary when a toolbar style exists.
        secondaryColor = this.primaryColor;
        int toolbarStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            int color = ThemeUtils.themeColor(this, toolbarStyleId);
            secondaryColor = ThemeUtils.getMutedColor(color, this.primaryColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the secondary tint; updateShuffleIcon and updateRepeatIcon
        // retint them for the active mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Builds the context menu shown on a long click on a playlist item.
    // ---------------------------------------------------------------------------------------------

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemPosition) {
        // Each entry's group id names the action and its item id carries the playlist position,
        // which onContextItemSelected reads back. Invalid positions get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                // Track info is offered only when the position holds an item; otherwise a generic
                // header is used.
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_ITEM_VIEW_TRACK_INFO_ID, itemPosition, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(MENU_ITEM_SET_RINGTONE_ID, itemPosition, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.add(
                        MENU_ITEM_SET_NOTIFICATION_ID,
                        itemPosition,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(
                        MENU_ITEM_SET_ALARM_ID,
                        itemPosition,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(MENU_ITEM_SHARE_ID, itemPosition, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Single-click listener for the item view.
     *
     * @param index The position of the item in the recycler view.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as a recycled row with no adapter position, are ignored.
        if (index < 0) return;

        // Playing the clicked row is logged as a play event, like the Play button.
        playTrack(index);

        String action = eventName();
        String label = getString(R.string.Audio603874_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603874");
    }

    // Builds the "listening to" text for sharing an item.
    private String formatNowPlaying(AudioItem item) {
        // Builds the title with any album, artist and year in parentheses, in that order,
        // separated by commas. For example, title "Song", album "A", no artist and year "1999"
        // give "Song (A, 1999)". A remote item gets a space and its URI appended; a title-less
        // item uses the URI alone. The result is inserted into the listening_to string.
        String s = "";
        if (item != null) {
            String listeningTo = item.title;
            if (listeningTo != null && listeningTo.length() > 0) {
                String channelName = item.album;
                String artist = item.artist;
                String yearName = item.year;
                boolean hasChannelName = channelName != null && channelName.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYearName = yearName != null && yearName.length() > 0;
                if (hasChannelName || hasArtist || hasYearName) {
                    listeningTo += " (";
                    if (hasChannelName) {
                        listeningTo += channelName;
                        if (hasArtist) {
                            listeningTo += ", " + artist;
                        }
                        if (hasYearName) {
                            listeningTo += ", " + yearName;
                        }
                    } else if (hasArtist) {
                        listeningTo += artist;
                        if (hasYearName) {
                            listeningTo += ", " + yearName;
                        }
                    } else if (hasYearName) {
                        listeningTo += yearName;
                    }
                    listeningTo += ")";
                }

                s = listeningTo;
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }

                    s += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }

        return getString(
                R.string.listening_to,
                s);
    }

    /**
     * Setup order matters: the controls stub is inflated before the buttons are looked up, the
     * recycler view and layout manager exist before any adapter setup, saved state is read before
     * deciding how to load the playlist, and theme colors are applied last once every control
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603874_activity_title);

        // The stub is inflated with the music_controls layout; NO_ID as the inflated id keeps the
        // id the layout gives its root. It is hidden if inflation returns nothing.
        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            playerControlsStub.setInflatedId(ViewStub.NO_ID);
            View playerControls = playerControlsStub.inflate();
            if (playerControls == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }

        // Every control button routes its clicks to onClick, which dispatches on the view id.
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

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Set up the recycler view. The content does not change its size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler view; several methods use it without a null check.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the track-info fields, status text and menu flags so an open dialog and a
            // running progress view survive recreation.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A saved pending item means a lookup was interrupted, which later forces a fresh
            // playlist load by setting the maximum age to zero.
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        // Launch extras are read only on a fresh start, so a rotation does not auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra(INTENT_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(INTENT_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable list is requested from the stored file, and a
        // fixed list is built here from the four resource arrays and shown at once. When the
        // manager is busy, its result will arrive through the receiver registered in onStart.
        if (!Audio603874_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio603874_track_types,
                    R.array.Audio603874_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // Zero maximum age when track info was involved, otherwise one day.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = PLAYLIST_EXPIRATION;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander standardExpander = new Playlist.PlaylistExpander(this);
                standardExpander.name = AUDIO_PLAYLIST;
                standardExpander = standardExpander.addTracks(
                        this,
                        R.array.Audio603874_track_files,
                        R.array.Audio603874_track_titles,
                        R.array.Audio603874_track_descriptions,
                        R.array.Audio603874_track_types);

                standardExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                standardExpander.shuffleMode = currentShuffleMode();
                standardExpander.repeatMode = currentRepeatMode();
                standardExpander.ownerClass = getClass().getName();
                playlist = standardExpander.build();

                setupPlaylistAdapter();
            }
        } else {
            // On a fresh start during a load the flags are recomputed; after recreation the saved
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio603874_track_types, R.array.Audio603874_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The progress view is resumed if an expansion is still running; startProgress defers
            // it until the menu exists.
            if (Audio603874_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Make it so the hardware buttons control music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Assumes the window service is available; only the display itself is null-checked.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so setupPlaylistAdapter can restore it.
        saveListScroll();
        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After the app returns, an expanded but unsaved list is expanded again, and a saved one
        // is reloaded if under a day old. The ad loader is reset only for expandable lists.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio603874_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_EXPIRATION);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A running lookup is saved so onCreate can tell that info was being fetched.
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingInfoItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is read at save time, so onPrepareDialog can restore it after
        // recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_PROGRESS_WHEN_READY, progressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as being retained across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player service with its START action; both flags together prevent a second
        // bind until onStop resets them.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev528355.app507036.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra(
                    "com.mivorio.dev528355.app507036.extra.PLAYER_TYPE",
                    0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately, on its own flag.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The player service broadcasts go to AudioServiceReceiver; the TRACK_CHANGED action in
        // this filter has no branch there.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results reach PlaylistManagerReceiver only between onStart and onStop;
        // a result sent while stopped is not received.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev528355.app507036.Audio603874.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603874.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603874.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Controls are refreshed now and again when the service connects.
        refreshPlaybackUi();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent returnIntent) {
        // After the write-settings screen, the stored request continues into the
        // storage-permission step only if writing is now allowed and a request is stored;
        // otherwise it is dropped.
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestIndex != -1 && permissionRequestType != -1) {
                        setAudioWithPermission(permissionRequestIndex, permissionRequestType);
                    }
                } else {
                    permissionRequestIndex = -1;
                    permissionRequestType = -1;
                }
                break;
        }
        // The base class still sees every result, including the one handled here.
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu group ids, and permissionRequestType holds the track
        // index. For example, code 2 granted for track 5 calls setAsSound(5, TYPE_NOTIFICATION). A
        // denial does nothing.
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The stored request is cleared on every path, granted or not.
        permissionRequestIndex = -1;
        permissionRequestType = -1;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving or
        // expanding, so its own write is not overlapped.
        if (playlistExpandable && !Audio603874_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // A running cache sync is cancelled because it reads the services unbound just below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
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

        // Cached views are dropped, which also stops progressUpdater from rescheduling itself, and
        // the progress view is collapsed.
        trackTitleView = null;

        seekBar = null;
        stopProgress();
    }

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled so it does not post into a destroyed activity, and
        // the blink timer is stopped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 is not a playlist position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only records the item and shows the spinner dialog; onPrepareDialog for that
        // dialog starts the actual lookup.
        if (groupId == MENU_ITEM_VIEW_TRACK_INFO_ID) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        boolean trackPlayEvent = false;
        switch (groupId) {
            // Each sound type first needs the right to write system settings; without it the
            // write-settings flow runs, and onActivityResult continues into the storage permission
            // step.
            case MENU_ITEM_SET_RINGTONE_ID:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(MENU_ITEM_SET_RINGTONE_ID, itemId);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_SET_RINGTONE_ID, itemId);
                    }
                }
                break;
            case MENU_ITEM_SET_NOTIFICATION_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(MENU_ITEM_SET_NOTIFICATION_ID, itemId);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_SET_NOTIFICATION_ID, itemId);
                    }
                }
                break;
            case MENU_ITEM_SET_ALARM_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(MENU_ITEM_SET_ALARM_ID, itemId);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_SET_ALARM_ID, itemId);
                    }
                }
                break;
            // Shares the item as plain text through the system chooser; an empty text falls back
            // to the label for lastPlayedIndex.
            case MENU_ITEM_SHARE_ID:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String currentlyListeningTo = formatNowPlaying(audioItem);
                            if (currentlyListeningTo.length() == 0) {
                                currentlyListeningTo = getString(
                                        R.string.listening_to,
                                        TrackLabels.getLabel(this, lastPlayedIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, currentlyListeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Downloads the track and plays it once cached. The play intent carries the track
            // index, playlist id, manager prefix, title and a pending load intent, all wrapped in
            // a PendingIntent. Fresh request codes from IdGenerator keep these PendingIntents from
            // replacing one another, since their extras alone do not make them distinct. The cache
            // service gets the intent directly when bound, otherwise through a DOWNLOAD intent.
            case 11:
                // Download the track and play it once it is cached.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio603874_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio603874_PlaylistManager.createLoadIntent(this,
                                Audio_Playlist_JSON);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            trackPlayEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without playing, through the bound cache service or a DOWNLOAD intent with
            // autoplay off. Live streams and non-cacheable items are skipped.
            case 12:
                // Download the track without playing it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; otherwise the choice does
            // nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both simply play the chosen row.
            case 14:
            case 15:
                playTrack(itemId);
                trackPlayEvent = true;
                break;
            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing, resetting retries and auto-resume first.
            case 16:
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
            // Rewinds to the start. The current track of the playing list is sought to 0 and its
            // cached position reset; any other track only has its stored position reset. Rows are
            // redrawn only if something changed.
            case 18:
                // Rewind the track to its start.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(itemId), 0);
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
            // Removes the cache entry through the bound service, or through a DELETE intent when
            // unbound.
            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev528355.app507036.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCacheEntry(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only the play-related groups 11, 14 and 15 are logged as play events.
        if (trackPlayEvent) {
            String action = eventName();
            String label = getString(R.string.Audio603874_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603874");
        }
        return true;
    }

    /**
     * Creates the two managed dialogs. The spinner's cancel stops a running lookup. The info
     * dialog keeps its inflated view in trackInfoView, and both OK and cancel end the showing
     * state.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The cancel is acted on only while a task exists; once
                                // showTrackInfo has cleared the task, removing the dialog is left
                                // to it.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            case DIALOG_AUDIO_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_AUDIO_TRACK_INFO:
                // Fills the info dialog each time it is shown. Each field's heading, separator
                // line and text appear together when the value is non-empty and are hidden
                // together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        // An empty title shows a fixed "no title" text instead of a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    // Fill out the dialog values.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artIstextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artIstextView != null) {
                            artIstextView.setText(trackInfoArtist);
                            artIstextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artIstextView != null) {
                            artIstextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumtextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumtextView != null) {
                            albumtextView.setText(trackInfoAlbum);
                            albumtextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumtextView != null) {
                            albumtextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yeartextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yeartextView != null) {
                            yeartextView.setText(trackInfoYear);
                            yeartextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yeartextView != null) {
                            yeartextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcasttextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcasttextView != null) {
                            shoutcasttextView.setText(trackInfoShoutcast);
                            shoutcasttextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcasttextView != null) {
                            shoutcasttextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptiontextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptiontextView != null) {
                            descriptiontextView.setText(trackInfoDescription);
                            descriptiontextView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // dialog has laid out its text.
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
                        if (descriptiontextView != null) {
                            descriptiontextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Runs each time the spinner is shown. A live stream starts a network lookup
                // unless its URI equals lastBadHtml, in which case empty info is shown directly.
                // Other items read their file metadata, from the assets or from a file path.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            pendingInfoItem = item;
                            StreamInfoTask.ResultListener streamCallback = new Audio603874StreamInfoListener(this, item);

                            StreamInfoTask task = new StreamInfoTask(
                                    streamCallback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        TrackInfoListener callback = new Audio603874FileTrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are joined with the playlist folder when one is set,
                                // for example folder "audio" and URI "a.mp3" give "audio/a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio603874FallbackTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (mainHandler != null) {
                    mainHandler.post(new Audio603874TrackInfoFailureToast(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries that match the resolved shuffle and repeat modes each time the
        // menu is shown; an unknown repeat mode checks "off".
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                modeItem = submenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon when enabled, and removed
        // when not.
        if (shareActionEnabled) {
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

        // Keep the refresh item for the progress animation, or remove it if it isn't needed.
        if (needRefreshAction) {
            // The refresh item is kept so startProgress can expand its action view. A progress
            // request made before the menu existed is carried out now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startProgress();
            }
        } else {
            // Without the refresh action, startProgress can only set its flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text plus the remote URI when a
                // track is prepared, otherwise from this playlist's current item, and finally from
                // the label for lastPlayedIndex.
                String currentlyListeningTo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        currentlyListeningTo = getString(R.string.listening_to, title);
                    }

                    AudioItem song = audioService.getCurrentItem();
                    if (song != null && song.isRemote()) {
                        if (currentlyListeningTo.length() > 0) {
                            currentlyListeningTo += " ";
                        }

                        currentlyListeningTo += song.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != PL_UNKNOWN_POS) {
                    currentlyListeningTo = formatNowPlaying(playlist.getCurrentItem());
                }

                if (currentlyListeningTo.length() == 0) {
                    currentlyListeningTo = getString(
                            R.string.listening_to,
                            TrackLabels.getLabel(this, lastPlayedIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        currentlyListeningTo);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position, re-expands the playlist from resources with a
                // progress view, and logs a refresh event.
                saveListScroll();

                expandPlaylist();

                String action = eventName();
                String label = getString(R.string.Audio603874_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603874");

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The shuffle entries change the mode silently, without a toast.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries act only when a playlist exists; otherwise the event goes on to the
            // base class.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Start the progress animation, or remember to start it once the menu is ready.
     */
    private void startProgress() {
        // Expands the refresh item's action view as the progress indicator, or remembers the
        // request until onCreateOptionsMenu creates the item.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopProgress() {
        // The pending flag is cleared in both cases so a later menu creation does not restart
        // progress.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private boolean canWriteSettings() {
        // Before Android M (API 23) writing system settings needs no runtime grant, so this is
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded list replaces this screen's playlist
     * with the current modes applied, a missing stored list triggers expansion, and an expansion
     * error stops the progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio603874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isInSync = true;
                // In sync means the service is bound and has no playlist or holds the same list as
                // before. && binds tighter than ||, so a null service always counts as out of
                // sync. It is computed before the playlist field is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isInSync = false;
                }

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio603874_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new list takes the modes resolved before replacement, so a reload keeps
                    // the user's shuffle and repeat choice.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistState(playlist);
                    setupPlaylistAdapter();
                    updateModeIconsFromCurrent();
                    // A loaded list is saved back at once, then the controls and blink are
                    // refreshed as after binding.
                    savePlaylistState();
                    if (isInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio603874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored list, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app507036.Audio603874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isInSync = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isInSync = false;
                }

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio603874_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Same adoption as on load, but without saving; expandPlaylist already asked
                    // the manager to save after expanding.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistState(playlist);
                    setupPlaylistAdapter();
                    updateModeIconsFromCurrent();
                    if (isInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The progress view started by expandPlaylist ends here whether or not a list came
                // back.
                stopProgress();
            } else if ("com.mivorio.dev528355.app507036.Audio603874.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (errorMessage != null) {
                    // The status extra must be a PlaylistStatus constant name, or valueOf throws;
                    // only ERROR_EXPANDING stops the progress view.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Called by the track-info callbacks (Audio603874FileTrackInfoListener,
     * Audio603874FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
     * dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        infoTask = null;
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        pendingInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(DIALOG_AUDIO_TRACK_INFO);
    }
}
