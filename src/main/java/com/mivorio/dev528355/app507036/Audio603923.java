/*
 * Runs a playlist screen for a fixed set of audio tracks. It builds or loads the playlist, shows
 * it in a RecyclerView, and drives playback through a bound AudioService while an
 * AudioCacheService tracks downloads. A playlist reaches the activity in one of two ways: onCreate
 * builds it directly from resource arrays, or, when it is expandable, Audio603923_PlaylistManager
 * delivers it through intents whose replies arrive as local broadcasts; either way it is then
 * pushed to the service and the adapter. Service state flows back through AudioServiceReceiver
 * broadcasts and a once-a-second progress runnable, which update the seek bar, times, title and
 * play/pause buttons. Shuffle and repeat modes live in shared preferences and are mirrored onto
 * both the activity's playlist and the service's playlist. Bindings and receivers are made in
 * onStart and released in onStop, so fields referring to services or views may be null outside
 * that span.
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
 * Acts as the click listener for the player buttons and as the PlaylistAdapter's item-click and
 * context-menu listener; refreshPlaylistView passes this instance for all of these roles when it
 * creates the adapter.
 */
public class Audio603923 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Shows refresh progress by expanding the refresh menu item's action view. Until the options
     * menu is built, refreshMenuItem is null, so the request is kept in refreshInProgress and
     * replayed by onCreateOptionsMenu. Clearing the flag on the expand path keeps that replay from
     * happening twice.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Save state: we'll set the progress display the next time
            // we have a refresh action available
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and always clears the deferred flag so a menu
     * built later does not restart a finished refresh. Called on PLAYLIST_EXPANDED, on
     * ERROR_EXPANDING and from onStop.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Rebuilds the player controls from the service's current state. The seek bar is looked up
     * again on every call because onStop clears the cached reference. When the service holds this
     * activity's playlist, the bar is enabled and filled from position and duration; otherwise
     * every control falls back to the idle state with the "no track" title.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Duration and position both come from the service, so the progress value of a
                    // user drag can be passed straight to seekTo with no conversion.
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when no title view is cached, no
                    // title is set, or the "no track" text is showing; otherwise a title already
                    // set by a broadcast stays. playTrackAt clears trackTitleView so this branch
                    // runs after a new track starts.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }
                    String currentTimeText;
                    int currentTime = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the bar goes to the start
                    // and the label shows 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeText = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    String totalTimeText;
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        totalTimeText = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);
                    // The progress loop starts only while audio plays; progressUpdater reposts
                    // itself each second and stops once playback stops, so a later refresh is
                    // needed to restart it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. Programmatic setProgress calls from
                // the updater and the receivers arrive with fromUser false and so never trigger a
                // seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Update the position
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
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
                stopStatusBlink();
                // The list is redrawn so its rows match a service that is not playing this
                // playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to save the playlist to the activity's JSON file. The
     * Playlist object travels through the static setCurrentPlaylist call, made before
     * startService; the intent carries only the action and the file name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603923.PlaylistManager.action.SAVE", null,
                this, Audio603923_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603923_playlist.json");
        Audio603923_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before Android M the WRITE_SETTINGS permission is granted at install time, so only M and
     * later need the runtime Settings.System.canWrite check.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports no
     * phone. The result hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhoneService = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasPhoneService;
    }

    /**
     * Read-only storage and every other state count as unmounted; only MEDIA_MOUNTED passes.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The blinker may leave the current time hidden mid-cycle, so stopping it also forces the view
     * visible. Nothing happens before the time view has been looked up.
     */
    private void stopStatusBlink() {
        if (statusBlinker != null) {
            if (currentTimeView != null) {
                statusBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the share text for an item. A non-empty title gets album, artist and year appended in
     * parentheses, skipping any that are empty: title "Song", album "Best", no artist and year
     * "1999" give "Song (Best, 1999)". A remote item then gets its URI after a space. With no
     * title, the URI alone is used. The result is always wrapped in the listening_to string, even
     * for a null item, whose inner text is empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // If we have more info, append it in parentheses
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                description = title;
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Asks the manager to load the saved playlist file, with maxAge in milliseconds. onCreate
     * passes 0 while track info is being restored and one day otherwise. Replies go to
     * PlaylistManagerReceiver, whose PLAYLIST_NOT_LOADED branch falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603923.PlaylistManager.action.LOAD", null,
                this, Audio603923_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603923_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Listens for SetRingtoneService's success and error actions. onStart registers it with the
     * local broadcast manager and onStop unregisters it. It tells the two actions apart only by
     * the action string.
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
     * Receives the result of a track info lookup, possibly from a background callback. The task
     * and pending item are cleared at once, so cancelling the progress dialog has nothing left to
     * stop. The dialog work is posted to handler, which was created with the activity on the main
     * thread, so views are touched only there.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // We're done
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public final void run () {
                                 // Removing rather than dismissing discards the managed progress
                                 // dialog, so the next lookup creates it again in onCreateDialog.
                                 removeDialog(DIALOG_GET_TRACK_INFO);
                                 // Populate the text fields
                                 if (info != null && info != TrackInfo2.empty()) {
                                     // Reached only when info is non-null and is not the same
                                     // object TrackInfo2.empty() returns, since the test compares
                                     // references. The platform line separator joins all lines
                                     // below.
                                     final String endOfLine = System.getProperty("line.separator");
                                     // A non-empty song title follows the item title after one
                                     // blank line. For example, "Station" and "Tune" become
                                     // "Station", an empty line, then "Tune".
                                     if (info.getSongTitle().length() > 0) {
                                         trackInfoTitle = item.title + endOfLine + endOfLine + info.getSongTitle();
                                     } else {
                                         trackInfoTitle = item.title;
                                     }
                                     // The stats text has five lines. The first is online or
                                     // offline from a non-zero status; the rest are current and
                                     // unique listeners, peak, maximum and bitrate, each filled
                                     // into its string resource.
                                     trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endOfLine
                                         + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endOfLine
                                         + getString(R.string.metadata_peak_listeners, info.peakListeners) + endOfLine
                                         + getString(R.string.metadata_max_listeners, info.maxListeners) + endOfLine
                                         + getString(R.string.metadata_bitrate, info.bitrate);
                                 } else {
                                     trackInfoTitle = item.title;
                                     trackInfoShoutcast = "";
                                 }
                                 // Artist, album and year are emptied so onPrepareDialog hides
                                 // those rows, while the item's own description fills its section.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 // The flag must be set before showDialog, because onPrepareDialog
                                 // fills the fields only while showingTrackInfo is true. A new
                                 // result always starts scrolled to the top.
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACK_INFO);

                                 isDifferentFromLastBad(item.uri);
                             }
                         }
            );

        }
    }

    /**
     * Tints the shuffle indicator for a mode. SHUFFLE keeps the drawable already set and uses the
     * active color. SEQUENTIAL and any other value set the plain shuffle drawable with the
     * inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's, then to the icon
     * and preferences. The service's list is reshuffled only when its order differs from ours. If
     * both fields refer to the same Playlist, as after onServiceConnected adopts the service's
     * copy, the first shuffle already changed it, hasSameOrder is true, and no second shuffle
     * runs. Without an activity playlist, the service's list is always shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist otherPlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        otherPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !otherPlaylist.hasSameOrder(playlist) : true)) {
                otherPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // Store in the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The key must match the one loadShuffleMode reads. commit writes synchronously,
                // so getEffectiveShuffleMode sees the new value immediately.
                final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
                prefsEditor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // Menu selections pass null and show no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat indicator's drawable and tint. OFF and ALL_TRACKS use the plain repeat
     * drawable and ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted
     * active and OFF inactive. For ALL_TRACKS, the colorPrimary filter is followed by the one
     * after the switch, which is the one that shows. Any other enum value returns early with the
     * inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service before the activity's playlist, skipping whichever is null. It
     * then updates the icon and stores the mode under REPEAT_MODE, the key loadRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // Store in the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                final String KEY_REPEAT_MODE = "REPEAT_MODE";
                prefsEditor.putString(KEY_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel both report to okListener, which tells them apart by the button index;
     * dismissing with back or an outside touch goes to cancelListener. Callers clear their pending
     * request in every branch except the positive one.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The flag means "playing", and it is forced false unless the service holds this playlist.
     * Exactly one of play and pause is shown: pause while playing. Each button is looked up lazily
     * on first use.
     */
    private void updatePlayPauseButtons(boolean visible) {

        visible = visible && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URL counts as different.
     */
    private boolean isDifferentFromLastBad(String newBadUrl) {
        String lastBad = lastBadHtml;

        return newBadUrl != null && !newBadUrl.equals(lastBad);
    }

    /**
     * Handles the storage-permission step for setting a track as a sound. The request code and
     * track index are stored first, because the dialog and onRequestPermissionsResult run later
     * and read them back. If permission is missing, the request goes through a rationale dialog or
     * straight to the system. If it is already granted, the sound is set at once and the pending
     * values are cleared.
     */
    private void checkStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int buttonIndex) {
                                          switch (buttonIndex) {
                                              case DialogInterface.BUTTON_POSITIVE: {
                                                  // The stored request code doubles as the permission
                                                  // request code, so onRequestPermissionsResult can
                                                  // map it back to a sound type.
                                                  ActivityCompat.requestPermissions(Audio603923.this,
                                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                                  break;
                                              }
                                              case DialogInterface.BUTTON_NEGATIVE: {
                                                  pendingRequestCode = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                              }
                                              default: {
                                                  pendingRequestCode = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                              }
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public final void onCancel(DialogInterface dialog) {
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Have the permission: use the original request code to
            // select the type and set the ringtone
            int ringtoneType;
            // The request code picks the ringtone type: PERMISSION_RINGTONE_SOUND (1) gives
            // TYPE_RINGTONE, 2 gives TYPE_NOTIFICATION and 3 gives TYPE_ALARM. Any other code sets
            // nothing.
            switch (requestCode) {
                case PERMISSION_NOTIFICATION_SOUND: {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAsSound(trackIndex, ringtoneType);
                    break;
                }
                case PERMISSION_ALARM_SOUND: {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(trackIndex, ringtoneType);
                    break;
                }
                case PERMISSION_RINGTONE_SOUND: {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setTrackAsSound(trackIndex, ringtoneType);
                    break;
                }
                default: {break;}
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the request, then opens the system screen that grants WRITE_SETTINGS to this
     * package. The code and index stay in the pending fields so onActivityResult can pass them to
     * checkStoragePermission once the user returns. The negative button and cancellation clear
     * them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int buttonIndex) {
                    switch (buttonIndex) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI is a fixed string, so the settings screen targets
                            // this application only while the package name matches it.
                            manageIntent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                            startActivityForResult(manageIntent, REQUEST_MANAGE_WRITE_SETTINGS);
                            // Continues in onActivityResult, where we then check storage permission
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Looks up the total-time view once and caches it; does nothing when the layout has no such
     * view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the active and inactive icon colors and applies them to the controls. A themeColor of
     * -1 takes the toolbar theme's text color as active; with no toolbar theme, the active color
     * keeps its previous value. The inactive color starts equal to the active one and becomes the
     * theme's secondary text color when a theme exists. Shuffle and repeat get the inactive color
     * until their update methods retint them.
     */
    private void applyThemeColor(int themeColor) {
        int newColor;

        if (themeColor == -1) {
            // No color provided: take it from the toolbar theme, if there is one
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeIconColor = newColor;
            }
        } else {
            activeIconColor = themeColor;
        }
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            newColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeIconColor);
            inactiveIconColor = newColor;
        }

        newColor = activeIconColor;
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(newColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(newColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(newColor);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the audio service's playback broadcasts to the controls. Every broadcast is ignored
     * unless the service holds this activity's playlist, so playing another playlist leaves these
     * controls alone. Registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the state extra is missing or is not a PlaybackState
                    // name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button ahead of playback, takes the title from
                        // the service and resets the position to zero.
                        case Preparing: {
                            if (audioService != null) {
                                String nowPlayingText = audioService.getNowPlayingText();
                                setTrackTitle(nowPlayingText);
                            }
                            updatePlayPauseButtons(true);
                            stopStatusBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // A pause swaps to the play button and starts the blinking time; the other
                        // states call stopStatusBlink to end it.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                            break;
                        }
                        case Stopped: {
                            // onStop may have cleared the seek bar, so it is looked up again
                            // before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            stopStatusBlink();
                            // The title is blanked unless the "no track" text is showing, which is
                            // kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // refreshPlayerControls restarts the once-a-second progress loop as
                        // playback begins.
                        case Playing: {
                            refreshPlayerControls();
                            updatePlayPauseButtons(true);

                            stopStatusBlink();
                            break;
                        }
                        default: {break;}
                    }
                    // The list is redrawn after every state change so its rows match the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra means position 0; the time label follows the bar.
                        int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows "no track"; a stopped service with a real
                    // title showing blanks the title instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Don't show a new track title while stopped, unless
                        // the current text is "No Track"
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                    // The service's error message takes the place of the title; an error without a
                    // message changes nothing.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with this playlist on a background thread and returns
     * whether any entry changed. The activity field must be assigned before execute, because
     * doInBackground reaches the playlist and both services through it. Both loops stop early once
     * the task is cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio603923 activity;

        @Override
        protected final Boolean doInBackground(Object ... items) {
            // Synchronizes the cache state with the playlist
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // With caching disabled, keepCached is false and every downloaded file counts as
                // missing in the checks below.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The audio service may or may not be playing this playlist
                    boolean isInService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds a different playlist, AudioItem.empty() is compared
                    // in place of a current item, so isCurrent is decided against it.
                    AudioItem currentTrackItem = isInService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String sourceUrl = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrackItem);
                            if (activity.cacheService.isTracked(sourceUrl)) {
                                // The track is in the cache: check that its downloaded file still exists
                                CacheItem cacheItem = activity.cacheService.getCacheItem(sourceUrl);
                                // An entry flagged as downloaded keeps the flag only if caching is
                                // on, it has a file name, and the file exists at getFilePath;
                                // otherwise the flag is cleared.
                                if (cacheItem.downloaded) {
                                    // Is the file there?
                                    boolean foundDownload = keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (foundDownload) {
                                        String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File mediaFile = new File(filePath);
                                        foundDownload = mediaFile.exists();
                                    }
                                    if (!foundDownload) {
                                        // Download not present: clear the "pinned" flag
                                        activity.cacheService.setDownloaded(sourceUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean foundDownload = keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (foundDownload) {
                                        String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File mediaFile = new File(filePath);
                                        foundDownload = mediaFile.exists();
                                    }
                                    if (foundDownload) {
                                        // The file was there: we are all set
                                        // with this one
                                        activity.cacheService.setDownloaded(sourceUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read at the start of this item decides the next step.
                                // A QUEUED entry starts downloading when auto-download is on, but
                                // only for cacheable items that are not live streams.
                                CacheItem.CacheState currentState = cacheItem.state;
                                if (downloadQueued && currentState == CacheItem.CacheState.QUEUED) {
                                    // Item is queued: start its download here
                                    // Does it have a URL?
                                    if (item.isCacheable()) {
                                        // Yes, but is it a live stream?
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.startDownload(item.uri);
                                        }
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    if (!isInService || !isCurrent) {
                                        activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the item is
                            // skipped without touching changed.
                            if (isInService) {
                                // Playing or paused?
                                 if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.PLAYING);
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.PAUSED);
                                    } else {
                                        continue;
                                    }
                                    changed = true;
                                 }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the download checks run. Entries left
                    // unchanged skip past the changed flag: for example, a downloaded entry whose
                    // file exists, or any entry whose state is not DOWNLOADED.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String sourceUrl = item.uri;
                            if (activity.cacheService.isTracked(sourceUrl)) {
                                // The track is in the cache: check that its downloaded file still exists
                                CacheItem cacheItem = activity.cacheService.getCacheItem(sourceUrl);
                                if (cacheItem.downloaded) {
                                    boolean foundDownload = keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (foundDownload) {
                                        String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File mediaFile = new File(filePath);
                                        foundDownload = mediaFile.exists();
                                    }
                                    if (!foundDownload) {
                                        // Download not present: clear the "pinned" flag
                                        activity.cacheService.setDownloaded(sourceUrl, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean foundDownload = keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (foundDownload) {
                                        String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File mediaFile = new File(filePath);
                                        foundDownload = mediaFile.exists();
                                    }
                                    if (!foundDownload) {
                                        // The file was not there, so move to
                                        // the 'none' state
                                        activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.NONE);
                                    } else {
                                        // The file was there: we are all set
                                        // with this one
                                        activity.cacheService.setDownloaded(sourceUrl, true);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // If the track cache has been updated, refresh the display
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds "audio_event" from the lowercased activity type plus a fixed suffix.
     */
    private static String getEventName() {
        final String activityName = "Audio".toLowerCase();
        return activityName + "_event";
    }

    /**
     * The class names come from a string array resource.
     */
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
        return getString(R.string.Audio603923_activity_title);
    }

    /**
     * The audio_main layout must hold the recycler view and the music_controls stub that onCreate
     * looks up.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialog ids for showDialog: the track info dialog and the progress dialog shown while
     * its data loads.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = DIALOG_TRACK_INFO + 1;
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Permission request codes 1 to 3, one per sound type. Context-menu groups 1 to 3 lead to
     * them, and checkStoragePermission and onRequestPermissionsResult map them to RingtoneManager
     * types.
     */
    private static final int PERMISSION_RINGTONE_SOUND = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND = PERMISSION_RINGTONE_SOUND + 1;
    private static final int PERMISSION_ALARM_SOUND = PERMISSION_NOTIFICATION_SOUND + 1;

    private static boolean initialized = true;
    /**
     * One AccessPolicy is shared by all instances; checkAccess asks it whether the activity may be
     * used.
     */
    private static AccessPolicy adHelper = new AccessPolicy();

    // Blinks the current time while playback is paused
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
                            @Override
                            public final void run() {
                                // Each tick flips the time view. titleBlinkOn starts false, so the
                                // first tick hides the time; ticks before the view is looked up do
                                // nothing.
                                if (currentTimeView != null) {
                                    currentTimeView.setVisibility(
                                        titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                                    titleBlinkOn = !titleBlinkOn;
                                }
                            }
                        });
    // Text currently shown as the track title
    private String statusText;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as track info
     * results, run there.
     */
    private final Handler handler = new Handler();
    /**
     * Prevents a second bindService while a bind is pending. onStart and playTrackAt set it, and
     * onStop clears it after unbinding.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * When set, the first track is played once both the playlist and the service are ready;
     * refreshPlaylistView and onServiceConnected clear it after use.
     */
    private boolean autoPlayPending;
    private TrackInfoLoader pendingTask;
    // List support
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Index passed to TrackLabels for the fallback share text when no track text is available.
     */
    int lastTrackIndex = -1;
    /**
     * Track to start, taken from the AutoPlayTrack intent extra, or -1 for none;
     * onServiceConnected or refreshPlaylistView consumes it once.
     */
    private int autoPlayTrackIndex = -1;
    private int backgroundColor;
    // Player controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Starting icon colors, used until applyThemeColor replaces them.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    // Playlist refresh
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the track resources need expansion by the playlist manager. It enables the refresh
     * action, saving in onStop and reloading in onRestart, and survives recreation through
     * instance state.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Set when progress was requested before the refresh menu item existed.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean needRefreshAction;
    // Audio service message logic
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder's serviceReference and brings the controls up to date,
        // restarting the blinking time if the service is paused. The playlists are then
        // reconciled: an empty service receives ours, and a service holding the same playlist has
        // its copy adopted, so both share one object. In both cases retries and auto-resume are
        // reset. Any pending autoplay request runs last.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Cast and assign
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Get the position from the service and modify the controls
            refreshPlayerControls();
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (statusBlinker != null) {
                        statusBlinker.start();
                    }
                }
            }
            // If we have a playlist, pass it on to the service when the
            // service has none; adopt the service's copy if it is the same playlist
            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist == null || otherPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(otherPlaylist)) {
                    playlist = otherPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(otherPlaylist);
                    }
                }
                // If we have a track index from an intent, play it
                if (autoPlayTrackIndex >= 0) {
                    // An explicit track index takes precedence over autoPlayPending. Both are
                    // cleared so refreshPlaylistView will not start the track again.
                    playTrackAt(autoPlayTrackIndex);
                    // Make sure we don't play it more than once
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the effective modes, which prefer stored preferences over the
            // service's values.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Plays one track of this playlist. The playlist's current index moves first, even when the
     * method then returns because the adapter has no item there or the service is not connected.
     * Otherwise the service receives the playlist, with retries and auto-resume reset. A play
     * intent carrying the track index starts the service. If the service is not yet bound, the
     * same intent binds it; if it is, the controls refresh at once.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem == null || audioService == null) {
            // Nothing to do
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Look the track title view up again when the controls are refreshed
        trackTitleView = null;
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlayerControls();
        }
    }

    /**
     * Looks up the current-time view once and caches it; does nothing when the layout has no such
     * view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText keeps the text even without a title view, because the receivers compare it with
     * the "no track" string and onSaveInstanceState stores it.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * On connection the cache service is told which shared cache file to use and then given this
     * activity's own cache file to merge. On disconnection the bound flag and pendingTask are
     * cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Cast and assign
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Select the cache file
            cacheService.selectFile("audio_cache.dat");
            // Merge this activity's cache into the main cache
            cacheService.mergeCache("Audio603923_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Handles replies from Audio603923_PlaylistManager. A loaded or expanded playlist replaces the
     * activity's, takes the effective shuffle and repeat modes, and is passed to the service and
     * the list. A playlist that could not be loaded triggers expansion, and an expansion error
     * stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio603923.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if the service
                // has no playlist or is already using ours
                boolean needNotify = true;
                // needNotify is worked out against the old playlist, before it is replaced. It is
                // false without a service, or when the service holds a different non-null
                // playlist. Example: a connected service with no playlist gives true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    needNotify = false;
                }
                // The modes are read before the new list replaces playlist, so without stored
                // preferences they come from the old list.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newList = Audio603923_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // Save it again, with the current shuffle and repeat modes
                    savePlaylistState();
                    if (needNotify) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Refresh the play/pause state and all that sort of thing
                    refreshPlayerControls();
                    // A paused service restarts the blinking time, as in onServiceConnected.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio603923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist here
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app507036.Audio603923.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the new playlist to the service if the service
                // has no playlist or is already using ours
                boolean needNotify = true;
                // Same steps as PLAYLIST_LOADED, except that no save is requested here, because
                // the expand intent already asked the manager to save. Refresh progress stops even
                // when no playlist arrived.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    needNotify = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newList = Audio603923_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (needNotify) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev528355.app507036.Audio603923.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.Audio603923.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default: {break;}
                    }
                }
            }
        }
    }

    // Passes a newly loaded playlist to the audio service, keeping the
    // service's current track selected when it holds the same playlist
    private void syncServicePlaylist(Playlist newList) {
        // Callers assign newList to playlist first, so the matches check below compares the
        // service's list with the new one. A service list that neither matches nor is the same
        // playlist makes the method return without touching the service.
        if (audioService != null && newList != null) {
            Playlist otherPlaylist = audioService.getPlaylist();
            if (otherPlaylist != null) {
                Playlist.sync();
                if (!otherPlaylist.matches(playlist)) {
                    if (!otherPlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's current index is reused only while, in newList, it still points at the item
                    // the service is playing. Example: the service list is at index 3 and newList's item
                    // 3 is the current item, so newList is set to index 3 if that index is valid
                    // there. If the old index is -1 or points elsewhere, newList is searched for
                    // the item, then for its URL.
                    int newIndex = otherPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(newList.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // With duplicate items, the first match is used
                            newIndex = newList.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // Is the new index a valid one?
                    if (newList.isValidIndex(newIndex)) {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                // The service's player state is copied onto the new list before the list is handed
                // over; saveListPosition later stores it.
                newList.playerState = audioService.getState();
            }
            // Load the new playlist into the audio service
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    private boolean titleBlinkOn = false;

    /**
     * Asks the manager to rebuild the playlist from resources. A playlist built without adding
     * tracks, but carrying the name, source, effective modes and owner class, becomes the
     * manager's current list. The intent carries the resource ids of the track arrays and the file
     * to save to afterwards. The refresh progress runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603923.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio603923_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio603923/playlist_49";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio603923_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603923_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603923_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603923_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603923_track_types);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603923_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Preferences win. loadRepeatMode returns null only when getPrefs does, and otherwise yields
     * the stored mode or OFF, so the playlist and service fallbacks apply only without
     * preferences. With none of the three, the result is OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        return result;
    }


    /**
     * Preferences win as for repeat mode: a stored value or SEQUENTIAL is returned whenever
     * preferences exist. The playlist and then the service are consulted only without them.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * A named file shared by the shuffle and repeat settings; the list position uses the separate
     * getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        final String KEY_PREFERENCES = "com.mivorio.dev528355.app507036.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(KEY_PREFERENCES, MODE_PRIVATE);

        return prefs;
    }


    /**
     * A missing key yields OFF; a stored string that is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = prefs != null ?
                                    Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                                    null;
        return result;
    }


    /**
     * A missing key yields SEQUENTIAL; a stored string that is not a ShuffleMode name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = prefs != null ?
                                    Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                                    null;

        return result;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, saving -1 (no row fully visible) as 0. With a playlist,
     * it also stores the player state's name and the current index. Called from onPause and before
     * a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as context, context-menu listener
     * and click listener; later calls only swap in the current playlist. Autoplay needs both a
     * playlist and a service. A stopped service plays the requested track, a paused one only when
     * it holds another playlist, and a playing one is left alone. Example: track 2 requested while
     * the service is paused on this playlist, so nothing plays and the index resets to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio603923));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Without a service the autoplay requests stay pending for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrackIndex >= 0) {
            boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrackAt(autoPlayTrackIndex);
            } else if (audioService.isPaused()) {
                if (!playingOurPlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
            }
            autoPlayTrackIndex = -1;
        } else if (autoPlayPending) {
            boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrackAt(0);
            } else if (audioService.isPaused()) {
                if (!playingOurPlaylist) {
                    playTrackAt(0);
                }
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Updates the bar and time once a second, reposting itself only while the service plays; a -1
     * position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True when the service is connected and holds the same playlist according to isSamePlaylist,
     * whether it is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * These flags gate the context-menu entries and the share action; all start enabled.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Negative positions are ignored. The analytics event is logged even when playTrackAt returns
     * without playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getString(R.string.Audio603923_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603923");
    }

    /**
     * Builds a row's menu with the row position as every item id and the action as the group id.
     * Group 6 is track info (only with an item), 1 ringtone (only with phone service), 2
     * notification sound, 3 alarm sound and 4 share. onContextItemSelected switches on the group,
     * and an invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Bound in onStart; after unbinding, the flags are reset while the references stay.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * The request and track waiting on a permission step, or -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so a new message updates the same Toast instead of creating another.
     */
    private Toast toast = null;

    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound. The checks
     * run in order: storage mounted, playlist present, valid index and item, not a live stream,
     * and for ringtones a phone. Each failure shows a long toast. The service receives the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            final int RINGTONE_TYPE = soundType;
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                          getSoundTypeName(RINGTONE_TYPE)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            // A ringtone cannot be set on a device without phone service
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", RINGTONE_TYPE);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                          getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        String result = getString(resourceId);

        return result;
    }

    // Track info
    TrackInfoTask trackInfoTask;
    /**
     * Track info state. These fields are package-visible so the listener and runnable classes can
     * use them, and onSaveInstanceState and onCreate carry them across recreation.
     * pendingTrackInfoItem is the item whose lookup starts when the progress dialog is prepared.
     */
    AudioItem pendingTrackInfoItem;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * volatile, so a value written on another thread is seen by isDifferentFromLastBad on the main
     * thread; saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Finishes the storage step. An empty grantResults, as for an interrupted request, counts as
     * denied. A grant sets the sound for pendingTrackIndex, with the type matching the request
     * code. The pending values are cleared whatever the outcome, including for codes passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        int result;
        switch (requestCode) {
            case PERMISSION_NOTIFICATION_SOUND: {
                result = PackageManager.PERMISSION_DENIED;
                if (grantResults.length > 0) {
                    result = grantResults[0];
                }
                if (result == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM_SOUND: {
                result = PackageManager.PERMISSION_DENIED;
                if (grantResults.length > 0) {
                    result = grantResults[0];
                }
                if (result == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case PERMISSION_RINGTONE_SOUND: {
                result = PackageManager.PERMISSION_DENIED;
                if (grantResults.length > 0) {
                    result = grantResults[0];
                }
                if (result == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Dispatches a context-menu choice: the item id holds the row position and the group id the
     * action. Ids of -1 and unknown groups go to super. Groups 1 to 4 and 6 are the entries
     * onCreateItemContextMenu adds; groups 11 to 19 download, cancel, play, pause, stop, rewind or
     * delete cached files for the row. Every handled group returns true, even when its guards skip
     * the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int typeNo = item.getGroupId();
        switch (typeNo) {
            case 1:
                if (showRingtoneOption) {
                    // A write-settings grant comes first; storage permission is checked only after
                    // it.
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSION_RINGTONE_SOUND, position);
                    } else {
                        // Request the write settings permission first: on return,
                        // storage permission is checked
                        requestWriteSettingsPermission(PERMISSION_RINGTONE_SOUND, position);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSION_NOTIFICATION_SOUND, position);
                    } else {
                        // Request the write settings permission first: on return,
                        // storage permission is checked
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSION_ALARM_SOUND, position);
                    } else {
                        // Request the write settings permission first: on return,
                        // storage permission is checked
                        requestWriteSettingsPermission(PERMISSION_ALARM_SOUND, position);
                    }
                }
                break;
            case 4:
                if (showShareOption) {
                    Intent intent = null;
                    String listeningTo = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The share text is describeTrack's result, with a TrackLabels label
                            // for lastTrackIndex used if that text is empty.
                            String trackText = describeTrack(audioItem);
                            if (trackText.length() == 0) {
                                listeningTo = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                            } else {
                                listeningTo = trackText;
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored before showDialog because onPrepareDialog starts the
                        // lookup from pendingTrackInfoItem.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    // Download then play: a play intent for the audio service is wrapped in a
                    // PendingIntent and handed over with the download request. Fresh request codes
                    // from IdGenerator keep this PendingIntent and the playlist-load one from
                    // matching an existing PendingIntent, which would be reused with its old
                    // extras.
                    int playIntentRequestCode = IdGenerator.next();
                    Playlist listPlaylist = playlist;
                    String itemTitle = audioItem.title;
                    Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                    if (listPlaylist != null) {
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", listPlaylist.id);
                    }
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603923_PlaylistManager.getActionPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", itemTitle);
                    }
                    // Lets the service reload the playlist
                    Intent loadPlaylistIntent = Audio603923_PlaylistManager.createLoadIntent(this, "Audio603923_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                    PendingIntent playIntent = PendingIntent.getService(this, playIntentRequestCode, intent, 0);
                    if (playIntent != null) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, playIntent);
                        } else {
                            // Without a bound cache service, the same request goes out as a
                            // DOWNLOAD intent with the autoplay extras.
                            intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getEventName();
                        getString(R.string.Audio603923_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio603923");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only cacheable items that are not live streams are downloaded, without
                    // playing them.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel or dequeue the download for this item
                if (playlist != null && cacheService != null) {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Play
                playTrackAt(position);
                getEventName();
                getString(R.string.Audio603923_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603923");
                break;
            }
            case 16: {
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track.
                    boolean pauseForPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (pauseForPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null) {
                    boolean stopForPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (stopForPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                // Stop and go back to the beginning
                if (audioService != null && playlist != null) {
                    // For the service's current track the service seeks to 0. The cached position
                    // is reset to 0 whenever a cache service is bound. The list redraws if either
                    // happened.
                    boolean stopForStation = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean stopProgress = stopForStation;
                    if (stopForStation) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            // If there's a cache service, reset the progress
                            cacheService.setPosition(playlist.getUri(position), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            // Just update the cache entry
                            cacheService.setPosition(playlist.getUri(position), 0);
                            stopProgress = true;
                        }
                    }
                    if (stopProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes through the bound service, or else through a DELETE intent that
                        // starts it.
                        if (cacheService != null) {
                            cacheService.deleteCacheEntry(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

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
     * Handles the player buttons. Play hands the playlist to the service and starts its current
     * index, or 0 without a playlist. Prev and next go to the service when it holds this playlist;
     * otherwise they only move the playlist's own index and redraw the list. Shuffle toggles
     * between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Nothing happens before the service connects.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
                // If there's a playlist, use its currently active track,
                // otherwise track zero
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio603923_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603923");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(
                    audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // There's a playlist: switch to the previous
                    // track
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(
                    audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // There's a playlist: switch to the next
                    // track
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Delegates to the shared policy, with "none" as the SKU list.
     */
    @Override
    protected final boolean checkAccess() {
        String skuIds = "none";
        boolean result = adHelper.isAllowed(this, skuIds);

        return result;
    }

    /**
     * Sets up the screen and the playlist. Order matters: the broadcast manager exists before
     * onStart registers receivers, and the controls stub is inflated before the buttons are looked
     * up. Saved state is restored next, and the autoplay index is read only on a fresh start.
     * Finally the playlist is loaded through the manager, built from resources, or left to a
     * manager already at work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        int titleIndex = R.string.Audio603923_activity_title;
        setActivityTitle(titleIndex);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // View.NO_ID, so the inflated controls keep the id set in their own layout.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            // If inflation produced no view, the stub is hidden.
            if (controls == null) {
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

        // The layout must contain this view, since it is used below without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean haveTrackInfo;
        if (savedInstanceState != null) {
            // Restore the track info state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A showing dialog or a pending lookup means track info was in use, which makes the
            // playlist load below use a max age of 0.
            haveTrackInfo = showingTrackInfo;
            // Each key here must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                haveTrackInfo = true;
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

            // The deferred progress flag comes back, so the next menu build restarts the
            // indicator.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            haveTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh start reads the extra, so recreation does not apply the index a second
        // time.
        if (intent != null && savedInstanceState == null) {
            final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no second request is sent and only
        // the refresh indicator is restored.
        if (!Audio603923_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio603923_track_types,
                                            R.array.Audio603923_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // The max age is 0 while track info is being restored. Otherwise it is one day: 24
                // × 60 × 60 × 1000 = 86,400,000 ms.
                if (showingTrackInfo || haveTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 24 * 60 * 60 * 1000L;
                }
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from the resources here
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio603923/playlist_49";

                expander = expander.addTracks(this,
                           R.array.Audio603923_track_files,
                           R.array.Audio603923_track_titles,
                           R.array.Audio603923_track_descriptions,
                           R.array.Audio603923_track_types
                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.ownerClass = getClass().getName();

                // Built directly, so refreshPlaylistView shows it at once; autoplay waits for the
                // service if it has not connected yet.
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation the flags came from the bundle; on a fresh start they are computed
            // here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio603923_track_types,
                                                R.array.Audio603923_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the indicator for an expansion already running.
            if (Audio603923_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Set media volume as the volume "stream" to control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads ads into contentAdLayout; refreshAds reloads the same layout.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation is kept in screenRotation.
            screenRotation = display.getRotation();
        }

        // -1 takes the icon colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * View of the most recently created track info dialog, read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Creates the managed dialogs, which showDialog keeps until removeDialog; that is why other
     * code removes a dialog to force a rebuild. OK and cancel on the info dialog clear
     * showingTrackInfo, so the dialog is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog cancels a running lookup and drops
                            // its item; removing the dialog lets the next request build a fresh
                            // one.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    }
                );
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs before each show. For the info dialog it fills the fields from the trackInfo strings
     * and hides each section whose value is empty. For the progress dialog it starts the lookup
     * for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    // Is our dialog inflated?
                    if (trackInfoView != null) {
                        TextView textView;
                        View artistHeading;
                        View artistLine;
                        View artistText;
                        View albumHeading;
                        View albumLine;
                        View albumText;
                        View yearHeading;
                        View yearLine;
                        View yearText;
                        View shoutcastHeading;
                        View shoutcastLine;
                        View shoutcastText;
                        View descriptionHeading;
                        View descriptionLine;
                        View descriptionText;
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String titleString;
                            // A null or empty title shows the track_has_no_title text instead.
                            if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                titleString = getString(R.string.track_has_no_title);
                            } else {
                                titleString = trackInfoTitle;
                            }
                            textView.setText(titleString);
                        }

                        // The heading, line and text of a section are shown or hidden together;
                        // the same pattern repeats for album, year, stats and description.
                        artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        artistLine = trackInfoView.findViewById(R.id.artist_line);
                        artistText = trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                ((TextView)artistText).setText(trackInfoArtist);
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

                        albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        albumLine = trackInfoView.findViewById(R.id.album_line);
                        albumText = trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                ((TextView)albumText).setText(trackInfoAlbum);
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

                        yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        yearLine = trackInfoView.findViewById(R.id.year_line);
                        yearText = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                ((TextView)yearText).setText(trackInfoYear);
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

                        shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                ((TextView)shoutcastText).setText(trackInfoShoutcast);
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

                        descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        descriptionText = trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                ((TextView)descriptionText).setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Postpone setting the scroll position until the
                                    // view has been laid out
                                    scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                    );
                                }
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
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                // Live streams go to StreamInfoTask unless the URL equals lastBadHtml, in which
                // case only the title is shown. Assets and files go to their own tasks. Each
                // task's listener receives this activity and the item and reports back through
                // showTrackInfo or the other package-visible methods.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        // Have we tried and failed with this one?
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio603923StreamInfoListener(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // The most we can do is to show the current title
                            TrackInfo2 info = TrackInfo2.empty();
                            showTrackInfo(item, info);
                        }
                    } else {
                        // It's a file: we can read ID3 information
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new Audio603923FileTrackInfoListener(this, item);
                        if (item.isAsset()) {
                            // It's an asset
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset name. Example:
                                // folder "tracks" and url "a.mp3" open "tracks/a.mp3".
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio603923FallbackTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // It's a file
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to get the info for: just close the progress dialog
                    if (handler != null) {
                        handler.post(new Audio603923TrackInfoFailureToast(this));
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private LocalBroadcastManager broadcastManager;


    /**
     * The write-settings screen returns here. If the permission is now granted and a request is
     * pending, the storage check continues; otherwise the pending request is dropped. super is
     * called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS: {
                // We may or may not have WRITE_SETTINGS at this juncture
                if (canWriteSettings()) {
                    // Now just check for storage permission
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Share is shown as an action with its icon. The refresh item is kept only when
     * needRefreshAction is set, and a deferred progress request starts now that the item exists.
     * The base class's createOptionsMenu builds the rest.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Is a refresh in progress? If so, update the menu item's display
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entry that matches each effective mode; an unlisted shuffle value counts
     * as SHUFFLE and an unlisted repeat value as OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Make sure the right shuffle item is shown as the current mode
        MenuItem prefMenuItem = menu.findItem(R.id.shuffle_mode);
        if (prefMenuItem != null) {
            SubMenu submenu = prefMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                final int MENU_ITEM_ID;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        MENU_ITEM_ID = R.id.shuffle_mode_off;
                        break;
                    default:
                    case SHUFFLE:
                        MENU_ITEM_ID = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem menuItem = submenu.findItem(MENU_ITEM_ID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Make sure the right repeat mode item is shown as the current mode
        prefMenuItem = menu.findItem(R.id.repeat_mode);
        if (prefMenuItem != null) {
            SubMenu submenu = prefMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                final int MENU_ITEM_ID;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        MENU_ITEM_ID = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        MENU_ITEM_ID = R.id.repeat_mode_single;
                        break;
                    default:
                    case OFF:
                        MENU_ITEM_ID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = submenu.findItem(MENU_ITEM_ID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items leave handledOption false, so super also sees them after the mode changes.
     * Repeat items act only with a playlist. Refresh saves the list position before expanding
     * again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handledOption = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handledOption = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handledOption = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handledOption = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.refresh:
                handledOption = true;
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio603923_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603923");
                break;
            case R.id.goto_current_track:
                handledOption = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share: {
                handledOption = true;
                String shareSubject = "";
                // With a prepared service, the share text is its now-playing text (unless empty or
                // "no track") plus the URI of a remote current item. Example: now-playing "Tune"
                // on a remote item gives the listening_to text for "Tune", a space, then the URI.
                // Otherwise the playlist's current item is described, and empty text falls back to
                // the TrackLabels label.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareSubject = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareSubject.length() > 0) {
                            shareSubject += " ";
                        }
                        shareSubject += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareSubject = describeTrack(playlist.getCurrentItem());
                }
                if (shareSubject.length() == 0) {
                    shareSubject = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                handledOption = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
        }

        return handledOption || super.onOptionsItemSelected(item);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, linearLayout);
    }

    /**
     * The list position is saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back under the same keys. The dialog scroll position is
     * saved only while the info dialog shows and is inflated; otherwise the key is absent and
     * onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            // Save the scroll position of the track info dialog, if it was inflated
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * For expandable playlists the manager's status decides: EXPANDED expands again, SAVED reloads
     * with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio603923_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Re-expand the playlist
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Binds the audio service with a START intent unless it is bound or a bind is pending, and
     * binds the cache service if needed. Each of the three receivers is registered once. The
     * controls are then refreshed from whatever service reference is held. The player type is read
     * again on each start.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                "com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603923.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603923.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603923.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlayerControls();
    }

    /**
     * Reverses onStart. The playlist is saved first unless the manager is already saving or
     * expanding. Then the cache task is cancelled, both services are unbound with their flags
     * reset, and the receivers are unregistered and nulled so onStart registers fresh ones. The
     * cached title and seek bar are dropped so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save the playlist unless it has already been saved
            if (!Audio603923_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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
        trackTitleView = null;
        seekBar = null;
        // Stop the refresh progress indicator
        stopRefreshProgress();
    }

    /**
     * Cancels any running lookup, stops the blinker and drops the service and pending item before
     * super.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (statusBlinker != null) {
            statusBlinker.stop();
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A background of -1 leaves the controls' background as it is; the accent is passed on, where
     * -1 again means the toolbar theme's color.
     */
    @Override
    protected final void applyColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColor(accentColor);
    }

    /**
     * Display rotation read in onCreate, or -1 until then.
     */
    private int screenRotation = -1;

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
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(DIALOG_TRACK_INFO);
    }
}
