/*
 * Shows one audio playlist in a RecyclerView and plays it through a bound AudioService, while a
 * bound AudioCacheService keeps track of downloads. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded or expanded by Audio603885_PlaylistManager.
 * The manager gets its request through startService plus a static playlist slot and answers with
 * local broadcasts. onStart binds both services and registers the receivers; onStop saves, unbinds
 * and unregisters them. Playback controls are live only while the service holds the same playlist
 * as this screen. Shuffle and repeat modes persist in shared preferences, which win over the
 * playlist's own values.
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

/**
 * The activity is its own click listener for the control buttons and also the adapter's
 * context-menu and item-click listener. bindPlaylistAdapter passes this for all three roles when
 * it builds the PlaylistAdapter.
 */
public class Audio603885 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    private static boolean playbackEnabled = true;
    /**
     * Static, so every instance shares one policy object; checkAccess asks it whether access is
     * allowed, with the key "none".
     */
    private static MivorioActivity.AccessPolicy licenseChecker = new MivorioActivity.AccessPolicy();

    /**
     * Obtained in onCreate. Every receiver below is registered through this local manager, so they
     * hear only broadcasts sent inside the app process with LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * onStart creates and registers each receiver only while its field is null, and onStop
     * unregisters it and sets it back to null. A non-null field therefore means the receiver is
     * registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Read only when share text comes out empty, where it goes to TrackLabels.getLabel for a
     * fallback label; it starts at -1.
     */
    int selectedIndex = -1;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy.
     * onServiceDisconnected leaves it as it is, so every caller checks it for null rather than
     * relying on serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set back to null when the cache service disconnects.
     */
    private TrackInfoLoader pendingLoader;

    private boolean retainingInstance;

    private TextView trackTitleView;
    /**
     * Copy of the last text passed to setTrackTitle. Several paths compare it with the no_track
     * string to decide whether a new title may replace it. It is saved as "StatusText" so the
     * title survives recreation.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int backgroundColor;

    /**
     * Whether the track arrays can be expanded by the playlist manager. Only then do onRestart and
     * onStop reload or save the playlist file. It is restored from saved state.
     */
    private boolean playlistExpandable;
    /**
     * The refresh action item captured in onCreateOptionsMenu. It is null when the menu is not
     * built yet or has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the refresh item exists, so that
     * onCreateOptionsMenu can start the animation later. It is saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;

    /**
     * Asks for track 0 to play once both the playlist and the service are ready. onCreate sets it
     * false, and whichever of onServiceConnected or bindPlaylistAdapter acts on it clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Track position waiting on a permission answer, paired with pendingRequestCode. Both return
     * to -1 when the request finishes or is dismissed.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * showToast creates it once and reuses it, so a new message replaces the text of the same
     * Toast instead of adding another one.
     */
    private Toast toast = null;

    /**
     * Fallback tint until applyThemeColors replaces it. The primary color tints the transport
     * buttons and active indicators; the secondary color tints the inactive shuffle and repeat
     * indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false, so no second bind is issued while the first
     * is still pending. onStop resets both flags only when bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set true on connection and false on disconnect or unbind; onStart binds the cache service
     * whenever it is false.
     */
    private boolean cacheBound;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * The visibility the blink runnable applies next. It flips on each tick, so the current time
     * alternates between shown and hidden while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Started when the service reports Paused on this playlist. It is stopped by stopTimeBlink,
     * which also forces the time visible so a stop never leaves the time hidden.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view may not have been looked up yet, so a tick before the first
            // setCurrentTimeText does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread, where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured in onCreate; it stays -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * onServiceConnected or bindPlaylistAdapter, whichever finds the playlist and the service both
     * ready, consumes it by resetting it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. The same connection object is used for every bind and
     * unbind done by onStart, playTrack and onStop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read out of its
            // serviceReference. Later checks treat the result as possibly null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Service is probably playing, try to refresh control
            // states (play/pause buttons, seekbar, etc).
            refreshPlaybackControls();

            // The Paused broadcast that normally starts the blink may have been sent before this
            // activity was listening, so the paused state is read directly on connect.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // The service may be playing a different
            // playlist and track than this activity is
            // displaying, so check the service status
            // against the activity and fix things up.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A null or empty service playlist counts as no playlist at all.
                if (p == null || p.size() == 0) {
                    // If the service has no playlist yet,
                    // hand it the current one.
                    audioService.setPlaylist(playlist);
                    // Every hand-over of a playlist to the service resets retryCount and turns
                    // auto-resume off; playTrack and the sync paths follow the same pattern.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(p)) {
                    // Replace the current playlist with
                    // the one being used by the service,
                    // keeping its order.
                    playlist = p;
                    // From the assignment above on, the activity and the service share one
                    // Playlist object, so index, order and mode changes made by either side are
                    // seen by both.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    // The adapter, when set, is always the PlaylistAdapter built in
                    // bindPlaylistAdapter, which is what this cast relies on.
                    PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                    if (a != null) {
                        a.setPlaylist(p);
                    }
                }

                // Try to play the selected track.
                if (autoPlayTrack >= 0) {
                    // An explicit autoPlayTrack wins over pendingAutoPlay. Both are cleared once
                    // used, so a later reconnection does not start playback again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Both getters read the saved preference first, so the icons show the persisted modes
            // even when the service's playlist holds other values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only this flag changes; serviceBinding stays as it was.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder pattern as the audio service connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // selectFile runs first, so mergeCache is called with the shared cache file already
            // selected.
            audioCacheService.selectFile("audio_cache.dat");

            // Copy any entries that were tracked in the old cache file.
            audioCacheService.mergeCache(
                    "Audio603885_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Keeps the seekbar and the current time in step with playback. Each run schedules itself
     * again 1000 ms later through seekBar.postDelayed, so the chain lasts only while the service
     * reports playing and both the service and the seekbar exist. refreshPlaybackControls starts
     * it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            // Display current position.
            int position = audioService.getCurrentPosition();
            // A value of -1 from getCurrentPosition means no position is known, and the time then
            // reads 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Only bother with updates if we
            // are currently playing
            if (!audioService.isPlaying()) {
                // Returning here ends the chain. The next Playing broadcast calls
                // refreshPlaybackControls, which posts a new one.
                return;
            }

            // Update the position again in a second.
            seekBar.postDelayed(this, 1000);
        }
    };

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been created
     * yet, the request is kept in refreshInProgress and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Save this request and show the
            // animation when the action is ready.
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view when it exists and always drops any remembered request, so a later
     * menu build does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Brings the seekbar, the times, the title and the play/pause buttons in line with the
     * service. The seekbar is looked up on every call because onStop sets the field to null. A
     * layout without a seekbar makes the method do nothing.
     */
    private void refreshPlaybackControls() {
        // Initialize playback control
        // views as needed
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // If we are playing, set the
        // controls to match the current
        // state of the track, otherwise
        // disable the whole block.
        if (audioService != null &&
                isPlayingThisPlaylist()) {
            // The controls are live only when the service holds this screen's playlist; every
            // other state goes to the reset branch below.
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                // The maximum is the track duration in the same units getCurrentPosition returns.
                // Progress can therefore be set straight from the position, and seekTo can take
                // the progress back.
                seekBar.setMax(audioService.getDuration());

                // Try to set the title to the currently
                // playing media track.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    // The title is replaced only when no title view is cached yet, when nothing
                    // has been shown, or when the no_track text is showing; an error or other text
                    // stays while the view is cached. playTrack clears trackTitleView to force a
                    // replacement after a new track starts.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String time = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(time);

                int totalTime = audioService.getDuration();
                time = "0:00";
                if (totalTime != -1) {
                    time = TimeFormatter.format(totalTime);
                }
                setTotalTimeText(time);

                // Only bother with updates if we
                // are currently playing
                if (audioService.isPlaying()) {
                    // Set up the seekbar progress update.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is installed on each call and replaces the previous one. It is set
            // only on this branch, so a disabled seekbar keeps whatever listener it already had.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress set by code (the updater, broadcasts, resets) also reaches
                    // onProgressChanged, with fromUser false, and this check keeps those updates
                    // from seeking the service. The time text follows a drag even when another
                    // playlist plays, but seekTo is sent only for this playlist.
                    if (fromUser && audioService != null) {
                        // Jump the user to their new location.
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseVisibility(audioService.isPlaying());
        } else {
            // Set the controls back to their default state
            seekBar.setEnabled(false);
            // Reset branch, for no service or another playlist playing: zero times, the no_track
            // title, the play button and a time that no longer blinks.
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            // The list is redrawn so rows drawn in a playing state redraw against the reset state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Writes the playlist to "Audio603885_playlist.json" through the playlist manager service. The
     * Playlist object itself travels through the manager's static current-playlist slot, which is
     * filled before startService; the intent carries only the action and the file name. The
     * manager answers with PLAYLIST_SAVED, which needs no handling here.
     */
    private void savePlaylistState() {
        // Save the current playlist.
        Intent intent = new Intent(
                "com.mivorio.dev528355.app507036.Audio603885.PlaylistManager.action.SAVE",
                null, this, Audio603885_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                "Audio603885_playlist.json");
        Audio603885_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and makes the time visible, so a blink stopped in its hidden phase does
     * not leave the time hidden. Both steps are skipped when the time view was never looked up.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();

            // Make sure the time stays visible.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text for an item: the title, then whichever of artist, album and year are
     * non-empty in parentheses, plus the URI for remote items, or the bare URI when there is no
     * title. Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)"; a
     * remote item then adds " " and its uri. The text always goes through the listening_to format
     * string, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Example: with only album "B" set the result is "Song (B)"; with none of the
                // three set it stays "Song", with no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // With no title, the uri alone is used, if it is non-empty.
                String s = item.uri;
                if (s != null && s.length() > 0) {
                    text = item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than the given
     * age in milliseconds. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver expand the resource arrays instead. onCreate passes 0 while track
     * info is showing and 86,400,000 ms otherwise.
     */
    private void loadPlaylistFile(long maxPlaylistAge_msecs) {
        // This call is async and will post
        // a broadcast notification when the
        // playlist has been loaded and the
        // UI is ready to be updated.
        Intent intent = new Intent(
                "com.mivorio.dev528355.app507036.Audio603885.PlaylistManager.action.LOAD",
                null, this, Audio603885_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                "Audio603885_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAge_msecs);
        startService(intent);
    }

    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
     * scroll view and onPrepareDialog applies it again. showTrackInfo and prepareTrackInfoDialog
     * reset it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown in dialog 2. setTrackInfo fills them, and they are saved and restored
     * under matching "TrackInfo..." keys, so the dialog can be filled again after recreation
     * without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Block built by setTrackInfo from stream info. It stays empty when there is no stream info,
     * which hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; it is non-null between the progress dialog being
     * prepared and the result arriving. It is saved as "GettingTrackInfo", and onCreate treats a
     * restored non-null value as track info being shown.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it;
     * showTrackInfo and resetTrackInfo clear it when the lookup ends.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until dialog 2 is closed with OK or cancelled; onPrepareDialog fills
     * the fields only while it is true.
     */
    boolean trackInfoShowing;
    /**
     * Content view of dialog 2. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState search it.
     */
    private View trackInfoView;

    /**
     * item must not be null. TrackInfo2.empty() is compared by identity, so only that shared
     * instance counts as no info. With stream info, the song title follows the item title after a
     * blank line. The shoutcast block then lists the status, current and unique listeners, peak,
     * max and bitrate, one per line. Artist, album and year are always cleared here; only the file
     * lookup in onPrepareDialog fills them.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            String nl = System.getProperty("line.separator");

            // Example: item title "Radio" with song title "Tune" gives "Radio", two line
            // separators, then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + nl + nl + info.getSongTitle() :
                    item.title;

            // Any nonzero status selects the online text, and 0 selects the offline text.
            shoutcast =
                    getString(
                            info.status != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) +
                    nl + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners)) +
                    nl + getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)) +
                    nl + getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)) +
                    nl + getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item itself, so it is shown even without stream info.
        trackInfoDescription = item.description;
    }

    /**
     * The lookup callbacks call this with the result. The task and the item are cleared at once,
     * so a later cancel finds nothing to stop. The dialog work is posted to the handler so it runs
     * on the UI thread, whichever thread delivers the result.
     */
    void showTrackInfo(
            final AudioItem item,
            final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards progress dialog 3, so the next lookup builds a new
                    // one with its cancel listener.
                    removeDialog(3);

                    setTrackInfo(item, info);

                    // Make sure we start viewing the
                    // top of the scroll area.
                    trackInfoScrollY = 0;

                    // Actually show the dialog.
                    trackInfoShowing = true;
                    // Dialog 2 is cached after its first show; onPrepareDialog fills it with the
                    // fields just set every time it is shown.
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Update the shuffle mode button image.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }

        switch (shuffleMode) {
            default:
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, updates
     * the icon, saves the mode as "PLAYLIST_MODE" and shows a toast when a message is given.
     * Unlike setRepeatMode, no service method is called; the service's playlist object is changed
     * directly.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist activePlaylist = null;

        // A list is shuffled only on a switch to SHUFFLE. A switch to SEQUENTIAL just sets the
        // mode and keeps the current order.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;

            // Shuffle the service playlist too, unless it already
            // holds the same items in the same order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no activity playlist to compare against, the service list is always
                // shuffled.
                boolean needsShuffle = true;
                if (playlist != null) {
                    needsShuffle = !activePlaylist.hasSameOrder(playlist);
                }
                if (needsShuffle) {
                    activePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save the new setting.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and written with commit, which writes synchronously.
                // loadShuffleMode reads it back with valueOf, so the enum constants must keep
                // their names.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat mode by drawable and tint. ONE_TRACK uses the repeat-one drawable in
     * primaryColor, and ALL_TRACKS the plain drawable in primaryColor. OFF, and any other mode
     * through default, uses the plain drawable in secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        switch (repeatMode) {
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Sends the mode to the service through setRepeatMode, copies it to the activity's playlist,
     * updates the icon, saves it as "REPEAT_MODE" and shows the message when one is given. Menu
     * choices pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save the new setting.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back or an outside tap, which reaches neither button.
     */
    private void showConfirmDialog(String message,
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

    /**
     * Exactly one of play and pause is shown; pause appears only when playing is true and the
     * service holds this playlist. Example: with the service playing another playlist, playing
     * true still shows play. Both buttons are looked up on first use and cached.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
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
     * Background pass that checks the cache service's record for every playlist item against the
     * file on disk and against the service's playback state. The activity field must be set before
     * execute because doInBackground reads it. The Boolean result tells onPostExecute, which runs
     * on the UI thread, whether the list needs redrawing. isCancelled is checked between items, so
     * cancel(true) in onStop ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio603885 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needsUpdate = false;

            if (currentPlaylist != null &&
                    activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made during a pass applies from
                // the next run.
                final boolean isCachingEnabled = CacheSettings.isCacheEnabled();
                final boolean isDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() takes the place
                    // of the playing item. The isSamePlaylist checks below keep that case from
                    // marking any item as playing.
                    boolean isSamePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isSamePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String trackUri = item.uri;
                        boolean isPlayingOrPaused = item.isSameAs(playingItem);

                        // Only URIs the cache service already tracks are examined here; untracked
                        // items still get the current-track marking below.
                        if (activity.audioCacheService.isTracked(trackUri)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(trackUri);
                            // A record flagged as downloaded is checked against the real file.
                            // Example: with caching turned off, isCachedOk is false even when the
                            // file exists, so the record is marked not downloaded and the list is
                            // redrawn.
                            if (cacheItem.downloaded) {
                                boolean isCachedOk =
                                        isCachingEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(
                                                        activity.audioCacheService.getFilePath(
                                                                cacheItem.fileName)).exists();
                                if (!isCachedOk) {
                                    // The file has been removed or caching was turned off.
                                    activity.audioCacheService.setDownloaded(
                                            trackUri, false);

                                    needsUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCachedOk =
                                        isCachingEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(
                                                        activity.audioCacheService.getFilePath(
                                                                cacheItem.fileName)).exists();
                                if (isCachedOk) {
                                    activity.audioCacheService.setDownloaded(
                                            trackUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(
                                            trackUri, CacheItem.CacheState.NONE);
                                }
                                needsUpdate = true;
                            }

                            // Start queued downloads, or clear playing or
                            // streaming statuses of items that are not playing.
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued item starts downloading only with auto-download on, and
                            // only when it is cacheable and not a live stream.
                            if (isDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isSamePlaylist || !isPlayingOrPaused)) {
                                // A PLAYING or STREAMING status is set to STOPPED when its item is
                                // not the service's current item or belongs to a list the service
                                // is not playing.
                                activity.audioCacheService.setStatus(
                                        trackUri, CacheItem.CacheState.STOPPED);
                                needsUpdate = true;
                            }
                        }

                        // Mark the status of the current track.
                        if (isSamePlaylist && isPlayingOrPaused) {
                            // The service's current item is marked STREAMING or PLAYING, depending
                            // on isStreaming, while playing, and PAUSED while paused. In any other
                            // state its status is left as it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(trackUri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(trackUri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                needsUpdate = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(trackUri,
                                        CacheItem.CacheState.PAUSED);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Sync the cache service only.
                    final int itemCount = activity.playlist.size();
                    // Without a service only the downloaded checks run, and playing statuses are
                    // left untouched.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String trackUri = item.uri;

                        if (activity.audioCacheService.isTracked(trackUri)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(trackUri);
                            if (cacheItem.downloaded) {
                                boolean isCachedOk =
                                        isCachingEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(
                                                        activity.audioCacheService.getFilePath(
                                                                cacheItem.fileName)).exists();
                                if (!isCachedOk) {
                                    // The file has been removed or caching was turned off.
                                    activity.audioCacheService.setDownloaded(
                                            trackUri, false);

                                    needsUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCachedOk =
                                        isCachingEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(
                                                        cacheItem.fileName)).exists();
                                if (isCachedOk) {
                                    activity.audioCacheService.setDownloaded(
                                            trackUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(
                                            trackUri, CacheItem.CacheState.NONE);
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return needsUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            // Nothing is redrawn after cancellation or when the pass changed no record.
            if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * True when the string is non-null and differs from lastBadHtml. onPrepareDialog passes a live
     * stream's uri: true starts a StreamInfoTask, and false shows empty info with no network
     * lookup. Example: while lastBadHtml is null, any non-null uri gives true.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Declared volatile so that a write from a worker thread is seen on the main thread. It is
     * saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Sets a track as ringtone (type 1), notification sound (2) or alarm sound (3), the same codes
     * as the context menu groups. The type doubles as the permission request code so
     * onRequestPermissionsResult can map the answer back. The pending fields hold the type and
     * position until that answer, or the explanation dialog, comes back.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            // When an explanation is due, the user sees it first. OK requests the permission;
            // Cancel, back, or any other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals type here; it was set at the
                                        // top of the method and only the negative and cancel paths
                                        // clear it.
                                        ActivityCompat.requestPermissions(
                                                Audio603885.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // The user has already granted permission to our app.
            switch (type) {
                // The permission is already held, so the sound is set at once and the pending
                // request is cleared; a type other than 1 to 3 does nothing.
                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 (M) there is no per-app write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canModify = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canModify = Settings.System.canWrite(this);
        }
        return canModify;
    }

    /**
     * Records the pending sound request and asks the user to allow changes to system settings. OK
     * opens the system write-settings screen for this package with request code 50.
     * onActivityResult then checks canWriteSettings and, if it passes, resumes through
     * setSoundWithPermission, which checks the storage permission next.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                                startActivityForResult(intent, 50);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * setTrackAsSound requires the external storage state to be mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * The view is looked up once and then cached.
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
     * Resolves the foreground tints and applies them. A color of -1 means none was given, so the
     * toolbar theme's text color is used; without that theme attribute primaryColor keeps its
     * earlier value. As an int, -1 is also 0xFFFFFFFF, so an opaque white argument takes the same
     * path. The secondary color comes from the theme relative to the primary, and equals the
     * primary when there is no theme.
     */
    private void applyThemeColors(int color) {
        int themeRes;

        if (color == -1) {
            // No color given, use the one of the toolbar theme.
            themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(
                        ThemeUtils.createThemedContext(this, themeRes));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, themeRes), primaryColor);
        }

        ImageView imageView;

        // Transport buttons and texts take primaryColor, and the shuffle and repeat indicators
        // take secondaryColor. updateShuffleIcon and updateRepeatIcon later tint the indicators
        // again by mode.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }


        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }


        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }


        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, external storage, the playlist, a valid item, that the item is not a live
     * stream and, for ringtones, telephony. It shows a long toast and stops at the first failure.
     * Otherwise it hands the item, the playlist folder and the sound type to SetRingtoneService,
     * whose result comes back as a SetRingtoneService broadcast.
     */
    private void setTrackAsSound(int position, final int soundType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex guards getItem, so an out-of-range position gets the error toast.
        final AudioItem item =
                playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // A device without a phone radio cannot take a ringtone; notification and alarm sounds
        // still go ahead.
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Let the service set the sound.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * This is also the view the blinker toggles, so the blinker does nothing until this method has
     * run once.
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
     * Starts the track at position through the service. The playlist index is set first, then the
     * item is fetched. The current playlist is handed to the service before the PLAY intent, so
     * TRACK_INDEX refers to that playlist.
     */
    private void playTrack(int position) {
        // Set the index of the selected track
        // in the current playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, not the playlist, so without an adapter the index is
        // set but nothing plays. Nothing plays either when audioService is null.
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = a != null ? a.getItem(position) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // Hand the current playlist to the service.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", position);
            startService(intent);

            // Clear stashed title view to make sure we pick up
            // any changes that have just been received.
            trackTitleView = null;

            // When unbound, the same PLAY intent is used to bind, and onServiceConnected refreshes
            // the controls once the connection exists.
            if (serviceBound) {
                refreshPlaybackControls();
            } else {
                // Bind and let the onServiceConnected()
                // refresh the playback controls.
                serviceBinding = true;
                bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons still see the
     * requested text.
     */
    private void setTrackTitle(String title) {
        // Save the displayed title so it can be
        // compared against later.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise any phone type other than
     * PHONE_TYPE_NONE counts as telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Only the three RingtoneManager types map to labels; anything else throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeLabel(int soundType) {
        String label;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return label;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A playlist
     * built from an expander with no tracks added, carrying the name, source, saved modes and
     * owner class, goes into the manager's static slot. The intent passes the array resource ids
     * and the file name with SAVE_AFTER_EXPANDING, so the manager saves the result itself. The
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev528355.app507036.Audio603885.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio603885_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio603885/playlist_32";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio603885_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio603885_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio603885_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio603885_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio603885_track_types);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                "Audio603885_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the playlist. The first call creates the PlaylistAdapter and later calls swap the
     * playlist into it; then the saved scroll position is restored. A pending auto-play starts
     * only when the service is stopped, or paused on a different playlist, so playback already
     * under way is not interrupted.
     */
    private void bindPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio603885);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter a = (PlaylistAdapter) adapter;
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Play the selected track now.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isDifferent = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && isDifferent)) {
                    playTrack(autoPlayTrack);
                }

                // autoPlayTrack is used up even when playback was not started, so a later bind
                // does not replay it. pendingAutoPlay is cleared only when its branch was checked.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isDifferent = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && isDifferent)) {
                    playTrack(0);
                }
            } else {
                // No autoplay or selected index.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Named private preference file shared by the shuffle and repeat settings. The scroll position
     * uses getPreferences instead, a separate per-activity file.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev528355.app507036.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns null only when no preferences object is available, because the stored
     * value defaults to OFF. In practice the saved mode always wins; the playlist, then the
     * service, then OFF are fallbacks for that null case only.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // Start with repeat mode off (default).
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved preference comes first and defaults to SEQUENTIAL;
     * the playlist, the service and SEQUENTIAL are used only when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Start with sequential playback (default).
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String name =
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that matches no constant.
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String name =
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the list index saved by saveScrollPosition, or to 0 when none is stored.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. When a playlist
     * exists, its player state and current track are stored as well.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Save the currently scrolled-to
            // position in the list view.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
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
     * Check whether the service is playing
     * the playlist shown by this activity.
     *
     * @return true if the service has the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Applies the service's local broadcasts to the controls. Every broadcast is dropped unless
     * the service holds this screen's playlist, which includes the case of no bound service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                // stateName must name a PlaybackState constant; valueOf throws for null or unknown
                // names.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button right away and resets the position, so the
                    // new track starts from 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // onStop may have cleared the seekbar field, so the view is looked up again.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseVisibility(false);
                        stopTimeBlink();

                        // An empty title replaces the stopped track's text, unless no_track is
                        // already showing.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackControls reads the duration and starts the progress updater
                    // chain for the new playback.
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);

                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so each row's state follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra(
                                    "com.mivorio.dev528355.app507036.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Example: an empty text shows no_track. A non-empty text arriving while the
                // service is Stopped and a title other than no_track is on screen becomes "",
                // which matches the Stopped handler.
                String title = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Suppress update.
                    title = "";
                }

                setTrackTitle(title);
            } else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title text.
                String error =
                        intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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

    /**
     * Handles the playlist manager's answers. A loaded or expanded playlist replaces the
     * activity's list, takes the saved modes, is matched against the service's list and is shown.
     * A missing saved file triggers expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app507036.Audio603885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it compares the service's list with the
                // previous one; it is also true when the service has no playlist.
                boolean syncPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap and copied onto the new list, so the new list
                // carries the saved modes rather than whatever modes it arrived with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio603885_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    bindPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is written back through savePlaylistState. The expanded
                    // case below skips this, because the expand request already asked the manager
                    // to save.
                    savePlaylistState();

                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackControls();

                    // Same paused-blink check as on service connection.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio603885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app507036.Audio603885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio603885_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    bindPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The animation stops even when the manager's slot held no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev528355.app507036.Audio603885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist was saved.  Nothing more to do at this point.
            } else if ("com.mivorio.dev528355.app507036.Audio603885.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws for a status string that matches no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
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
     * Hands newPlaylist to the service while keeping its place in the track being played. Callers
     * pass the playlist field itself, so playlist and newPlaylist are the same object here. When
     * the service's list does not match but is the same playlist, the current index is found again
     * in the new list. A service list that is a different playlist leaves the service untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.sync();

            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    // Unrecognized playlist.
                    return;
                }

                // Example: the service is at index 4, but after a reorder newPlaylist holds
                // another item at 4. indexOf finds the playing item at 7, so the new list's
                // current index becomes 7. If neither the exact match nor the uri is found, the
                // index stays -1 and the new list keeps its own index.
                int index = servicePlaylist.getCurrentIndex();
                // An index of -1 means the service list has no current item. That case, and an
                // index that no longer points at the playing track in newPlaylist, both force a lookup in
                // newPlaylist.
                if (index == -1 ||
                        !AudioItem.areSame(newPlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                    // Look up the item the service is playing,
                    // first by exact match, then by uri alone.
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

            // Update the playback state in the new playlist.
            newPlaylist.playerState = audioService.getState();
        }

        // Also reached when the service had no playlist, so a new service gets the list directly.
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * A background of -1 leaves the controls' background as it was; as an int, -1 is also opaque
     * white. The foreground goes to applyThemeColors, where -1 selects the theme color.
     */
    @Override
    protected final void applyColors(int background, int foreground) {
        if (background != -1) {
            backgroundColor = background;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(foreground);
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), and its item id carries the list position, which onContextItemSelected reads back.
     * The info entry needs a non-null item, and the ringtone entry needs telephony as well as its
     * flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the class names from the activity_000_classes array on each call.
     */
    @Override
    public final String[] getActivityClasses() {
        String[] classes = getResources().getStringArray(
                R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions are ignored; any other position starts playback and logs a Play event
     * through Analytics.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio603885_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603885");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603885_activity_title);
    }

    /**
     * Delegates to the static policy object with the key "none".
     */
    @Override
    protected final boolean checkAccess() {
        return licenseChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads ads into the content ad container after the base refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdLoader.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request 50 comes back from the write-settings screen. The result code is not consulted;
     * canWriteSettings decides instead. A granted request continues with the stored type and
     * track, and a refused one is dropped. Other request codes go only to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the current playlist to the service and starts the
     * current index, or 0 without a playlist; it needs a bound service and does not bind. Prev and
     * next drive the service only while it plays this playlist; otherwise they move the selection
     * in the local list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Hand the current playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent startIntent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    startIntent.putExtra(
                            "com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra(
                            "com.mivorio.dev528355.app507036.extra.PLAYER_TYPE",
                            0);
                    startService(startIntent);

                    getEventName();
                    getString(R.string.Audio603885_activity_title);

                    Analytics.logEvent(
                            "Audio", "Play", "Audio603885");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    // The service is playing this playlist.
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Only move the selection in our local copy.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio603885.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // The service is playing this playlist.
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Only move the selection in our local copy.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio603885.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle the shuffle mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                // The toggle starts from the saved mode, so the button and the options menu stay
                // in agreement.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through the repeat modes.
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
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

    /**
     * Decodes the context menu choice: the item id is the list position and the group id is the
     * action. Recognised groups return true; unknown groups, and an item id of -1, go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            final int groupId = item.getGroupId();

            // Shows progress dialog 3. onPrepareDialog starts the lookup for trackInfoItem, and
            // showTrackInfo later replaces the progress dialog with dialog 2.
            if (groupId == 6) {
                // Show the track info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Write access to system settings is checked first, then the storage
                        // permission inside setSoundWithPermission. Either check may pause the
                        // flow until the user answers.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (contextShareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, TrackLabels.getLabel(
                                            this, selectedIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                        this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Download and play. Builds the PLAY intent the service would receive, wraps it in
                // a PendingIntent and gives it to the cache service, which fires it when the
                // download is ready. A second PendingIntent, for loading the saved playlist file,
                // travels as an extra.
                case 11:
                    // Download the track and play it when ready.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                            // PendingIntents whose intents differ only in extras count as the
                            // same, so each one gets its own request code from IdGenerator.next()
                            // to keep them apart.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev528355.app507036.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
                                    position);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev528355.app507036.extra.PLAYER_TYPE",
                                    0);
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra(
                                        "com.mivorio.dev528355.app507036.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            serviceIntent.putExtra(
                                    "com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio603885_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio603885_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio603885_playlist.json");
                            serviceIntent.putExtra(
                                    "com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent, 0));

                            PendingIntent onReady = PendingIntent.getService(
                                    this, requestCode, serviceIntent, 0);
                            if (onReady != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            audioItem.uri, false, true, onReady);
                                } else {
                                    // Without a bound cache service, the download is requested
                                    // with a DOWNLOAD intent that carries the uri, autoplay true
                                    // and the ready PendingIntent.
                                    Intent intent = new Intent(
                                            "com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev528355.app507036.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.mivorio.dev528355.app507036.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT",
                                            onReady);
                                    startService(intent);
                                }
                                getEventName();
                                getString(R.string.Audio603885_activity_title);
                                Analytics.logEvent(
                                        "Audio", "Play", "Audio603885");
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // A plain download with the same cacheable and non-live checks; when unbound, the
                // DOWNLOAD intent asks for no autoplay.
                case 12:
                    // Download the track.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev528355.app507036.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.mivorio.dev528355.app507036.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio603885_activity_title);
                    Analytics.logEvent(
                            "Audio", "Play", "Audio603885");
                    break;

                // Pause and stop apply only to the track the service is currently playing from
                // this playlist; any other row is ignored.
                case 16:
                    if (audioService != null &&
                            playlist != null &&
                            isPlayingThisPlaylist() &&
                            playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            isPlayingThisPlaylist() &&
                            playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Resets a saved position. For the current track of this playlist the service also
                // seeks to 0. For any other track only the cache service's stored position is
                // reset, which needs the cache service bound. The list redraws when something
                // changed.
                case 18:
                    // Reset the playback position of the track.
                    if (audioService != null &&
                            playlist != null) {
                        boolean changed = false;

                        if (isPlayingThisPlaylist() &&
                                playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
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

                // Deletes the cache entry through the bound service or, when unbound, through a
                // DELETE intent carrying the uri.
                case 19:
                    // Delete the downloaded track.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheEntry(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev528355.app507036.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev528355.app507036.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls, the list and the saved state, then picks how the playlist arrives. If
     * the manager is already loading or expanding, its broadcast brings the list. An expandable
     * list is loaded from the saved file; otherwise the list is built here from the resource
     * arrays and shown at once. Services and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603885_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, inflate leaves the inflated root's own id in place instead of assigning
            // a new one.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView;
            inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; this method and others use the field directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingTrackInfo = false;
        // Saved state restores the track info dialog, the title and the refresh flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running counts as track info being shown, which sets the
            // playlist's age limit to 0 below.
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play from the intent is read only on a fresh start, so recreation after a rotation
        // does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        boolean preExpanded = Audio603885_PlaylistManager.isLoadingOrExpanding(this);
        if (!preExpanded) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio603885_track_types,
                    R.array.Audio603885_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Accept a playlist up to a day old unless the
                // track info is being shown.
                long maxAge = showingTrackInfo || trackInfoShowing ? 0 : 86400 * 1000;
                // 86400 * 1000 is 86,400,000 ms, 24 hours; while track info is showing the limit
                // is 0.
                loadPlaylistFile(maxAge);
            } else {
                // Build the playlist in this thread.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio603885/playlist_32";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio603885_track_files,
                        R.array.Audio603885_track_titles,
                        R.array.Audio603885_track_descriptions,
                        R.array.Audio603885_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                // The modes come from the saved preferences. bindPlaylistAdapter runs at once
                // because no broadcast follows this path.
                playlist = resourceExpander.build();
                bindPlaylistAdapter();
            }
        } else {
            // The manager is busy with a load or expansion begun earlier, so its broadcast
            // delivers the playlist. Expandability is computed again only on a fresh start, since
            // saved state has already restored it.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio603885_track_types,
                        R.array.Audio603885_track_files);
            }
            if (Audio603885_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set volume controls to stream music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Runs after the controls stub is inflated, because it looks the buttons up by id; -1
        // selects the toolbar theme color.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog around the inflated audio_track_info
     * view, and 3 is the indeterminate progress dialog shown during a lookup. The activity caches
     * each created dialog and calls onPrepareDialog before every show, so the contents are set
     * there.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this).setCancelable(true).setView(
                                trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        // OK and cancel both clear the flag, so recreation after
                                        // the dialog was closed does not bring it back.
                                        trackInfoShowing = false;
                                    }
                                }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        trackInfoShowing = false;
                                    }
                                });
                dialog = builder.create();
            }
            break;

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog stops the lookup and removes dialog 3, so the
                    // next lookup builds a new one; nothing happens when no task is running.
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps the share action always shown when enabled, and the refresh entry only for expandable
     * playlists. A refresh animation requested before the menu existed starts now that
     * refreshMenuItem is set. The result comes from super.createOptionsMenu with the same
     * inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            // Show the share action with its icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem =
                    menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                // Start the animation that was requested
                // before the menu item existed.
                startRefreshAnimation();
            }
        } else {
            // We have no menu item to animate.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running lookup and stops the blinker, then drops the item and service references
     * before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (timeBlinker != null) {
            timeBlinker.stop();
        }

        // Drop references to the item and the service.
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat choices need a playlist to count as handled. Shuffle choices apply the mode but leave
     * handled false, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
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

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The scroll position is saved before expansion replaces the list, so
            // bindPlaylistAdapter can restore it afterwards.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio603885_activity_title);
                Analytics.logEvent("Audio", "Refresh",
                        "Audio603885");
                handled = true;
                break;

            // Shows the no_current_track toast and moves nothing.
            case R.id.goto_current_track:
                Toast.makeText(Audio603885.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Sends the service's stop action when bound; the item counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Share text comes from the service's now-playing text, plus a remote uri, when the
            // service is prepared. Otherwise it comes from the playlist's current item, and
            // failing both from the TrackLabels fallback.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
            }
            break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is written on every pause, so it survives leaving the screen.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the content from the saved fields. For dialog 3, starts the lookup whose
     * result reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled while no info has been delivered or while the view is missing.
            if (!trackInfoShowing || trackInfoView == null) {
                return;
            }

            TextView txt = null;
            View sep = null;

            // Configure the title text.
            txt = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (txt != null) {
                String title;

                if (trackInfoTitle != null &&
                        trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                txt.setText(title);
            }

            // Collapse the artist fields if
            // they are not set to something.
            sep = trackInfoView.findViewById(R.id.artist_heading);
            // Each section is a heading, a separator line and a text. All three are shown together
            // for a non-empty value and hidden together otherwise. setTrackInfo clears artist,
            // album and year, so those sections stay hidden after a lookup.
            View v = trackInfoView.findViewById(R.id.artist_line);
            txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0) {
                if (sep != null) {
                    sep.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (txt != null) {
                    txt.setText(trackInfoArtist);
                    txt.setVisibility(View.VISIBLE);
                }
            } else {
                if (sep != null) {
                    sep.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (txt != null) {
                    txt.setVisibility(View.GONE);
                }
            }

            // Collapse the album fields if
            // they are not set to something.
            sep = trackInfoView.findViewById(R.id.album_heading);
            v = trackInfoView.findViewById(R.id.album_line);
            txt = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0) {
                if (sep != null) {
                    sep.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (txt != null) {
                    txt.setText(trackInfoAlbum);
                    txt.setVisibility(View.VISIBLE);
                }
            } else {
                if (sep != null) {
                    sep.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (txt != null) {
                    txt.setVisibility(View.GONE);
                }
            }

            // Collapse the year fields if
            // they are not set to something.
            sep = trackInfoView.findViewById(R.id.year_heading);
            v = trackInfoView.findViewById(R.id.year_line);
            txt = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null &&
                    trackInfoYear.length() > 0) {
                if (sep != null) {
                    sep.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (txt != null) {
                    txt.setText(trackInfoYear);
                    txt.setVisibility(View.VISIBLE);
                }
            } else {
                if (sep != null) {
                    sep.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (txt != null) {
                    txt.setVisibility(View.GONE);
                }
            }

            // Collapse the shoutcast fields if
            // they are not set to something.
            sep = trackInfoView.findViewById(R.id.shoutcast_heading);
            v = trackInfoView.findViewById(R.id.shoutcast_line);
            txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {
                if (sep != null) {
                    sep.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (txt != null) {
                    txt.setText(trackInfoShoutcast);
                    txt.setVisibility(View.VISIBLE);
                }
            } else {
                if (sep != null) {
                    sep.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (txt != null) {
                    txt.setVisibility(View.GONE);
                }
            }

            // Collapse the description fields if
            // they are not set to something.
            sep = trackInfoView.findViewById(R.id.description_heading);
            v = trackInfoView.findViewById(R.id.description_line);
            txt = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
                if (sep != null) {
                    sep.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (txt != null) {
                    txt.setText(trackInfoDescription);
                    txt.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new description has been laid out;
                    // ScrollView clamps scrollTo to the current content height.
                    final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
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
                if (sep != null) {
                    sep.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (txt != null) {
                    txt.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Picks the lookup by item type. Live streams query stream info unless hasNewHtml
            // rules the uri out. Assets are read through an asset file descriptor, and other items
            // are read as files by uri. Each task gets a listener bound to this activity and the
            // item.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.ResultListener listener = new Audio603885TrackResultListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(
                                item,
                                TrackInfo2.empty());
                    }
                } else {
                    // The item is either an asset
                    // or a file at a URI.
                    trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoReadyListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String relativePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves "a.mp3" as it is.
                            String path = folder == null || "".equals(folder) ?
                                    relativePath : folder + "/" + relativePath;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoResetRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, an error runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio603885TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Each time the menu is shown, checks the radio entries in the shuffle and repeat submenus
     * that match the saved modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the shuffle mode option if it is showing.
        int itemId = Playlist.ShuffleMode.SEQUENTIAL ==
                getShuffleMode() ?
                R.id.shuffle_mode_off :
                R.id.shuffle_mode_on;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem checkableItem;
                checkableItem = subMenu.findItem(itemId);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }

        // Update the repeat mode option if it is showing.
        itemId = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
            case ONE_TRACK:
                itemId = R.id.repeat_mode_single;
                break;
            case ALL_TRACKS:
                itemId = R.id.repeat_mode_all;
                break;
            default:
                break;
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem checkableItem;
                checkableItem = subMenu.findItem(itemId);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Type code of the sound request waiting on a permission result; -1 means there is none.
     */
    private int pendingRequestCode = -1;

    /**
     * Codes 1 to 3 are the sound types that setSoundWithPermission uses as request codes. A grant
     * sets the pending track; a denial does nothing. Pending values are cleared for every code,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the user returns to the screen, an expandable playlist is refreshed according to the
     * manager's last status. EXPANDED expands again, and SAVED reloads the file if it is no older
     * than 24 * 60 * 60 * 1000 = 86,400,000 ms. Any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio603885_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000);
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

    /**
     * Marks recreation with retained state until the next onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info fields, the lookup item, the title text and the refresh flags that
     * onCreate reads back. The scroll offset is read from the live view only while the info dialog
     * is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        if (trackInfoShowing && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean(
                "StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless it is already bound or binding, binds the
     * cache service unless it is bound, registers any receivers not yet registered, and refreshes
     * the controls. While audioService is still null, that refresh shows the reset state until
     * onServiceConnected refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev528355.app507036.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(
                    "com.mivorio.dev528355.app507036.extra.PLAYER_TYPE",
                    0);
            bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service has no binding-in-progress flag; cacheBound becomes true only when
            // the connection arrives.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            broadcastFilter.addAction(
                    "com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction(
                    "com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction(
                    "com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction(
                    "com.mivorio.dev528355.app507036.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Listen to metadata and playback state changes.
                broadcastManager.registerReceiver(
                        audioReceiver, broadcastFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction(
                    "com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, broadcastFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.mivorio.dev528355.app507036.Audio603885.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction(
                    "com.mivorio.dev528355.app507036.Audio603885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction(
                    "com.mivorio.dev528355.app507036.Audio603885.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction(
                    "com.mivorio.dev528355.app507036.Audio603885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction(
                    "com.mivorio.dev528355.app507036.Audio603885.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, broadcastFilter);
            }
        }

        refreshPlaybackControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. Then it
     * cancels a running cache sync, unbinds both services, unregisters every receiver and clears
     * cached views, undoing what onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio603885_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a completed bind is undone; both flags drop together, so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        // Clear view references.
        trackTitleView = null;
        // These views are looked up again on next use; clearing trackTitleView also lets the next
        // refresh replace the title.
        seekBar = null;

        // Also forgets any animation request still waiting for the menu.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called by the track-info callbacks (TrackInfoReadyListener, TrackInfoResetRunnable) once the
     * lookup has ended: the finished task is dropped so cancelling has nothing left to stop.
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
