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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Handles taps on the playback bar buttons itself, and receives row taps and row context-menu
 * requests from PlaylistAdapter, so the adapter built in refreshTrackList is handed this activity
 * for both listener roles.
 */
public class Audio603963 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    /**
     * Name of the playlist file the manager service loads from and saves to; it is also put into
     * the load intent that the cache service gets along with an autoplay download.
     */
    private static final String PLAYLIST_FILENAME = "Audio603963_playlist.json";
    /**
     * Cache record file merged into the cache service's selected file right after the cache
     * connection comes up.
     */
    private static final String CACHE_FILENAME = "Audio603963_cache.dat";

    /**
     * Menu group ids. onCreateItemContextMenu adds each entry with one of these as its group and
     * the track index as its item id, and onContextItemSelected reads both back. The ringtone,
     * notification and alarm values also serve as runtime-permission request codes, which is how
     * onRequestPermissionsResult knows which sound type a grant was for.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Cache and playback groups handled in onContextItemSelected with the same convention: the
     * item id is the index of the track the action applies to.
     */
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_TO_CACHE = 11;
    private static final int CONTEXT_MENU_GROUP_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_DROP_QUEUED_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_CACHED = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REPLAY = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound assignment only for this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * Shared by every instance of the screen; checkAccess asks it whether this screen may open.
     */
    private static MivorioActivity.AccessPolicy accessPolicy = new MivorioActivity.AccessPolicy();

    /**
     * Background color last applied to the playback bar by applyColors.
     */
    private int color;
    /**
     * Background cache reconciliation run, if any; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
     * bindService is requested, so onStart does not issue a second bind while the first is still
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding  = false;
    /**
     * True from the cache connection's onServiceConnected until onStop unbinds or the service
     * disconnects.
     */
    private boolean cacheBound;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every UI path
     * checks it for null because the screen can run before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Switches that gate the ringtone, notification, alarm and share context entries and the share
     * toolbar item; onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareContextAllowed = true;
    private boolean shareMenuVisible = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * A -1 argument means leave that color alone: a background of -1 keeps the bar color, and
     * iconsAndText of -1 makes applyThemeColors read the toolbar theme instead.
     */
    @Override
    protected final void applyColors(int background, int iconsAndText)
    {
        if (background != -1)
        {
            color = background;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(color);
            }
        }

        applyThemeColors(iconsAndText);
    }

    /**
     * shuffleColor is the primary tint for buttons, times, the title and any mode indicator that
     * is on; repeatColor is the secondary tint for indicators that are off. Both keep these
     * starting values until applyThemeColors assigns them.
     */
    private int shuffleColor = 0xDFFFFFFF;
    private int repeatColor = 0xDFFFFFFF;

    /**
     * Resolves the two tints and repaints each control of the bar that can be found; views that
     * are missing are skipped, so a layout lacking some of them still gets the rest painted.
     */
    private void applyThemeColors(int iconsAndText)
    {
        // With -1 the text color of the toolbar theme is used; if the theme attribute does not
        // resolve, shuffleColor keeps its previous value.
        if (iconsAndText == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                iconsAndText = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                shuffleColor = iconsAndText;
            }
        }
        else
        {
            shuffleColor = iconsAndText;
        }

        // Fallback so repeatColor equals the primary tint when no toolbar theme is found; with a
        // theme it becomes that theme's secondary text color, with shuffleColor passed in as the
        // default.
        repeatColor = shuffleColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            repeatColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), shuffleColor);
        }

        // Play, pause, previous, next and the three text views take the primary tint; the shuffle
        // and repeat indicators start in the secondary tint and are recolored per mode by
        // updateShuffleIcon and updateRepeatIcon.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(shuffleColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(shuffleColor,
                PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(shuffleColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(shuffleColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(shuffleColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(shuffleColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(repeatColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(repeatColor,
                PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(shuffleColor);
        }
   }

    /**
     * Collapses the refresh item's action view, which ends the progress shown while the manager
     * expands the playlist, and clears refreshing so the next onCreateOptionsMenu does not start
     * it again.
     */
    private void stopRefreshProgress()
    {
        MenuItem item = refreshItem;
        if (item != null)
        {
            MenuItemCompat.collapseActionView(item);
        }

        refreshing = false;
    }

    /**
     * If the refresh item exists its progress view is expanded at once; otherwise refreshing is
     * left true so onCreateOptionsMenu calls this again once refreshItem has been found. Example:
     * onCreate during a running expansion comes before the menu is built, so refreshing becomes
     * true and the spinner starts when the menu appears.
     */
    private void updateRefreshProgress()
    {
        MenuItem item = refreshItem;
        if (item != null)
        {
            MenuItemCompat.expandActionView(item);
            refreshing = false;
            return;
        }

        refreshing = true;
    }

    /**
     * refreshing is also saved across recreation under StartProgressWhenActionReady; needRefresh
     * decides whether the refresh menu item is kept at all and is set from whether the playlist is
     * expandable.
     */
    private boolean refreshing;
    private boolean needRefresh;

    /**
     * Text last put in the title view, kept even when the view is missing; it is saved across
     * recreation and compared against the no_track placeholder to decide whether a new title may
     * replace it.
     */
    private String statusText;
    /**
     * Read by the share fallbacks, which pass it to TrackLabels.getLabel; it starts at -1.
     */
    int trackIndex = -1;
    /**
     * Lazily cached views; onStop and playTrack null titleView, and onStop also the seek bar, so
     * the next lookup goes back to findViewById.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Brings the bar in line with the service. When nothing is bound or the service plays another
     * playlist the bar shows an idle state; otherwise the seek bar range and position come from
     * the service, where -1 for either stands for unknown and shows 0:00. While the service is
     * playing the once-per-second progressUpdater is started. It is called from onStart,
     * onServiceConnected, playTrack and the receivers, so it must cope with a service that is not
     * prepared yet.
     */
    private void updatePlaybackUi()
    {
        // Looked up on each call because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        // Idle state: seek bar disabled and zeroed, play button shown, both times 0:00,
        // placeholder title, blinking stopped, and the rows redrawn so none is drawn against a
        // playback that no longer applies to this list.
        if (audioService == null || !isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopStatusBlink();

            RecyclerView recyclerView = this.recyclerView;
            RecyclerView.Adapter
                adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        // Before preparation there is no duration, so the bar is only zeroed and the time texts
        // keep their previous values.
        if (audioService.isPrepared())
        {
            // The seek bar works directly in the service's position units; for example a duration
            // of 180000 and a position of 45000 put the thumb one quarter along.
            seekBar.setMax(audioService.getDuration());

            // A title already set, such as an error message or stream text from a broadcast, is
            // kept; only a missing or placeholder title is replaced by the service's now-playing
            // text.
            if (titleView == null
                || statusText == null
                || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            String curPosText;
            int curPos = audioService.getCurrentPosition();

            if (curPos != -1)
            {
                seekBar.setProgress(curPos);
                curPosText = TimeFormatter.format(curPos);
            }
            else
            {
                seekBar.setProgress(0);
                curPosText = "0:00";
            }
            setCurrentTimeText(curPosText);

            int duration = audioService.getDuration();
            String durationText;

            if (duration != -1)
            {
                durationText = TimeFormatter.format(duration);
            }
            else
            {
                durationText = "0:00";
            }
            setTotalTimeText(durationText);

            // Starts the refresh chain; progressUpdater re-posts itself only while the service
            // still reports playing, so the chain ends by itself on pause or stop.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        // The listener is set again on each call; it reads the audioService field when it fires,
        // so it follows the current binding.
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(
                    SeekBar seekBar,
                    int progress,
                    boolean fromUser)
                {
                    // Programmatic setProgress calls arrive with fromUser false and are ignored
                    // here, so only drags seek. A drag while another playlist plays moves only the
                    // time text, not the service.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(
                            TimeFormatter.format(progress));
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

        // Reached only with a bound service, because the idle branch above returned.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Exactly one of play and pause stays visible. A playing flag is honoured only when the
     * service plays this screen's playlist, so a service busy with another list leaves the play
     * button showing. Both buttons are cached on first lookup.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        ImageButton button = playButton;
        if (button == null)
        {
            button = (ImageButton) findViewById(R.id.play);
            playButton = button;
        }

        if (button != null)
        {
            if (isPlaying)
            {
                button.setVisibility(View.GONE);
            }
            else
            {
                button.setVisibility(View.VISIBLE);
            }
        }

        button = pauseButton;
        if (button == null)
        {
            button = (ImageButton) findViewById(R.id.pause);
            pauseButton = button;
        }

        if (button != null)
        {
            if (isPlaying)
            {
                button.setVisibility(View.VISIBLE);
            }
            else
            {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Playlist shown in the list. It is replaced when the manager reports a loaded or expanded
     * playlist, built directly in onCreate for a non-expandable list, or swapped for the service's
     * own instance when that is the same playlist, so both sides then share one object.
     */
    private Playlist playlist;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * Created with the activity on the main thread; track-info results post through it so the
     * dialog work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Track index asked for by the launching intent's AutoPlayTrack extra, -1 for none. It is
     * consumed and reset to -1 once both the service and the playlist are available, in
     * onServiceConnected or refreshTrackList, whichever comes first.
     */
    private int autoPlayTrack = -1;
    /**
     * One Toast reused by showToast, so a quick series of mode changes replaces the message
     * instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Request to start track 0 once service and playlist are ready; autoPlayTrack takes precedence
     * when both are set.
     */
    private boolean autoPlayPending;

    /**
     * Row tap from the adapter; a negative index is ignored, otherwise playTrack sends the play
     * request and the play is logged.
     */
    @Override
    public final void onItemClick(int selectedTrack)
    {
        if (selectedTrack < 0)
        {
            return;
        }

        playTrack(selectedTrack);

        Analytics.logEvent("Audio",
                "Play", "Audio603963");
    }

    /**
     * The text is stored in statusText before the view lookup, so it survives even while the bar
     * is not inflated and is saved with the instance state.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;

        TextView nowPlayingText = titleView;
        if (nowPlayingText == null)
        {
            nowPlayingText =
                (TextView) findViewById(R.id.track_title);

            titleView = nowPlayingText;
        }

        if (nowPlayingText != null)
        {
            nowPlayingText.setText(titleText);
        }
    }

    /**
     * The shuffle state is shown by tint alone: SHUFFLE keeps the current drawable in the primary
     * tint, while SEQUENTIAL and any other mode reload the shuffle drawable in the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator =
            (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                {
                    Drawable icon = getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(icon);

                    shuffleIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;

                }
                default:
                {
                    Drawable icon = getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(icon);
                    shuffleIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, which may be a
     * separate object or the same one. The mode is then stored by name under PLAYLIST_MODE_KEY, so
     * getShuffleMode returns it on later runs, and a non-empty toastText is shown.
     */
    private void setShuffleMode(
        final Playlist.ShuffleMode newMode, String toastText)
    {
        Playlist playlist = this.playlist;
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;

            // Turning shuffle on reorders at once, so the list shows the new order without waiting
            // for the service.
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            playlist = audioService.getPlaylist();
        }
        else
        {
            playlist = null;
        }

        if (playlist != null)
        {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when the screen has no playlist or
                // hasSameOrder reports that the two orders differ, so a list whose order already
                // matches the screen's new order is not shuffled again.
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist))
                {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously; loadShuffleMode later turns the stored name back
                // into the enum with valueOf.
                editor.putString(
                    PLAYLIST_MODE_KEY, newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use different drawables, both ending in the primary tint; OFF and
     * any other mode use the plain repeat drawable in the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            Drawable icon;
            Resources res;

            switch (repeatMode)
            {
                case ALL_TRACKS:
                    icon = getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(
                        this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                {
                    res = getResources();
                    icon = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(icon);

                    repeatIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;

                }
                case OFF:
                {
                    icon = getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;

                }
                default:
                {
                    icon = getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode rather than a direct field write, then the
     * screen's playlist field is set too, and the mode is stored by name under REPEAT_MODE_KEY for
     * getRepeatMode.
     */
    private void setRepeatMode(
        final Playlist.RepeatMode newMode,
        String toastText)
    {
        AudioService audioService = this.audioService;

        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }

        Playlist playlist = this.playlist;
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Null or empty text shows nothing. The shared toast is created once with empty text and then
     * retargeted, so the newest message replaces the previous one.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sound assignment waiting on a permission step: a menu group value from 1 to 3 and the track
     * index, both -1 when nothing is pending. They carry the request across the confirmation
     * dialog, the settings screen and the runtime permission prompt.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The same click listener is registered for both buttons and tells them apart by the which
     * argument; the cancel listener covers back-press or an outside tap, which press no button.
     */
    private void showConfirmDialog(
        String message,
        final DialogInterface.OnClickListener okListener,
        final DialogInterface.OnCancelListener cancelListener
    )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings page. OK
     * leads to onActivityResult with REQUEST_WRITE_SETTINGS; Cancel, any other button and
     * dismissal clear the pending request.
     */
    private void requestWriteSettingsPermission(final int soundType, int trackIndex)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    switch (i)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            // The package URI selects this application's entry on the
                            // write-settings screen.
                            intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));

                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        default:
                        {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Second gate before a sound is set, for the storage permission. Without it, either a
     * rationale dialog leads to the request or the request goes out at once, with soundType as
     * request code so onRequestPermissionsResult can map the grant back; the pending fields stay
     * set until that answer. With it, the group value is mapped to a RingtoneManager type and the
     * pending request is cleared.
     */
    private void setSoundWithPermission(int soundType, int trackIndex)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        int permissionStatus = ContextCompat.checkSelfPermission(this,
            "android.permission.WRITE_EXTERNAL_STORAGE");

        if (permissionStatus != PackageManager.PERMISSION_GRANTED)
        {
            boolean mustShowRationale = ActivityCompat.
                shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE");

            if (mustShowRationale)
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            switch (i)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Uses the stored pendingSoundType, which here still holds the
                                    // soundType given to the outer call.
                                    ActivityCompat.requestPermissions(Audio603963.this,
                                        new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingSoundType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                                default:
                                {
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                    });

                return;
            }

            ActivityCompat.requestPermissions(this,
                new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, soundType);
            return;
        }

        // A soundType outside the three sound groups does nothing here except clear the pending
        // request.
        switch (soundType)
        {
            case CONTEXT_MENU_GROUP_RINGTONE:
            {
                setSoundForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
            {
                setSoundForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
            {
                setSoundForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only and every other state are treated as unavailable.
     */
    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks run in this order, each ending with a long toast: external storage mounted, a
     * playlist present, a valid non-null item, not a live stream, and for ringtones a phone radio.
     * Only then is SetRingtoneService started with the item, the playlist's folder and the
     * ringtone type; its outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setSoundForItem(int trackIndex, int ringtoneType)
    {
        boolean mounted = isStorageMounted();

        if (!mounted)
        {
            // The label names the sound type in the message; getSoundTypeLabel throws for any type
            // other than ringtone, notification or alarm, which are the only ones passed here.
            String typeString = getSoundTypeLabel(ringtoneType);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString),
                Toast.LENGTH_LONG).show();

            return;
        }

        Playlist playlist = this.playlist;
        if (playlist != null)
        {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex))
            {
                audioItem = playlist.getItem(trackIndex);
            }
            final AudioItem selectedItem = audioItem;

            if (selectedItem == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();

                return;
            }

            if (selectedItem.type.isLiveStream())
            {
                String typeString = getSoundTypeLabel(ringtoneType);

                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString),
                    Toast.LENGTH_LONG).show();

                return;
            }

            // can't set as ringtone without phone service
            if (!hasPhoneService()
                && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();

                return;
            }

            // The item travels as an extra together with the playlist folder and the sound type;
            // the service is started rather than bound, so no connection is kept for it.
            Intent setRingtone = new Intent(this, SetRingtoneService.class);

            setRingtone.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", selectedItem);
            setRingtone.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtone.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(setRingtone);
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its localized label; for example TYPE_ALARM gives the
     * alarm_sound string. Any other type throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType)
    {
        int typeResId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                typeResId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(typeResId);
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with live playback, then redraws the list if any record changed. It reads the playlist,
     * both services and the cache settings through the activity reference, and the Boolean it
     * returns tells onPostExecute whether a redraw is needed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the task reads; doInBackground and onPostExecute
         * both dereference it.
         */
        Audio603963 activity;

        /**
         * Two passes over the playlist, chosen by whether the audio service is bound: with it,
         * file checks, queued downloads and playback states are all updated; without it, only the
         * downloaded flags and DOWNLOADED states are made to agree with the files. Each iteration
         * checks isCancelled first, so a cancel from onStop ends the loop at the next track.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            Audio603963 activity = this.activity;
            Playlist playlist = activity.playlist;

            // With no playlist or no cache service there is nothing to reconcile and the task
            // reports no change.
            if (playlist != null && activity.cacheService != null)
            {
                // Settings are read once per run, so a change made mid-run applies from the next
                // run.
                final boolean cachingAllowed = CacheSettings.isCacheEnabled();
                final boolean queuingAllowed = CacheSettings.isAutoDownloadEnabled();
                AudioService audioService = activity.audioService;

                if (audioService != null)
                {
                    // When the service plays another playlist, the empty placeholder item stands
                    // in for the current track, so isSameAs fails for the items and no playback
                    // state is written.
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack =
                        (playingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());

                    final int numTracks = activity.playlist.size();

                    for (int index = 0; index < numTracks; index++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        boolean isCurrentTrack;

                        if (item == null)
                        {
                            continue;
                        }

                        String fromUri = item.uri;

                        isCurrentTrack = item.isSameAs(currentTrack);

                        // Tracks with no cache record skip the file checks and go straight to the
                        // current-track check below.
                        if (activity.cacheService.isTracked(fromUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                            // A record flagged downloaded is cleared when caching is off or its
                            // file is gone, so the row stops offering a cached copy that cannot be
                            // used.
                            if (cacheItem.downloaded)
                            {
                                boolean invalidItem = !cachingAllowed || (!activity.isCachedFile(cacheItem.fileName));

                                if (invalidItem)
                                {
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A record in state DOWNLOADED without the flag is repaired either
                                // way: the flag is set when caching is on and the file exists,
                                // otherwise the state goes back to NONE. Both count as a change.
                                boolean invalidItem = !cachingAllowed || (!activity.isCachedFile(cacheItem.fileName));

                                if (invalidItem)
                                {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    activity.cacheService.setDownloaded(fromUri, true);
                                }
                                changed = true;
                            }

                            // The state is the one read at the top of this iteration.
                            CacheItem.CacheState itemState = cacheItem.state;

                            // Queued downloads are started only when auto-download is on and the
                            // item can be cached and is not a live stream; otherwise they stay
                            // queued.
                            if (queuingAllowed
                                && (itemState == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            }
                            else if (itemState == CacheItem.CacheState.PLAYING
                                || itemState == CacheItem.CacheState.STREAMING)
                            {
                                // A record still marked playing or streaming for a track that is
                                // not the current one of this playlist is set to STOPPED, and the
                                // track skips the playback update below.
                                boolean invalidItem =
                                    (!playingCurrentPlaylist || (!isCurrentTrack));

                                if (invalidItem)
                                {
                                    activity.cacheService.setStatus(
                                        fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;

                                    continue;
                                }
                            }
                        }

                        // Only the current track of the playlist the service is playing goes on to
                        // get a playback state.
                        if (!(playingCurrentPlaylist && isCurrentTrack))
                        {
                            continue;
                        }

                        CacheItem.CacheState stateValue;
                        boolean isPlaying = activity.audioService.isPlaying();

                        // Playing maps to STREAMING or PLAYING by whether the service is
                        // streaming, paused maps to PAUSED, and any other service state leaves the
                        // record as it is. Example: the service paused on track 2 of this playlist
                        // sets track 2's record to PAUSED.
                        if (isPlaying)
                        {
                            stateValue = activity.audioService.isStreaming()
                                ? CacheItem.CacheState.STREAMING
                                : CacheItem.CacheState.PLAYING;
                        }
                        else if (activity.audioService.isPaused())
                        {
                            stateValue = CacheItem.CacheState.PAUSED;
                        }
                        else
                        {
                            continue;
                        }

                        activity.cacheService.setStatus(fromUri, stateValue);
                        changed = true;
                    }
                }
                else
                {
                    // Without a bound audio service no playback state is touched.
                    final int numTracks = activity.playlist.size();

                    for (int index = 0; index < numTracks; index++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                        {
                            continue;
                        }

                        String fromUri = item.uri;

                        if (activity.cacheService.isTracked(fromUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                            boolean invalidItem = false;

                            // A consistent downloaded record is skipped; an inconsistent one has
                            // its flag cleared and counts as a change at the end of the branch.
                            if (cacheItem.downloaded)
                            {
                                invalidItem =
                                    (!cachingAllowed || (!activity.isCachedFile(cacheItem.fileName)));

                                if (invalidItem)
                                {
                                    activity.cacheService.setDownloaded(fromUri, false);
                                }
                                else
                                {
                                    continue;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Same repair as in the other pass: flag or state follows whether
                                // caching is on and the file exists, and the record counts as
                                // changed.
                                invalidItem =
                                    !cachingAllowed
                                    || (!activity.isCachedFile(cacheItem.fileName));

                                if (invalidItem)
                                {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    activity.cacheService.setDownloaded(fromUri, true);
                                }
                            }
                            else
                            {
                                // Records in any other state need no file repair.
                                continue;
                            }

                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Redraws the rows only when the run was not cancelled and reported a change, so an
         * unchanged cache costs no redraw.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed != false)
            {
                RecyclerView recyclerView = activity.recyclerView;
                if (recyclerView != null)
                {
                    RecyclerView.Adapter
                        adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Connection for the audio service, bound in onStart and in playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection ()
    {
        // On connection the bar is redrawn and, when the service is paused on this playlist, the
        // time text starts blinking. The playlist handoff follows: a service with no or an empty
        // playlist takes the screen's; a service already holding the same playlist keeps its own
        // instance, which the screen and adapter then adopt so position and order stay shared; a
        // service on another playlist is left alone. Any pending autoplay runs last.
        @Override
        public final void onServiceConnected(
            ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder carrying a reference to the service
            // instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            AudioService audioService = Audio603963.this.audioService;
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                AudioService.PlaybackState playbackState = audioService.getState();

                if (playbackState == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist playlist = audioService.getPlaylist();

                if (playlist == null
                    || playlist.size() == 0)
                {
                    audioService.setPlaylist(Audio603963.this.playlist);
                    audioService.retryCount = 0;
                    // getEventNameFlag returns false, so automatic resume is switched off for the
                    // handed-over playlist.
                    audioService.setAutoResume(getEventNameFlag());
                }
                else if (Audio603963.this.playlist.isSamePlaylist(playlist))
                {
                    Audio603963.this.playlist = playlist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(getEventNameFlag());
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Autoplay waits for the connection because playTrack needs the service; an
                // explicit track wins over the pending start at track 0, and both requests are
                // cleared once used.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow getShuffleMode and getRepeatMode, which prefer the stored
            // preferences over the playlist or service modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Blinks the current-time text while playback is paused: each run flips its visibility using
     * blinkOn. It is started when a paused state is seen and stopped by stopStatusBlink.
     */
    private BlinkTimer blinkTimer =
        new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                TextView textView = Audio603963.this.currentTimeView;
                if (textView != null)
                {
                    if (blinkOn)
                    {
                        textView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        textView.setVisibility(View.INVISIBLE);
                    }

                    blinkOn = !blinkOn;
                }
            }
        });

    private boolean blinkOn = false;

    /**
     * Stops the blinking and makes the time visible again, since the timer may stop during an
     * invisible phase. Nothing happens while the time view has not been looked up yet.
     */
    private void stopStatusBlink()
    {
        BlinkTimer blinkTimer = this.blinkTimer;
        TextView currentTimeView = this.currentTimeView;

        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and time text after a stop, looking the seek bar up again when onStop
     * has dropped it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Connection for the cache service, bound in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // The order is fixed: the shared cache file is selected first, then this screen's own
        // cache file is merged into it.
        @Override
        public final void onServiceConnected(
            ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache(CACHE_FILENAME);
        }

        // Besides the bound flag, the pending track-info callback is dropped.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingCallback = null;
        }
    };

    /**
     * Lazy lookup with caching; a missing view leaves the text unset without error.
     */
    private void setCurrentTimeText(String timeText)
    {
        TextView timeView = this.currentTimeView;
        if (timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
            currentTimeView = timeView;
        }

        if (timeView != null)
        {
            timeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        TextView timeView = totalTimeView;
        if (timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_total);

            totalTimeView = timeView;
        }

        if (timeView != null)
        {
            timeView.setText(timeText);
        }
    }

    /**
     * Starts a track. The playlist cursor moves first, then the item is fetched through the
     * adapter, and nothing more happens without a bound service or an item. The service gets the
     * playlist, a zero retry count and auto-resume off, and the play action is sent with
     * startService so playback runs beyond the binding; the title view is dropped so the next
     * title lookup finds it afresh.
     */
    private void playTrack(int index)
    {
        Playlist playlist = this.playlist;
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(this.playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                Audio603963.this, audioService.getClass());

            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);

            startService(intent);

            titleView = null;

            // While unbound, the play intent itself is used to bind and onServiceConnected will
            // redraw the bar; when bound, the bar is redrawn now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * One step of the position refresh: copies the service position into the seek bar and time
     * text and re-posts itself after one second while playing. A position of -1 is passed to the
     * seek bar, which clamps it to its minimum, and shown as 0:00. Nothing is done once onStop has
     * dropped the seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            AudioService audioService =
                Audio603963.this.audioService;

            if (audioService != null)
            {
                SeekBar seekBar = Audio603963.this.seekBar;
                if (seekBar != null)
                {
                    String curPosText;
                    int curPos = audioService.getCurrentPosition();

                    if (curPos != -1)
                    {
                        seekBar.setProgress(curPos);
                        curPosText = TimeFormatter.format(curPos);
                    }
                    else
                    {
                        seekBar.setProgress(curPos);
                        curPosText = "0:00";
                    }
                    setCurrentTimeText(curPosText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the event name from the lower-cased activity type, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * State of the track-info dialogs, saved in onSaveInstanceState and restored in onCreate: the
     * dialog's scroll offset, whether the info dialog is up, the item being looked up, and the
     * text of each section.
     */
    int trackInfoScrollY;
    /**
     * A live-stream URI equal to this value is not looked up again: isNewHtml returns false for it
     * and an empty info dialog is shown instead.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    AudioItem pendingItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True for any non-null value other than lastBadHtml; for example, with lastBadHtml null every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Whether the track arrays need the manager's expansion; it chooses between loading the
     * playlist file and building the list directly, and decides saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Kept only while the refresh entry is in the menu, so the spinner has an item to attach to.
     */
    private MenuItem refreshItem;
    /**
     * Layout of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * infoTask is the running metadata lookup; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    private TrackInfoLoader pendingCallback;
    TrackInfoTask infoTask;

    /**
     * The argument is resolved through the cache service's getFilePath and counts as cached only
     * if that file exists. A null or empty argument, or an unbound cache service, yields false.
     * The cache sync passes record file names here.
     */
    private boolean isCachedFile(String trackUri) {
        AudioCacheService cacheService = this.cacheService;
        boolean cached = false;

        if (cacheService != null
            && trackUri != null
            && trackUri.length() > 0)
        {
            String filename = cacheService.getFilePath(trackUri);
            File audioFile = new File(filename);

            if (audioFile.exists())
            {
                cached = true;
            }
        }

        return cached;
    }

    /**
     * Built per row. The header is the track title, with a Track info entry when the item exists;
     * the sound and share entries follow their switches, and the ringtone entry also needs a phone
     * radio. Every entry carries the track index as item id for onContextItemSelected. An invalid
     * index builds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(
        ContextMenu menu,
        int trackIndex)
    {
        if (playlist == null
            || !playlist.isValidIndex(trackIndex))
        {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex, 0,
                R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // can't set as ringtone without phone service
        if (ringtoneAllowed && hasPhoneService())
        {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, trackIndex, 0,
                R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackIndex, 0,
                R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, trackIndex, 0,
                R.string.audio_context_menu_alarm_sound);
        }

        if (shareContextAllowed)
        {
            menu.add(CONTEXT_MENU_GROUP_SHARE, trackIndex, 0,
                R.string.audio_context_menu_share);
        }
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * The access decision is delegated to the shared policy with the key "none".
     */
    @Override
    protected final boolean checkAccess()
    {
        return accessPolicy.isAllowed(this, "none");
    }

    /**
     * Local, in-process broadcasts; obtained in onCreate, used to register receivers in onStart
     * and remove them in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Constant false, passed to setAutoResume when the playlist is handed over on connection.
     */
    private static boolean getEventNameFlag()
    {
        return false;
    }

    /**
     * Asks the manager to rebuild the playlist from the track arrays. An empty playlist carrying
     * the name, current modes and owner class is parked in the manager's static slot, the resource
     * ids go in the intent, and SAVE_AFTER_EXPANDING makes the manager write the result to
     * PLAYLIST_FILENAME. The filled playlist comes back through PLAYLIST_EXPANDED, or an ERROR
     * arrives, and the refresh spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev528355.app507036.Audio603963.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Audio603963_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        expander.name = "Audio603963/playlist_68";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Playlist playlist = expander.build();

        Audio603963_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio603963_track_files);

        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio603963_track_titles);

        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio603963_track_descriptions);

        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio603963_track_types);

        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshProgress();
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE request goes
     * out; PLAYLIST_SAVED is the answer.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev528355.app507036.Audio603963.PlaylistManager.action.SAVE",
            null, Audio603963.this,
            Audio603963_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio603963_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMillis is passed through unchanged: onCreate passes 0 when a track-info dialog is
     * being restored and one day otherwise, onRestart one day. The manager answers with
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.mivorio.dev528355.app507036.Audio603963.PlaylistManager.action.LOAD",
            null, Audio603963.this,
            Audio603963_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);

        startService(intent);
    }

    /**
     * Puts the current playlist on screen, creating the adapter on first use with the activity as
     * context and as both listener interfaces, or giving the existing adapter the new list, then
     * restores the saved scroll position. Any autoplay request is then consumed, but a track
     * starts only when the service is stopped or paused on another playlist, so music already
     * playing is not interrupted.
     */
    private void refreshTrackList()
    {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    Audio603963.this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio603963));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null)
        {
            return;
        }

        // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 starts; if
        // the service is playing anything, nothing starts, yet the request is still cleared.
        if (autoPlayTrack >= 0)
        {
            boolean samePlaylist = playlist.isSamePlaylist(
                audioService.getPlaylist());

            if (audioService.isStopped()
                || (audioService.isPaused() && !samePlaylist))
            {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
            boolean samePlaylist = playlist.isSamePlaylist(
                audioService.getPlaylist());

            if (audioService.isStopped()
                || (audioService.isPaused() && !samePlaylist))
            {
                playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Fixed preference file and keys for the two modes, so every instance of the screen reads and
     * writes the same values.
     */
    private static final String PLAYER_PREFERENCES_NAME = "com.mivorio.dev528355.app507036.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private SharedPreferences getPlayerPreferences()
    {
        SharedPreferences prefs =
            getSharedPreferences(PLAYER_PREFERENCES_NAME,
                MODE_PRIVATE);

        return prefs;
    }

    /**
     * Resolution order: stored preference, then the screen's playlist, the service, and finally
     * OFF. loadRepeatMode supplies OFF as the stored default, so the later fallbacks apply only
     * when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored preference, screen playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the stored name, defaulting to OFF when nothing is stored, and converts it with
     * valueOf, which throws for a name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null)
        {
            String repeatModeString = prefs.getString(
                REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());

            repeatMode =
                Playlist.RepeatMode.valueOf(repeatModeString);
        }

        return repeatMode;
    }

    /**
     * Same as loadRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null)
        {
            String shuffleModeString = prefs.getString(
                PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode =
                Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        return shuffleMode;
    }

    /**
     * The position lives in the activity's own preferences from getPreferences, separate from the
     * player preference file; with nothing stored the list goes to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int restoreListIndex = prefs.getInt("listIndex", 0);

            LinearLayoutManager manager = layoutManager;

            if (manager != null)
            {
                layoutManager.scrollToPosition(restoreListIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index
     * when a playlist exists. Example: when no row is fully visible, as with an empty list,
     * findFirstCompletelyVisibleItemPosition gives -1, which is stored as 0.
     */
    private void saveListPosition()
    {
        LinearLayoutManager manager = layoutManager;

        if (manager != null)
        {
            int currentListIndex = manager.findFirstCompletelyVisibleItemPosition();

            if (currentListIndex == -1)
            {
                currentListIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", currentListIndex);

                    Playlist playlist = Audio603963.this.playlist;
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                            playlist.playerState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, the screen has a playlist and isSamePlaylist matches it
     * with the service's; most controls use this to choose between driving the service and acting
     * on the list alone.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isPlayingCurrentPlaylist = false;
        AudioService audioService = this.audioService;
        Playlist playlist = this.playlist;

        if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()))
        {
            isPlayingCurrentPlaylist = true;
        }

        return isPlayingCurrentPlaylist;
    }

    private AudioCacheService cacheService;

    /**
     * Before API 23 there is no runtime write-settings grant, so the answer is true; from API 23
     * on it comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (android.os.Build.VERSION.SDK_INT >=
            android.os.Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A telephony manager reporting PHONE_TYPE_NONE means no phone radio; a missing telephony
     * manager is treated as having one.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhoneService = true;
        String serviceName = Context.TELEPHONY_SERVICE;
        TelephonyManager manager =
            (TelephonyManager) getSystemService(serviceName);

        if (manager != null)
        {
            int phoneType = manager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasPhoneService = false;
            }
        }

        return hasPhoneService;
    }

    /**
     * Receiver whose onReceive does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Listens for the set-ringtone service's success and error broadcasts; both actions are
     * recognized and no further work is done for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the bar. Everything is ignored while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName =
                    intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");

                // The extra holds the name of a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing already shows the pause button and zeroes the position, so the bar
                    // reacts before playback actually begins.
                    case Preparing:
                    {
                        AudioService audioService =
                            Audio603963.this.audioService;

                        if (audioService != null)
                        {
                            setTrackTitle(
                                audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopStatusBlink();

                        SeekBar seekBar = Audio603963.this.seekBar;
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing re-reads the full service state through updatePlaybackUi, which also
                    // restarts the progress refresh.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        stopStatusBlink();

                        break;
                    }
                    // On stop a real title is blanked, but the no_track placeholder is left as it
                    // is.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);

                        stopStatusBlink();

                        if (statusText != null
                            && !statusText.equals(
                                getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                    // Paused keeps the position and starts the time text blinking.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        BlinkTimer blinkTimer = Audio603963.this.blinkTimer;
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Any state change redraws the rows so each can reflect the new state.
                RecyclerView recyclerView = Audio603963.this.recyclerView;
                RecyclerView.Adapter
                    adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seeks are shown only while the seek bar is cached, that is after
                // updatePlaybackUi has run since the last onStop.
                SeekBar seekBar = Audio603963.this.seekBar;
                if (seekBar != null)
                {
                    final int seekPosition =
                        intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(
                        TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track placeholder. Non-empty text is blanked when the
                // service is stopped and a real title is already set; for example, stopped with
                // title "Song A", a new text "Song B" becomes "".
                String nowPlayingText =
                    intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    AudioService audioService = Audio603963.this.audioService;
                    AudioService.PlaybackState state;

                    if (audioService != null)
                    {
                        state = audioService.getState();

                        if (state == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(
                                getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the title; a missing message changes nothing.
                String errorMessage =
                    intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the results of the manager's load, expand, save and error broadcasts to the screen
     * and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app507036.Audio603963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old playlist, before the field is replaced below: the
                // service may take the new list only if it is bound and holds no playlist or the
                // same one. Example: a service playing another list leaves serviceHasPlaylist
                // false, so that list is not replaced.
                boolean serviceHasPlaylist = true;

                final AudioService audioService = Audio603963.this.audioService;
                if (audioService == null)
                {
                    serviceHasPlaylist = false;
                }
                else
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist))
                    {
                        serviceHasPlaylist = false;
                    }
                }

                // Modes are resolved before the field changes and then stamped onto the loaded
                // playlist, so stored preferences override whatever modes the file held.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio603963_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // syncPlaylist carries the service's current track and state over to the new
                    // list before the adapter sees it.
                    syncPlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back right away through the manager.
                    savePlaylist();

                    if (serviceHasPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // need to start the blinker if current track is paused
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused)
                        {
                            BlinkTimer blinkTimer = Audio603963.this.blinkTimer;
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }

                return;
            }
            else if ("com.mivorio.dev528355.app507036.Audio603963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to an expansion from the track arrays.
                expandPlaylist();

                return;
            }
            else if ("com.mivorio.dev528355.app507036.Audio603963.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handoff as PLAYLIST_LOADED, but without saving here, since the expansion
                // request already asked the manager to save, and without the blink check. The
                // spinner stops even if no playlist came back.
                boolean serviceHasPlaylist = true;

                final AudioService audioService = Audio603963.this.audioService;
                if (audioService == null)
                {
                    serviceHasPlaylist = false;
                }
                else
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist))
                    {
                        serviceHasPlaylist = false;
                    }
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio603963_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncPlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceHasPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshProgress();
            }
            else if ("com.mivorio.dev528355.app507036.Audio603963.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev528355.app507036.Audio603963.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is the name of a PlaylistStatus constant; only ERROR_EXPANDING
                // stops the spinner, other errors leave it running.
                String statusString = intent.getStringExtra(
                    "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();

                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Class names come from a string-array resource.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio603963_activity_title);
    }

    /**
     * After the base refresh the in-content ad container is loaded again.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        LinearLayout listadView =
            (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.load(this, listadView);
    }

    /**
     * Return from the write-settings screen. If writing is now allowed, the pending assignment is
     * re-run through setSoundWithPermission, which may still ask for storage access; if not, the
     * pending request is dropped. Every result also goes to the base class.
     */
    @Override
    public void onActivityResult(
        int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            boolean canWriteSettings = canWriteSettings();

            if (canWriteSettings)
            {
                if (pendingSoundType != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            }
            else
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Playback bar taps. Play, pause and stop need a bound service. Previous and next drive the
     * service when it plays this playlist; otherwise they only move the list's cursor and redraw,
     * without starting playback. Shuffle toggles between two modes and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each change shown in a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            AudioService audioService = this.audioService;

            if (audioService != null)
            {
                // Play hands over the playlist and starts at its current index, or 0 without a
                // playlist, with player type 0.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio603963.this, audioService.getClass());

                intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
                    (playlist != null)
                        ? playlist.getCurrentIndex() : 0);

                intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                startService(intent);

                Analytics.logEvent("Audio",
                    "Play", "Audio603963");
            }
        }
        else if (id == R.id.pause)
        {
            AudioService audioService = this.audioService;

            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(),
                    null, Audio603963.this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            AudioService audioService = this.audioService;

            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio603963.this,
                    audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // A true result implies a bound service, so audioService is not null here.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio603963.this,
                    audioService.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView recyclerView = Audio603963.this.recyclerView;

                RecyclerView.Adapter
                    adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                    null, Audio603963.this, audioService.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView recyclerView = Audio603963.this.recyclerView;

                RecyclerView.Adapter
                    adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode = getShuffleMode();

            // Any mode other than SEQUENTIAL counts as on, so the tap turns it off.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                this.setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                this.setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                    this.setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the track index and the group id the action. An id of -1 is not a track entry
     * and goes to the base class, as do unknown groups. Returns whether the selection was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int contextMenuItem = item.getItemId();
        boolean handled = true;
        Intent loadIntent;
        int trackIndex;

        if (contextMenuItem != -1)
        {
            trackIndex = contextMenuItem;
            contextMenuItem = item.getGroupId();

            switch (contextMenuItem)
            {
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                {
                    Playlist playlist = this.playlist;
                    AudioItem track = null;

                    if (playlist != null)
                    {
                        track = playlist.getItem(trackIndex);
                    }

                    if (track != null)
                    {
                        // pendingItem must be set before progress dialog 3 is shown, because
                        // onPrepareDialog for that dialog starts the lookup from it.
                        this.pendingItem = track;

                        showDialog(3);
                    }

                    break;
                }
                case CONTEXT_MENU_GROUP_RINGTONE:
                {
                    // Each sound type checks its switch, then write-settings permission: if
                    // allowed, the storage check follows; if not, the settings screen comes first.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(CONTEXT_MENU_GROUP_RINGTONE, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, trackIndex);
                        }
                    }

                    break;
                }
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackIndex);
                        }
                    }

                    break;
                }
                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, trackIndex);
                        }
                    }

                    break;
                }
                case CONTEXT_MENU_GROUP_SHARE:
                {
                    // Shares plain text built from the track's title and tags, with the URI
                    // appended for remote tracks; a missing item or playlist shows an error toast
                    // and no chooser.
                    if (shareContextAllowed)
                    {
                        Intent intent = null;
                        String nowPlayingText = "";

                        Playlist playlist = this.playlist;

                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(trackIndex);

                            if (track != null)
                            {
                                nowPlayingText = buildNowPlayingText(track);

                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, this.trackIndex));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    break;
                }
                // Downloads a track to the cache and asks for it to be played when done. The
                // service receives a PendingIntent for the play action naming the track, playlist
                // id, manager prefix and title, plus a nested PendingIntent that reloads the
                // playlist file. Items that cannot be cached and live streams are skipped.
                case CONTEXT_MENU_GROUP_DOWNLOAD_TO_CACHE:
                {
                    Playlist playlist = this.playlist;

                    if (playlist == null)
                    {
                        break;
                    }

                    AudioItem track = playlist.getItem(trackIndex);
                    PendingIntent pendingIntent;
                    Intent playIntent;
                    String title = null;
                    int requestCode;

                    if (track == null || !track.isCacheable() || track.type.isLiveStream())
                    {
                        break;
                    }

                    // Each PendingIntent gets a fresh request code from IdGenerator, so intents
                    // for different tracks are kept apart instead of being matched to one another.
                    requestCode = IdGenerator.next();
                    title = track.title;

                    playIntent = new Intent(
                        "com.mivorio.dev528355.app507036.audio.action.PLAY", null, this,
                        AudioService.class);

                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE",  0);

                    if (playlist != null)
                    {
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID",
                            playlist.id);
                    }

                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio603963_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                    }

                    loadIntent = Audio603963_PlaylistManager.createLoadIntent(Audio603963.this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(Audio603963.this, IdGenerator.next(), loadIntent, 0));

                    pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null)
                    {
                        AudioCacheService cacheService = this.cacheService;
                        // Bound: the service is called directly; unbound: it is started with a
                        // DOWNLOAD request carrying the URI and the autoplay PendingIntent.
                        if (cacheService != null)
                        {
                            cacheService.download(track.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                "com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        Analytics.logEvent("Audio",
                            "Play", "Audio603963");
                    }
                    else
                    {
                        Toast.makeText(Audio603963.this,
                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                // Same eligibility as a direct download, but queued without autoplay.
                case CONTEXT_MENU_GROUP_QUEUE_DOWNLOAD:
                {
                    Playlist playlist = this.playlist;

                    if (playlist == null)
                    {
                        break;
                    }

                    AudioItem track = playlist.getItem(trackIndex);
                    Intent intent;
                    if (track == null || !track.isCacheable() || track.type.isLiveStream())
                    {
                        break;
                    }

                    AudioCacheService cacheService = this.cacheService;
                    if (cacheService != null)
                    {
                        String fromUri = track.uri;
                        cacheService.startDownload(fromUri);
                    }
                    else
                    {
                        intent = new Intent(
                            "com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                        startService(intent);
                    }

                    break;
                }
                // Cancels a queued download only while the cache service is bound; otherwise
                // nothing happens.
                case CONTEXT_MENU_GROUP_DROP_QUEUED_DOWNLOAD:
                {
                    Playlist playlist = this.playlist;
                    AudioCacheService cacheService = this.cacheService;
                    AudioItem track = null;

                    if (playlist != null && cacheService != null)
                    {
                        track = playlist.getItem(trackIndex);
                        if (track != null)
                        {
                            String fromUri = track.uri;
                            cacheService.cancelDownload(fromUri);
                        }
                    }

                    break;
                }
                // Both play entries behave like a row tap.
                case CONTEXT_MENU_GROUP_PLAY_STREAM:
                case CONTEXT_MENU_GROUP_PLAY_CACHED:
                    playTrack(trackIndex);

                    Analytics.logEvent("Audio",
                        "Play", "Audio603963");

                    break;
                // Pause and stop apply only when the row is the current track of the playlist the
                // service is playing.
                case CONTEXT_MENU_GROUP_PAUSE:
                {
                    Playlist playlist = this.playlist;
                    AudioService audioService = this.audioService;

                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio603963.this,
                            audioService.getClass());

                        startService(intent);
                    }

                    break;
                }
                case CONTEXT_MENU_GROUP_STOP:
                {
                    Playlist playlist = this.playlist;
                    AudioService audioService = this.audioService;

                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, Audio603963.this,
                            audioService.getClass());

                        startService(intent);
                    }

                    break;
                }
                // Restart from the beginning. For the current track of the playing list the
                // service seeks to 0 and the stored position is reset; for any other track only
                // the stored position is reset, which needs the cache service. Rows redraw only
                // when something changed.
                case CONTEXT_MENU_GROUP_REPLAY:
                {
                    Playlist playlist = this.playlist;
                    AudioService audioService = this.audioService;
                    AudioCacheService cacheService = this.cacheService;

                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setPosition(playlist.getUri(trackIndex), 0);
                            }

                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setPosition(playlist.getUri(trackIndex), 0);

                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView recyclerView = Audio603963.this.recyclerView;
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                // Removes the cache entry directly when bound, or through a DELETE request to the
                // service otherwise.
                case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE:
                {
                    Playlist playlist = this.playlist;
                    AudioCacheService cacheService = this.cacheService;
                    AudioItem track = null;

                    if (playlist != null)
                    {
                        track = playlist.getItem(trackIndex);
                        if (track != null)
                        {
                            if (cacheService != null)
                            {
                                String fromUri = track.uri;
                                cacheService.deleteCacheEntry(fromUri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                    "com.mivorio.dev528355.app507036.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the screen in steps: inflate the playback bar stub, wire its buttons, set up the
     * list, restore saved dialog and status state, read a launch autoplay request, then start
     * getting the playlist. The playlist either comes from the manager by broadcast, received once
     * onStart has registered the receiver, or is built here directly for a non-expandable list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager =
            LocalBroadcastManager.getInstance(
                this);

        setActivityTitle(R.string.Audio603963_activity_title);

        ViewStub stub =
            (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated bar keeps the id its own layout gives it instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();

            // If inflation produced nothing, the stub is hidden.
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        ImageButton button = playButton;
        if (button == null)
        {
            button = (ImageButton) findViewById(R.id.play);
            playButton = button;
        }

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = pauseButton;
        if (button == null)
        {
            button = (ImageButton) findViewById(R.id.pause);
            pauseButton = button;
        }

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        RecyclerView recyclerView =
            (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView = recyclerView;

        recyclerView.setHasFixedSize(true);
        layoutManager =
            new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A visible info dialog or an unfinished lookup forces an immediate playlist load
            // below.
            gettingTrackInfo = showingTrackInfo
                || (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation does not start a track
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack =
                intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle the load or direct build happens here; when it is busy loading
        // or expanding, only the refresh flags are set and the spinner started, and the running
        // job's broadcast delivers the list.
        if (!Audio603963_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio603963_track_types, R.array.Audio603963_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                boolean reloadPlaylist = showingTrackInfo
                    || gettingTrackInfo;

                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; 0 is used when a track-info
                // dialog is being restored.
                long checkAgeMillis = reloadPlaylist ? 0 : 24 * 60 * 60 * 1000;

                loadPlaylist(checkAgeMillis);
            }
            else
            {
                // A non-expandable list is built in place from the four track arrays and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audio603963/playlist_68";
                expander = expander.addTracks(this,
                    R.array.Audio603963_track_files,
                    R.array.Audio603963_track_titles,
                    R.array.Audio603963_track_descriptions,
                    R.array.Audio603963_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();

                refreshTrackList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio603963_track_types, R.array.Audio603963_track_files);

                // On recreation the restored needRefresh is kept; only a fresh start recomputes
                // it.
                needRefresh = playlistExpandable;
            }

            if (Audio603963_PlaylistManager.isExpanding(this))
            {
                updateRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        // Records the display's current rotation in lastRotation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Paints the bar after inflation; -1 makes applyThemeColors read the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info and dialog 3 the indeterminate progress while it is fetched;
     * other ids go to the base class. OK and cancel on dialog 2 both clear showingTrackInfo, so a
     * later recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView =
                    inflater.inflate(
                        R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setCancelable(true);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();

                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog stops the lookup and removes the
                            // dialog, so the next request builds a fresh one; without a running
                            // task the dialog just closes.
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });

                dialog = progressDialog;

                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Pins share to the action bar when enabled and removes it otherwise. The refresh entry is
     * kept only when needRefresh is set; once its item is found, a refresh that started before the
     * menu existed gets its spinner now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshing)
            {
                updateRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any track-info lookup and the blink timer and drops the service reference before the
     * base teardown.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    private int lastRotation = -1;

    /**
     * Handled items return true; the shuffle items and unmatched items return false, so the base
     * class also sees them. The repeat entries act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt by the expansion.
                saveListPosition();
                expandPlaylist();

                Analytics.logEvent("Audio",
                    "Refresh", "Audio603963");

                processed = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                processed = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                processed = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    processed = true;
                }
                else
                {
                    processed = false;
                }

                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    processed = true;
                }
                else
                {
                    processed = false;
                }

                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    processed = true;
                }
                else
                {
                    processed = false;
                }

                break;
            }
            case R.id.stop:
            {
                AudioService audioService = this.audioService;

                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio603963.this,
                        audioService.getClass());

                    startService(intent);
                }

                processed = true;
                break;
            }
            case R.id.share:
            {
                // The text comes from the service when it is prepared: its now-playing text
                // wrapped in listening_to, with a remote track's URI appended. Otherwise the
                // playlist's current item is formatted by buildNowPlayingText, and an empty result
                // falls back to a generic label.
                String nowPlayingText = "";

                AudioService audioService = this.audioService;
                Playlist playlist = this.playlist;

                if (audioService != null && audioService.isPrepared())
                {
                    String serviceText = audioService.getNowPlayingText();

                    if (serviceText != null
                        && serviceText.length() > 0
                        && !serviceText.equals(
                            getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(
                            R.string.listening_to, serviceText);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    if (track != null && track.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += track.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to,
                        TrackLabels.getLabel(this, trackIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                processed = true;
                break;
            }
            default:
            {
                processed = false;
                break;
            }
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position whenever the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retainedInstance = false;
    }

    /**
     * Fills a dialog just before it is shown: dialog 2 copies the stored fields into its sections,
     * dialog 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Nothing is filled unless the info dialog is meant to be up and its view exists.
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }

            TextView textView;
            View line;
            View heading;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (textView != null)
            {
                String text = trackInfoTitle;
                if (text == null || text.length() <= 0)
                {
                    text = getString(R.string.track_has_no_title);
                }

                textView.setText(text);
            }

            // Artist, album, year, stream and description sections follow one pattern: heading,
            // divider line and text are shown with the value, or all three are hidden when the
            // value is null or empty.
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);

            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            String newText = trackInfoArtist;
            if (newText != null && newText.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(newText);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);

            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            newText = trackInfoAlbum;
            if (newText != null && newText.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(newText);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);

            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            newText = trackInfoYear;
            if (newText != null && newText.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(newText);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);

            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            newText = trackInfoShoutcast;
            if (newText != null && newText.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(newText);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);

            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            newText = trackInfoDescription;
            if (newText != null && newText.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(newText);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The scroll is posted so it runs after the text has been laid out; it
                        // restores the offset saved across recreation, which showTrackInfo resets
                        // to 0 for a new dialog.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Chooses the lookup by item kind: live streams by URI, assets through a file
            // descriptor, other items as files. With no pending item an error task is posted
            // instead.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                String uri = item.uri;

                if (item.type.isLiveStream())
                {
                    // A stream URI that isNewHtml rejects is not fetched; empty info is shown at
                    // once.
                    if (isNewHtml(uri))
                    {
                        pendingItem = item;
                        StreamInfoTask.ResultListener callback = new Audio603963TrackResultListener(this, item);

                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;

                        task.execute(new String[]{ uri });
                        return;
                    }

                    TrackInfo2 info = TrackInfo2.empty();
                    showTrackInfo(item, info);
                    return;
                }

                pendingItem = item;
                TrackInfoListener callback = new Audio603963TrackInfoCallback(this, item);

                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;

                    try
                    {
                        String path = uri;
                        // Asset paths are relative to the playlist folder when there is one; for
                        // example folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;

                        if (folder != null && !"".equals(folder))
                        {
                            path = (folder + "/" + uri);
                        }

                        AssetFileDescriptor fileDescriptor = getAssets().openFd(path);

                        task.execute(new AssetFileDescriptor[]{ fileDescriptor });
                        return;
                    }
                    catch (IOException e)
                    {
                        // An asset that cannot be opened clears the lookup and posts
                        // FallbackTrackInfoTask for the item instead.
                        e.printStackTrace();

                        infoTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new FallbackTrackInfoTask(this, item));
                        }

                        return;
                    }
                }

                FileInfoTask task = new FileInfoTask(callback);
                infoTask = task;

                task.execute(new String[]{ uri });
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Audio603963TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * With no info, compared by reference with TrackInfo2.empty(), only the item's own title and
     * description are used. Otherwise the title section is the item title followed by a blank line
     * and the song title when there is one, and the stream section lists online status, current
     * and unique listeners, peak, maximum and bitrate on separate lines.
     */
    private void setTrackInfoFields(AudioItem item, TrackInfo2 trackInfo)
    {
        if (trackInfo == null || trackInfo == TrackInfo2.empty())
        {
            trackInfoTitle = item.title;
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;

            return;
        }

        String comments = trackInfo.getSongTitle();
        String lineSeparator = System.getProperty("line.separator");

        if (comments.length() > 0)
        {
            comments = item.title
                + lineSeparator + lineSeparator + comments;
        }
        else
        {
            comments = item.title;
        }

        trackInfoTitle = comments;
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        // Any non-zero status counts as online.
        trackInfoShoutcast = getString(
            (trackInfo.status != 0)
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
            + lineSeparator + getString(R.string.metadata_current_listeners,
                trackInfo.currentListeners, trackInfo.uniqueListeners)
            + lineSeparator + getString(R.string.metadata_peak_listeners,
                trackInfo.peakListeners)
            + lineSeparator + getString(R.string.metadata_max_listeners,
                trackInfo.maxListeners)
            + lineSeparator + getString(R.string.metadata_bitrate,
                trackInfo.bitrate);

        trackInfoDescription = item.description;
    }

    /**
     * Ends a lookup: clears the task and item at once, then on the handler's thread removes the
     * progress dialog, fills the fields and shows dialog 2 scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, TrackInfo2 trackInfo)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            final TrackInfo2 finalTrackInfo = trackInfo;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    setTrackInfoFields(item, finalTrackInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text. Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)";
     * album "Al" only gives "Song (Al)"; no tags gives "Song". A remote item gets its URI appended
     * after a space, and an item without a title uses its URI alone. The result is always wrapped
     * in the listening_to string, even when empty.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";

        if (audioItem != null)
        {
            String trackTitle = audioItem.title;

            if (trackTitle != null && trackTitle.length() > 0)
            {
                String trackArtist = audioItem.artist;

                boolean validArtist =
                    (trackArtist != null
                    && trackArtist.length() > 0);

                String trackAlbum = audioItem.album;

                boolean validAlbum =
                    (trackAlbum != null
                    && trackAlbum.length() > 0);

                String trackYear = audioItem.year;

                boolean validYear =
                    (trackYear != null
                    && trackYear.length() > 0);

                if (validArtist || validAlbum || validYear)
                {
                    trackTitle += " (";

                    if (validArtist)
                    {
                        trackTitle += trackArtist;

                        if (validAlbum)
                        {
                            trackTitle += ", " + trackAlbum;
                        }

                        if (validYear)
                        {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if (!validAlbum)
                    {
                        if (validYear)
                        {
                            trackTitle += trackYear;
                        }
                    }
                    else
                    {
                        trackTitle += trackAlbum;

                        if (validYear)
                        {
                            trackTitle += ", " + trackYear;
                        }
                    }

                    trackTitle += ")";
                }

                if (audioItem.isRemote())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }

                    trackTitle += audioItem.uri;
                }

                nowPlayingText = trackTitle;
            }
            else
            {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0)
                {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * Hands a new list to the service while keeping playback continuous. It returns early without
     * a service or list, and returns without handing over when the service plays a different
     * playlist; otherwise the service's current track and state are carried over and the service
     * gets the new list with a zero retry count.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        AudioService audioService = this.audioService;

        if (audioService == null || newPlaylist == null)
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            // The static sync runs before any comparison.
            Playlist.sync();

            // The comparison is with the screen's field, which the receivers have already set to
            // the new list before calling here.
            if (!servicePlaylist.matches(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                {
                    return;
                }

                // carry the service's current track over to the new playlist
                int index = servicePlaylist.getCurrentIndex();

                // the service's own index is trusted only if, in the new list, it points at the item
                // the service is playing. otherwise the item is looked up in the new list, first as an
                // item and then by its uri.
                if (index == -1
                    || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);

                        if (index == -1)
                        {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }

                // An index still -1 or out of range leaves the new list's cursor where it was.
                if (newPlaylist.isValidIndex(index))
                {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // The service's playback state is copied so the new list reports the state the service
            // is in.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Checks the radio entries that match the modes resolved from preferences; repeat starts from
     * the off entry for any mode other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                boolean shuffleOn = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;

                menuItem = subMenu.findItem(shuffleOn
                    ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound groups passed to requestPermissions; a grant sets the
     * sound for pendingTrackIndex, a denial does nothing. The pending request is cleared after
     * every result, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_MENU_GROUP_RINGTONE:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background an expandable list is refreshed according to the manager's
     * stored status: EXPANDED triggers a new expansion, SAVED a load with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Audio603963_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                final long maxAgeMillis = 24 * 60 * 60 * 1000;

                loadPlaylist(maxAgeMillis);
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

    /**
     * Marks that this instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog state, the live scroll offset of the info dialog, the refresh flags and
     * the title text for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Binds both services and registers the three local receivers, each guarded so a second
     * onStart without onStop adds no duplicate. The audio bind uses the START action with player
     * type 0. The final redraw shows the idle state until onServiceConnected redraws the bar with
     * the service.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START",
                null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603963.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603963.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603963.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Reverses onStart: saves the playlist if it is expandable and the manager is not already
     * saving or expanding, cancels the cache task, unbinds both services, unregisters the
     * receivers, drops cached views and stops the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio603963_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        CacheSyncTask cacheTask = this.cacheTask;

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding  = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Layout used as the screen's content view.
     */
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called by the track-info callbacks once the lookup has ended: the finished task is dropped
     * so cancelling has nothing left to stop.
     */
    void resetTrackInfo()
    {
        infoTask = null;
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog()
    {
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels()
    {
        removeDialog(2);
    }
}
