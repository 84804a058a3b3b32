/*
 * Shows a list of audio tracks, either fixed or expandable, and plays it through a bound
 * AudioService, with an AudioCacheService that handles downloads and per-track cache state. The
 * list is either built in place from resource arrays or obtained from Audio603878_PlaylistManager,
 * which is started with LOAD, EXPAND or SAVE intents, passes playlists through its static
 * current-playlist slot and replies with local broadcasts. onStart binds both services and
 * registers three broadcast receivers, and onStop releases them. Every handler reads the playlist,
 * playerService and cacheService fields. The controls, seek bar and title follow the service only
 * while it holds this same playlist. A pending auto-play runs in whichever of onServiceConnected
 * or refreshPlaylistAdapter first sees both a service and a playlist.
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
 * The activity is the click listener for the playback controls and also the playlist adapter's
 * item-click and context-menu listener, so list taps, control taps and menu picks all end up in
 * methods of this one class.
 */
public class Audio603878 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /////////////////////////////////////
    // Constants and Member Variables  //
    /////////////////////////////////////

    // Dialog ids.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this dialog starts a track-info lookup: onPrepareDialog reads pendingTrackInfoItem
     * and picks a stream, asset or file task. Cancelling the dialog cancels that task.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Permission request codes.
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, whose result arrives in onActivityResult.
     * Codes 1 to 3 go to requestPermissions instead, come back in onRequestPermissionsResult, and
     * are the values pendingPermissionRequestCode holds.
     */
    private static final int PERMISSION_REQUEST_SYSTEM = 50;

    // Context menu groups.
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The group id selects the action in onContextItemSelected, and each item's id carries the
     * playlist position it was made for. onCreateItemContextMenu adds only the track info,
     * ringtone, notification, alarm and share groups. The download, playback and delete groups are
     * still handled when a menu item carries them.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_PLAY_FROM_START = 18;
    private static final int MENU_GROUP_DELETE = 19;

    // Saved instance state keys.
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Keys for state written in onSaveInstanceState and read back in onCreate;
     * onRestoreInstanceState adds nothing beyond the base class.
     */
    private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_STARTING_REFRESH_ANIMATION = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEEDS_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";

    // Intent extras.
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static boolean sDefaultEnabled = true;

    // Ad helper.
    private static MivorioActivity.AccessPolicy sAdHelper = new MivorioActivity.AccessPolicy();

    // Background color of the music controls.
    private int backgroundColor;

    // Receiver for audio service broadcasts.
    private AudioServiceReceiver audioServiceReceiver;

    // Playlist.
    protected RecyclerView playlistView;
    /**
     * Used by saveListPosition and restoreListPosition to store and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager playlistLayoutManager;
    private Playlist playlist;
    /**
     * Index passed to TrackLabels.getLabel when a share text comes out empty; it starts at -1.
     */
    int contextMenuTrackIndex = -1;
    /**
     * These two fields carry a ringtone request across the permission dialogs: the request code (1
     * to 3) and, in pendingPermissionTrackType, the playlist index passed in as trackIndex. -1 in
     * both means nothing is pending. Every path that completes or abandons a request sets both
     * back to -1.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionTrackType = -1;

    // Podcast player preferences.
    private PlayerType podcastPreferences = PlayerType.STREAM;

    // Ringtone receiver.
    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist manager receiver.
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onCreate. onStart registers the three receivers with it and onStop unregisters them,
     * so broadcasts reach this activity only between those two calls.
     */
    private LocalBroadcastManager broadcastManager;

    // Toast.
    private Toast toast = null;

    // Refresh animation.
    private MenuItem refreshMenuItem;
    /**
     * refreshAnimating means an animation was requested before refreshMenuItem existed, and
     * onCreateOptionsMenu starts it then. needRefreshAction decides whether the refresh item stays
     * in the menu at all. Both survive recreation through the saved state.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;

    // Theme colors.
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state. applyThemeColors derives
     * it from the toolbar theme's secondary text color, and accentColor marks the active states.
     */
    private int indicatorColor = 0xDFFFFFFF;

    // Music controls.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * across recreation and compared with R.string.no_track to tell whether a real title is on
     * screen.
     */
    private String statusText;

    // Context menu options.
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showContextShare = true;
    private boolean showShareAction = true;

    // Track info.
    boolean showingTrackInfo;
    /**
     * Fields shown by the track info dialog. setStreamTrackInfo fills them for live streams.
     * onPrepareDialog reads them each time the dialog is shown and hides any row whose text is
     * null or empty. onSaveInstanceState keeps them so a recreated activity can show the same
     * content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose info is being requested; it is non-null from the context-menu pick until the
     * lookup ends or is cancelled. It is saved as a Parcelable, and onCreate treats a restored one
     * as an open dialog so the request can be made again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, if any. The progress dialog's cancel listener and onDestroy cancel
     * it; showStreamInfo and resetTrackInfo drop it once the lookup has ended.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares against this uri before a StreamInfoTask is started, and a match skips
     * the request. volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the service and the playlist are present;
     * onCreate resets it to false.
     */
    boolean autoPlayPending;
    private boolean retainingInstance;
    private int lastRotation = -1;
    /**
     * Track index from the EXTRA_AUTO_PLAY_TRACK extra on first creation, or -1 for none.
     * Whichever of onServiceConnected or refreshPlaylistAdapter first runs with both a playlist
     * and a service consumes it and sets it back to -1, so it plays only once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Created while the activity is constructed on the main thread, so Runnables posted to it,
     * such as the one in showStreamInfo or the track-info fallbacks, run on the UI thread even
     * when posted from elsewhere.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Phase of the paused-time blink: each tick shows the time view when this is true and hides it
     * when false, then flips the value.
     */
    private boolean statusTextVisible = false;

    // Audio service.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService playerService;
    /**
     * On connect, this stores the service, refreshes the controls, joins the activity's playlist
     * with the service's, runs any pending auto-play and syncs the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceReference is read; the null
            // checks below allow for that reference returning null.
            playerService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refresh UI.
            refreshPlaybackUi();

            // A service already paused on this playlist starts the time blink, the same effect the
            // Paused broadcast has in AudioServiceReceiver.
            if( playerService != null && isPlayingThisPlaylist()
                    && playerService.getState() == AudioService.PlaybackState.Paused ) {
                startStatusBlinking();
            }

            // Connect playlist to service, and vice versa.
            if( playlist != null && playerService != null ) {

                // If the service already holds a non-empty playlist that isSamePlaylist reports as
                // this one, the activity adopts the service's instance, so both sides share one
                // object and see each other's index and state changes. A different playlist in the
                // service is left in place. A service with no playlist, or an empty one, is given
                // the activity's playlist.
                Playlist servicePlaylist = playerService.getPlaylist();
                if( servicePlaylist != null && servicePlaylist.size() != 0 ) {

                    if( playlist.isSamePlaylist(servicePlaylist) ) {
                        playlist = servicePlaylist;
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if( listAdapter != null ) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    // There is no valid playlist associated with the music service.
                    playerService.setPlaylist(playlist);
                    // retryCount is reset to 0 and auto-resume turned off, as at the other places
                    // where the activity hands the service a playlist before playback.
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                }

                // An explicit index takes precedence over autoPlayPending. Either request is
                // cleared once the track is started, so a later reconnect does not play it again.
                if( autoPlayTrackIndex >= 0 ) {

                    // Auto play track.
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if( autoPlayPending ) {

                    // Auto play first track.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Sync shuffle and repeat icons.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; playerService itself is set to null in
            // onDestroy.
            serviceBound = false;
        }
    };

    // AudioCacheService
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private TrackInfoLoader cacheItemInfo;
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is stored the same way as the player service. selectFile is called
            // before mergeCache, with the two file names as given.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Tell AudioCacheService to sync cacheItems with cache file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio603878_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again; cacheItemInfo is dropped along
            // with the connection.
            cacheServiceBound = false;
            cacheItemInfo = null;
        }
    };

    // Blinks the current time view while playback is paused.
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // startStatusBlinking and stopStatusBlinking drive these ticks. Stopping also forces
            // the view visible, so the time is not left hidden after a pause ends.
            if( currentTimeView != null ) {
                if( statusTextVisible ) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusTextVisible = !statusTextVisible;
            }
        }
    });

    // Keep play position updated in seekbar.
    private Runnable progressUpdater = new Runnable() {

        // Reads the service position once per run and reposts itself after 1000 ms only while the
        // service reports playing, so the loop ends on its own at pause or stop and
        // refreshPlaybackUi starts it again. A lost service also ends it. A position of -1 shows
        // as 0:00.
        @Override
        public final void run() {

            if( playerService == null ) {
                return;
            }

            if( seekBar != null ) {
                int playPos = playerService.getCurrentPosition();
                if( playPos != -1 ) {
                    seekBar.setProgress(playPos);
                    Audio603878.this.setCurrentTimeText(TimeFormatter.format(playPos));
                } else {
                    seekBar.setProgress(playPos);
                    Audio603878.this.setCurrentTimeText("0:00");
                }

                if( playerService.isPlaying() ) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view when the menu already exists. Otherwise it records
     * the request in refreshAnimating, which onCreateOptionsMenu checks and replays. The flag is
     * cleared once the animation has actually started.
     */
    private void startRefreshAnimation() {
        if( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {

            // Start the animation once the menu item is available.
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the pending flag, so a request
     * made before the menu existed is dropped as well.
     */
    private void stopRefreshAnimation() {
        if( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Rebuilds the controls from the service. The seek bar is looked up on each call because
     * onStop clears it, and a layout without one makes this a no-op. If the service plays this
     * playlist, the bar's maximum, position, time texts and title come from it and a seek listener
     * is installed. Otherwise every control is reset to the idle state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if( seekBar == null ) {
            return;
        }

        if( playerService != null && isPlayingThisPlaylist() ) {
            seekBar.setEnabled(true);
            // Duration and position are read only after the service reports prepared; before that
            // the bar stays at 0 but is still enabled.
            if( playerService.isPrepared() ) {
                seekBar.setMax(playerService.getDuration());
                // The title is replaced with the service's now-playing text only when no title
                // view is cached, no status text exists, or it still reads no_track, so a title
                // set by a broadcast, such as an error message, is kept. playTrackAt clears
                // trackTitleView to force this update.
                if( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
                    setTrackTitleText(playerService.getNowPlayingText());
                }
                int playPos = playerService.getCurrentPosition();
                String playPosText;
                if( playPos != -1 ) {
                    seekBar.setProgress(playPos);
                    playPosText = TimeFormatter.format(playPos);
                } else {
                    seekBar.setProgress(0);
                    playPosText = "0:00";
                }
                setCurrentTimeText(playPosText);
                int duration = playerService.getDuration();
                // A duration of -1 shows as 0:00.
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the one-second progressUpdater loop only while the service is playing.
                if( playerService.isPlaying() ) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on every refresh. Only changes made by the user count. They
            // seek the service only when it plays this playlist, but the time text follows the
            // thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if( fromUser && playerService != null ) {
                        if( isPlayingThisPlaylist() ) {
                            playerService.seekTo(progress);
                        }
                        Audio603878.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {}
            });
            updatePlayPauseButtons(playerService.isPlaying());
            return;
        }

        // Idle state, reached when the service is missing or plays another playlist. The bar is
        // disabled and zeroed, the play button shows, both times read 0:00, the title reads
        // no_track and blinking stops; the list is then redrawn against that state.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        stopStatusBlinking();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if( adapter != null ) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts Audio603878_PlaylistManager with the SAVE action and the file name. The intent
     * carries only those two values; the playlist itself is passed through setCurrentPlaylist
     * before startService. Completion comes back as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.action.SAVE", null,
                this, Audio603878_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603878_playlist.json");
        Audio603878_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and leaves the time view visible, whatever phase the last tick left it in.
     */
    private void stopStatusBlinking() {
        if( statusBlinker != null && currentTimeView != null ) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startStatusBlinking() {
        if( statusBlinker != null ) {
            statusBlinker.start();
        }
    }

    // Builds the "listening to" text for an item: title, details in parentheses, and the uri if shareable.
    private String describeItem(AudioItem item) {
        // A null item, or one with neither title nor uri, yields an empty description, which is
        // still passed to R.string.listening_to.
        String description = "";
        if( item != null ) {
            String title = item.title;
            if( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details follow the title in parentheses, joined by a comma and space. Examples:
                // title Song with artist A and year 1999 gives Song (A, 1999); only album B gives
                // Song (B); only year 1999 gives Song (1999); none of the three leaves plain Song.
                if( hasArtist || hasAlbum || hasYear ) {
                    String details = title + " (";
                    if( hasArtist ) {
                        details = details + artist;
                        if( hasAlbum ) {
                            details = details + ", " + album;
                        }
                        if( hasYear ) {
                            details = details + ", " + year;
                        }
                    } else if( !hasAlbum ) {
                        if( hasYear ) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if( hasYear ) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items append their uri after a space, so Song (A) from remote uri U
                // becomes Song (A) U; a local item keeps just the title.
                description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title, the uri alone is used if it is non-empty.
                String uri = item.uri;
                if( uri != null && uri.length() > 0 ) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Starts the manager with the LOAD action for the same file that savePlaylist writes; maxAge
     * is in milliseconds. The reply arrives as PLAYLIST_LOADED, which adopts the playlist, or
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.action.LOAD", null,
                this, Audio603878_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603878_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With metadata, the Shoutcast block lists five
     * lines: the online or offline text (a non-zero status selects online), current with unique
     * listeners, peak listeners, maximum listeners and bitrate.
     */
    private void setStreamTrackInfo(AudioItem item, TrackInfo2 streamInfo) {
        String shoutcastText;
        // TrackInfo2.empty() is compared by identity, so only that exact instance counts as no
        // metadata.
        if( streamInfo != null && streamInfo != TrackInfo2.empty() ) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: stream title Radio X with song title Y becomes Radio X, an empty line, then
            // Y; an empty song title leaves just Radio X.
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared rather than kept from an earlier lookup, so
        // onPrepareDialog hides those rows for streams; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a stream lookup. The task and pending item are cleared right away, so a cancel arriving
     * in the meantime finds nothing to stop. The dialog switch is posted to mainHandler, so this
     * method may be called off the UI thread.
     */
    void showStreamInfo(final AudioItem item, final TrackInfo2 streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if( mainHandler != null ) {
            mainHandler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed rather than just dismissed, so the next
                    // lookup creates a fresh one; the info dialog opens scrolled to the top.
                    removeDialog(DIALOG_PROGRESS);
                    setStreamTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only retints whatever image the button already shows, using accentColor. SEQUENTIAL
     * and any other mode reset the shuffle drawable and use indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if( shuffleButton != null ) {
            switch( shuffleMode ) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's. The service copy is
     * reshuffled only when hasSameOrder reports it differs from the local playlist, or when there
     * is no local playlist. The mode is then saved under PLAYLIST_MODE and a non-empty message is
     * shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if( playerService != null ) {
            servicePlaylist = playerService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;
            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) ) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPlayerPreferences();
        if( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if( editor != null ) {
                // The stored enum name is what getSavedShuffleMode reads back, ahead of the
                // playlist or service modes.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS tint with accentColor; OFF
     * and any other mode show the plain icon in indicatorColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if( repeatView != null ) {
            switch( repeatMode ) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service, then the playlist, then the indicator. It stores the name
     * under REPEAT_MODE, which getRepeatMode reads ahead of the playlist or service values.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if( playerService != null ) {
            playerService.setRepeatMode(repeatMode);
        }
        if( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPlayerPreferences();
        if( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if( editor != null ) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a cancel
     * without a button press goes to cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when playing is true and the
     * service holds this playlist. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if( playButton != null ) {
            if( showPause ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            if( showPause ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose path from getFilePath exists
     * on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri other than lastBadHtml. A null uri returns false, so onPrepareDialog
     * then shows the empty stream info instead of starting a request.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Second stage of the ringtone flow. The request is stored first so the dialog callbacks and
     * onRequestPermissionsResult can reach it. If storage access is already granted, setAsRingtone
     * runs now for the stored type and the request is cleared. Otherwise the system request goes
     * out, after a rationale dialog when Android asks for one: its OK sends the stored code and
     * its other exits clear it.
     */
    private void requestWriteStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionTrackType = trackIndex;
        if( ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED ) {
            if( ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") ) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio603878.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequestCode);
                                break;

                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrackType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackType = -1;
                    }
                });
                return;
            }
            // The result comes back through onRequestPermissionsResult with this code, which reads
            // the track from pendingPermissionTrackType.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch( requestCode ) {
            case PERMISSION_REQUEST_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionTrackType = -1;
    }

    // Hands the new playlist to the service, keeping the service's current track selected when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if( playerService != null && newPlaylist != null ) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if( servicePlaylist != null ) {
                Playlist.sync();
                // If the service's playlist matches neither the local playlist nor, by
                // isSamePlaylist, the new one, the method returns without touching the service, so
                // a different playlist there is kept. A service without a playlist skips these
                // checks and gets the new one directly.
                if( !servicePlaylist.matches(playlist) ) {
                    if( !servicePlaylist.isSamePlaylist(newPlaylist) ) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only when it points, in the new playlist, at the item the
                    // service is actually playing. Otherwise that item is found in the new
                    // playlist with indexOfItem, then with indexOfUri. Example: the service plays
                    // uri U at index 3 and the new list holds U at 5, so 5 becomes current.
                    if( index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), playerService.getCurrentItem()) ) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if( currentItem != null ) {
                            index = newPlaylist.indexOf(currentItem);
                            if( index == -1 ) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1, or outside the new list, leaves the new
                    // playlist's own current index unchanged.
                    if( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so a later saveListPosition
                // records what the service is doing.
                newPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.retryCount = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text shown instead of
     * queueing another toast; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if( message != null && message.length() > 0 ) {
            if( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First stage of the ringtone flow, used when system settings are not yet writable. It stores
     * the request, explains it, and on OK opens the system write-settings screen for this package
     * with code 50. onActivityResult then moves on to requestWriteStoragePermission or clears the
     * request; declining here clears it at once.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionTrackType = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch( which ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                        startActivityForResult(intent, PERMISSION_REQUEST_SYSTEM);
                        break;

                    default:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackType = -1;
            }
        });
    }

    /**
     * Looks the view up on first use and caches it; text passed while the view is absent is
     * dropped.
     */
    private void setTotalTimeText(String text) {
        if( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if( totalTimeView != null ) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets accentColor and indicatorColor, then tints the controls. A color of -1, the same int as
     * 0xFFFFFFFF, means derive the accent from the toolbar theme's text color; if that theme
     * attribute resolves to 0, the accent keeps its previous value. indicatorColor then comes from
     * the toolbar theme's secondary text color based on that accent, or equals the accent when
     * there is no toolbar theme.
     */
    private void applyThemeColors(int color) {
        if( color == -1 ) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if( toolbarTheme != 0 ) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        indicatorColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if( toolbarTheme != 0 ) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }
        // Play, pause, previous, next, the title and both time texts use the accent. The shuffle
        // and repeat indicators use indicatorColor until updateShuffleIndicator or
        // updateRepeatIndicator retints them for the current mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if( playView != null ) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if( pauseView != null ) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if( titleView != null ) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if( currentView != null ) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if( prevView != null ) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if( nextView != null ) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if( shuffleView != null ) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if( repeatView != null ) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if( totalView != null ) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Runs these checks in order and shows a toast for the first failure: external storage
     * mounted, a playlist present, a valid index holding an item, not a live stream, and for
     * TYPE_RINGTONE a device with telephony. The actual work goes to SetRingtoneService with the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if( !isExternalStorageMounted() ) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if( playlist == null ) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem itemToSet;
        if( playlist.isValidIndex(index) ) {
            itemToSet = playlist.getItem(index);
        } else {
            itemToSet = null;
        }
        if( itemToSet == null ) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if( itemToSet.type.isLiveStream() ) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", itemToSet);
        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setCurrentTimeText(String text) {
        if( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if( currentTimeView != null ) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Selects the index in the local playlist. If the adapter has an item at that index and a
     * service exists, it hands the playlist to the service and starts the play action with the
     * index. Clearing trackTitleView makes the next refreshPlaybackUi replace the title with the
     * service's now-playing text. Without a completed bind, it binds with the same intent and
     * leaves the UI refresh to onServiceConnected.
     */
    private void playTrackAt(int index) {
        if( playlist != null ) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if( (adapter != null ? adapter.getItem(index) : null) != null && playerService != null ) {
            playerService.setPlaylist(playlist);
            playerService.retryCount = 0;
            playerService.setAutoResume(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if( !serviceBound ) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText is updated even when the view is not found, so the text still reaches the saved
     * state.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if( trackTitleView != null ) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException; for example, 99 gives the message Invalid type: 99.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch( ringtoneType ) {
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

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. A fresh playlist
     * with this name, the current modes and this class as owner goes into the manager's static
     * slot first. The intent names the four arrays, the file and SAVE_AFTER_EXPANDING. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio603878_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio603878/playlist_28";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio603878_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio603878_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio603878_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio603878_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio603878_track_types);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603878_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Installs the adapter on the first call and swaps the playlist in on later calls, restores
     * the saved scroll, then serves a pending auto-play. Because && binds tighter, the test reads
     * isStopped() || (isPaused() && not the service's playlist). A stopped service, or one paused
     * on another playlist, is started; one that is playing, or paused on this playlist, is left
     * alone.
     */
    private void refreshPlaylistAdapter() {
        if( playlistView == null ) {
            return;
        }
        if( playlistView.getAdapter() == null ) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603878));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if( playlist != null && playerService != null ) {
            if( autoPlayTrackIndex >= 0 ) {
                boolean isServicePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if( playerService.isStopped() || playerService.isPaused() && !isServicePlaylist ) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if( !autoPlayPending ) {
                    return;
                }
                boolean isServicePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if( playerService.isStopped() || playerService.isPaused() && !isServicePlaylist ) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Zeroes the bar and the current-time text without touching the total time or the title.
     */
    private void resetSeekBar() {
        if( seekBar == null ) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if( seekBar != null ) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Player preferences file read and written by the shuffle and repeat getters and setters; the
     * list position uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Tries the saved preference, then the playlist, then the service, then OFF.
     * getSavedRepeatMode already defaults to OFF when nothing is stored, so the later fallbacks
     * apply only when it returns null. A stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if( repeatMode == null ) {
            if( playlist != null ) {
                repeatMode = playlist.repeatMode;
            } else if( playerService != null ) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, ending at SEQUENTIAL, with the same valueOf rule for the stored
     * PLAYLIST_MODE name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if( shuffleMode == null ) {
            if( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            } else if( playerService != null ) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPlayerPreferences();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPlayerPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if( preferences != null ) {
            int listIndex = preferences.getInt("listIndex", 0);
            if( playlistLayoutManager != null ) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when no row is fully visible and the call
     * returns -1, plus the playlist's player state name and current index. Nothing is saved before
     * the layout manager exists.
     */
    private void saveListPosition() {
        if( playlistLayoutManager != null ) {
            int firstVisiblePosition = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if( firstVisiblePosition == -1 ) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if( preferences != null ) {
                SharedPreferences.Editor editor = preferences.edit();
                if( editor != null ) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if( playlist != null ) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The check that gates the seek bar, the play and pause state, broadcast handling and the
     * previous and next routing. It is true only with a service, a local playlist, and
     * isSamePlaylist agreeing.
     */
    private boolean isPlayingThisPlaylist() {
        return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * Below API 23 there is no separate write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A background other than 0xFFFFFFFF is stored and painted on the music controls. The theme
     * value goes on to applyThemeColors, where -1 means derive from the toolbar theme.
     */
    @Override
    protected final void applyColors(int background, int theme) {

        if( background != 0xFFFFFFFF ) {
            backgroundColor = background;

            // Set background color of controls
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if( musicControls != null ) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }

        // Set colors.
        applyThemeColors(theme);
    }

    /**
     * Each entry's id is the list position, which onContextItemSelected reads back as the playlist
     * index. Invalid positions get no entries. A null item still gets the generic header and the
     * action entries, but not track info. The ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if( playlist != null && playlist.isValidIndex(position) ) {
            AudioItem itemToSet = playlist.getItem(position);
            if( itemToSet != null ) {
                menu.setHeaderTitle(itemToSet.title);

                // Add request track info menu item
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if( showRingtoneOption && hasTelephony() ) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if( showNotificationOption ) {
                menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if( showAlarmOption ) {
                menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if( showContextShare ) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions are ignored; others go straight to playTrackAt and log a Play event.
     */
    @Override
    public final void onItemClick(int position) {

        if( position < 0 ) {
            return;
        }

        // Play the selected item
        playTrackAt(position);

        // Log analytics event.
        getEventName();
        getString(R.string.Audio603878_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603878");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603878_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        return sAdHelper.isAllowed(this, "none");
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
     * After the write-settings screen: if writing is now allowed and a request is pending, the
     * flow continues with the storage permission; otherwise the pending request is dropped. Every
     * request code is also passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == PERMISSION_REQUEST_SYSTEM ) {

            // Returned from "Modify system settings" screen.
            if( canWriteSettings() ) {
                if( pendingPermissionRequestCode != -1 && pendingPermissionTrackType != -1 ) {

                    // Next ask for write storage permission.
                    requestWriteStoragePermission(pendingPermissionRequestCode, pendingPermissionTrackType);
                }
            } else {

                // User did not authorize action.
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service as intents and are ignored when there is no service.
     * Previous and next go to the service only while it plays this playlist; otherwise they just
     * move the local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {

        if( view == null ) {
            return;
        }

        int id = view.getId();
        if( id == R.id.play ) {
            if( playerService == null ) {
                return;
            }

            // Call play service
            playerService.setPlaylist(playlist);
            // The local playlist is handed over before the play intent, and the intent asks for
            // its current index, or 0 when there is no playlist.
            playerService.retryCount = 0;
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            startService(intent);

            // Log analytics event.
            getEventName();
            getString(R.string.Audio603878_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603878");
        } else if( id == R.id.pause ) {
            if( playerService == null ) {
                return;
            }

            // Call pause service
            startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
        } else if( id == R.id.stop ) {
            if( playerService == null ) {
                return;
            }

            // Call stop service
            startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
        } else if( id == R.id.prev ) {
            if( isPlayingThisPlaylist() ) {

                // This playlist is in the service; use AudioService to move to the previous track.
                startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
            } else if( playlist != null ) {
                playlist.previous();

                // Refresh list so selected item is highlighted.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if( id == R.id.next ) {
            if( isPlayingThisPlaylist() ) {

                // This playlist is in the service; use AudioService to move to the next track.
                startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
            } else if( playlist != null ) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // Refresh list so selected item is highlighted.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if( id == R.id.indicator_shuffle ) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
            // shuffle off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if( id == R.id.indicator_repeat ) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch( repeatMode ) {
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

    /**
     * The item id is the playlist index set in onCreateItemContextMenu. -1 and unknown groups go
     * to the base class; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem itemToSet;

        int index = item.getItemId();
        if( index == -1 ) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch( groupId ) {
            // Records the item and shows the progress dialog, whose onPrepareDialog starts the
            // lookup.
            case MENU_GROUP_TRACK_INFO:
                if( playlist != null ) {
                    itemToSet = playlist.getItem(index);
                    if( itemToSet != null ) {
                        pendingTrackInfoItem = itemToSet;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            // Ringtone, notification and alarm share one flow: the write-settings grant first if
            // it is missing, then the storage permission, then setAsRingtone with the matching
            // type.
            case MENU_GROUP_RINGTONE:
                if( showRingtoneOption ) {
                    if( canWriteSettings() ) {
                        requestWriteStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if( showNotificationOption ) {
                    if( canWriteSettings() ) {
                        requestWriteStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if( showAlarmOption ) {
                    if( canWriteSettings() ) {
                        requestWriteStoragePermission(PERMISSION_REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                    }
                }
                break;

            // Shares the describeItem text as plain text through ACTION_SEND; a missing playlist
            // or item only shows an error toast.
            case MENU_GROUP_SHARE:
                if( showContextShare ) {
                    Intent shareIntent = null;

                    if( playlist != null ) {
                        itemToSet = playlist.getItem(index);
                        if( itemToSet != null ) {
                            String trackDescription = describeItem(itemToSet);
                            if( trackDescription.length() == 0 ) {
                                String trackId = TrackLabels.getLabel(this, contextMenuTrackIndex);
                                trackDescription = getString(R.string.listening_to, trackId);
                            }

                            // Send the item info.
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if( shareIntent != null ) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download-then-play, for cacheable items that are not live streams. A PendingIntent
            // for AudioService's play action carries the index, playlist id, manager prefix, title
            // and a nested PendingIntent that reloads the playlist file. Each PendingIntent gets
            // its own IdGenerator request code, so Android does not treat it as an earlier one
            // that differs only in extras. The download goes through the bound cache service or,
            // without one, a DOWNLOAD intent with AUTOPLAY set.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if( playlist != null ) {
                    itemToSet = playlist.getItem(index);
                    if( itemToSet != null && itemToSet.isCacheable() && !itemToSet.type.isLiveStream() ) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = itemToSet.title;
                        Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if( currentPlaylist != null ) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603878_PlaylistManager.getActionPrefix());
                        if( trackTitle != null && !trackTitle.isEmpty() ) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio603878_PlaylistManager.createLoadIntent(this, "Audio603878_playlist.json");
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if( pendingPlayIntent != null ) {
                            if( cacheService != null ) {
                                cacheService.download(itemToSet.uri, false, true, pendingPlayIntent);
                            } else {

                                // Use the cache service to download the item and then start playback.
                                Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", itemToSet.uri);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(cacheIntent);
                            }

                            // Log analytics event.
                            getEventName();
                            getString(R.string.Audio603878_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603878");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download with the same eligibility rules, through the bound service's
            // startDownload or a DOWNLOAD intent with AUTOPLAY false.
            case MENU_GROUP_DOWNLOAD:
                if( playlist != null ) {
                    itemToSet = playlist.getItem(index);
                    if( itemToSet != null && itemToSet.isCacheable() && !itemToSet.type.isLiveStream() ) {
                        if( cacheService == null ) {

                            // Use the cache service to download the item.
                            Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", itemToSet.uri);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.startDownload(itemToSet.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it this pick does nothing.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if( playlist != null && cacheService != null ) {
                    itemToSet = playlist.getItem(index);
                    if( itemToSet != null ) {
                        cacheService.cancelDownload(itemToSet.uri);
                    }
                }
                break;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_NOW:
                playTrackAt(index);

                // Log analytics event.
                getEventName();
                getString(R.string.Audio603878_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603878");
                break;

            // Pause and stop act only when the index is the current track of the playlist the
            // service holds, and they reset the retry count and auto-resume first.
            case MENU_GROUP_PAUSE:
                if( playerService != null && playlist != null
                        && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
                break;

            case MENU_GROUP_STOP:
                if( playerService != null && playlist != null
                        && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                break;

            // The service's current track is sought to 0 and its cached position set to 0. Any
            // other track only gets its cached position set to 0, which needs the cache service.
            // The list is redrawn only when one of these happened.
            case MENU_GROUP_PLAY_FROM_START:
                if( playerService != null && playlist != null ) {
                    boolean handled = false;
                    if( playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index) ) {

                        // Current track; rewind it in the service.
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        playerService.seekTo(0);
                        if( cacheService != null ) {
                            cacheService.setPosition(playlist.getUri(index), 0);
                        }
                        handled = true;
                    } else if( cacheService != null ) {
                        cacheService.setPosition(playlist.getUri(index), 0);
                        handled = true;
                    }

                    if( handled ) {

                        // Refresh list so the change is shown.
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cache entry through the bound service or, without one, a DELETE intent.
            case MENU_GROUP_DELETE:
                if( playlist != null ) {
                    itemToSet = playlist.getItem(index);
                    if( itemToSet != null ) {
                        if( cacheService == null ) {

                            // Use the cache service to delete the item.
                            Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", itemToSet.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCacheEntry(itemToSet.uri);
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
     * Order matters here. The controls are inflated from their ViewStub before the buttons are
     * looked up, and saved state is restored before the playlist is requested. Auto-play is read
     * from the intent only on first creation, so a recreated activity does not start playback
     * again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title bar and heading
        setActivityTitle(R.string.Audio603878_activity_title);

        // Inflate the playback controls.
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if( controlsViewStub != null ) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            controlsViewStub.setInflatedId(View.NO_ID);
            // setInflatedId(NO_ID) lets the inflated root keep the id from its own layout; a null
            // inflate result hides the stub.
            if( controlsViewStub.inflate() == null ) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // Set playback controls listener.
        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if( prevButton != null ) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if( nextButton != null ) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if( shuffleButton != null ) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if( repeatButton != null ) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the playlist view.
        playlistView = (RecyclerView) findViewById(R.id.recycler);

        // Optimizations for content that won't change size
        playlistView.setHasFixedSize(true);

        // Layout manager for the view
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        // Fetch remaining view state from bundle.
        boolean showTrackInfoDialog = false;
        // A restored open dialog or pendingTrackInfoItem sets showTrackInfoDialog, which also
        // makes the playlist load below use a max age of 0.
        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showTrackInfoDialog = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if( pendingTrackInfoItem != null ) {
                showTrackInfoDialog = true;
            }

            // Restore displayed track info.
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);

            // Update song info text
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if( statusText != null ) {
                setTrackTitleText(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean(BUNDLE_STARTING_REFRESH_ANIMATION);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEEDS_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_EXPANDABLE_PLAYLIST);
        }

        // If an auto-play request is pending, store the index in member variable.
        Intent intent = getIntent();
        // Read only on first creation, so a recreation does not replay the auto-play request.
        if( intent != null && savedInstanceState == null ) {
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file with a
        // max age of one day (24 × 60 × 60 × 1000 = 86,400,000 ms), or 0 while track info is
        // showing. A static playlist is built here from the four resource arrays and shown at
        // once. While the manager is busy, its coming broadcast supplies the playlist and only the
        // refresh state is set here.
        if( !Audio603878_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603878_track_types, R.array.Audio603878_track_files);
            if( playlistExpandable ) {

                // Playlist can be expanded; show refresh button and load the saved playlist.
                needRefreshAction = true;
                long maxAge = 24 * 60 * 60 * 1000;
                if( showingTrackInfo || showTrackInfoDialog ) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {

                // Playlist is static so build it from resources and update the list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio603878/playlist_28";
                Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Audio603878_track_files,
                        R.array.Audio603878_track_titles, R.array.Audio603878_track_descriptions,
                        R.array.Audio603878_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClass = getClass().getName();
                playlist = filledExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio603878_track_types, R.array.Audio603878_track_files);
                needRefreshAction = playlistExpandable;
            }

            if( Audio603878_PlaylistManager.isExpanding(this) ) {

                // Start refresh animation while the playlist is being expanded.
                startRefreshAnimation();
            }
        }

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if( display != null ) {
            lastRotation = display.getRotation();
        }

        // -1 derives the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two dialogs the activity manages. The info dialog inflates a fresh trackInfoView
     * each time it is created, and OK or cancel clears showingTrackInfo so the dialog is not
     * restored. The progress dialog's cancel stops a running lookup and removes the dialog, so the
     * next request starts clean.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch( id ) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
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

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * When enabled, the share action is always shown in the bar; otherwise it is removed. The
     * refresh item is kept only when needRefreshAction is set, and a refresh animation requested
     * earlier starts now that the item exists. Without the item, refreshMenuItem is nulled, so
     * later animation requests are only recorded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if( showShareAction ) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if( actionItem != null ) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( actionItem != null ) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if( needRefreshAction ) {

            // Get the refresh menu item for use with animation.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if( refreshAnimating ) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running lookup, stops the blinker, and drops the pending item and the service
     * reference.
     */
    @Override
    public void onDestroy() {

        if( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if( statusBlinker != null ) {
            statusBlinker.stop();
        }
        pendingTrackInfoItem = null;

        playerService = null;
        super.onDestroy();
    }

    /**
     * The repeat entries act only when a playlist exists and report unhandled otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch( item.getItemId() ) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before expandPlaylist replaces the list.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                // Log analytics event.
                getEventName();
                getString(R.string.Audio603878_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603878");

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // The share text prefers the service's now-playing text, ignoring no_track, followed
            // by the uri of a remote item. Without a prepared service it describes the queued
            // local item. An empty result falls back to the listening_to string with a TrackLabels
            // label.
            case R.id.share:

                // Get the track being played and share it.
                String trackDescription = "";
                if( playerService != null && playerService.isPrepared() ) {

                    // Get the track title
                    String trackTitle = playerService.getNowPlayingText();
                    if( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)) ) {
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }

                    // Append stream uri
                    AudioItem playingItem = playerService.getCurrentItem();
                    if( playingItem != null && playingItem.isRemote() ) {
                        if( trackDescription.length() > 0 ) {
                            trackDescription = trackDescription + " ";
                        }
                        trackDescription = trackDescription + playingItem.uri;
                    }
                } else if( playlist != null && playlist.getCurrentIndex() != -1 ) {

                    // Get info about track that is queued to play
                    trackDescription = describeItem(playlist.getCurrentItem());
                }

                if( trackDescription.length() == 0 ) {
                    String trackId = TrackLabels.getLabel(this, contextMenuTrackIndex);
                    trackDescription = getString(R.string.listening_to, trackId);
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackDescription);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if( playerService != null ) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row, player state and current track each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save list scroll index, player status, current track
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Runs every time a managed dialog is shown. For the info dialog it fills the title, falling
     * back to track_has_no_title, and shows each of the artist, album, year, Shoutcast and
     * description rows only when its text is non-empty. For the progress dialog it starts the
     * lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if( id == DIALOG_TRACK_INFO ) {

            if( showingTrackInfo && trackInfoView != null ) {

                // Title text.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if( titleView != null ) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist labels.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if( header != null ) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if( textView != null ) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( header != null ) {
                        header.setVisibility(View.GONE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album labels.
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if( header != null ) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if( textView != null ) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( header != null ) {
                        header.setVisibility(View.GONE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year labels.
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if( header != null ) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if( textView != null ) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( header != null ) {
                        header.setVisibility(View.GONE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast labels.
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if( header != null ) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if( textView != null ) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( header != null ) {
                        header.setVisibility(View.GONE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description labels.
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if( header != null ) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if( textView != null ) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted, so it runs after the dialog has laid out the text
                        // it scrolls.
                        if( scrollView != null ) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if( header != null ) {
                        header.setVisibility(View.GONE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if( id == DIALOG_PROGRESS ) {

            final AudioItem pendingInfo = pendingTrackInfoItem;
            if( pendingInfo != null ) {
                // Live streams use StreamInfoTask unless the uri equals lastBadHtml, in which case
                // the empty metadata is shown directly without a request.
                if( pendingInfo.type.isLiveStream() ) {

                    // Skip the request if this uri returned bad content last time.
                    if( isNewBadHtml(pendingInfo.uri) ) {
                        pendingTrackInfoItem = pendingInfo;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio603878StreamInfoListener(this, pendingInfo));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingInfo.uri});
                        return;
                    }
                    showStreamInfo(pendingInfo, TrackInfo2.empty());
                    return;
                }

                pendingTrackInfoItem = pendingInfo;

                // Read the track info from the file itself.
                TrackInfoListener callback = new Audio603878FileTrackInfoListener(this, pendingInfo);

                // Assets are opened through the AssetManager with the playlist folder prefixed:
                // folder music with uri a.mp3 opens music/a.mp3, and a null or empty folder opens
                // a.mp3. An IOException ends the lookup and posts a fallback Runnable for the
                // item.
                if( pendingInfo.isAsset() ) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String path = pendingInfo.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch( IOException ioe ) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if( mainHandler != null ) {
                            mainHandler.post(new Audio603878FallbackTrackInfoRunnable(this, pendingInfo));
                        }
                        return;
                    }
                }

                // Any other item is read by FileInfoTask from its uri.
                FileInfoTask fileInfoTask = new FileInfoTask(callback);
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{pendingInfo.uri});
                return;
            }

            // Without a pending item, a failure toast Runnable is posted.
            if( mainHandler != null ) {
                mainHandler.post(new Audio603878TrackInfoFailureToast(this));
            }
        }
    }

    /**
     * Checks the radio entries that match getShuffleMode and getRepeatMode; any repeat mode other
     * than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set the radio button in the shuffle mode submenu.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if( shuffleMenuItem != null ) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if( subMenu != null ) {
                MenuItem menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if( menuItem != null ) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set the correct entry in the repeat mode submenu.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if( repeatMenuItem != null ) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if( subMenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch( repeatMode ) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuItemId);
                if( menuItem != null ) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty grantResults, as happens when the request is interrupted, counts as denied. The
     * track index comes from pendingPermissionTrackType, and the pending request is cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch( requestCode ) {
            case PERMISSION_REQUEST_RINGTONE:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone(pendingPermissionTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone(pendingPermissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone(pendingPermissionTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear this state.
        pendingPermissionRequestCode = -1;
        pendingPermissionTrackType = -1;
    }

    /**
     * On return to a stopped activity with an expandable playlist, AdLoader.reset runs first. A
     * manager status of EXPANDED then starts expandPlaylist again, SAVED reloads the saved file
     * with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if( playlistExpandable ) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio603878_PlaylistManager.readStatus(this);

            // Retrieve playlist when its expansion is completed.
            if( playlistStatus == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if( playlistStatus == PlaylistStatus.SAVED ) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // All state retrieved in onCreate().
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the activity as being recreated with retained state; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is read from its ScrollView only while the dialog is
     * showing. Otherwise the key is not written, and onCreate then reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Save pending item (Parcelable) so the request can be made again.
        if( pendingTrackInfoItem != null ) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(BUNDLE_LAST_BAD7_HTML, lastBadHtml);

        // Showing track info dialog.
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        // Scroll position of track info dialog, if it hasn't been dismissed.
        if( showingTrackInfo && trackInfoView != null ) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if( view != null ) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        // Track info shown in the dialog.
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_STARTING_REFRESH_ANIMATION, refreshAnimating);
        outState.putBoolean(BUNDLE_NEEDS_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_EXPANDABLE_PLAYLIST, playlistExpandable);

        // Song info text
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Binds AudioService with the START action and PLAYER_TYPE 0, unless a bind is done or in
     * progress, and binds the cache service. It then registers the three receivers, each only if
     * not registered yet, so repeated starts do not register twice. Finally it refreshes the
     * controls, even before the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        podcastPreferences = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if( !serviceBound && !serviceBinding ) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if( !cacheServiceBound ) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register local broadcast receivers.
        if( audioServiceReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if( ringtoneReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if( playlistManagerReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null ) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels a cache sync, unbinds both services and unregisters the receivers. It
     * also drops the cached views so they are looked up again, and stops the refresh animation.
     */
    @Override
    public void onStop() {

        super.onStop();

        // Persist the expandable playlist in case this activity's process is killed.
        if( playlistExpandable && !Audio603878_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        // Cancel cache sync task, if it hasn't completed.
        if( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind service, since activity is not visible.
        if( serviceBound ) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if( cacheServiceBound ) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if( playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release UI references.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if( !"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the manager's results. updateService is decided before the playlist field changes:
     * it is false without a service or when the service holds a playlist other than the current
     * local one. The setPlaylist call below therefore runs only with a service that holds no
     * playlist or the old local one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean updateService = true;
            if( "com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                if( playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist) ) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist takes the modes read before it replaced the field, and is
                // saved back right away.
                Playlist loadedPlaylist = Audio603878_PlaylistManager.getCurrentPlaylist();
                if( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if( updateService ) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if( playerService != null && isPlayingThisPlaylist()
                            && playerService.getState() == AudioService.PlaybackState.Paused ) {
                        startStatusBlinking();
                    }
                }
                return;
            }
            // No usable saved playlist, so it is rebuilt by expanding.
            if( "com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                expandPlaylist();
                return;
            }
            // Same adoption as for LOADED but without savePlaylist, because the expand request
            // already asked the manager to save after expanding. The refresh animation stops here
            // in every case.
            if( "com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                if( playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist) ) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio603878_PlaylistManager.getCurrentPlaylist();
                if( expandedPlaylist != null ) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if( updateService ) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. ERROR stops the animation only for the
            // ERROR_EXPANDING status, and a status string that is not a PlaylistStatus name makes
            // valueOf throw.
            if( !"com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev528355.app507036.Audio603878.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String status = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if( status != null ) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch( playlistStatus ) {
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
        }
    }

    /**
     * Follows AudioService broadcasts, ignoring all of them unless the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if( !isPlayingThisPlaylist() ) {
                return;
            }

            if( "com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action) ) {
                String state = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);

                // Preparing shows pause and the new title with the time at 0:00. Stopped resets
                // the bar and clears a real title to empty. Playing does a full refresh, which
                // restarts the progress loop. Paused shows play and starts the blink. Every state
                // change also redraws the list.
                switch( AudioService.PlaybackState.valueOf(state) ) {
                    case Preparing:
                        if( playerService != null ) {
                            setTrackTitleText(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlinking();
                        if( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopStatusBlinking();
                        if( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlinking();
                        break;

                    default:
                        break;
                }

                // Update playlist
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if( "com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action) ) {
                // Position updates move the bar and the time text while the seek bar is attached.
                if( seekBar != null ) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if( "com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                // Empty text becomes no_track. While the service is stopped, a real title already
                // on screen is replaced with empty text rather than the new text.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                if( nowPlayingText == null || nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString(R.string.no_track);
                } else if( playerService != null
                        && playerService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if( !"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action) ) {
                // TRACK_CHANGED needs no handling here; an ERROR message replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if( errorMessage != null ) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Asynchronous task for synchronizing the cache (i.e., file system) with cacheItems.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * All reads in the task go through this activity reference, not through the enclosing
         * instance.
         */
        Audio603878 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {

            // Checks each playlist item's cache entry against the file system and the service, and
            // returns whether anything changed. The loop checks isCancelled on every item, so the
            // cancel in onStop ends it early.
            boolean dataChanged = false;

            if( activity.playlist != null && activity.cacheService != null ) {

                boolean persistDownloads = CacheSettings.isCacheEnabled();
                boolean useDownloads = CacheSettings.isAutoDownloadEnabled();

                if( activity.playerService != null ) {

                    // Whether the service plays this playlist, and which item it plays.
                    boolean playingFromCurrentPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    AudioItem playingItem = playingFromCurrentPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();

                    int listLen = activity.playlist.size();
                    for( int i = 0; i < listLen && !isCancelled(); i++ ) {

                        AudioItem item = activity.playlist.getItem(i);
                        if( item != null ) {

                            String uri = item.uri;
                            boolean isItemPlayingInService = item.isSameAs(playingItem);

                            if( activity.cacheService.isTracked(uri) ) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // If the downloaded flag is set but downloads are not persisted or
                                // the file is gone, the flag is cleared. If the flag is unset but
                                // the state is DOWNLOADED, the flag is set when the file exists;
                                // otherwise the state becomes NONE.
                                if( cacheItem.downloaded ) {

                                    // Clear the cached flag if the file is gone.
                                    if( !(persistDownloads && activity.cachedFileExists(cacheItem.fileName)) ) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        dataChanged = true;
                                    }
                                } else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    if( persistDownloads && activity.cachedFileExists(cacheItem.fileName) ) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                // Check state.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED item that is cacheable and not a
                                // live stream is queued again. An item marked PLAYING or STREAMING
                                // that the service is not actually playing from this playlist
                                // becomes STOPPED.
                                if( useDownloads && cacheState == CacheItem.CacheState.QUEUED ) {
                                    if( item.isCacheable() && !item.type.isLiveStream() ) {

                                        // Re-queue item.
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if( (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingFromCurrentPlaylist || !isItemPlayingInService) ) {

                                    // Item is marked as streaming or playing, but isn't actually streaming or playing.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // Mark the item the service is playing with its current state.
                            if( playingFromCurrentPlaylist && isItemPlayingInService ) {
                                // The service's current item is marked STREAMING or PLAYING while
                                // playing and PAUSED while paused; any other state leaves it
                                // unmarked.
                                CacheItem.CacheState toSet = null;
                                if( activity.playerService.isPlaying() ) {
                                    if( activity.playerService.isStreaming() ) {
                                        toSet = CacheItem.CacheState.STREAMING;
                                    } else {
                                        toSet = CacheItem.CacheState.PLAYING;
                                    }
                                } else if( activity.playerService.isPaused() ) {
                                    toSet = CacheItem.CacheState.PAUSED;
                                }
                                if( toSet != null ) {
                                    activity.cacheService.setStatus(uri, toSet);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; items that need no change skip
                    // ahead with continue, so they do not set dataChanged.
                    int listLen = activity.playlist.size();
                    for( int i = 0; i < listLen && !isCancelled(); i++ ) {

                        AudioItem item = activity.playlist.getItem(i);
                        if( item != null ) {

                            String uri = item.uri;
                            if( activity.cacheService.isTracked(uri) ) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if( cacheItem.downloaded ) {
                                    if( persistDownloads && activity.cachedFileExists(cacheItem.fileName) ) {
                                        continue;
                                    }

                                    // Clear the cached flag; the file is gone.
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if( persistDownloads && activity.cachedFileExists(cacheItem.fileName) ) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean result) {

            // The list is redrawn only when the task ran to completion and changed something.
            if( !isCancelled() && result && activity.playlistView != null ) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called by the track-info callbacks (Audio603878FileTrackInfoListener,
     * Audio603878FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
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
