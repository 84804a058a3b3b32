/*
 * Runs an Android screen that lists a playlist of audio tracks and lets the user play, pause, seek
 * and step through it, with per-track context actions for ringtone, notification and alarm sounds,
 * sharing, caching and track information. Playback runs in a bound AudioService. onStart binds it
 * and a cache service and registers three local broadcast receivers, and onStop undoes each
 * binding and registration. The service connection and the receivers push playback state back into
 * the seek bar, time texts, title and play/pause buttons. The playlist is either built at once
 * from array resources or, when expandable, loaded or expanded by Audio604109_PlaylistManager,
 * whose broadcasts hand the result back through getCurrentPlaylist. Shuffle and repeat modes live
 * in private preferences and are mirrored into both the activity's playlist and the service's.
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
 * Acts as the click listener for the control-bar buttons and as the adapter's item-click and
 * context-menu listener; refreshPlaylistView passes this instance as the first three
 * PlaylistAdapter arguments, so the adapter can call back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio604109 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    /**
     * Group id for the track-info context entry. The value 6 lies outside both MENU_* ranges (1 to
     * 4 and 11 to 19), which matters because onContextItemSelected picks its action from the group
     * id alone.
     */
    private static final int CONTEXT_TRACK_INFO = 6;

    private static boolean enabled = true;

    private static MivorioActivity.AccessPolicy adHelper = new MivorioActivity.AccessPolicy();

    @Override
    protected final boolean checkAccess() {
        // Access is decided by one static policy object shared by every instance of this screen,
        // queried with the fixed key "none".
        return adHelper.isAllowed(this, "none");
    }

    /**
     * Background tint last handed to applyColors; it is replaced only when a value other than the
     * -1 sentinel arrives.
     */
    private int controlsBackgroundColor;

    private AudioCacheService audioCacheService;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so every start/stop pair registers each receiver exactly
     * once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Taken in onCreate; all three receivers register and unregister through this in-process
     * manager, so they only hear broadcasts sent within the app through the same manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by the cache connection's onServiceConnected and cleared in onStop or on disconnect;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Cancelled with interruption allowed and cleared in onStop, so a reconciliation pass does not
     * keep touching the list after the screen stops.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated anew each time onCreateDialog builds the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when no other message could
     * be built.
     */
    int selectedIndex = -1;
    /**
     * Values the info dialog renders in onPrepareDialog. showTrackInfo fills them,
     * onSaveInstanceState writes them and onCreate reads them back, so a dialog open during
     * recreation comes back with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being looked up. The context menu sets it before the progress
     * dialog is shown; it is saved as a parcelable, and a non-null value at restore makes onCreate
     * load the playlist with a maximum age of 0.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when its result reaches showTrackInfo or resetTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value skips the network lookup and shows empty info.
     * Declared volatile, so a write on any thread is visible to the UI-thread checks in
     * differsFromLastBad.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for the track arrays. When true, onStop saves the list,
     * onRestart reloads or re-expands it and the refresh action stays in the menu.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Sound request waiting on a permission step, as a request code (1 to 3) and a track index; -1
     * in either means none. Both are set together and reset to -1 on every refusal, cancel or
     * completion, and onActivityResult resumes only when both are set.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily and reused, so successive messages replace the text of one toast object
     * instead of creating one toast per message.
     */
    private Toast toast = null;
    /**
     * Tints for active controls (primary) and inactive mode indicators (secondary);
     * applyThemeColors replaces both during onCreate and on every applyColors call.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound becomes true only in onServiceConnected. bindPending is set as soon as
     * bindService is called, so onStart and playTrack do not issue a second bind while one is
     * still in flight. onStop resets both so the next start binds again.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * True while the info dialog should be visible: set by showTrackInfo, cleared by the dialog's
     * OK and cancel handlers. onPrepareDialog fills the view only while it is set, and a restored
     * true value makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Feature switches read by both the context-menu builder and its handler: a false value hides
     * the entry and also ignores its selection.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    private TrackInfoLoader trackInfoDialogHelper;

    /**
     * Lower-casing the fixed word yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reports telephony as present when no TelephonyManager is available, so only a device whose
     * phone type is PHONE_TYPE_NONE counts as lacking it. The result hides the ringtone menu entry
     * and makes setAsSound refuse ringtone requests.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Preference file holding the shuffle and repeat modes, read and written by the mode getters
     * and setters. The list scroll position lives elsewhere, in the activity's default
     * preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604109_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for one item. A title is followed by whichever of album, year and
     * artist are non-empty, in that order and comma-separated inside parentheses. With no title,
     * the uri alone is used.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                result = title;

                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                // Example: title "Song", album empty, year "1999", artist "X" gives "Song (1999,
                // X)"; with album "A" as well it gives "Song (A, 1999, X)"; with all three empty
                // it stays "Song".
                if (haveAlbum || haveYear || haveArtist) {
                    result += " (";
                    if (haveAlbum) {
                        result += album;
                        if (haveYear) {
                            result = result + ", " + year;
                        }
                        if (haveArtist) {
                            result = result + ", " + artist;
                        }
                    }
                    else if (haveYear) {
                        result = result + year;
                        if (haveArtist) {
                            result = result + ", " + artist;
                        }
                    }
                    else if (haveArtist) {
                        result = result + artist;
                    }
                    result += ")";
                }
                // Remote items get their uri appended after a space, but only in the titled
                // branch; the untitled branch already uses the uri as the whole text.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
            else {
                // No title: the text is the uri whether or not the item is remote, and stays empty
                // when the uri is null or empty.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // The result always goes through the listening_to format, even when the built text is
        // empty or the item is null.
        return getString(R.string.listening_to, result);
    }

    @Override
    public final void refreshAds() {
        // The base refresh runs first, then the content ad container is loaded again.
        super.refreshAds();

        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, container);
    }

    /**
     * Final step of a track-info lookup. It drops the finished task and the pending item at once,
     * then shows the info dialog. Live-stream data fills only the title and status fields; the
     * other fields are blanked and the description is copied from the item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            // The dialog work is posted to the handler, which belongs to the thread that built the
            // activity, so a result delivered from another thread still touches dialogs on that
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(PICK_TRACK_INFO_DIALOG);
                    String status = "";
                    // An info object that is, by reference, the TrackInfo2.empty() instance counts
                    // as having no data, like null.
                    if (info != null && info != TrackInfo2.empty()) {
                        String crlf = System.getProperty("line.separator");

                        String trackTitle = item.title;
                        // Example: item title "Station" and song title "Tune" give "Station", two
                        // line separators, then "Tune"; an empty song title leaves just "Station".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = trackTitle + crlf + crlf + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = trackTitle;
                        }

                        // A non-zero status reads as online. Five lines follow: state, current and
                        // unique listeners, peak, maximum and bitrate, joined by the platform line
                        // separator with none after the last.
                        status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf;
                        status += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + crlf;
                        status += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + crlf;
                        status += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + crlf;
                        status += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = status;
                    // Stream data carries no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Ignores null or empty messages.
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
     * Handles the return from the system write-settings screen. If the permission is now granted
     * and a sound request is pending, the request moves on to the storage-permission step; if not,
     * the pending request is dropped. Every result is also passed to the base class.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        switch (reqCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionForSound(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * False for a null path and for a path equal to lastBadHtml; true otherwise. Example:
     * lastBadHtml "a", path "b" gives true; path "a" gives false.
     */
    private boolean differsFromLastBad(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * Publishes the current playlist through setCurrentPlaylist, then starts the SAVE action with
     * the same file name that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604109.PlaylistManager.action.SAVE", null,
                this, Audio604109_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604109_playlist.json");
        Audio604109_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * The age limit travels to the manager service unchanged. onCreate passes 0 when track info is
     * showing or being fetched, and otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
     * onRestart always passes one day.
     */
    private void loadPlaylist(long ifOlderThanMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604109.PlaylistManager.action.LOAD", null,
                this, Audio604109_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604109_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", ifOlderThanMilliseconds);
        this.startService(intent);
    }

    /**
     * Both buttons report to the same listener, so that listener must switch on the button id it
     * receives. Back or outside-touch dismissal reaches only cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * SHUFFLE tints the current image with the primary colour; SEQUENTIAL and any other mode set
     * the shuffle icon and tint it with the muted secondary colour.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, redraws the indicator,
     * stores the mode and optionally shows a toast. Entering SHUFFLE reorders the activity list
     * first.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when it lacks the activity list's order, or
                // when there is no activity list, so a service list already in the shuffled order
                // is not reordered a second time.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously. getShuffleMode reads this key before any other source, so
        // the stored name becomes the effective mode for the menu, the indicator and the next
        // build.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the muted colour. ONE_TRACK shows the
     * repeat-one icon in primary, and ALL_TRACKS shows the plain icon in primary.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat is pushed to the service through setRepeatMode before the activity's
     * list is updated; then the indicator is redrawn, the mode name is stored and the optional
     * toast is shown.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both modes come from the getters, which prefer the stored preference values over the
     * playlist or the service.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The activity's list. It is null until it is built in onCreate or loaded, it is replaced by
     * the manager's list on LOADED and EXPANDED broadcasts, and it is replaced by the service's
     * own object when onServiceConnected finds both describe the same playlist.
     */
    private Playlist playlist;
    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the elapsed-time view. blinkVisible starts false, so the first tick
            // hides the text and the second shows it again; stopBlinking forces it visible
            // whatever the phase.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Only the fully mounted state counts; a read-only mount reports a different state and gives
     * false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Below API 23 there is no separate write-settings grant, so it is treated as held.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only when playback is reported and
     * the service is on this screen's playlist, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts a track through the service. The index is stored in the activity's list, the item is
     * looked up through the adapter, and nothing is sent unless both the item and the service
     * exist. The play intent is also started, so playback does not depend on the binding alone.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // TRACK_INDEX tells the service which entry of the playlist just handed over to play.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view makes updatePlaybackUi take its title-refresh branch and
            // re-fetch the view, so the new track's now-playing text replaces the old title.
            trackTitleView = null;

            // Not yet bound: the same intent is used to bind, and onServiceConnected refreshes the
            // UI; otherwise the refresh runs at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The time and title setters look up their view lazily and cache it; onStop and playTrack
     * clear the cached title view so it is looked up again.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Also records the text in statusText, which is saved with the instance state and compared
     * against no_track to decide when to refresh or blank the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Most UI updates and every receiver action are gated on this: a bound service whose playlist
     * is the same playlist as the activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Final step of a sound request, after permissions. It checks, in order, mounted storage, a
     * playlist, a valid item, a non-live-stream item and, for ringtones only, telephony, and shows
     * a specific toast when one fails. On success, SetRingtoneService gets the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed without telephony; only a
                        // ringtone needs it.
                        if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request first, so the eventual result can resume it. OK opens the system screen
     * for this package and reports back through onActivityResult with REQUEST_WRITE_SETTINGS;
     * Cancel, any other button or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Request codes double as the sound type stored in pendingRingtoneType;
     * onRequestPermissionsResult and the granted branch below map 1, 2 and 3 to ringtone,
     * notification and alarm.
     */
    private static final int REQUEST_RINGTONE_STORAGE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_STORAGE_PERMISSION = 2;
    private static final int REQUEST_ALARM_STORAGE_PERMISSION = 3;
    /**
     * Kept apart from the 1 to 3 permission codes, so onActivityResult can recognise the
     * write-settings return.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Second permission step for a sound request. With storage write access already granted, the
     * sound is set at once and the pending request is cleared. Without it, the system prompt is
     * shown, preceded by an explanation dialog when the platform asks for one.
     */
    private void requestStoragePermissionForSound(final int requestCode, final int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog's OK button makes the real request, using the stored type as
            // the request code; Cancel or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio604109.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Unknown codes fall through without action; the pending fields are still cleared.
            switch (requestCode) {
                case REQUEST_RINGTONE_STORAGE_PERMISSION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_STORAGE_PERMISSION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_STORAGE_PERMISSION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The permission result carries only the request code, so the track comes from
     * pendingTrackIndex stored before the prompt. An empty or denied result sets nothing. The
     * pending pair is cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_STORAGE_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_STORAGE_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_STORAGE_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Rebuilds all playback controls from the service state. The seek bar is looked up again each
     * time because onStop drops it. Controls are enabled only while the service is on this
     * playlist; otherwise everything resets to the no-track state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Before the player is prepared there is no duration, so only the progress is
                // reset and the maximum is left as it is.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is pulled from the service only when the view was dropped, no
                    // title was ever set, or it still shows the no_track text, so a longer text
                    // set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no known position or duration; the control then
                    // shows 0 and 0:00.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress loop only during playback; progressUpdater
                    // keeps itself going from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each refresh. Only user drags seek, and only while
                // the service is on this playlist; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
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
            }
            else {
                // Not this playlist or no service: the controls reset, blinking stops and the list
                // is redrawn so no row is left highlighted as playing.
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
     * Self-rescheduling tick: it updates the bar and elapsed time, then posts itself again after
     * 1000 ms only while the service is playing. The loop ends once playback stops or once onStop
     * has dropped the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the screen. It inflates the control bar and wires its buttons, sets up the list,
     * restores saved dialog and progress state, reads an auto-play request, and then either waits
     * for a running manager job, asks the manager to load an expandable list, or builds the list
     * directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604109_activity_title);

        // NO_ID keeps the id the layout gives its own root, which applyColors later looks up as
        // R.id.music_controls; if inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // this is a performance improvement optimization, but it requires that all items in the playlist are going to be
        // the same size
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track-info lookup was interrupted by recreation, so the playlist is reloaded
        // with a maximum age of 0.
        boolean force = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item makes force true; a missing one leaves it unchanged.
            force = pendingInfoItem != null ? true : force;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play index is read only on a fresh start; after recreation it stays -1, so the
        // same track is not started twice.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // A load or expansion already running is not started again. A fresh start still works out
        // expandability so the refresh action appears, and the menu spinner starts only while an
        // expansion is in progress.
        if (Audio604109_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio604109_track_types, R.array.Audio604109_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio604109_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604109_track_types, R.array.Audio604109_track_files);
            if (playlistExpandable) {
                // Expandable playlist with refresh action
                needRefreshAction = true;

                // 0 when track info is showing or being fetched, otherwise 24 * 60 * 60 * 1000 =
                // 86,400,000 ms; the list then arrives through a PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(showingTrackInfo || force ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // Playlist built from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The name and owner class identify the list; the modes come from getShuffleMode
                // and getRepeatMode, so stored preferences win.
                expander.name = "Audio604109/playlist_126";
                expander = expander.addTracks(this, R.array.Audio604109_track_files,
                        R.array.Audio604109_track_titles,
                        R.array.Audio604109_track_descriptions,
                        R.array.Audio604109_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();

                // A directly built list is shown at once; there is no manager round trip and no
                // refresh action.
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, container);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected final void applyColors(int backgroundColor, int primaryColor) {
        // -1 means no background was supplied, and the control bar keeps its current colour; the
        // primary colour is passed on as is, so -1 there also falls back to the theme.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    private void applyThemeColors(int primaryColor) {
        // A supplied primary colour is used directly. Otherwise the toolbar theme colour is turned
        // into a contrasting colour, and if the theme attribute cannot be resolved the previous
        // primary is kept.
        if (primaryColor != -1) {
            this.primaryColor = primaryColor;
        }
        else {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.primaryColor = ThemeUtils.themeColor(this, resId);
                this.primaryColor = ThemeUtils.contrastColor(this.primaryColor);
            }
        }

        // Secondary starts equal to primary and is replaced by a muted blend of the toolbar colour
        // and the primary whenever the theme attribute resolves.
        this.secondaryColor = this.primaryColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.secondaryColor = ThemeUtils.themeColor(this, resId);
            this.secondaryColor = ThemeUtils.getMutedColor(this.secondaryColor, this.primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators get the muted tint here; updateModeIndicators later switches the active ones
        // to primary.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView fullTime = (TextView)findViewById(R.id.time_total);
        if (fullTime != null) {
            fullTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Binds the audio and cache services and registers the broadcast receivers, then draws the
     * controls. Until the service connects, updatePlaybackUi shows the no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0, unless a binding exists or is already in
        // flight.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            // The default category is added to each filter as well as its actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio604109.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604109.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604109.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return. A stored EXPANDED status starts a new
        // expansion and skips the load; SAVED reloads with a one-day age limit; any other status
        // does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio604109_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio604109_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindPending is cleared along with the binding, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next refresh looks them up again, which also ends the
        // progress loop at its next tick.
        trackTitleView = null;
        seekBar = null;

        stopProgress();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the blink timer stopped before the base teardown. The
        // service reference is cleared, so late callbacks see no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        pendingInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Managed dialogs for this screen. The info dialog is inflated anew each time it is created;
     * updateTrackLabels removes it so the next showDialog rebuilds it. The progress dialog's
     * cancel stops a running lookup, and only when one is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later recreation does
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
            case PICK_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling just closes the dialog and leaves
                        // pendingInfoItem and the dialog registration as they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(PICK_TRACK_INFO_DIALOG);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog. For the info dialog it fills the view from the stored fields.
        // For the progress dialog it starts the lookup that suits the pending item.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, status and description follow one rule: a non-empty value
                // shows its heading, divider and text; an empty one hides all three.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only the description branch restores trackInfoScrollY, so the offset
                        // saved before recreation applies only when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        else if (id == PICK_TRACK_INFO_DIALOG) {
            // Picks the lookup by item kind. A live stream uses StreamInfoTask, an asset uses
            // AssetInfoTask on an opened descriptor, and anything else uses FileInfoTask on the
            // uri. With no pending item, an error runnable is posted instead.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml, or whose uri is null, skips the
                    // network task and goes straight to showTrackInfo with empty info.
                    if (differsFromLastBad(item.uri)) {
                        pendingInfoItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio604109TrackInfoLoadListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                // Local and asset items share one listener, which receives the item so the result
                // can be matched to it.
                pendingInfoItem = item;
                TrackInfoListener metadataListener = new TrackInfoDialogListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio604109ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask urlTask = new FileInfoTask(metadataListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Audio604109TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * The share item is promoted to an always-visible action with its icon when enabled, and
     * removed otherwise. The refresh item is kept only when needRefreshAction is set; its
     * reference lets startProgress animate it, and a start request made before the menu existed is
     * carried out now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * startProgressWhenReady remembers a spinner request made while refreshItem was still null; it
     * is saved with the instance state and honoured by onCreateOptionsMenu.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Expands the refresh action at once when the menu exists; otherwise the flag stays set until
     * onCreateOptionsMenu calls this again.
     */
    private void startProgress() {
        startProgressWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Clears a deferred request as well as collapsing a visible spinner.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu sub = mode.getSubMenu();
            if (sub != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                mode = sub.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu sub = mode.getSubMenu();
            if (sub != null) {
                switch (getRepeatMode()) {
                    case OFF:
                        mode = sub.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        mode = sub.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        mode = sub.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        mode = sub.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The list position is stored before the manager rebuilds the list, so
            // refreshPlaylistView can scroll back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio604109_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604109");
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
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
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
            // Share text, in order of preference: the service's now-playing text when the player
            // is prepared (plus the uri for a remote current item), then the activity list's
            // current item, then a label for selectedIndex.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the player is not prepared or no service is bound, and the
                    // list has a current index.
                    message = buildListeningText(playlist.getCurrentItem());
                }
                // The label fallback covers a prepared player whose text is empty or no_track and
                // whose item is not remote.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(i);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Context entries carry the track index as their item id and the action as their group id. An
     * item id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case MENU_RINGTONE:
                if (showRingtoneOption) {
                    // From API 23 the write-settings grant is asked for first; onActivityResult
                    // then moves on to the storage step.
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(REQUEST_RINGTONE_STORAGE_PERMISSION, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_STORAGE_PERMISSION, itemId);
                    }
                }
                break;
            case MENU_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(REQUEST_NOTIFICATION_STORAGE_PERMISSION, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_STORAGE_PERMISSION, itemId);
                    }
                }
                break;
            case MENU_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(REQUEST_ALARM_STORAGE_PERMISSION, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_ALARM_STORAGE_PERMISSION, itemId);
                    }
                }
                break;
            // Shares the chosen row rather than the current track; a missing list or item gives an
            // error toast and no share.
            case MENU_SHARE:
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            String message = buildListeningText(item2);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // The progress dialog's onPrepareDialog reads pendingInfoItem and starts the lookup.
            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        pendingInfoItem = item2;
                        showDialog(PICK_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Only cacheable items that are not live streams are downloaded: directly through the
            // bound cache service, or else by starting it with a DOWNLOAD intent and AUTOPLAY
            // false.
            case MENU_CACHE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(trackItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            // Removing the cache entry needs a bound cache service; without one the selection does
            // nothing.
            case MENU_UNCACHE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        audioCacheService.deleteCacheEntry(trackItem.uri);
                    }
                }
                break;
            // Unlike uncache, delete falls back to starting the cache service with a DELETE intent
            // when it is not bound.
            case MENU_DELETE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheEntry(trackItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", trackItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            // Downloads the track and hands the cache service a PendingIntent that plays it
            // afterwards. The play intent names the track index, player type 0, the playlist id,
            // the manager's action prefix, the title, and a second PendingIntent that reloads the
            // saved playlist file.
            case MENU_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Separate IdGenerator request codes keep the play and load PendingIntents
                        // from replacing each other.
                        int pendingId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = trackItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604109_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio604109_PlaylistManager.createLoadIntent(this, "Audio604109_playlist.json");
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingId, playIntent, 0);
                        // A null PendingIntent means playback cannot be scheduled, and a toast
                        // reports that the service cannot start.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio604109_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604109");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Both play entries start the chosen row directly.
            case MENU_PLAY:
            case MENU_PLAY_TOP:
                playTrack(itemId);
                getEventName();
                getString(R.string.Audio604109_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604109");
                break;
            // Pause and stop act only when the chosen row is the service's current track in this
            // same playlist.
            case MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the playing track, restart seeks to 0 and resets its cached position. For any
            // other row only the cached position is reset, which needs the cache service. The list
            // is redrawn only when something changed.
            case MENU_RESTART:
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
                    }
                    else if (audioCacheService != null) {
                        // Cached positions are keyed by the track's uri.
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
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Asks the manager service to rebuild the list from the track resource arrays and save it
     * afterwards, and starts the spinner. The PLAYLIST_EXPANDED or ERROR broadcast later stops it.
     */
    private void expandPlaylist() {
        Intent iniIntent = new Intent("com.mivorio.dev528355.app507036.Audio604109.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio604109_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio604109/playlist_126";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // The published list carries the name, source, modes and owner class, built without
        // addTracks; the tracks come from the resource ids added below.
        Audio604109_PlaylistManager.setCurrentPlaylist(expander.build());
        iniIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604109_track_files);
        iniIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604109_track_titles);
        iniIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604109_track_descriptions);
        iniIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604109_track_types);
        iniIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604109_playlist.json");
        iniIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(iniIntent);

        startProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * View references cached by the lazy setters; statusText holds the last title set through
     * setTrackTitle and survives recreation.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private String statusText;

    /**
     * Writes the keys onCreate reads back. The pending item is stored only when non-null; the info
     * dialog's scroll offset is read live from its ScrollView while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Does nothing until the elapsed-time view has been looked up; otherwise it stops the timer
     * and leaves the text visible, whatever the blink phase.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Routes the control-bar buttons. Play, pause and stop go to the service. Prev and next go to
     * the service only while it is on this playlist, and otherwise move the local list's cursor.
     * The indicators cycle the modes with a toast.
     */
    @Override
    public void onClick(View inView) {
        if (inView != null) {
            int id = inView.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // With no playlist, index 0 is requested.
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio604109_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604109");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // With the service elsewhere, only the local cursor moves, and the list is
                    // redrawn to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; a mode other than SEQUENTIAL counts as
                // on.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the service binding. When it connects, the UI is redrawn, blinking resumes if this
     * list is paused, the service and the activity settle on one shared playlist object, and any
     * pending auto-play request is carried out.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one takes the activity's list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // When both describe the same playlist, the activity adopts the service's
                    // object, so indices and state stay shared and the adapter shows the service's
                    // list.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit auto-play index takes precedence and is consumed once; a pending
                // auto-play without an index starts track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private boolean blinkVisible = false;

    /**
     * Created with the thread that builds the activity, so runnables posted to it run on that
     * thread.
     */
    private final Handler handler = new Handler();

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // The shared cache file is selected before this screen's own cache file is merged into
            // it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio604109_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            trackInfoDialogHelper = null;
        }
    };

    /**
     * Builds a row's context menu. Entries use the row index as their item id, so
     * onContextItemSelected knows the track. Invalid indices get no menu, and the info entry
     * appears only when the item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem playlistItem = playlist.getItem(index);

            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(CONTEXT_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Context-menu group ids, matched one to one in onContextItemSelected; they must stay distinct
     * from each other and from CONTEXT_TRACK_INFO.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_CACHE_AND_PLAY = 11;
    private static final int MENU_CACHE = 12;
    private static final int MENU_UNCACHE = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_TOP = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE = 19;
    /**
     * Preference keys in getPrefs' file; the values are enum constant names.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Dialog ids handled here; any other id goes to the base class.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PICK_TRACK_INFO_DIALOG = 3;
    /**
     * Set on connection and cleared only in onDestroy, so code that reads it also checks
     * isPlayingThisPlaylist or serviceBound where that matters.
     */
    private AudioService audioService;

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * path for it.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records for every track with the files on disk and, when the
     * service is bound, with current playback, returning whether any record changed. It runs on a
     * background thread, reads the activity's fields directly and stops early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads it straight away.
         */
        Audio604109 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;
            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheVerification = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Outside this playlist the comparison item is AudioItem.empty(), so no row
                    // counts as the current one.
                    boolean audioPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem = audioPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean equals = item.isSameAs(audioItem);

                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // A record marked downloaded keeps that mark only when
                                // verification is on and its file exists; otherwise the mark is
                                // removed. Example: verification on, file missing, so the mark
                                // goes and dirty becomes true.
                                if (cacheItem.downloaded) {
                                    if (!(cacheVerification && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Record not marked downloaded but in state DOWNLOADED: an
                                    // existing file sets the mark, and a missing file resets the
                                    // state to NONE; either way the record counts as changed.
                                    if (cacheVerification && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(path, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued cacheable non-stream tracks start
                                // downloading. Without dirty set, no redraw follows from this.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!audioPlaying || !equals)) {
                                    // A record still shown as playing or streaming is set to
                                    // STOPPED unless it is this playlist's current item.
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // alone.
                            if (audioPlaying && equals) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No bound audio service: only the file-versus-mark check runs, with the same
                    // rules as above; auto-download and playback states are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.downloaded) {
                                    if (cacheVerification && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(path, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheVerification && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(path, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }

            return dirty;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only for a finished, uncancelled pass that changed something.
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Every broadcast is ignored unless the service is on this screen's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for null or
                // unknown names.
                switch (AudioService.PlaybackState.valueOf(status)) {
                    // Preparing shows the now-playing text, shows the pause button ahead of the
                    // real start, stops blinking and resets the position.
                    case Preparing: {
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
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) (findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts blinking the elapsed time; the
                    // Playing branch stops it again.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The list is redrawn after every state change, so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Example: player stopped, statusText "Song", new text "Song", so the title
                    // becomes blank; with statusText equal to no_track the new text is shown
                    // instead.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String error = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Looked up again by updatePlaybackUi and the Stopped branch, and dropped in onStop, which
     * ends the progress loop.
     */
    private SeekBar seekBar;

    private int displayRotation = -1;
    /**
     * -1 means no request. It is set from the launch intent and consumed by onServiceConnected or
     * refreshPlaylistView, whichever runs with both a list and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Uses the activity's default preferences, not getPrefs' file; a missing value scrolls to row
     * 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 (no row fully visible) is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);

                    // The player state name and current index are stored with the position.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Shows the current list, creating the adapter once and later only swapping its playlist, then
     * restores the scroll position. With a service bound it also runs a pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio604109));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistEqual = playlist.isSamePlaylist(servicePlaylist);
                // Auto-play starts only when the service is stopped, or paused on a different
                // list. Example: paused on this same list, so nothing starts and the request is
                // still dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistEqual)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistEqual = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistEqual)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            // Reached only after one of the two requests was handled; with neither set, the method
            // returned above.
            autoPlayPending = false;
        }
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadSavedShuffleMode();
        // The fallbacks apply only when getSharedPreferences returns null; otherwise
        // loadSavedShuffleMode yields the stored mode or SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: the stored preference (default OFF) first, then the playlist,
     * then the service.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Keeps the service's current track and state when it takes over the newly loaded playlist
    private void syncServicePlaylist(Playlist managerPlaylist) {
        // Both callers assign the manager's list to playlist before calling, so the matches check
        // below compares the service's list with the new one.
        if (audioService != null && managerPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    // A service on a different playlist keeps its own list: nothing is handed over
                    // and its retry count is untouched.
                    if (!servicePlaylist.isSamePlaylist(managerPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only while, in the new list, it points
                    // at the item the service reports as current. An index of -1 or a mismatch
                    // forces a lookup in the new list.
                    if (currentTrack == -1 || !AudioItem.areSame(managerPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // The item is looked up in the new list by identity first and then by
                            // uri. Example: service index 3, new list's row 3 differs, item found
                            // at 5, so the index becomes 5; not found by either means -1 and the
                            // list keeps its own index.
                            currentTrack = managerPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = managerPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    if (managerPlaylist.isValidIndex(currentTrack)) {
                        managerPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes the service's playback state, so saved state matches what is
                // actually playing.
                managerPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(managerPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Receives the manager's results. Loaded and expanded lists replace the activity's list and
     * are synced with the service. A list that could not be loaded triggers an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio604109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: true when the service has no list or is
                // on the old one, so it is given the new list below.
                boolean playerPlayingThis = audioService != null ?
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio604109_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // The modes read from preferences before the swap are applied to the incoming
                    // list, so stored modes override whatever it was saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // A freshly loaded list is saved again straight away; the expanded case relies
                    // on SAVE_AFTER_EXPANDING instead.
                    savePlaylist();

                    if (playerPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev528355.app507036.Audio604109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev528355.app507036.Audio604109.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerPlayingThis = audioService != null ?
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio604109_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    if (playerPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no list came back.
                stopProgress();
            }
            else if ("com.mivorio.dev528355.app507036.Audio604109.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev528355.app507036.Audio604109.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING stops
                // the spinner.
                String status = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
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

    private RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that is not a RepeatMode constant throws; setRepeatMode stores name(),
            // which valueOf reads back unchanged.
            return RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Same rule as the repeat mode, defaulting to SEQUENTIAL.
     */
    private ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getString(R.string.Audio604109_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604109");
    }

    /**
     * Called by the track-info callbacks once the lookup has ended: the finished task is dropped so
     * cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        pendingInfoItem = null;
        trackInfoScrollY = 0;
    }
}
