/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of playback controls, and drives
 * a separate playback service and a cache service, binding both in onStart and unbinding them in
 * onStop. The playlist is either built at once from resource arrays or obtained from a playlist
 * manager service that loads, expands and saves it. The manager answers with local broadcasts,
 * which PlaylistManagerReceiver turns into a playlist swap plus a sync with the playback service.
 * Playback commands go out as startService intents, and the service's state broadcasts update the
 * seek bar, time labels, title and play/pause buttons. Context menu entries open a metadata
 * dialog, share a track, handle cached downloads, or set a track as ringtone, notification or
 * alarm sound after a chain of permission requests. Shuffle and repeat modes persist in shared
 * preferences.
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
import android.graphics.Color;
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

public class Audio604118 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener
{
    /**
     * Every LOAD, SAVE and EXPAND intent sent to the playlist manager carries this name, so all
     * three operations read and write the same stored copy.
     */
    private static final String PLAYLIST_FILENAME = "Audio604118_playlist.json";
    /**
     * Returned as the activity type and used as the analytics category on refresh; getEventPrefix
     * lowercases it into "audio_event".
     */
    private static final String PREFIX = "Audio";
    /**
     * Besides labelling analytics, it names the per-activity cache file that cacheConnection
     * merges into the shared cache: "Audio604118" + "_cache.dat".
     */
    private static final String ACTIVITY_CODE = "Audio604118";
    /**
     * Maximum playlist age passed to loadPlaylistIfStale from onCreate and onRestart. onCreate
     * passes 0 instead when a track-info dialog was open or a lookup was in progress at the last
     * save.
     */
    private static final long sConfirmExpireTime = 86400000; // 24 Hours

    /**
     * These codes also serve as the requestCode of the storage permission request and as the value
     * kept in pendingRequestType. That lets onRequestPermissionsResult map the answer straight
     * back to a RingtoneManager type. A pendingRequestType of -1 means nothing is pending.
     */
    private static final int REQUEST_SET_RINGTONE = 1; // Note: Must be unique in activity
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2; // Note: Must be unique in activity
    private static final int REQUEST_SET_ALARM_SOUND = 3; // Note: Must be unique in activity
    /**
     * Sent with the system write-settings screen so onActivityResult can recognise that return and
     * continue with the storage permission step.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50; // Note: Must be unique in activity

    /**
     * Managed-dialog ids. Showing the WAIT dialog starts the metadata lookup in onPrepareDialog,
     * and the lookup ends by showing the INFO dialog.
     */
    private static final int DIALOG_METADATA_INFO = 2;
    private static final int DIALOG_METADATA_WAIT = 3;

    private static boolean firstRun = true;
    private static AccessPolicy adChecker = new AccessPolicy();

    // Configuration
    private String statusText;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager. It
     * decides whether onRestart reloads or re-expands and whether onStop saves, and it survives
     * rotation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track plays as soon as both the playback service and the playlist are
     * present. onCreate clears it, and onServiceConnected or refreshList clears it once acted on.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Index passed to TrackLabels.getLabel to build share text when the track description comes
     * out empty.
     */
    int itemIndex = -1;

    // UI elements
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while the refresh action is in the menu and null otherwise. When it is null,
     * startRefreshAnimation records the request in progressWhenReady for onCreateOptionsMenu to
     * carry out.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is restored across rotation.
     */
    private boolean refreshPending;
    /**
     * Written only by applyColors, as the control bar background.
     */
    private int layoutBackgroundColor;

    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private boolean shareMenuEnabled = true;
    private boolean shareItemEnabled = true;

    // Data
    private Playlist playlist;

    /**
     * Type and index of a ringtone-style request that is waiting on a permission dialog or the
     * write-settings screen. Both are set together and reset to -1 together once the request runs,
     * is declined or is dismissed.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused, so quick taps on shuffle or repeat replace its text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    // Player service
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;

    // Ringtone service
    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist manager
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent. It is
     * consumed once, by whichever of onServiceConnected or refreshList first finds both service
     * and playlist ready.
     */
    private int autoPlayTrack = -1;

    /**
     * These three flags gate both the context menu entries and their handling in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * Carries local broadcasts only. It is obtained in onCreate, used to register receivers in
     * onStart and used to remove them in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    // Metadata
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so that the wait dialog's cancel handler and onDestroy can cancel
     * it. It is null when no lookup is running.
     */
    TrackInfoTask trackInfoTask;

    // Metadata display
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it and onPrepareDialog
     * reapplies it, so the dialog reopens where the user left it.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog. setTrackInfo fills these fields, onPrepareDialog hides each
     * empty section, and all of them are saved and restored across rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Cache service
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Service bindings
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs after the bind from onStart or playTrack. The controls are refreshed first, then
        // the two playlists are reconciled, and only then does any pending autoplay run, so
        // playTrack works on whichever list instance the activity ended up holding.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Later steps check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            // A paused session of this playlist restarts the blinking time label that marks the
            // paused state.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service holding no tracks takes this activity's list outright.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0; // First track is next
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0; // First track is next
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // An explicit track from the launching intent takes precedence over the generic
                // pending autoplay, which starts at track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once bound, the shared cache file "audio_cache.dat" is selected before this
            // activity's own cache file is merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache(ACTIVITY_CODE + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Losing the cache service also drops the track-info loader.
            trackInfoLoader = null;
        }
    };
    private boolean cacheServiceBound;

    private TrackInfoLoader trackInfoLoader;

    /**
     * isNewHtml treats a uri equal to this value as not new. For a live stream, that makes
     * onPrepareDialog skip the stream lookup and show empty info straight away. The value is
     * carried across rotation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Controls
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    boolean showingTrackInfo;

    /**
     * Toggles the current-time label on each tick so it blinks while playback is paused.
     * showTimeLabel stops it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Visibility applied on the next tick. Starting at false means the first tick hides the label
     * and the second shows it.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity, so posted work runs on the UI thread. This lets the lookup
     * callbacks close and open dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Refreshes the seek bar and current-time label from the service once a second while it plays.
     * A position of -1 means the service has no position yet and is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With no service or seek bar, the updater ends without rescheduling itself.
            if (audioService == null || seekBar == null)
                return;

            int seek = audioService.getCurrentPosition();
            if (seek != -1) {
                seekBar.setProgress(seek);
                setCurrentTime(TimeFormatter.format(seek));
            } else {
                seekBar.setProgress(seek);
                setCurrentTime("0:00");
            }

            // Rescheduling stops as soon as the service is not playing; updateControls schedules
            // the updater again when playback resumes.
            if (audioService.isPlaying())
                seekBar.postDelayed(this, 1000);
        }
    };

    /**
     * Activity class names come from the activity_000_classes string array.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() { return PREFIX; }

    @Override
    protected final String getActivityTitle() {  return getString(R.string.Audio604118_activity_title); }

    /**
     * Access is decided by the shared static AccessPolicy with the key "none".
     */
    @Override
    protected final boolean checkAccess()
    {
        return adChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base refresh, ads are loaded again into the content ad layout.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * True only when the service is bound, this activity has a playlist, and the service's
     * playlist is the same one. Controls, seeking, prev/next, context actions and every service
     * broadcast are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null url is never new. Any other url is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False without a bound cache service or with a null or empty name. Otherwise it checks that
     * the file at the cache service's path for that name exists on disk.
     */
    private boolean hasCachedFile(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The view is looked up lazily and cached. If the layout has no such view, the text is
     * dropped.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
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

    /**
     * Maps a RingtoneManager type to its display label for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int type = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                type = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                type = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
        }

        return getString(type);
    }

    /**
     * Checks in turn that external storage is mounted, that the position names an item, that the
     * item is not a live stream and, for the ringtone type only, that the device has telephony.
     * The first failing check shows a long toast and stops. Otherwise SetRingtoneService is
     * started with the item, the playlist's folder and the type, and its answer arrives through
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An index outside the playlist gives null and leads to the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Only the ringtone type is refused on a device without telephony;
                    // notification and alarm sounds go on to the service.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is recorded even when the title view is missing. It is saved across rotation and
     * compared with the no-track text by updateControls and AudioServiceReceiver.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * One click listener receives both OK and Cancel and tells them apart by the which argument.
     * Dismissing the dialog by back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cl)
    {
        new AlertDialog.Builder
            (this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cl)
            .create()
            .show();
    }

    /**
     * Before Android M there is no separate write-settings grant, so it counts as granted.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) :
            true;
    }

    /**
     * Remembers the request, then asks the user. OK opens the system screen that lets this package
     * modify system settings, and onActivityResult takes over from there. Cancel, any other
     * button, or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingRequestType = type;
        pendingRequestIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
            }
        );
    }

    /**
     * After the write-settings screen returns, the permission is checked again instead of trusting
     * resultCode. If it is granted and a request is pending, the flow moves on to the storage
     * permission with the remembered type and index; otherwise the request is dropped. The base
     * class is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                        requestStoragePermission(pendingRequestType, pendingRequestIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * If storage permission is already granted, the sound action runs at once for the remembered
     * index and the pending request is cleared. Otherwise the method returns early and leaves the
     * pending fields set, because the result callback reads pendingRequestIndex; the type is used
     * as the permission requestCode. When the system advises a rationale, a confirm dialog comes
     * first, and its OK issues the same request.
     */
    private void requestStoragePermission(final int type, int position)
    {
        pendingRequestType = type;
        pendingRequestIndex = position;

        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestType still holds the type here, since nothing
                                    // clears it before the dialog is answered.
                                    ActivityCompat.requestPermissions(Audio604118.this,
                                        new String[] {
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
            return;
        } else {
            // Example: an alarm request for item 4 arrives as type 3 with index 4 and becomes
            // setAsRingtone(4, TYPE_ALARM).
            switch (type) {
                case REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                default:
            }
        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * The request code is the pending type, so each case picks its RingtoneManager type and reads
     * the item from pendingRequestIndex. An empty result array (a cancelled request) or a denial
     * does nothing. The pending request is cleared after every code, including codes passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
        int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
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
     * Color.WHITE means "use the toolbar theme's text color"; any other color is used as is.
     * Accent starts equal to primary, and becomes the theme's secondary text color derived from
     * primary when the toolbar theme attribute resolves. Primary tints play, pause, prev, next,
     * the title and both times. Accent tints the shuffle and repeat indicators, whose update
     * methods switch to primary to show that a mode is on. With WHITE and no toolbar theme,
     * primaryColor keeps its previous value.
     */
    private void applyThemeColor(int themeColor)
    {
        if (themeColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themed = ThemeUtils.createThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getTextColor(themed);
            }
        } else {
            primaryColor = themeColor;
        }

        accentColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themed = ThemeUtils.createThemedContext(this, toolbarTheme);
            accentColor = ThemeUtils.getSecondaryTextColor(themed, primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(primaryColor);
    }

    /**
     * SHUFFLE is drawn in primaryColor. Every other mode is drawn in accentColor with the plain
     * shuffle icon. The SHUFFLE case keeps whatever drawable the view already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in accentColor. ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the plain icon, both tinted in primaryColor to show that repeat is active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored preference wins. loadShuffleMode returns its SEQUENTIAL default when nothing is
     * stored, and returns null only when getAppPrefs gives null. Only then are the fallbacks
     * reached: the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same precedence as getShuffleMode: stored preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The mode is set on the activity's list and separately on the service's list, since the two
     * may be different objects. Switching to SHUFFLE shuffles the activity's list. It shuffles the
     * service's list only when hasSameOrder says it differs from the activity's list, or when the
     * activity has no list. The mode is then stored by name with a synchronous commit, and the
     * optional toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity's list, repaints the indicator, stores the
     * name under "REPEAT_MODE" and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The animation needs the refresh menu item. If the menu is not built yet, the request is
     * recorded in progressWhenReady and onCreateOptionsMenu starts the animation.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred start, so a later menu build does not animate.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Exactly one of the two buttons ends up visible when both exist. Pause shows only when
     * playing is true and the service holds this activity's playlist. Play shows in every other
     * case, including playback of another playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean restarting = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(restarting ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (restarting)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stops the blink and forces the label visible, so it is never left hidden mid-blink. Nothing
     * happens before the label has been looked up.
     */
    private void showTimeLabel()
    {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Named preference file that holds the shuffle and repeat modes. List position and player
     * state go to getPreferences, which is private to this activity.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * The stored string must be a ShuffleMode constant name, as written by setShuffleMode; valueOf
     * throws IllegalArgumentException for anything else. With nothing stored it returns
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String shuffleMode = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        return null;
    }

    /**
     * Same as loadShuffleMode for the "REPEAT_MODE" key, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String repeatMode = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatMode);
        }
        return null;
    }

    /**
     * Returns "audio_event": PREFIX lowercased, followed by the suffix.
     */
    private static String getEventPrefix()
    {
        return PREFIX.toLowerCase() + "_event";
    }

    /**
     * The playlist itself travels through Audio604118_PlaylistManager's static current-playlist
     * slot, set just before the service starts; the intent carries only the file name. The manager
     * answers with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.action.SAVE",
            null, this, Audio604118_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio604118_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the index stored by saveListPosition, or to 0 when none is stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when no row is completely visible, together
     * with the playlist's player state and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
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
     * The adapter is created on the first call; later calls only hand it the new playlist. The
     * saved scroll position is then applied. A pending autoplay starts only when the service is
     * stopped, or paused on a different playlist, so a paused session of this same playlist is not
     * restarted. The request is cleared whether it played or not. Example: autoPlayTrack 2 with
     * the service stopped plays track 2 and resets autoPlayTrack to -1.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio604118);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean autoPlayNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && autoPlayNewPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean autoPlayNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && autoPlayNewPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new list. A service with no list of its own simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Both callers have already stored the new list in the playlist field, so this
                // asks whether the service's list matches the new one; if it does, the index
                // lookup below is skipped. A service list for a different playlist is left
                // untouched, because the method returns before setPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is used only while, in the new list, it points at the
                    // item the service is actually playing. Otherwise the item is looked up in the
                    // new list, first as an item and then by URL. Example: the service plays item
                    // X at index 3 and the reloaded list has X at index 5, so the new current
                    // index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state, then replaces the
                // service's list with the retry count reset.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The index is applied to the activity's list, and the item is read through the adapter, so
     * recyclerView must already have its adapter. Nothing is sent unless both an item and a
     * service exist. The service receives the playlist and then a play intent carrying the index.
     * The title view reference is dropped so the next updateControls looks it up again and sets
     * the new now-playing text. An unbound service is bound now; a bound one gets an immediate
     * controls refresh.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Ensure playlist loaded into audioService, with first track the next track
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0; // First track is next
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * The seek bar is looked up on every call because onStop drops the reference. When the service
     * is absent or plays another list, everything is reset to "0:00", the no-track title is shown
     * and the list is redrawn. Otherwise, once the service is prepared: the bar's range becomes
     * the duration; the title is set only if none is shown or it still says no track; position and
     * total time are filled, with -1 shown as "0:00"; and the one-second updater starts if
     * playing.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Service not bound or not playing this playlist
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeLabel();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }

            // Each call installs a fresh listener in place of the previous one. Only user drags
            // seek, and only while this playlist is in the service, but the time label follows the
            // drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Setup runs in this order: the control bar is inflated and its buttons wired, the list and
     * layout manager are created, saved state is restored, autoplay is read from the launching
     * intent, the playlist is obtained, and finally the volume stream, ads, rotation and colors
     * are set. If the manager is idle, expandable arrays are loaded through the manager and other
     * arrays are built directly. If the manager is already loading or expanding, only the refresh
     * state is set up, and its broadcast delivers the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604118_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own id, which applyColors later looks up.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // use a linear layout manager
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean stopAtEnd = false;
        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress at save time makes onCreate load the playlist with a maximum
            // age of 0.
            if (pendingTrackInfoItem != null)
                stopAtEnd = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation does not trigger autoplay again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // The manager's own state decides whether a new load may start or whether one is already
        // under way.
        if (!Audio604118_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio604118_track_types, R.array.Audio604118_track_files);

            if (playlistExpandable) {
                refreshPending = true;
                // Example: with no dialog showing and no lookup pending, the age is 86400000 ms;
                // otherwise it is 0.
                loadPlaylistIfStale(showingTrackInfo || stopAtEnd ? 0L : sConfirmExpireTime);
            } else {
                // Non-expandable arrays are turned into the playlist in place, carrying the
                // current modes and this class as owner, and shown at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio604118/playlist_128";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                    R.array.Audio604118_track_files, R.array.Audio604118_track_titles,
                    R.array.Audio604118_track_descriptions, R.array.Audio604118_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, expandability and the refresh item are
            // still decided here; after a rotation both came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio604118_track_types, R.array.Audio604118_track_files);
                refreshPending = playlistExpandable;
            }

            // An expansion already running shows the refresh animation until PLAYLIST_EXPANDED, or
            // an ERROR with status ERROR_EXPANDING, stops it.
            if (Audio604118_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // WHITE selects the toolbar theme's text color for the controls.
        applyThemeColor(Color.WHITE);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver turns into a full expansion.
     */
    private void loadPlaylistIfStale(long expireMillies)
    {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.action.LOAD",
            null, this, Audio604118_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS",
            expireMillies);
        startService(intent);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts only, with no parentheses when
     * all three are empty, and appends the uri for remote items. Example: title "Song", artist
     * "A", no album and year "1999" give "Song (A, 1999)". Without a title the uri is used, and
     * with neither an empty string. The result is always wrapped in the listening_to format.
     */
    private String buildTrackDescription(AudioItem item)
    {
        String itemDesc = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                itemDesc = item.title; // Start with title
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean needComma = false;

                if (hasArtist || hasAlbum || hasYear) {
                    itemDesc += " (";
                    if (hasArtist) {
                        itemDesc += artist;
                        needComma = true;
                    }
                    if (hasAlbum) {
                        if (needComma) itemDesc += ", ";
                        itemDesc += album;
                        needComma = true;
                    }
                    if (hasYear) {
                        if (needComma) itemDesc += ", ";
                        itemDesc += year;
                    }
                    itemDesc += ")";
                }
                if (item.isRemote()) {
                    if (itemDesc.length() > 0)
                        itemDesc += " ";
                    itemDesc += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                itemDesc = item.uri;
            } else {
                itemDesc = "";
            }
        }

        return getString(R.string.listening_to, itemDesc);
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String shoutcast;
        // TrackInfo2.empty() is compared by reference; a result identical to it takes the
        // plain-title branch.
        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is appended to the item title after a blank line, using the
            // platform line separator.
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                item.title + newline + newline + info.getSongTitle() : item.title;
            // The status block lists online or offline state, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, one per line.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline
                + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline
                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline
                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline
                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared on every call, so their dialog sections stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Reached from the lookup callbacks, so the task and pending item are cleared at once, and the
     * dialog work is posted to the UI thread. There the wait dialog is closed, the fields are
     * filled, the scroll is reset to the top and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_METADATA_WAIT);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_METADATA_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The manager is seeded through its static slot with an empty playlist that carries the name,
     * modes and owner, and is given the resource array ids to expand. SAVE_AFTER_EXPANDING asks it
     * to store the result, which is why the EXPANDED branch of PlaylistManagerReceiver does not
     * save. The answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio604118_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio604118/playlist_128";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio604118_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio604118_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio604118_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio604118_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio604118_track_types);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The lookup is cancelled and the blink stopped so that neither touches this activity after it
     * is gone.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * When sharing is enabled, the share item is pinned to the action bar; otherwise it is
     * removed. The refresh item stays only while refreshPending is set, and a refresh animation
     * requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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

        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result =  super.createOptionsMenu(inflater, menu);
        return result;
    }

    /**
     * For INFO, the inflated view is filled. The title falls back to track_has_no_title. The
     * artist, album, year, status and description sections each show their heading, divider and
     * text only when the text is non-empty. The saved scroll is applied only when a description is
     * shown, and is posted so it runs after the dialog is laid out. For WAIT, the lookup for
     * pendingTrackInfoItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_METADATA_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_METADATA_WAIT: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    String url = item.uri;
                    // A live stream is queried with StreamInfoTask unless its uri equals
                    // lastBadHtml; in that case empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Audio604118StreamInfoListener(this, item));
                            trackInfoTask = task;
                            task.execute(url);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener callback = new Audio604118FileTrackInfoListener(this, item);
                        // Assets are opened through the asset manager and their descriptor is
                        // passed to AssetInfoTask. Other items go to FileInfoTask by uri.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filename = item.uri;
                                // Asset names are relative to the playlist's audio folder when one
                                // is set: folder "tracks" with url "a.mp3" opens "tracks/a.mp3".
                                if (playlist != null && playlist.folder != null &&
                                    !"".equals(playlist.folder)) {
                                    filename = playlist.folder + '/' + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(afd);
                            } catch (IOException ex) {
                                // A failed open clears the lookup and posts the fallback runnable,
                                // so the wait dialog does not stay up with nothing running.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Audio604118FallbackTrackInfoRunnable(this, item));
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, a failure toast is posted instead.
                    if (handler != null)
                        handler.post(new Audio604118TrackInfoFailureToast(this));
                }
                break;
            }
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. updateTrackLabels and
     * showTrackInfo call removeDialog to rebuild or close them.
     */
    @Override
    protected Dialog onCreateDialog(int dialog)
    {
        switch (dialog) {
            case DIALOG_METADATA_WAIT: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops a running task and removes the dialog; with no task running,
                // the dialog is simply cancelled.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_METADATA_WAIT);
                        }
                    }
                });
                return progress;
            }
            case DIALOG_METADATA_INFO: {
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState. OK and cancel both clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder
                    (this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
        }
        return super.onCreateDialog(dialog);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play sends the current index (0 without a playlist) and player type 0; pause and stop go
     * straight to the service. Prev and next drive the service only while it plays this playlist.
     * Otherwise they move the activity's own current index and redraw the list. The shuffle button
     * toggles between SEQUENTIAL and SHUFFLE. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventPrefix();
                getString(R.string.Audio604118_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604118");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id encodes the action, and the item id is the row position, which
     * onContextItemSelected reads back. Groups are 6 for track info (only when the item exists), 1
     * for ringtone (only with telephony), 2 for notification, 3 for alarm and 4 for share. An
     * invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        Playlist currentPlaylist = playlist;
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0,
                R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0,
                R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0,
                R.string.audio_context_menu_alarm_sound);
            if (shareItemEnabled)
                menu.add(4, position, 0,
                R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, taking the position from getItemId; an item id of -1 goes to the
     * base class. Sound actions first need the write-settings grant, then storage permission.
     * Group 11 wraps a play intent in a PendingIntent for the cache service to use after the
     * download. Group 12 only downloads, 13 cancels, 14 and 15 play, and 16 and 17 pause or stop
     * only the current track of the playing list. Group 18 rewinds and 19 deletes the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem)
    {
        boolean handled = false;
        boolean processed;
        boolean changed;
        Intent intent = null;

        int menuIndex = aItem.getItemId();

        if (menuIndex != -1) {
            int groupId = aItem.getGroupId();
            switch (groupId) {
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuIndex);
                        if (item != null) {
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_METADATA_WAIT);
                        }
                    }
                    break;
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                REQUEST_SET_RINGTONE, menuIndex);
                        } else {
                            requestWriteSettingsPermission(
                                REQUEST_SET_RINGTONE, menuIndex);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                REQUEST_SET_NOTIFICATION_SOUND, menuIndex);
                        } else {
                            requestWriteSettingsPermission(
                                REQUEST_SET_NOTIFICATION_SOUND, menuIndex);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                REQUEST_SET_ALARM_SOUND, menuIndex);
                        } else {
                            requestWriteSettingsPermission(
                                REQUEST_SET_ALARM_SOUND, menuIndex);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareItemEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(menuIndex);
                            if (item != null) {
                                String title = buildTrackDescription(item);
                                // An empty description falls back to a TrackLabels label for
                                // itemIndex.
                                if (title.length() == 0)
                                    title = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, itemIndex));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 11: // Download to cache and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuIndex);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep the play and load
                            // PendingIntents apart, because the platform reuses an existing
                            // PendingIntent when both the request code and the intent match.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            intent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this,
                                AudioService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", menuIndex);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604118_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                            // A PendingIntent for the manager's load intent on PLAYLIST_FILENAME
                            // travels inside the play intent.
                            Intent loadIntent = Audio604118_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, intent, 0);

                            if (playPendingIntent != null) {
                                // With the cache service bound, the download is started directly.
                                // Otherwise the service is started with a DOWNLOAD intent carrying
                                // the uri, autoplay true and the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.
                                        download(item.uri, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                    startService(intent);
                                }
                                getEventPrefix();
                                getString(R.string.Audio604118_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio604118");
                            } else {
                                Toast.makeText(Audio604118.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // Download to cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuIndex);
                        if (item != null) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                // Same bound/unbound split as group 11, without autoplay. Live
                                // streams and non-cacheable items are skipped.
                                if (audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.startDownload(item.uri);
                                }
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    if (playlist != null) {
                        // Cancelling needs a bound cache service; without one nothing happens.
                        if (audioCacheService != null) {
                            AudioItem item = playlist.getItem(menuIndex);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15: // Play
                    playTrack(menuIndex);
                    getEventPrefix();
                    getString(R.string.Audio604118_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604118");
                    break;
                case 16: // Pause
                    processed = false;
                    if (audioService != null && playlist != null) {
                        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuIndex)) {
                            processed = true;
                        }
                    }
                    if (processed) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // Stop
                    processed = false;
                    if (audioService != null && playlist != null) {
                        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuIndex)) {
                            processed = true;
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                        }
                    }
                    if (processed) {
                        intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // Restart from the beginning
                    // If the item is the current track of the playing list, the service seeks to 0
                    // and the cached resume position is reset. For any other item only the cached
                    // position is reset, which needs a bound cache service. The list is redrawn
                    // only when something changed.
                    changed = false;
                    if (audioService != null && playlist != null) {
                        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String url = playlist.getUri(menuIndex);
                                audioCacheService.setPosition(url, 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            String url = playlist.getUri(menuIndex);
                            audioCacheService.setPosition(url, 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19: // Delete from cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuIndex);
                        if (item != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCacheEntry(item.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(aItem);
            }
            // Every listed group reports handled, even when its checks led to no action.
            handled = true;
        }

        return handled || super.onContextItemSelected(aItem);
    }

    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0) {
            playTrack(position);
            getEventPrefix();
            getString(R.string.Audio604118_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio604118");
        }
    }

    /**
     * The shuffle choices return unhandled, so the base class sees them too; the repeat choices
     * need a playlist. Refresh saves the list position before expanding, so restoreListPosition
     * can return to it afterwards. Share prefers the prepared service's now-playing text plus the
     * uri of a remote item, then the description of the list's current item, then a TrackLabels
     * label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false; // Just updates menu state
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false; // Just updates menu state
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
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
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio604118_activity_title);
                Analytics.logEvent(PREFIX, "Refresh", ACTIVITY_CODE);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                String playingTitle = "";
                // Service text is used only once the service is prepared; the no-track text is
                // never shared.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        playingTitle = getString(R.string.listening_to, title);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (playingTitle.length() > 0)
                            playingTitle += " ";
                        playingTitle += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playingTitle = buildTrackDescription(playlist.getCurrentItem());
                }
                if (playingTitle.length() == 0)
                    playingTitle = getString(R.string.listening_to, TrackLabels.getLabel(this, itemIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingTitle);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes. An unknown
     * repeat mode falls through the default label to OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem subMenuItem, menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(menuId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                subMenuItem = subMenu.findItem(menuId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status re-expands, SAVED
     * reloads when the copy is older than 24 hours, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio604118_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(sConfirmExpireTime);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause so refreshList can restore it later.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Undoes onStart. The playlist is saved unless the manager is already saving or expanding, the
     * cache sync is cancelled, both services are unbound and all three receivers are unregistered.
     * The view references are dropped so updateControls and setTrackTitle look them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio604118_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

    /**
     * Binds the playback service with a START intent unless a bind is done or pending, and binds
     * the cache service. Registers receivers for service, ringtone and playlist-manager
     * broadcasts, then refreshes the controls.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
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
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the ones read in onCreate. The pending lookup item is written only when
     * present, so onCreate can tell that a lookup was running.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the info dialog is showing; otherwise no
        // scroll value is written.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Ringtone Service

    private boolean hasTelephony()
    {
        // A device whose phone type is PHONE_TYPE_NONE counts as having no telephony.
        boolean hasTelephony = false;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            // Assume telephony when the service is missing
            hasTelephony = true;
        } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Registered in onStart for both results of SetRingtoneService; both actions are accepted and
     * ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    // Player Service

    private static boolean isStorageMounted()
    {
        // True only when the external storage state is MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns playback-service broadcasts into UI updates. State names arrive as strings, and
     * valueOf throws for a null or unknown name. Preparing shows the new title and the pause
     * button with the time at zero. Playing runs the full updateControls, which restarts the
     * progress updater. Paused switches to the play button and starts the blink. Stopped resets
     * bar and time and blanks the title. The list is redrawn after every state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only the playlist currently playing responds to events
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeLabel();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        showTimeLabel();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showTimeLabel();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // Blank out the text unless it already says "No Track"
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                // If null text then clear to "No Track"
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // A title that arrives while the service is stopped is blanked, unless the
                    // label currently says no track.
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Playlist Manager

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's answers. LOADED and EXPANDED swap in the manager's
         * playlist while keeping the current modes, sync it with the service, and refresh the list
         * and indicators; LOADED also saves it again. NOT_LOADED starts an expansion. EXPANDED,
         * and an ERROR whose status is ERROR_EXPANDING, stop the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // Computed before the swap: true when a service exists and either has no list or
                // holds the same playlist as the old one. Example: no service gives false, a
                // service with a null list gives true, and a service playing another playlist
                // gives false.
                boolean updateService = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes read here are applied to the loaded list, so it follows the stored
                // settings rather than its own.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio604118_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Use the configuration settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save to cache
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0; // 1st item is Service's next item
                    }

                    // The controls are refreshed against the new list, and a paused session
                    // restarts the blink.
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                boolean updateService = !(audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio604118_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Restore previous repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0; // 1st item is Service's next item
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev528355.app507036.Audio604118.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    PlaylistStatus newStatus = PlaylistStatus.valueOf(status);
                    switch (newStatus) {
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

    /**
     * A primary color of -1 leaves the control bar background unchanged. The accent goes through
     * applyThemeColor, where WHITE means the toolbar text color.
     */
    @Override
    protected final void applyColors(int primaryColor, int accentColor)
    {
        if (primaryColor != -1) {
            layoutBackgroundColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(layoutBackgroundColor);
        }
        applyThemeColor(accentColor);
    }

    /**
     * Reconciles the cache service's records for this playlist with the files on disk and with
     * what the playback service is doing, off the UI thread. The activity field must be set before
     * execute. doInBackground returns whether any record changed, and onPostExecute redraws the
     * list in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio604118 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean hasChanged = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean useQueuedItems = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem serviceItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // Disabled caching counts as a missing file, so every
                                    // downloaded record in the list is cleared while caching is
                                    // off.
                                    boolean fileExists = cachingEnabled && activity.hasCachedFile(cacheItem.fileName);

                                    if (!fileExists) {
                                        // The database item corresponds to a file that does not
                                        // exist, so remove it
                                        activity.audioCacheService.setDownloaded(url, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the downloaded flag is settled
                                    // either way: the flag is set when the file exists, and the
                                    // state is reset to NONE when it does not.
                                    boolean fileExists = cachingEnabled && activity.hasCachedFile(cacheItem.fileName);

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    hasChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with auto-download enabled,
                                // and only when they are cacheable and not live streams.
                                if (useQueuedItems && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.startDownload(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record is marked STOPPED unless it
                                    // belongs to the service's current item in this playlist.
                                    if (!isPlaying || !isServiceItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        hasChanged = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused.
                            if (isPlaying && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cachingEnabled && activity.hasCachedFile(cacheItem.fileName);

                                    if (!fileExists) {
                                        // The database item corresponds to a file that does not
                                        // exist, so remove it
                                        activity.audioCacheService.setDownloaded(url, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled && activity.hasCachedFile(cacheItem.fileName);

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return hasChanged;
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean hasChanged = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && hasChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called by the track-info callbacks (Audio604118FileTrackInfoListener,
     * Audio604118FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
     * dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(DIALOG_METADATA_INFO);
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }
}
