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

public class Audio603994 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean initialized;
    /**
     * One AccessPolicy shared by every instance; checkAccess asks it with the key "none".
     */
    private static MivorioActivity.AccessPolicy adManager;
    /**
     * Background color last given to applyColors for the music_controls layout; it is only
     * replaced when applyColors gets something other than -1.
     */
    private int controlsColor;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTitleText, kept even while titleView is not found. Other code
     * compares it with the no_track string to decide whether a title may be replaced or cleared,
     * and it is saved as "StatusText".
     */
    private String statusText;
    protected RecyclerView recyclerView;
    /**
     * This screen's playlist. It can be replaced by the service's own Playlist object when both
     * are the same playlist (onServiceConnected), or by the list that PlaylistManagerReceiver gets
     * back from the manager.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True from cacheConnection.onServiceConnected until onServiceDisconnected or onStop; onStart
     * binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Background cache check; onStop cancels it and clears this field so a finished or cancelled
     * task is not kept.
     */
    private CacheSyncTask cacheTask;
    /**
     * Records a startRefreshProgress call made while refreshItem did not exist yet.
     * onCreateOptionsMenu replays it once the refresh item is found, and it is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps the refresh item; it is set in onCreate when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    /**
     * True when the track arrays must be expanded by the playlist manager; then onStop saves the
     * list and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts as soon as both a playlist and a service exist. autoPlayTrack takes
     * priority over it, and either one is cleared once handled.
     */
    private boolean autoPlayPending;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode;
    /**
     * Single Toast reused by showToast; it is created on the first message.
     */
    private Toast toast;
    /**
     * Tint for active controls and text; applyThemeColors replaces the initial value from the
     * color passed in or from the toolbar theme.
     */
    private int accentColor;
    /**
     * Tint for inactive shuffle and repeat indicators; derived from the toolbar theme in
     * applyThemeColors, or equal to accentColor when the theme attribute is missing.
     */
    private int secondaryColor;
    /**
     * True between playerConnection.onServiceConnected and either onServiceDisconnected or the
     * unbind in onStop; playTrack binds only while it is false.
     */
    private boolean serviceBound;
    /**
     * Set when a bind to the player service has been asked for, so onStart and playTrack do not
     * bind twice before the connection arrives; onStop resets it with serviceBound.
     */
    private boolean bindRequested;
    /**
     * The four menu flags start true and gate the matching context-menu entries and their
     * handlers; shareActionEnabled decides whether the share action is shown in the toolbar.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    private BlinkTimer statusBlinker;
    /**
     * Blink phase: each tick shows the time when true and hides it when false, then flips the
     * flag, so a full cycle takes two ticks.
     */
    private boolean blinkVisible;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper;
     * showTrackInfo and the track-info fallbacks use it to run dialog work.
     */
    private final Handler handler;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean resumedFromRetain;
    /**
     * Carries a set-as-sound request across the permission dialogs and the system settings screen.
     * Codes 1, 2 and 3 mean ringtone, notification and alarm sound; -1 means nothing is pending.
     */
    private int pendingRequestCode;
    /**
     * Playlist position of the track in the pending set-as-sound request, or -1.
     */
    private int pendingTrackIndex;
    /**
     * Display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is read only on a
     * fresh start and cleared once refreshList or onServiceConnected has handled it.
     */
    private int autoPlayTrack;
    /**
     * Connection to AudioService. On connect it adopts or supplies the playlist, resolves pending
     * auto-play and refreshes the controls; on disconnect it only clears serviceBound.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    static {
        // Runs once when the class loads, so every instance sees the same AccessPolicy in
        // adManager.
        initialized = true;
        adManager = new MivorioActivity.AccessPolicy();
    }

    /**
     * Builds the blink timer, both service connections and the progress Runnable here, so each one
     * refers to this instance through Audio603994.this.
     */
    public Audio603994() {
        super();
        this.playlistReceiver = null;
        this.audioService = null;
        this.audioServiceReceiver = null;
        this.cacheService = null;
        this.ringtoneReceiver = null;
        this.cacheTask = null;
        // STREAM until onStart reads the real player type from PodcastPreferences.
        this.streamMode = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        // Blinks the current-time text while paused. INVISIBLE keeps the view's space so the
        // controls do not shift; stopBlinking leaves it VISIBLE.
        this.statusBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio603994.this.currentTimeView != null) {
                    if (Audio603994.this.blinkVisible) {
                        Audio603994.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio603994.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio603994.this.blinkVisible = !Audio603994.this.blinkVisible;
                }
            }
        });
        // First tick hides the time text, since the blinker runnable shows it only when
        // blinkVisible is true.
        this.blinkVisible = false;
        this.handler = new Handler();
        // -1 in these four fields means no pending permission request, no known rotation and no
        // auto-play track.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder exposes the service only through serviceReference; the null checks on
                // audioService below keep a reference that yields null from being used.
                Audio603994.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio603994.this.serviceBound = true;
                // Runs before the playlist is reconciled below, so a service holding some other
                // playlist leaves the controls in their "no track" state.
                Audio603994.this.updateControls();
                // A service that is already paused on this playlist makes the time text blink
                // again after the screen reconnects.
                if ((Audio603994.this.audioService != null) && (Audio603994.this.isPlayingThisPlaylist())) {
                    if (Audio603994.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio603994.this.statusBlinker != null) {
                            Audio603994.this.statusBlinker.start();
                        }
                    }
                }
                if ((Audio603994.this.playlist != null) && (Audio603994.this.audioService != null)) {
                    Playlist serviceList = Audio603994.this.audioService.getPlaylist();
                    if ((serviceList != null) && (serviceList.size() != 0)) {
                        // Same playlist: the screen adopts the service's Playlist object, so index
                        // and play state come from the service, and the adapter is pointed at that
                        // object.
                        if (Audio603994.this.playlist.isSamePlaylist(serviceList)) {
                            Audio603994.this.playlist = serviceList;
                            Audio603994.this.audioService.retryCount = 0;
                            Audio603994.this.audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio603994.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        // The service has no list or an empty one, so this screen's list is handed
                        // over, with retries zeroed and auto-resume off, as in playTrack.
                        Audio603994.this.audioService.setPlaylist(Audio603994.this.playlist);
                        Audio603994.this.audioService.retryCount = 0;
                        Audio603994.this.audioService.setAutoResume(false);
                    }

                    // An explicit auto-play index wins over autoPlayPending. For example, an
                    // intent with AutoPlayTrack 3 plays index 3, and both flags are then cleared
                    // so a later reconnect does not start it again.
                    if (Audio603994.this.autoPlayTrack >= 0) {
                        Audio603994.this.playTrack(Audio603994.this.autoPlayTrack);
                        Audio603994.this.autoPlayTrack = -1;
                        Audio603994.this.autoPlayPending = false;
                    } else if (Audio603994.this.autoPlayPending) {
                        Audio603994.this.playTrack(0);
                        Audio603994.this.autoPlayPending = false;
                    }
                }
                // Indicators are drawn from getShuffleMode and getRepeatMode, which read the saved
                // preferences first.
                Audio603994.this.updateShuffleIndicator(Audio603994.this.getShuffleMode());
                Audio603994.this.updateRepeatIndicator(Audio603994.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Audio603994.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Same binder pattern as the player connection, but the result is used at once
                // without a null check.
                Audio603994.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio603994.this.cacheBound = true;
                // The cache file is selected first and this screen's own cache file is merged
                // afterwards; the calls are kept in this order.
                Audio603994.this.cacheService.selectFile("audio_cache.dat");
                Audio603994.this.cacheService.mergeCache("Audio603994_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio603994.this.cacheBound = false;
                // A cache disconnect also drops any pending TrackInfoLoader.
                Audio603994.this.pendingLoad = null;
            }
        };
        // Updates the seek bar and current-time text once a second. It reposts itself only while
        // the service is playing, so pausing or stopping ends the loop without an explicit cancel.
        // A position of -1 shows "0:00"; SeekBar clamps the -1 progress to its minimum.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if ((Audio603994.this.audioService != null) && (Audio603994.this.seekBar != null)) {
                    int curPos = Audio603994.this.audioService.getCurrentPosition();
                    String curTimeStr = "0:00";
                    Audio603994.this.seekBar.setProgress(curPos);
                    if (curPos != -1) {
                        curTimeStr = TimeFormatter.format(curPos);
                    }
                    Audio603994.this.setCurrentTimeText(curTimeStr);

                    if (Audio603994.this.audioService.isPlaying()) {
                        Audio603994.this.seekBar.postDelayed(Audio603994.this.progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Declared after the constructor but assigned in it; updateControls starts the loop and the
     * Runnable keeps it going.
     */
    private Runnable progressUpdater;

    /**
     * If the refresh item exists, its action view is expanded now and nothing is left pending;
     * otherwise progressStarted records the request so onCreateOptionsMenu can expand it later.
     */
    private void startRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one and always clears the pending request, so
     * a later onCreateOptionsMenu does not expand it again.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        progressStarted = false;
    }

    /**
     * Syncs the whole control bar with the service. With no service, or with the service on
     * another playlist, everything resets to "0:00" and "no track" and the rows are redrawn.
     * Otherwise the seek range, title, times and buttons come from the service and a seek listener
     * is installed.
     */
    private void updateControls() {
        // Looked up again on each call because onStop clears seekBar; without a seek bar in the
        // layout nothing else here runs.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService == null) || (this.isPlayingThisPlaylist() == false)) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTitleText(this.getString(R.string.no_track));
                this.stopBlinking();
                // Rows are redrawn so none of them keeps showing a play state for a list the
                // service no longer holds.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                // Duration and position are read only once the service reports isPrepared; before
                // that the bar just stays at 0.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The now-playing text replaces the title only when no title view is cached
                    // yet, no title was set, or the title is "no track". This keeps an error or
                    // broadcast text already shown; playTrack clears titleView to force the
                    // replacement.
                    if ((this.titleView == null) || ((this.statusText == null) || (this.statusText.equals(this.getString(R.string.no_track))))) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }

                    int curPos = this.audioService.getCurrentPosition();
                    String curTimeStr = "0:00";
                    if (curPos != -1) {
                        this.seekBar.setProgress(curPos);
                        curTimeStr = TimeFormatter.format(curPos);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    this.setCurrentTimeText(curTimeStr);

                    int totPos = this.audioService.getDuration();
                    String totTimeStr = "0:00";
                    // A duration of -1 shows "0:00", the same as the position case above.
                    if (totPos != -1) {
                        totTimeStr = TimeFormatter.format(totPos);
                    }
                    this.setTotalTimeText(totTimeStr);

                    // Starts the once-a-second progress loop while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Replaced on each call. Only user drags act: they seek the service when it is
                // still on this playlist, and the time text follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (Audio603994.this.audioService != null)) {
                            if (Audio603994.this.isPlayingThisPlaylist()) {
                                Audio603994.this.audioService.seekTo(progress);
                            }
                            String curTimeStr = TimeFormatter.format(progress);
                            Audio603994.this.setCurrentTimeText(curTimeStr);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot before starting the SAVE
     * service, so the service finds it there; the file name must match the one used by
     * loadPlaylist and expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603994.PlaylistManager.action.SAVE", null, this, Audio603994_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603994_playlist.json");
        Audio603994_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the timer and forces the time visible, so a blink that stopped on its hidden phase
     * does not leave the time text hidden.
     */
    private void stopBlinking() {
        if ((this.statusBlinker != null) && (this.currentTimeView != null)) {
            this.statusBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for one item. The title is followed by whichever of album, artist and
     * year are non-empty, in that order, inside parentheses; a remote item adds its URI after a
     * space. With no title the URI alone is used. For example, title "Song", no album, artist "A"
     * and year "1999" gives "Song (A, 1999)". The result is always wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem item) {
        String trackTemplate = "";
        String title = item != null ? item.title : "";
        if ((title != null) && (title.length() > 0)) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            if ((hasAlbum) || ((hasArtist) || (hasYear))) {
                trackTemplate = title + " (";
                if (hasAlbum) {
                    trackTemplate += album;
                    if (hasArtist) {
                        trackTemplate += ", " + artist;
                    }
                    if (hasYear) {
                        trackTemplate += ", " + year;
                    }
                } else if (hasArtist) {
                    trackTemplate += artist;
                    if (hasYear) {
                        trackTemplate += ", " + year;
                    }
                } else if (hasYear) {
                    trackTemplate += year;
                }

                trackTemplate += ")";
            } else {
                trackTemplate = title;
            }

            // Reached only when the item has a title, so an untitled item ends up with its URI
            // once, from the else branch below.
            if (item.isRemote()) {
                if (trackTemplate.length() > 0) {
                    trackTemplate += " ";
                }

                trackTemplate += item.uri;
            }
        } else {
            String uri = item != null ? item.uri : "";
            if ((uri != null) && (uri.length() > 0)) {
                trackTemplate = item.uri;
            }
        }

        return this.getString(R.string.listening_to, trackTemplate);
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis on unchanged.
     * onCreate passes 86400000 (24 hours) or 0, and onRestart passes 86400000. The answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603994.PlaylistManager.action.LOAD", null, this, Audio603994_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603994_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Receives the lookup result for item, clears the finished task, then posts the dialog work to
     * handler. That work closes progress dialog 3, fills the trackInfo fields and opens dialog 2,
     * whose contents onPrepareDialog sets from those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.infoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio603994.this.removeDialog(3);
                    String shoutcast = "";
                    // Identity with TrackInfo2.empty() marks a lookup that found nothing; then
                    // only the item title is shown and the stream-status text stays empty.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String title = item.title;
                        String lineEnding = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after a blank line, for
                        // example "Station", blank line, "Current song".
                        if (info.getSongTitle().length() > 0) {
                            title += lineEnding + lineEnding + info.getSongTitle();
                        }
                        Audio603994.this.trackInfoTitle = title;
                        // Builds the stream-status block line by line: online or offline from
                        // status being non-zero, then the current and unique listener counts, the
                        // peak and maximum listeners, and the bitrate.
                        shoutcast = Audio603994.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding
                                + Audio603994.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnding
                                + Audio603994.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnding
                                + Audio603994.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnding
                                + Audio603994.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio603994.this.trackInfoTitle = item.title;
                    }
                    Audio603994.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so onPrepareDialog hides those sections
                    // rather than showing values from an earlier track.
                    Audio603994.this.trackInfoArtist = "";
                    Audio603994.this.trackInfoAlbum = "";
                    Audio603994.this.trackInfoYear = "";
                    Audio603994.this.trackInfoDescription = item.description;
                    Audio603994.this.trackInfoScrollY = 0;
                    Audio603994.this.showingTrackInfo = true;
                    Audio603994.this.showDialog(2);
                    Audio603994.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the local playlist and shuffles it when the mode is SHUFFLE. The service's
     * list gets the same mode, but it is reshuffled only when hasSameOrder reports that its order
     * differs from the local list. The mode is then drawn, saved under "PLAYLIST_MODE", and a
     * toast is shown for a non-empty message; the options-menu callers pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((this.playlist == null) || (serviceList.hasSameOrder(this.playlist) == false)) {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after reads the new
                // value.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses the secondary tint; SHUFFLE keeps the current
     * icon and uses the accent tint. Any other value resets the icon with the secondary tint and
     * returns at once.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (image != null) {
            int colorFilter;
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = this.secondaryColor;
                    break;
                case SHUFFLE:
                    colorFilter = this.accentColor;
                    break;
                default:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            image.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first, then the local playlist, the indicator and the saved
     * "REPEAT_MODE" preference. A non-empty message is shown as a toast, as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the secondary tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending with the accent tint from the shared
     * setColorFilter call below.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (image != null) {
            int colorFilter;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = this.secondaryColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = this.accentColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = this.accentColor;
                    break;
                default:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            image.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only while playing this playlist; exactly one of the two buttons is visible, the
     * other GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if ((playing) && (this.isPlayingThisPlaylist())) {
            playing = true;
        } else {
            playing = false;
        }

        // Both buttons are looked up once and cached; onStop clears seekBar and titleView but not
        // these.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Index given to TrackLabels.getLabel for fallback share text when no other text was built; it
     * starts at -1.
     */
    int lastTrackIndex = -1;
    /**
     * True while the info dialog is meant to be showing; it is saved across recreation and decides
     * whether onPrepareDialog fills the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's text, read from the view in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as "GettingTrackInfo", and a restored non-null
     * value makes onCreate treat the info dialog as in progress.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup task; it is cancelled when progress dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by hasNewHtml and saved as "LastBad7Html"; volatile so reads from any thread see
     * the latest write.
     */
    volatile String lastHtml;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    private TrackInfoLoader pendingLoad;

    /**
     * False for null or for text equal to lastHtml, otherwise true. For example, with lastHtml
     * null, "abc" gives true and null gives false.
     */
    private boolean hasNewHtml(String html) {
        boolean result = true;

        if ((html == null) || (html.equals(this.lastHtml))) {
            result = false;
        }

        return result;
    }

    /**
     * Stores the request first, so a later permission result or dialog button can reach the track.
     * Without the permission, a rationale dialog or a direct system request is shown; the result
     * arrives in onRequestPermissionsResult under the same code, 1 to 3.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // With permission already held, the sound is set
        // at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Shows the app's explanation first when Android advises it; otherwise the system
            // prompt appears at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive
                        // button continues, reusing the stored code as the permission request
                        // code.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio603994.this.pendingRequestCode = -1;
                                Audio603994.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio603994.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio603994.this.pendingRequestCode);
                                return;
                            default:
                                Audio603994.this.pendingRequestCode = -1;
                                Audio603994.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio603994.this.pendingRequestCode = -1;
                        Audio603994.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // A granted request is handled here, so the pending state is cleared straight away.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. Callers assign
     * newPlaylist to this.playlist first, so the matches check compares the service's list with
     * the new one. When they do not match and are not the same playlist, the service keeps its own
     * list and nothing is handed over.
     */
    private void loadPlaylistAndStart(Playlist newPlaylist) {
        if ((this.audioService == null) || (newPlaylist == null)) {
            return;
        }

        Playlist serviceList = this.audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.sync();
            // When the lists already match, the index handling below is skipped.
            if (!serviceList.matches(this.playlist)) {
                if (!serviceList.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // First trust the service list's own index, but only while, in the new list, it
                // points at the item the service is playing. Otherwise look the playing item up in
                // the new list, first as an item and then by URI. An index that stays at -1 or
                // falls out of range leaves the new list's index unchanged.
                int serviceTrackIndex = serviceList.getCurrentIndex();
                if ((serviceTrackIndex == -1) || !(AudioItem.areSame(newPlaylist.getItem(serviceTrackIndex), this.audioService.getCurrentItem()))) {
                    AudioItem curTrack = this.audioService.getCurrentItem();
                    if (curTrack != null) {
                        serviceTrackIndex = newPlaylist.indexOf(curTrack);
                        if (serviceTrackIndex == -1) {
                            serviceTrackIndex = newPlaylist.indexOfUri(curTrack.uri);
                        }
                    } else {
                        serviceTrackIndex = -1;
                    }
                }

                // An index of -1, or one outside the new list, leaves the new list's index as it
                // was. For example, a service playing item X at index 4 of an old order, with X
                // now at 7, ends with the new list at index 7.
                if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                    newPlaylist.setCurrentIndex(serviceTrackIndex);
                }
            }

            // Copies the service's play state so rows and saved state show what the service is
            // doing.
            newPlaylist.playerState = this.audioService.getState();
        }

        // Runs whenever the service has a list that matches or is the same playlist, and also when
        // it has none.
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.retryCount = 0;
    }

    /**
     * One Toast is reused so quick toggles replace its text instead of queueing several messages.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() <= 0)) {
            return;
        }

        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * Rows report their adapter position; negative values such as -1 are ignored before playing
     * and logging.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);

        Audio603994.buildEventName();
        this.getString(R.string.Audio603994_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603994");
    }

    /**
     * Returns "audio_event": "Audio" lower-cased plus "_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Used on Android M and later when the app may not write system settings. Confirming opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * continues the stored request once the permission is held. Declining or cancelling clears the
     * pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio603994.this.pendingRequestCode = -1;
                        Audio603994.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                        Audio603994.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio603994.this.pendingRequestCode = -1;
                        Audio603994.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio603994.this.pendingRequestCode = -1;
                Audio603994.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The view is looked up lazily and cached; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * With -1 the accent comes from the text color of the toolbar theme, and the previous accent
     * is kept if the theme attribute is missing; any other value is used directly. The secondary
     * color is derived from the same theme and the accent, or equals the accent. Play, pause,
     * prev, next and the time and title texts get the accent; shuffle and repeat start with the
     * secondary tint until their update methods choose one per mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = color;
        }

        this.secondaryColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.accentColor);
        }

        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }

        ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones the device has telephony. The first check that
     * fails shows a toast naming the problem; if all pass, SetRingtoneService is started with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Audio603994.isExternalStorageMounted() == false) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            // A pending index of -1 fails isValidIndex and ends in the "could not get selected
            // item" toast.
            AudioItem selItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
            if (selItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (selItem.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            } else {
                // Notification and alarm sounds are allowed on any device; only the ringtone needs
                // a phone type other than none.
                if ((this.hasPhoneService()) || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", selItem);
                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Lazily found and cached like the total-time view; the progress loop, the seek listener and
     * the broadcasts all write through here.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Sets the local index first so the service receives the list already pointing at the chosen
     * track, then starts the play action with TRACK_INDEX. Nothing is sent when the adapter cannot
     * return an item at index, or when the service is not connected.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Clearing titleView makes the next updateControls replace the title with the
            // service's now-playing text.
            this.titleView = null;
            if (this.serviceBound) {
                this.updateControls();
            } else {
                this.bindRequested = true;
                // When not bound yet, the same play intent also binds, and onServiceConnected then
                // refreshes the controls.
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * statusText is stored even when the view is not found, so it can be saved and restored.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings. Any other type throws
     * IllegalArgumentException; setAsSound, its only caller here, is passed only these three
     * types.
     */
    private String getSoundTypeName(int soundType) {
        String result;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = this.getString(R.string.alarm_sound);
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return result;
    }

    /**
     * Hands the manager an empty named playlist with the current modes and owner class, then
     * starts EXPAND with the resource array ids of files, titles, descriptions and types.
     * SAVE_AFTER_EXPANDING asks the manager to write the result to the same file loadPlaylist
     * reads. Progress starts at once and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603994.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio603994_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio603994/playlist_77";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio603994_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603994_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603994_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603994_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603994_track_types);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603994_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context, context-menu
            // listener and click listener; later calls only swap its playlist.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio603994));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scrolls to the saved first visible row after the list data is set.
        this.restoreListPosition();

        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // an ongoing session is not interrupted. An explicit index is consumed even when it did
        // not start; with neither request pending the method returns early.
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrack(0);
                }
            } else {
                return;
            }

            this.autoPlayPending = false;
        }
    }

    // Checks whether the cached file for an entry is present on disk.
    private boolean cacheFileExists(String fileName) {
        // True only with a bound cache service and a non-empty name whose path from the service
        // exists on disk.
        return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Runs in the background to bring the cache service's records in line with the files on disk
     * and with the current playback. owner must be set before execute, because doInBackground uses
     * it without a check. It stops early when cancelled, as onStop does, and returns whether any
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio603994 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = this.owner.playlist;
            boolean changed = false;
            if ((ownerPlaylist != null) && (this.owner.cacheService != null)) {
                // Both cache settings are read once per run, so a change during the loop takes
                // effect on the next run.
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean isCurrentList = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // For a list the service is not playing, curTrack is the empty item; the
                    // branches that use isCurrentTrack also require isCurrentList, so the result
                    // there does not matter.
                    AudioItem curTrack = isCurrentList ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int totalItems = this.owner.playlist.size();
                    for (int i = 0; i < totalItems && !this.isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(curTrack);
                            if (this.owner.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                // The downloaded flag and the DOWNLOADED state are reconciled with
                                // the disk: a flagged item with caching off or no file loses the
                                // flag, and an unflagged DOWNLOADED item gains it when the file
                                // exists, or otherwise drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && this.owner.cacheFileExists(cacheItem.fileName))) {
                                        this.owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && this.owner.cacheFileExists(cacheItem.fileName)) {
                                        this.owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live streams start downloading. Otherwise a PLAYING or STREAMING
                                // mark on a track the service is not playing is turned to STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.startDownload(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentList || !isCurrentTrack)) {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The track the service is on gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused; in any other state it is skipped and keeps
                            // its record.
                            if (isCurrentList && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the disk reconciliation runs, with the same
                    // rules as above.
                    int totalItems = this.owner.playlist.size();
                    for (int i = 0; i < totalItems && !this.isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.owner.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheAvailable && this.owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && this.owner.cacheFileExists(cacheItem.fileName)) {
                                        this.owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object data) {
            // Rows are redrawn only when the run changed something and was not cancelled.
            Boolean result = (Boolean) data;
            if (!this.isCancelled() && result && (this.owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file; the list position uses the
     * per-activity file from getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins, and its read defaults to SEQUENTIAL, so the playlist, service and
     * SEQUENTIAL fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // Position 0 is used when nothing was saved.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row, using 0 when none is fully visible, plus the
     * playlist's player state and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The check that gates most playback UI: the service exists, a playlist exists, and the
     * service's list is the same playlist as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M no special permission is needed, so this returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE blocks ringtone
        // setting.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Group id selects the action and item id carries the playlist position, which
     * onContextItemSelected reads back. Track info (group 6) is offered only when the position has
     * an item; ringtone (1) also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((this.playlist == null) || (this.playlist.isValidIndex(position) == false)) {
            return;
        }
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if ((this.ringtoneMenuEnabled) && (this.hasPhoneService())) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches by group id, with the item id as the playlist position. An item id of -1 and
     * unknown groups go to the superclass; every handled group returns true even when its checks
     * stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int group = menuItem.getGroupId();
        Intent intent;
        AudioItem item;
        switch (group) {
            // Stores the item and shows progress dialog 3; onPrepareDialog starts the actual
            // lookup for pendingTrack.
            case 6: {
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.pendingTrack = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    // With write-settings access the flow goes straight to the storage permission;
                    // otherwise the settings screen comes first and onActivityResult resumes with
                    // the same code and position.
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    intent = null;
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.describeTrack(item);
                            // Falls back to the label for lastTrackIndex when describeTrack gives
                            // empty text.
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.lastTrackIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Downloads a cacheable, non-live item and plays it afterwards through a PendingIntent
            // to AudioService. Two PendingIntents are built with separate IdGenerator codes,
            // because PendingIntents that differ only in extras are treated as the same one. The
            // inner one reloads the playlist file for the service.
            case 11: {
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if ((item != null) && (item.isCacheable()) && !(item.type.isLiveStream())) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603994_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                        }

                        Intent playlistLoadIntent = Audio603994_PlaylistManager.createLoadIntent(this, "Audio603994_playlist.json");
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A bound cache service takes the call directly; otherwise the DOWNLOAD
                        // action starts the service with AUTOPLAY true and the play PendingIntent.
                        if (playPendingIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            Audio603994.buildEventName();
                            this.getString(R.string.Audio603994_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603994");
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
            // Download without auto-play, through the bound service or by starting it with
            // AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if ((item != null) && (item.isCacheable()) && !(item.type.isLiveStream())) {
                        if (this.cacheService == null) {
                            intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.cacheService.startDownload(item.uri);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs a bound cache service; without one the item is left alone.
            case 13: {
                if ((this.playlist != null) && (this.cacheService != null)) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                Audio603994.buildEventName();
                this.getString(R.string.Audio603994_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603994");
                return true;
            }
            // Pause and stop act only when the service is on this playlist and this row is its
            // current track.
            case 16: {
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // The current track seeks to 0 and its cached position resets; for any other track
            // only the cached position resets, which needs a bound cache service. Rows are redrawn
            // only when one of these happened.
            case 18: {
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the item's cached file directly through the bound service, or through a
            // DELETE intent when it is not bound.
            case 19: {
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService == null) {
                            intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        } else {
                            this.cacheService.deleteCacheEntry(item.uri);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the ad into contentAdLayout after the base class has refreshed.
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * -1 leaves the controls background unchanged; the accent value goes to applyThemeColors,
     * where -1 means use the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.controlsColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsColor);
            }
        }
        this.applyThemeColors(accentColor);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio603994_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        return adManager.isAllowed(this, "none");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when asking for the write-settings permission.
        if (requestCode == 50) {
            // Continues the stored request only when access is now granted and both pending values
            // are set; a denial clears them. The superclass always gets the result as well.
            if (this.canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    this.ensureStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and plays its current index
     * (0 without a playlist). Prev and next go through the service when it is on this playlist,
     * and otherwise only move the local index and redraw rows. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.retryCount = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        Audio603994.buildEventName();
                        this.getString(R.string.Audio603994_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio603994");
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }

                    break;
                }
                case R.id.prev: {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this,
                                this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this,
                                this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Sets up the screen in a fixed order: the controls stub is inflated before any button is
     * looked up, saved state is restored, and the playlist is requested or built. Saved state wins
     * over the launch intent, so recreation does not repeat auto-play.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio603994_activity_title);

        boolean showingTrackInfo = false;
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, which makes the inflated layout keep its own root id.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            // If inflation returns nothing, the stub is hidden so it takes no space.
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (savedInstanceState != null) {
            // The local flag also turns true when a track-info lookup was in progress, so the
            // playlist load below can treat either case as an open dialog.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // While the manager is still loading or expanding, its broadcast will deliver the
        // playlist, so only the flags are set here. Progress shows only for an expansion.
        if (Audio603994_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio603994_track_types, R.array.Audio603994_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Audio603994_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        } else {
            boolean expandable = Playlist.isExpandable(this, R.array.Audio603994_track_types, R.array.Audio603994_track_files);
            this.playlistExpandable = expandable;
            if (expandable) {
                this.refreshNeeded = true;
                // No dialog showing gives 86400000 (24 hours); a restored info dialog or lookup
                // gives 0.
                long maxAge = !this.showingTrackInfo && (!showingTrackInfo) ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built here from the four resource arrays with the
                // saved modes, and shown without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio603994/playlist_77";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio603994_track_files, R.array.Audio603994_track_titles, R.array.Audio603994_track_descriptions, R.array.Audio603994_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.ownerClass = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshList();
            }
        }

        // AudioManager.STREAM_MUSIC, so hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the ad into contentAdLayout, then records the rotation and applies theme colors
        // with -1, so the accent comes from the toolbar theme.
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info from a layout kept in trackInfoView; OK or cancel marks it as no
     * longer showing. Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup
     * and removes the dialog, so the next showDialog(3) builds it afresh and starts a new lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio603994.this.showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio603994.this.showingTrackInfo = false;
                    }
                };

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio603994.this.infoTask != null) {
                            Audio603994.this.infoTask.cancel(true);
                            Audio603994.this.infoTask = null;
                            Audio603994.this.pendingTrack = null;
                            Audio603994.this.removeDialog(3);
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

    /**
     * Share is pinned to the toolbar when enabled and removed otherwise. The refresh item is kept
     * only when refreshNeeded, and a progress request made before the menu existed is replayed on
     * it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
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

        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressStarted) {
                startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Services and receivers were already released in onStop; this stops the lookup task and the
     * blinker and drops references to the item and the service.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        if (this.statusBlinker != null) {
            this.statusBlinker.stop();
        }

        this.pendingTrack = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the list position before expanding, so refreshList can restore it afterwards.
     * Repeat items need a playlist. The shuffle items return false, so the superclass also gets
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                buildEventName();
                this.getString(R.string.Audio603994_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603994");
                result = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Share text prefers the service's now-playing text while it is prepared, adding
                // the URI of a remote current item; otherwise it describes the playlist's current
                // item, and as a last resort it uses the label for lastTrackIndex.
                if ((this.audioService != null) && (this.audioService.isPrepared())) {
                    String serviceTitle = this.audioService.getNowPlayingText();
                    if ((serviceTitle != null) && (serviceTitle.length() > 0) && !serviceTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem serviceTrack = this.audioService.getCurrentItem();
                    if ((serviceTrack != null) && (serviceTrack.isRemote())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += serviceTrack.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.lastTrackIndex));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so refreshList can scroll back to the same row later.
        this.saveListPosition();
        this.resumedFromRetain = false;
    }

    /**
     * For dialog 2, fills the title and shows or hides each section (artist, album, year, stream
     * status, description) with its heading and line depending on whether the text is non-empty.
     * For dialog 3, starts the lookup matching the pending item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && (this.trackInfoView != null)) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description
                        // height is known; the return skips only the hiding branch.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio603994.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
        } else if (id == 3) {
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                // A live stream whose URI passes hasNewHtml gets a network status lookup;
                // otherwise it shows at once with empty info.
                if (track.type.isLiveStream()) {
                    if (this.hasNewHtml(track.uri)) {
                        this.pendingTrack = track;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio603994StreamInfoListener(this, track));
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                        return;
                    }
                    this.showTrackInfo(track, TrackInfo2.empty());
                    return;
                }
                this.pendingTrack = track;
                TrackInfoListener tagListener = new Audio603994FileTrackInfoListener(this, track);
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.infoTask = assetTask;
                    try {
                        String uri = track.uri;
                        // Asset tracks open relative to the playlist folder, for example folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3"; with no folder, the uri is
                        // used as is.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio603994FallbackTrackInfoRunnable(this, track));
                        }
                        return;
                    }
                }
                // Any other track is read by URI with the same listener.
                FileInfoTask remoteTask = new FileInfoTask(tagListener);
                this.infoTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }
            // With no pending item, a failure toast runnable is posted.
            if (this.handler != null) {
                this.handler.post(new Audio603994TrackInfoFailureToast(this));
            }
        }
    }

    /**
     * Checks the submenu entry matching each saved mode; repeat falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item1 = menu.findItem(R.id.shuffle_mode);
        if (item1 != null) {
            SubMenu subMenu1 = item1.getSubMenu();
            if (subMenu1 != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int subMenuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu1.findItem(subMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem item2 = menu.findItem(R.id.repeat_mode);
        if (item2 != null) {
            SubMenu subMenu2 = item2.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int subMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = subMenu2.findItem(subMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match those passed by ensureStoragePermission. The pending index is used
        // before the pending fields are cleared below, whatever the result.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, an EXPANDED status expands again and a SAVED status reloads the
        // file with the same max age as onCreate.
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio603994_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.resumedFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read back in onCreate; the dialog's scroll offset is taken from the live
     * view at save time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStarted);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with a START intent unless already bound or requested, and binds the cache
     * service. The three local receivers are registered only when their fields are null, so a
     * repeated onStart does not register twice. updateControls runs last.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);

        if ((this.serviceBound == false) && (this.bindRequested == false)) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603994.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603994.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603994.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        this.updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only when the manager is not already saving or expanding.
        if (this.playlistExpandable && (Audio603994_PlaylistManager.isSavingOrExpanding(this) == false)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // These views are found again on the next use; pending refresh progress is dropped.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Every broadcast is ignored unless the service is on this playlist, so another screen's
     * playback does not drive these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio603994.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException on a missing or unknown state string.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    case Preparing: {
                        if (Audio603994.this.audioService != null) {
                            Audio603994.this.setTitleText(Audio603994.this.audioService.getNowPlayingText());
                        }
                        Audio603994.this.updatePlayPauseButtons(true);
                        Audio603994.this.stopBlinking();
                        if (Audio603994.this.seekBar != null) {
                            Audio603994.this.seekBar.setProgress(0);
                        }
                        Audio603994.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio603994.this.seekBar == null) {
                            Audio603994.this.seekBar = (SeekBar) Audio603994.this.findViewById(R.id.seekbar);
                        }
                        if (Audio603994.this.seekBar != null) {
                            Audio603994.this.seekBar.setProgress(0);
                        }
                        Audio603994.this.setCurrentTimeText("0:00");
                        Audio603994.this.updatePlayPauseButtons(false);
                        Audio603994.this.stopBlinking();
                        // On stop, the title is blanked unless it already reads "no track".
                        if ((Audio603994.this.statusText != null) && (Audio603994.this.statusText.equals(Audio603994.this.getString(R.string.no_track)) == false)) {
                            Audio603994.this.setTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio603994.this.updateControls();
                        Audio603994.this.updatePlayPauseButtons(true);
                        Audio603994.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio603994.this.updatePlayPauseButtons(false);
                        if (Audio603994.this.statusBlinker != null) {
                            Audio603994.this.statusBlinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so they show the new state.
                RecyclerView.Adapter adapter = Audio603994.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio603994.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    Audio603994.this.seekBar.setProgress(seekPosition);
                    String curTimeStr = TimeFormatter.format(seekPosition);
                    Audio603994.this.setCurrentTimeText(curTimeStr);
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track"; while the service is stopped, other text is
                // blanked unless "no track" is shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = Audio603994.this.getString(R.string.no_track);
                } else if ((Audio603994.this.audioService != null) && (Audio603994.this.audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((Audio603994.this.statusText != null) && (Audio603994.this.statusText.equals(Audio603994.this.getString(R.string.no_track)) == false)) {
                        nowPlayingText = "";
                    }
                }

                Audio603994.this.setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio603994.this.setTitleText(errorMessage);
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
     * LOADED and EXPANDED both adopt the manager's list, apply the saved modes, pass it through
     * loadPlaylistAndStart and redraw. SAVED is ignored, and ERROR stops progress only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistStatus statusObj;
            String action = intent.getAction();
            boolean isPlayingIt;
            if ("com.mivorio.dev528355.app507036.Audio603994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is swapped: true when the service has no list or holds
                // the previous one, in which case the new list is handed over as well.
                isPlayingIt = (Audio603994.this.audioService != null)
                    && ((Audio603994.this.audioService.getPlaylist() == null) || (Audio603994.this.audioService.getPlaylist().isSamePlaylist(Audio603994.this.playlist)));

                Playlist.RepeatMode repeatMode = Audio603994.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio603994.this.getShuffleMode();
                Playlist loadedPlaylist = Audio603994_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio603994.this.playlist = loadedPlaylist;
                    Audio603994.this.playlist.repeatMode = repeatMode;
                    Audio603994.this.playlist.shuffleMode = shuffleMode;
                    Audio603994.this.loadPlaylistAndStart(Audio603994.this.playlist);
                    Audio603994.this.refreshList();
                    Audio603994.this.updateShuffleIndicator(Audio603994.this.getShuffleMode());
                    Audio603994.this.updateRepeatIndicator(Audio603994.this.getRepeatMode());

                    // A loaded list is saved back; an expanded one is not, since expandPlaylist
                    // already asked the manager to save after expanding.
                    Audio603994.this.savePlaylist();
                    if (isPlayingIt) {
                        Audio603994.this.audioService.setPlaylist(Audio603994.this.playlist);
                        Audio603994.this.audioService.retryCount = 0;
                    }

                    Audio603994.this.updateControls();

                    if ((Audio603994.this.audioService != null) && (Audio603994.this.isPlayingThisPlaylist())) {
                        if (Audio603994.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (Audio603994.this.statusBlinker != null) {
                                Audio603994.this.statusBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio603994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved list makes the manager expand the resource arrays
                // instead.
                Audio603994.this.expandPlaylist();
            } else if ("com.mivorio.dev528355.app507036.Audio603994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlayingIt = (Audio603994.this.audioService != null)
                    && ((Audio603994.this.audioService.getPlaylist() == null) || (Audio603994.this.audioService.getPlaylist().isSamePlaylist(Audio603994.this.playlist)));

                Playlist.RepeatMode repeatMode = Audio603994.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio603994.this.getShuffleMode();
                Playlist loadedPlaylist = Audio603994_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio603994.this.playlist = loadedPlaylist;
                    Audio603994.this.playlist.repeatMode = repeatMode;
                    Audio603994.this.playlist.shuffleMode = shuffleMode;
                    Audio603994.this.loadPlaylistAndStart(Audio603994.this.playlist);
                    Audio603994.this.refreshList();
                    Audio603994.this.updateShuffleIndicator(Audio603994.this.getShuffleMode());
                    Audio603994.this.updateRepeatIndicator(Audio603994.this.getRepeatMode());

                    if (isPlayingIt) {
                        Audio603994.this.audioService.setPlaylist(Audio603994.this.playlist);
                        Audio603994.this.audioService.retryCount = 0;
                    }
                }

                Audio603994.this.stopRefreshProgress();
            } else if ("com.mivorio.dev528355.app507036.Audio603994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == false) {
                if ("com.mivorio.dev528355.app507036.Audio603994.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        statusObj = PlaylistStatus.valueOf(statusString);
                        switch (statusObj) {
                            case ERROR_EXPANDING: {
                                Audio603994.this.stopRefreshProgress();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by the track-info callbacks (Audio603994FileTrackInfoListener,
     * Audio603994FallbackTrackInfoRunnable) once the lookup has ended: the finished task and
     * its item are dropped.
     */
    void resetTrackInfo() {
        this.infoTask = null;
        this.pendingTrack = null;
    }

    /**
     * A new info dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        this.removeDialog(2);
    }
}
