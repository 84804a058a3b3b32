/*
 * Shows one audio playlist in a list with a control bar and drives playback through a bound
 * AudioService, while a bound AudioCacheService handles track downloads. The playlist is built
 * from resource arrays in onCreate, or loaded and expanded by Audio603851_PlaylistManager, whose
 * local broadcasts replace the playlist field and pass it on through syncPlaylist. Commands reach
 * the audio service as started intents, and its state, position and title broadcasts come back
 * through AudioServiceReceiver. onStart binds both services and registers the receivers, and
 * onStop undoes both, so code that uses a service checks for null. Shuffle and repeat modes are
 * stored in shared preferences, and the stored values take precedence.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks.
 * updateList passes this object to the adapter for all three roles, so a row tap ends in
 * onItemClick, and a long press goes to onCreateItemContextMenu and then onContextItemSelected.
 */
public class Audio603851 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when neither the service nor
     * the playlist yields any track text.
     */
    int listIndex = -1;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one AccessPolicy; checkAccess asks it
     * whether access is allowed, using the key "none".
     */
    private static MivorioActivity.AccessPolicy permissionHelper = new MivorioActivity.AccessPolicy();

    @Override
    protected final boolean checkAccess() {
        return permissionHelper.isAllowed(this, "none");
    }

    /**
     * Holds the context-menu group (CONTEXTMENU_SETRINGTONE, _SETNOTIFICATIONSOUND or
     * _SETALARMSOUND) of a ringtone request that is waiting on a permission step; -1 means nothing
     * is pending. It and pendingRingtoneType are always set and cleared together.
     */
    private int permissionRequest = -1;
    /**
     * Despite its name, holds the playlist position of the track to set, not a RingtoneManager
     * type. The type is derived again from permissionRequest, or from the permission request code,
     * when the step completes.
     */
    private int pendingRingtoneType = -1;
    /**
     * When true, track 0 is played once the service connects or the list is next updated, provided
     * nothing else is playing. It is cleared whenever an auto-play attempt runs.
     */
    private boolean autoPlayPending;

    // UI elements that need to update in response to play state changes
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private MenuItem refreshItem;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a new title from
     * the service may replace it.
     */
    private String statusText;
    /**
     * Records that the refresh progress indicator was requested before the options menu, and so
     * the refresh item, existed; onCreateOptionsMenu calls startProgress again when it is true.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists and is restored from saved state on recreation.
     */
    private boolean needRefresh;
    /**
     * True when the resource track list needs the playlist manager to expand it. The playlist is
     * then loaded, saved and expanded through that service instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Set while the activity hands over a retained instance during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingConfig;
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, by onServiceConnected or updateList, whichever first finds both the playlist and the
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Root of the track-info dialog's layout, set when that dialog is created; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll view.
     */
    private View dialogView;
    /**
     * Vertical scroll of the track-info dialog. It is saved with the instance and reapplied after
     * layout in onPrepareDialog, and each new lookup resets it to 0.
     */
    int scrollY;

    /**
     * Last toolbar color given to applyColors, used as the control bar background.
     */
    private int backgroundColor;

    /**
     * Tint for the play, pause, previous and next icons, the title and both time texts. The
     * shuffle and repeat icons also use it while their mode is active.
     */
    private int playColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons while their mode is off; applyColors derives it from
     * playColor.
     */
    private int accentColor = -536870913;

    // Set to false to disable setting item as Ringtone
    private boolean allowRingtone = true;
    // Set to false to disable setting item as Notification sound
    private boolean allowNotificationSound = true;
    // Set to false to disable setting item as Alarm sound
    private boolean allowAlarmSound = true;
    // Set to false to disable sharing track from context menu
    private boolean allowContextShare = true;
    // Set to false to disable sharing activity-level menu item
    private boolean allowShareMenu = true;

    /**
     * Applies theme colors to the music controls; -1 keeps the current color.
     */
    @Override
    protected final void applyColors(int toolbarColor, int textColor) {
        // -1 means keep the current background. The text color is passed on either way, and there
        // -1 means derive it from the theme.
        if (toolbarColor != -1) {
            backgroundColor = toolbarColor;
            // Looked up afresh because the control bar comes from a ViewStub inflated in onCreate;
            // a layout without it is left untouched.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }
        applyColors(textColor);
    }

    private void applyColors(int textColor) {
        // With -1, the text color comes from the toolbar theme attribute. If that attribute
        // resolves to 0, playColor keeps its previous value.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                playColor = textColor;
            }
        } else {
            playColor = textColor;
        }
        // The accent starts equal to playColor. It is replaced by the theme's secondary text color
        // when the toolbar theme resolves, with playColor passed along to getSecondaryTextColor.
        accentColor = playColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), playColor);
        }
        // Each control is tinted only if the inflated layout has it. SRC_IN paints the icon's
        // opaque pixels in the tint and keeps its shape and transparency.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(playColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(playColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the accent tint here; updateShuffleIcon and updateRepeatIcon
        // switch them to playColor when their mode is on.
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView durationText = (TextView)findViewById(R.id.time_total);
        if (durationText != null) {
            durationText.setTextColor(playColor);
        }
    }

    // Context menu groups
    private final static int CONTEXTMENU_SETRINGTONE = 1;
    /**
     * Group ids for context-menu entries, while the item id of each entry carries the playlist
     * position. Groups 1 to 3 also serve as runtime-permission request codes, so
     * onRequestPermissionsResult can tell which ringtone type a grant was for.
     */
    private final static int CONTEXTMENU_SETNOTIFICATIONSOUND = 2;
    private final static int CONTEXTMENU_SETALARMSOUND = 3;
    private final static int CONTEXTMENU_SHARE = 4;
    private final static int CONTEXTMENU_TRACKINFO = 6;
    private final static int CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
    private final static int CONTEXTMENU_DOWNLOAD = 12;
    private final static int CONTEXTMENU_STOP_DOWNLOAD = 13;
    private final static int CONTEXTMENU_PLAY = 14;
    private final static int CONTEXTMENU_PLAY_STREAM = 15;
    private final static int CONTEXTMENU_PAUSE = 16;
    private final static int CONTEXTMENU_STOP = 17;
    private final static int CONTEXTMENU_REWIND = 18;
    private final static int CONTEXTMENU_DELETE = 19;

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, as on a device without a
     * cellular radio, gives false. Callers use the result to hide and refuse the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * From Android M on, the user must grant the right to change system settings. Earlier versions
     * have no runtime check, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or missing storage makes setAsRingtone refuse
     * with a toast.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean result = Environment.MEDIA_MOUNTED.equals(state);
        return result;
    }

    /**
     * Shows a dialog asking the user to confirm an action
     * @param message The message to be displayed in the dialog
     * @param listener The listener that will receive the result
     * @param cancelListener The listener called when the dialog is cancelled
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        // Dismissing with back or by touching outside goes to cancelListener instead, so both must
        // clear any pending state.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the pending request, then acts at once if storage write permission is already held.
     * Otherwise it asks for the permission, first showing a rationale dialog if the platform says
     * one is due. The request code is the group id, so a later grant maps back: type 2 at position
     * 5 is asked with code 2 and ends in setAsRingtone(5, TYPE_NOTIFICATION).
     */
    private void requestStoragePermission(int type, int position) {
        permissionRequest = type;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than type, so the request code is whatever
                                // is pending when the user taps OK.
                                ActivityCompat.requestPermissions(Audio603851.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the pending request; a later attempt starts over
                                // from the context menu.
                                permissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: the group maps straight to a RingtoneManager type. The
            // pending fields are cleared afterwards, whatever the type.
            switch (type) {
                case CONTEXTMENU_SETRINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXTMENU_SETNOTIFICATIONSOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXTMENU_SETALARMSOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Always asks first and keeps the pending request in the fields across the trip to the system
     * settings screen. OK opens that screen for this package with request code 50. When the code
     * comes back, onActivityResult moves on to the storage step with the same group and position
     * if the grant now exists.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        permissionRequest = type;
        pendingRingtoneType = position;
        DialogInterface.OnClickListener listener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is written out literally and must equal the app's
                        // installed package for the settings screen to show this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Checks run in this order: storage mounted, playlist present, position valid, item not a live
     * stream, and, for the ringtone type only, a phone present. Each failed check shows its own
     * toast. When all pass, the item, the playlist folder and the type go to SetRingtoneService,
     * which does the work outside this activity.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws;
     * for example, 7 gives "Invalid type: 7".
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameId);
    }

    /**
     * Shows progress by expanding the refresh item's action view. If the menu does not exist yet,
     * the request is only remembered in progressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a menu built later does not start progress.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * False without a service or a playlist. Most control updates and incoming service broadcasts
     * are gated on this check.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track where possible.
     */
    private void syncPlaylist(Playlist loaded) {
        // Nothing happens unless both the service and the loaded list exist. If the service has no
        // playlist, the loaded list is handed over as it is. Otherwise Playlist.sync runs first,
        // and a service list that does not match is replaced only when it holds the same tracks,
        // with the current track carried over as described below. A service list with different
        // tracks causes an early return and is left untouched.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Both callers set playlist to loaded before calling, so this compares the
                // service's list with loaded itself. When they match, the index reconciliation is
                // skipped.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // Same list of tracks - keep current track if possible
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when it still points, in the loaded list, at the item the
                    // service is actually playing. Otherwise the playing item is looked up in the
                    // loaded list, first as the same item and then by URI alone. If both lookups
                    // give -1, or there is no current item, the loaded list keeps its own index.
                    if (index == -1
                            || !AudioItem.areSame(loaded.getItem(index), audioService.getCurrentItem())) {
                        // If current service item not the same as playlist track, try to find it
                        AudioItem current = audioService.getCurrentItem();
                        // Example: the service plays item X at its index 3, but in the loaded list
                        // X sits at 5. loaded.getItem(3) is not X, so indexOf finds 5 and the
                        // loaded list's current index becomes 5.
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, is not applied, and the
                    // loaded list keeps its own index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The list takes over the service's playback state so the rows show the right play
                // or pause state.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            // Handing over a list resets the service's retry counter, as the other hand-overs in
            // this class do.
            audioService.retryCount = 0;
        }
    }

    private void setCurrentTimeText(String time) {
        // The view is looked up lazily and cached. onStop clears the cached title view and seek
        // bar, but not this one.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Repeats once a second by posting itself on the seek bar while the service reports playing,
     * and stops on the first run that finds it not playing. A position of -1 shows 0:00 and is
     * passed to setProgress, which clamps it to 0. Nothing is posted once the service or the seek
     * bar is gone, which ends the chain after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded before the view lookup, so it reaches the saved state even when no
        // title view exists.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the control bar from the service. When the service plays this playlist, the seek
     * bar range, position, times and buttons come from it, the title is replaced only if none is
     * set or it shows no_track, and the updater starts if playing. Otherwise every control is
     * reset to its idle state and the list is redrawn so no row shows as playing.
     */
    private void refreshPlayerState() {
        // Looked up again each time, because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // An unprepared service has no duration yet, so only the progress is reset and the
                // range keeps its old value.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null trackTitleView also forces the update. playTrack clears that field so
                    // that the new track's title replaces the old one.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set on every refresh, replacing the previous listener. Only user drags act: they
                // seek the service when this playlist is playing, and the elapsed time follows the
                // thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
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
                // Not this playlist: the controls cannot seek or pause another list's playback, so
                // they are disabled and show no_track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The blink may have left the time hidden, so stopping it also forces the view visible.
     * Without a time view, the blinker is not stopped.
     */
    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * serviceBound is true from connection until onStop. serviceBinding is set when bindService is
     * called, so onStart and playTrack do not bind twice while waiting for the callback. onStop is
     * the only place that clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts only, so the state and playlist messages come from within this process.
     */
    private LocalBroadcastManager broadcastManager;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The service object is taken from the binder's serviceReference; the null checks
            // below cover a null result.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs first, so the controls show the service's state before any playlist swap.
            refreshPlayerState();
            // A paused service restarts the time blink after the activity comes back.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service already holds a non-empty list with the same tracks, this activity
            // adopts that instance so both see the same current index. If the service has no list
            // or an empty one, it gets ours. A different non-empty list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.isSamePlaylist(current)) {
                        // Use the service's copy of this playlist
                        playlist = current;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // The launch intent's track wins over the generic first-track auto-play, and each
                // is consumed once here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The icons are refreshed after connecting because the mode getters fall back to the
            // service when the preferences and the playlist give nothing.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // select the database file
            cacheService.selectFile("audio_cache.dat");

            // The shared cache file is selected first, then this activity's own cache file is
            // merged into it.
            cacheService.mergeCache("Audio603851_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops any pending track-info loader.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Background cache reconciliation; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private TrackInfoLoader pendingTask;

    /**
     * Visibility to apply on the next blink tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the activity on the main thread, so runnables posted from background task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation when the activity was created.
     */
    private int rotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view lookups below assume super.onCreate has already set the content view.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        int activityTitle = R.string.Audio603851_activity_title;
        setActivityTitle(activityTitle);

        // Inflated id View.NO_ID leaves the inflated root with the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            int layout = R.layout.music_controls;
            musicControls.setLayoutResource(layout);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            // A stub that inflates to nothing is hidden rather than left in the layout.
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // later; the other buttons only need their listener.
        if (playButton == null) {
            int playId = R.id.play;
            playButton = (ImageButton) findViewById(playId);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            int pauseId = R.id.pause;
            pauseButton = (ImageButton) findViewById(pauseId);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        int prevId = R.id.prev;
        ImageButton prevButton
                = (ImageButton) findViewById(prevId);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        int nextId = R.id.next;
        ImageButton nextButton
                = (ImageButton) findViewById(nextId);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        int shuffleId = R.id.indicator_shuffle;
        ImageButton shuffleButton
                = (ImageButton) findViewById(shuffleId);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        int repeatId = R.id.indicator_repeat;
        ImageButton repeatButton
                = (ImageButton) findViewById(repeatId);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        int recyclerId = R.id.recycler;
        // Must exist in the layout: refreshPlayerState, playTrack and the context-menu actions use
        // it without a null check. A fixed size lets the view skip relayout when only row contents
        // change.
        recyclerView = (RecyclerView) findViewById(recyclerId);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean fromAutoPlay = false;
        // On recreation, the track-info dialog state and the menu flags come back from the bundle.
        // fromAutoPlay ends up true when a dialog was showing or a lookup was pending, which makes
        // the playlist load below use a maximum age of 0 instead of a day.
        if (savedInstanceState != null) {
            boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            fromAutoPlay = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                fromAutoPlay = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown right away, before any service connects.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so recreating the activity does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // There are three paths. With the manager idle and an expandable list, the saved list is
        // loaded. With the manager idle and a plain list, the list is built here from resource
        // arrays. With the manager busy, its broadcast will deliver the list, so only the flags
        // are set, and progress is shown if it is expanding.
        if (!Audio603851_PlaylistManager.isLoadingOrExpanding(this)) {
            int trackTypes = R.array.Audio603851_track_types;
            playlistExpandable = Playlist.isExpandable(this,
                    trackTypes, R.array.Audio603851_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a fresh start with no dialog passes DateUtils.DAY_IN_MILLIS as the
                // maximum age, while recreation with the info dialog open passes 0.
                loadPlaylist(!showingTrackInfo && !fromAutoPlay ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio603851/playlist_23";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Audio603851_track_files,
                        R.array.Audio603851_track_titles,
                        R.array.Audio603851_track_descriptions,
                        R.array.Audio603851_track_types);
                // The built list takes its modes from getShuffleMode and getRepeatMode, so stored
                // preferences override any defaults.
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClass = getClass().getName();
                playlist = withTracks.build();
                updateList();
            }
        } else {
            // On recreation, playlistExpandable and needRefresh were already restored from the
            // bundle.
            if (savedInstanceState == null) {
                int trackTypes = R.array.Audio603851_track_types;
                playlistExpandable = Playlist.isExpandable(this,
                        trackTypes, R.array.Audio603851_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio603851_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme.
        applyColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int optionsLayout = R.menu.audio_list_options_menu;
        inflater.inflate(optionsLayout, menu);

        // Remove Share menu item if not allowed
        if (allowShareMenu) {
            // Share is kept as an always-visible action with its icon set here; when sharing is
            // not allowed, the item is removed.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    int shareId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(shareId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists. It is kept so startProgress can
        // expand it, and a progress request made before the menu existed is replayed now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        // Select shuffle menu item
        item = menu.findItem(R.id.shuffle_mode);
        // The submenu items are checked to match the current modes each time the menu opens. Any
        // shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK
        // or ALL_TRACKS checks "off".
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleOption = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(shuffleOption);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Select repeat menu item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int repeatOption = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatOption = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatOption = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = repeatMenu.findItem(repeatOption);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // Stop is sent as an intent addressed to the service's own class, so the service
            // handles it on its start path.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            // With a prepared service, the share text is listening_to filled with the now-playing
            // text, then a space and the item's uri if the item is remote. For example, "Song A"
            // on a remote item gives the listening_to text for Song A, a space and the uri.
            // Without a prepared service, the playlist's current item is formatted instead. If the
            // text is still empty, a label from TrackLabels is used.
            case R.id.share:
                // Share now-playing track
                String nowPlayingTrack = "";
                // Use either now playing track or selected track if no now-playing track info is available
                if (audioService != null && audioService.isPrepared()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0
                            && !songTitle.equals(getString(R.string.no_track))) {
                        nowPlayingTrack
                                = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem url = audioService.getCurrentItem();
                    if (url != null) {
                        if (url.isRemote()) {
                            if (nowPlayingTrack.length() > 0) {
                                nowPlayingTrack += " ";
                            }
                            nowPlayingTrack += url.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem trackItem = playlist.getCurrentItem();
                            nowPlayingTrack = formatTrackText(trackItem);
                        }
                    }
                }
                if (nowPlayingTrack.length() == 0) {
                    nowPlayingTrack
                            = getString(R.string.listening_to, TrackLabels.getLabel(this, listIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingTrack
                );
                startActivity(intent);
                processed = true;
                break;

            // Menu choices pass a null message, so no toast is shown.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat choices need a playlist; without one, the item falls through to the base
            // class.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            // The scroll position is saved before expansion replaces the list, so updateList can
            // restore it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String compoundTitle = "Audio";
                String itemTitle = "Refresh";
                String taskId = "Audio603851";
                getEventName();
                int activityTitle = R.string.Audio603851_activity_title;
                String string = getString(activityTitle);
                Analytics.logEvent(compoundTitle, itemTitle, taskId);
                processed = true;
                break;

            // Always answers with a toast and does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            default:
                break;
        }

        // Items not handled here, or left unprocessed, go to the base class.
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track's playlist position and the group id is the action, as set in
        // onCreateItemContextMenu. An id of -1 belongs to no track.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupIndex = item.getGroupId();
        Intent intent = null;
        switch (groupIndex) {
            // Example: on Android M or later without the settings grant, choosing alarm sound on
            // row 4 (group 3, id 4) shows the settings prompt. After the return with code 50,
            // requestStoragePermission(3, 4) runs and ends in setAsRingtone(4, TYPE_ALARM).
            case CONTEXTMENU_SETRINGTONE:
                if (allowRingtone) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(CONTEXTMENU_SETRINGTONE, itemIndex);
                    } else {
                        requestStoragePermission(CONTEXTMENU_SETRINGTONE, itemIndex);
                    }
                }
                break;

            case CONTEXTMENU_SETNOTIFICATIONSOUND:
                if (allowNotificationSound) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(CONTEXTMENU_SETNOTIFICATIONSOUND, itemIndex);
                    } else {
                        requestStoragePermission(CONTEXTMENU_SETNOTIFICATIONSOUND, itemIndex);
                    }
                }
                break;

            case CONTEXTMENU_SETALARMSOUND:
                if (allowAlarmSound) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(CONTEXTMENU_SETALARMSOUND, itemIndex);
                    } else {
                        requestStoragePermission(CONTEXTMENU_SETALARMSOUND, itemIndex);
                    }
                }
                break;

            // Only records the item and shows the wait dialog; onPrepareDialog for DIALOG_WAIT
            // starts the actual lookup.
            case CONTEXTMENU_TRACKINFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_WAIT);
                    }
                }
                break;

            case CONTEXTMENU_SHARE:
                // formatTrackText wraps its result in listening_to, and the label fallback applies
                // only if that comes back empty.
                if (allowContextShare) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String shareText = formatTrackText(audioItem);
                            if (shareText.length() == 0) {
                                shareText
                                        = getString(R.string.listening_to, TrackLabels.getLabel(this, listIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            // Only cacheable, non-live tracks can be downloaded. The play intent is wrapped in a
            // PendingIntent for the cache service to fire once the file is ready. It carries the
            // index, playlist id, manager prefix, title, and a second PendingIntent that reloads
            // the saved playlist. Each gets its own IdGenerator request code, because
            // PendingIntents that differ only in extras would otherwise count as the same one.
            case CONTEXTMENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Download the track, then play it automatically
                        int requestCode = IdGenerator.next();
                        Playlist activePlaylist = playlist;
                        String title = trackItem.title;
                        // Create the intent to start playing
                        Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (activePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", activePlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio603851_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                        }
                        // Add intent to reload current playlist from PlaylistManager, used when app is restarted
                        Intent playlistIntent = Audio603851_PlaylistManager.createLoadIntent(this, "Audio603851_playlist.json");
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent pendingAutoplay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingAutoplay != null) {
                            // A bound cache service is called directly. Otherwise the same
                            // download is requested by starting the service with the DOWNLOAD
                            // action and the autoplay extras.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, pendingAutoplay);
                            } else {
                                intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", pendingAutoplay);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio603851_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603851");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXTMENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(trackItem.uri);
                            // The break leaves the switch, so the start-service path below runs
                            // only when the cache service is not bound.
                            break;
                        }
                        // Launch AudioCacheService
                        intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            case CONTEXTMENU_DELETE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheEntry(trackItem.uri);
                            // As with downloads, the direct call ends the case, and the DELETE
                            // intent is the path used when the service is not bound.
                            break;
                        }
                        intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                    }
                }
                break;

            case CONTEXTMENU_STOP_DOWNLOAD:
                // Cancelling needs the bound service; without it this choice does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        // Fast stop and de-queue the download
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case CONTEXTMENU_PLAY:
            case CONTEXTMENU_PLAY_STREAM:
                // Both play groups start the track through playTrack. The analytics event is
                // logged even if no service was available to play.
                playTrack(itemIndex);
                String actionCategory = "Audio";
                String action = "Play";
                String compoundAction = "Audio603851";
                getEventName();
                int activityTitle = R.string.Audio603851_activity_title;
                String title = getString(activityTitle);
                Analytics.logEvent(actionCategory, action, compoundAction);
                break;

            case CONTEXTMENU_PAUSE:
                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current track; other rows are ignored. Retries are reset and
                // auto-resume is turned off before the intent is sent.
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isPlaying && playlist.isCurrentIndex(itemIndex);
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXTMENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isPlaying && playlist.isCurrentIndex(itemIndex);
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXTMENU_REWIND:
                // Move the track back to its start
                if (audioService != null && playlist != null) {
                    // Rewinding the current track seeks the service to 0 and clears its saved
                    // cache position. Any other track has only its cache position cleared, which
                    // needs the cache service. The rows are redrawn only if something changed.
                    boolean updated = false;
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isPlaying && playlist.isCurrentIndex(itemIndex);
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemIndex), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(itemIndex), 0);
                        updated = true;
                    }
                    // Update listeners
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the base class, and every handled group returns true below.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the whole activity playlist to the service, replacing whatever it held,
            // and starts the list's current track, or track 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String actionCategory = "Audio";
                    String action = "Play";
                    String compoundAction = "Audio603851";
                    getEventName();
                    int activityTitle = R.string.Audio603851_activity_title;
                    String title = getString(activityTitle);
                    Analytics.logEvent(actionCategory, action, compoundAction);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it moves to the previous track itself.
                // Otherwise only the local cursor moves and the rows redraw, so the next play
                // starts from there.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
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
                // Same split as for previous: either the service advances its own playlist, or the
                // local cursor advances with AdvanceReason.MANUAL.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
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
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and shows a
                // toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped when there is no service or playlist, or when the service
            // plays another playlist, so playback from another list does not move these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state name is missing or is not a PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and resets the position and time,
                    // before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stopped track blanks the title unless it already shows no_track. The seek
                    // bar is looked up again because onStop may have dropped it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing does a full refresh, which sets the range and restarts the
                        // once-a-second updater.
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    // Paused starts the time blink; resetBlinker stops it on the next Preparing,
                    // Stopped or Playing state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. A non-empty text is blanked when the
                // service is stopped and a title other than no_track is already shown.
                if (text != null && text.length() != 0) {
                    // Don't change status text if state is stopped and status text has been set
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                // The condition reduces to the ERROR action, so TRACK_CHANGED matches no branch
                // and does nothing. An error message replaces the title.
                String errorText = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needSync is decided before the field is replaced, so it compares the service's
                // list with the old one. It is true when the service has no list or holds the same
                // tracks.
                boolean needSync = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    needSync = true;
                }
                // The modes are read before the swap and reapplied, so the stored preferences win
                // over whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio603851_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist may leave alone a service list with different tracks. needSync
                    // below still forces the hand-over when the service had no list or had the old
                    // list's tracks.
                    syncPlaylist(playlist);
                    // Update listeners
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is published to the manager and saved back through it.
                    savePlaylist();
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Refreshed after the hand-over so the controls reflect whether the service
                    // now plays this list.
                    refreshPlayerState();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but without the save, since the expand request already
                // asks the manager to save afterwards. Progress stops whether or not a list
                // arrived.
                boolean needSync = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    needSync = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio603851_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    // Update listeners
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopProgress();
            } else if ("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field. Only ERROR_EXPANDING has an effect,
                // which is to stop progress, and valueOf throws for an unknown status name.
                String statusText = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
     * Asks the manager to load the saved list file, passing maxAgeMilliseconds as its maximum age.
     * The reply comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Launch PlaylistManager to load playlist
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.action.LOAD", null,
                this, Audio603851_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603851_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist is published to the manager before the SAVE request is started, so the request
     * finds it in place.
     */
    private void savePlaylist() {
        // Launch PlaylistManager to save playlist
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.action.SAVE", null,
                this, Audio603851_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603851_playlist.json");
        Audio603851_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a list built without tracks that already carries this activity's
     * modes and owner class. It then sends the resource array ids for the manager to expand the
     * list and save it. The reply comes as PLAYLIST_EXPANDED or ERROR, and either one stops the
     * progress started here.
     */
    private void expandPlaylist() {
        // Launch PlaylistManager to expand playlist
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio603851_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio603851/playlist_23";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio603851_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio603851_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio603851_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio603851_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio603851_track_types);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603851_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * The first call creates the adapter, with this activity as all three listeners; later calls
     * swap the playlist into it. The saved scroll position is then restored.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio603851));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Auto-play does not interrupt playback. It runs only when the service is stopped, or
            // is paused on another playlist, and the request is consumed even when it does not
            // run.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Sets the list cursor first, so the service receives the list already pointing at the track.
     * The item comes from the adapter, so nothing is sent when there is no adapter, the adapter
     * returns no item, or the service is not connected.
     */
    private void playTrack(int index) {
        AudioItem trackItem;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        trackItem = adapter != null ? adapter.getItem(index) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlayerState replace the old title with
            // the service's new now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, the play intent also serves for binding, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    private void restoreListPosition() {
        // Activity-private preferences; the default of 0 scrolls to the top on first use.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1, meaning no row is fully visible, is stored as 0. The playlist's player state and
            // current index are stored along with it.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins. The playlist, then the service, then SEQUENTIAL are used
        // only when loadShuffleMode returns null.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Loads shuffle mode from application preferences
     * @return The shuffle mode from the preferences or null if the preferences are unavailable
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // A missing key yields SEQUENTIAL; a stored name that is not a ShuffleMode constant
            // makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * Loads repeat mode from application preferences
     * @return The repeat mode from the preferences or null if the preferences are unavailable
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // A missing key yields OFF; an unknown stored name makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same precedence as getShuffleMode, ending at OFF.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int colorId;
        int drawableId;
        ImageButton imageView
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // SEQUENTIAL and any other value restore the plain shuffle icon with the accent tint.
            // SHUFFLE keeps the current drawable and tints it with playColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    drawableId = R.drawable.ic_shuffle_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(drawableId));
                    colorId = accentColor;
                    imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    colorId = playColor;
                    imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    drawableId = R.drawable.ic_shuffle_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(drawableId));
                    colorId = accentColor;
                    imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // PLAYLIST_MODE and REPEAT_MODE are both stored in this preferences file.
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Switching to SHUFFLE reshuffles the activity's list. The service's list is reshuffled
        // too, unless it already has the same order as ours, for example when both are the same
        // adopted instance, so one object is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // The new mode is stored so getShuffleMode returns it from now on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String prefString = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", prefString
                );
                editor.commit();
            }
        }
        // A null or empty message, as from the options menu, shows no toast.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private Toast toast = null;

    /**
     * Shows a message in a toast
     * @param text The message to show
     */
    private void showToast(String text) {
        // One Toast is reused, so quick repeated taps replace its text instead of queueing several
        // toasts.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int colorId;
        int drawableId;
        ImageView imageView
                = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF and unknown values show the plain icon in the accent tint, ALL_TRACKS shows the
            // plain icon in playColor, and ONE_TRACK shows the single-track icon in playColor. In
            // ALL_TRACKS the colorPrimary filter is replaced by the setColorFilter call after it,
            // so playColor is what shows.
            switch (repeatMode) {
                case OFF:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(drawableId));
                    colorId = accentColor;
                    imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(drawableId));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = playColor;
                    imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    drawableId = R.drawable.ic_repeat_one_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(drawableId));
                    colorId = playColor;
                    imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(drawableId));
                    colorId = accentColor;
                    imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its own setter, while the playlist field is assigned
        // directly. Both are updated before the icon and the stored preference.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String prefString = repeatMode.name();
                editor.putString("REPEAT_MODE", prefString
                );
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isCachedFilePresent(String fileName) {
        // Needs the bound cache service to resolve the path; a null or empty name counts as
        // absent.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change hand-over; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // Request code 50 matches the settings screen launched from
            // requestWriteSettingsPermission. If the grant is now present, the parked request
            // moves on to the storage step; otherwise the request is dropped.
            if (canWriteSettings()) {
                if (permissionRequest != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(permissionRequest, pendingRingtoneType);
                }
            } else {
                permissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the ringtone group ids, so each maps to its RingtoneManager type.
        // Only the first grant result is checked, and an empty result, as from an interrupted
        // request, does nothing.
        switch (requestCode) {
            case CONTEXTMENU_SETRINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXTMENU_SETNOTIFICATIONSOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXTMENU_SETALARMSOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including results passed to the base class.
        permissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onDestroy() {
        // Stops the running track-info task and the blink timer, then drops the pending item and
        // the service reference.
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
    public void onPause() {
        super.onPause();
        // The scroll position and playback index are saved whenever the activity leaves the
        // foreground.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded on return. A manager status of EXPANDED triggers a
        // fresh expansion, SAVED triggers a load with DAY_IN_MILLIS as the maximum age, and any
        // other status changes nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio603851_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read back in onCreate. The dialog scroll is captured only while the
        // track-info dialog is showing; otherwise no scroll value is written.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && dialogView != null) {
            View scrollView = dialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0, unless a bind is already done or in
        // progress. The cache service is bound whenever it is not already bound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // The receivers are created and registered once per start and removed in onStop, so
        // broadcasts arrive only between the two.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603851.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // If the service is not connected yet, this shows the idle controls, and
        // onServiceConnected refreshes them again.
        refreshPlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop, unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio603851_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // The view references are dropped so the next start looks them up again. stopProgress also
        // clears any remembered progress request.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service plays this playlist;
        // otherwise play shows. When both buttons exist, exactly one is visible after each call.
        boolean showing = false;
        if (playing) {
            if (isPlayingThisPlaylist()) {
                showing = true;
            }
        }
        if (playButton == null) {
            int buttonId = R.id.play;
            playButton = (ImageButton) findViewById(buttonId);
        }
        if (playButton != null) {
            if (showing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            int buttonId = R.id.pause;
            pauseButton = (ImageButton) findViewById(buttonId);
        }
        if (pauseButton != null) {
            if (showing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void refreshAds() {
        // Reloads the ad layout after the base-class refresh.
        super.refreshAds();

        int viewId = R.id.contentAdLayout;
        LinearLayout adLayout = (LinearLayout) findViewById(viewId);
        AdLoader.load(this, adLayout);
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603851_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are built only for valid positions, and each uses the position as its item id so
        // onContextItemSelected can find the track. Track info is offered only when the item
        // exists, and the ringtone entry only on a device with telephony. The other entries follow
        // their allow flags.
        AudioItem item;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXTMENU_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                boolean phone = hasTelephony();
                if (allowRingtone && phone) {
                    menu.add(CONTEXTMENU_SETRINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (allowNotificationSound) {
                    menu.add(CONTEXTMENU_SETNOTIFICATIONSOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarmSound) {
                    menu.add(CONTEXTMENU_SETALARMSOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (allowContextShare) {
                    menu.add(CONTEXTMENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        String compoundAction = "Audio";
        String action = "Play";
        String activityTitle = "Audio603851";
        getEventName();
        int titleId = R.string.Audio603851_activity_title;
        String title = getString(titleId);
        Analytics.logEvent(compoundAction, action, activityTitle);
    }

    /**
     * The running track-info lookup; the wait dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Texts shown by the track-info dialog and saved across recreation; showTrackInfo sets them
     * before showing the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being looked up. It is set before DIALOG_WAIT is shown and cleared
     * when the result arrives or the lookup fails.
     */
    AudioItem pendingItem;
    /**
     * True while the info dialog should be on screen; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * hasChangedHtml compares a live stream's uri with this value, and when they are equal the
     * stream lookup is skipped and empty info is shown. It is volatile so that a value written on
     * another thread is seen here.
     */
    volatile String lastBad7Html;

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clears the task and pending item at once, then builds the texts and shows the dialog on
        // the UI thread through the handler, because the result may arrive from a background
        // callback.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The wait dialog is removed, not just dismissed, so onCreateDialog builds it
                    // afresh next time.
                    removeDialog(DIALOG_WAIT);
                    String separator = System.getProperty("line.separator");
                    // Update strings
                    if (info != null && info != TrackInfo2.empty()) {
                        // Real info is told apart from the shared TrackInfo2.empty() instance by
                        // identity. Example: item "Morning Show" with song title "Tune" gives
                        // "Morning Show", two line separators, then "Tune".
                        trackTitle = info.getSongTitle().length() > 0
                                ? item.title + separator + separator + info.getSongTitle()
                                : item.title;
                        // Stream statistics, one per line: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate.
                        StringBuilder shoutcast = new StringBuilder();
                        shoutcast.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcast.append(separator);
                        shoutcast.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        shoutcast.append(separator);
                        shoutcast.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        shoutcast.append(separator);
                        shoutcast.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        shoutcast.append(separator);
                        shoutcast.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackShoutcast = shoutcast.toString();
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are left empty, so their sections stay hidden, and
                    // the description comes from the item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Example: title "Song" with artist "A" and album "B" gives "Song (A, B)", and a remote item
     * then gets a space and its uri. With no title, the uri alone is used. The result always goes
     * through listening_to, so even a null item yields that string with empty text.
     */
    private String formatTrackText(AudioItem trackItem) {
        String text = "";
        String trackTitle = "";
        String artistName = "";
        String albumName = "";
        String trackYear = "";

        if (trackItem != null) {
            trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                artistName = trackItem.artist;
                albumName = trackItem.album;
                trackYear = trackItem.year;
                boolean hasArtist
                        = artistName != null && artistName.length() > 0;
                boolean hasAlbum
                        = albumName != null && albumName.length() > 0;
                boolean hasYear
                        = trackYear != null && trackYear.length() > 0;
                if (!hasArtist && !hasAlbum && !hasYear) {
                } else {
                    String displayText = trackTitle + " (";
                    if (hasArtist) {
                        displayText += artistName;
                        if (hasAlbum) {
                            displayText += ", ";
                            displayText += albumName;
                        }
                        if (hasYear) {
                            displayText += ", ";
                            displayText += trackYear;
                        }
                    } else {
                        if (hasAlbum) {
                            displayText += albumName;
                            if (hasYear) {
                                displayText += ", ";
                                displayText += trackYear;
                            }
                        } else {
                            if (hasYear) {
                                displayText += trackYear;
                            }
                        }
                    }
                    displayText += ")";

                    trackTitle = displayText;
                }
                if (trackItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += trackItem.uri;
                }
                text = trackTitle;
            } else {
                trackTitle = trackItem.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    text = trackItem.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Ids for the activity's managed dialogs, used with showDialog and removeDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_WAIT = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case DIALOG_WAIT:
                // Indeterminate. Cancelling it stops any running lookup and forgets the pending
                // item; if no task is running, the dialog is simply cancelled.
                ProgressDialog waitDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                waitDialog.setMessage(message);
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            // Cancel the pending task
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                result = waitDialog;
                break;

            case DIALOG_TRACK_INFO:
                // The inflated layout is kept in dialogView because onPrepareDialog fills it each
                // time the dialog is shown.
                dialogView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(dialogView)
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
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs each time a dialog is shown. For track info it fills in the stored texts; for the
        // wait dialog it starts a new lookup.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                View layout = dialogView;
                if (layout != null) {
                    TextView titleText = (TextView) layout.findViewById(R.id.title_text);
                    // Without a title, track_has_no_title is shown.
                    String displayText = getString(R.string.track_has_no_title);
                    if (titleText != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            displayText = trackTitle;
                        }
                        titleText.setText(displayText);
                    }

                    View headingText = null;
                    View line = null;
                    TextView valueText = null;

                    // Each section (artist, then album, year, stream statistics and description)
                    // shows its heading, divider and value only when its text is non-empty, and is
                    // gone otherwise.
                    headingText = layout.findViewById(R.id.artist_heading);
                    line = layout.findViewById(R.id.artist_line);
                    valueText = (TextView) layout.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                    headingText = layout.findViewById(R.id.album_heading);
                    line = layout.findViewById(R.id.album_line);
                    valueText = (TextView) layout.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                    headingText = layout.findViewById(R.id.year_heading);
                    line = layout.findViewById(R.id.year_line);
                    valueText = (TextView) layout.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                    headingText = layout.findViewById(R.id.shoutcast_heading);
                    line = layout.findViewById(R.id.shoutcast_line);
                    valueText = (TextView) layout.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                    headingText = layout.findViewById(R.id.description_heading);
                    line = layout.findViewById(R.id.description_line);
                    valueText = (TextView) layout.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackDescription);
                            valueText.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) layout.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // The scroll is restored in a post so it runs after the new text
                                // has been laid out.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_WAIT) {
            // A live stream is looked up only when its uri differs from lastBad7Html; otherwise
            // empty info is shown at once. Other items use an asset task or a file task, each
            // reporting through its listener to this activity.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasChangedHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.ResultListener infoListener = new Audio603851StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(infoListener);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener infoListener = new Audio603851FileTrackInfoListener(this, item);
                    // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with
                    // no folder, the uri is used as it is.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        infoTask = task;
                        try {
                            AssetFileDescriptor fileDescriptor;
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            fileDescriptor = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[] {fileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio603851FallbackTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(infoListener);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no pending item, for example after a cancel, a failure toast is posted.
                if (handler != null) {
                    handler.post(new Audio603851TrackInfoFailureToast(this));
                }
            }
        }
    }

    private boolean hasChangedHtml(String html) {
        // A null uri counts as unchanged.
        boolean changed = html != null && !html.equals(lastBad7Html);
        return changed;
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; it must be set before the task runs.
         */
        Audio603851 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // The cache setting and the auto-download setting are each read once per run.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                // With the audio service, each tracked item's downloaded flag is matched to its
                // file. Queued items start downloading when allowed, stale PLAYING or STREAMING
                // states become STOPPED, and the current item gets STREAMING, PLAYING or PAUSED.
                // Without the audio service, only the downloaded flag is reconciled.
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared with each
                    // track instead of the service's current item.
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so onStop's cancel ends it early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded flag is cleared when caching is off or its file is
                                // missing. A DOWNLOADED state without the flag is confirmed when
                                // the file exists, and otherwise reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.startDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // A current item that is neither playing nor paused keeps its state.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Same reconciliation as above; items that need no change are
                                // skipped without marking a change.
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Returns a Boolean so onPostExecute knows whether to redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only after a run that finished uncancelled and changed
            // something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called by the track-info callbacks (Audio603851FileTrackInfoListener,
     * Audio603851FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
     * dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        infoTask = null;
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        pendingItem = null;
        scrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(DIALOG_TRACK_INFO);
    }
}
