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

public class Audio603934
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; checkAccess asks it whether this screen may open,
     * passing the fixed key "none".
     */
    private static MivorioActivity.AccessPolicy accessPolicy = new MivorioActivity.AccessPolicy();
    /**
     * Last background colour applied to the music_controls panel by applyColors(int, int); a
     * background of -1 leaves it unchanged.
     */
    private int backgroundColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is not found.
     * updateControls and the broadcast handlers compare it with the no_track string to decide
     * whether to replace or blank the title, and it is saved under "StatusText" so the title
     * survives recreation.
     */
    private String statusText;
    /**
     * Playback service taken from the binder. It is set on connect, left in place by
     * onServiceDisconnected and onStop, and cleared only in onDestroy, so a non-null value does
     * not prove the service is still bound; serviceBound tells that.
     */
    private AudioService asrv;
    private AudioServiceReceiver recAudio;
    /**
     * True while mCacheServiceConnection is connected; onStart binds only when it is false and
     * onStop unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Cache service used for download state, saved positions and cached file paths. It is null
     * until the cache connection reports, and while it is null most cache actions fall back to
     * startService intents.
     */
    private AudioCacheService crsv;
    private SetRingtoneReceiver recSetRingtone;
    private PlaylistManagerReceiver recPlaylistManager;
    /**
     * Local broadcast manager used for all three receivers, so they only see broadcasts sent
     * inside this process.
     */
    private LocalBroadcastManager bm;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference, so a
     * cancelled task is never reused.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is reset to 0 for each new lookup, saved
     * only while the dialog is showing, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the content of dialog 2. They are written either by setTrackInfo
     * for live streams or by the file and asset lookup listener, read by onPrepareDialog, and
     * round-tripped through the saved bundle; an empty or null string hides that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to run. onContextItemSelected sets it before
     * showDialog(3), onPrepareDialog(3) reads it to start the task, and every completion path
     * clears it. It is saved as a parcelable, and its presence makes onCreate treat the info
     * dialog as being restored.
     */
    AudioItem gettingTrackItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; completion paths set it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile, so a write made on another thread is seen by isNewError; it is saved and restored
     * under the "LastBad7Html" bundle key.
     */
    volatile String lastErrorHtml;
    /**
     * True when the playlist comes from the playlist manager instead of being built in place. It
     * decides whether the refresh action appears, whether onStop writes the playlist file and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded action view serves as the busy indicator. It is null until
     * onCreateOptionsMenu runs, and null again when needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a busy indicator was asked for. startProgress sets it only when the menu item
     * does not exist yet, onCreateOptionsMenu replays it, and it is saved so the request survives
     * recreation.
     */
    private boolean progressActive;
    /**
     * Keeps the refresh item in the options menu; it is set whenever the playlist turns out to be
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be on screen. The dialog's OK and cancel handlers clear it, and
     * onCreate reads it back, which makes a recreated activity load the playlist with a zero
     * maximum age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton mBtnPlay;
    private ImageButton pauseButton;
    int currentIndex = -1;
    /**
     * mRingtoneType and mTrackPos hold one pending "set as sound" request while permission
     * dialogs, the system settings screen or the permission prompt are in front. Types 1, 2 and 3
     * stand for ringtone, notification and alarm; -1 in either field means nothing is pending, and
     * every end of the chain resets both.
     */
    private int mRingtoneType = -1;
    private int mTrackPos = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * accentColor colours the transport buttons and time labels, and tintColor colours the shuffle
     * and repeat indicators in their inactive state. Both keep this starting value until
     * applyColors derives them.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. bindRequested is
     * set as soon as bindService is called, so onStart does not issue a second bind while the
     * first is still pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the entries onCreateItemContextMenu adds and for the share action in the
     * options menu; each entry's handler checks the same flag again.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Current blink phase: true means the next tick shows the time label, false means it hides it.
     */
    private boolean blkStatus = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the
     * main thread; the lookup listeners use it to touch dialogs and fields there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, played once both the service
     * and the playlist are ready. -1 means none, and the value is reset to -1 after use.
     */
    private int mDelayedAutoPosition = -1;

    /**
     * On connect, adopts the service, refreshes the controls, then reconciles the two playlists
     * and runs any pending auto-play. If the service already holds a non-empty copy of this same
     * playlist, the activity and its adapter switch to the service's instance, so both see one
     * current index and state. If the service holds nothing or an empty list, the service takes
     * the activity's playlist. A different non-empty playlist in the service is left alone.
     */
    private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio603934.this.asrv = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio603934.this.serviceBound = true;
            // Called before the reconciliation below, so isPlaylistActive here compares against
            // whatever the service held at bind time.
            Audio603934.this.updateControls();
            if (Audio603934.this.asrv != null && Audio603934.this.isPlaylistActive()
                    && Audio603934.this.asrv.getState() == AudioService.PlaybackState.Paused) {
                Audio603934.this.startBlinking();
            }
            if (Audio603934.this.playlist != null && Audio603934.this.asrv != null) {
                Playlist servicePlaylist = Audio603934.this.asrv.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio603934.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio603934.this.playlist = servicePlaylist;
                        // The retry count is reset and auto-resume switched off whenever the
                        // activity adopts or hands over a playlist; the same pair appears in
                        // playTrack and in the context-menu actions.
                        Audio603934.this.asrv.retryCount = 0;
                        Audio603934.this.asrv.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio603934.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio603934.this.asrv.setPlaylist(Audio603934.this.playlist);
                    Audio603934.this.asrv.retryCount = 0;
                    Audio603934.this.asrv.setAutoResume(false);
                }
                // Auto-play waits until here, so playTrack hands the service the reconciled
                // playlist. A specific position wins over autoPlayPending, and both are cleared
                // after use so a later reconnect does not play again.
                if (Audio603934.this.mDelayedAutoPosition >= 0) {
                    Audio603934.this.playTrack(Audio603934.this.mDelayedAutoPosition);
                    Audio603934.this.mDelayedAutoPosition = -1;
                    Audio603934.this.autoPlayPending = false;
                } else if (Audio603934.this.autoPlayPending) {
                    Audio603934.this.playTrack(0);
                    Audio603934.this.autoPlayPending = false;
                }
            }
            Audio603934.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; asrv keeps pointing at the old service object.
            Audio603934.this.serviceBound = false;
        }
    };

    /**
     * Each time the cache service connects, it is pointed at the shared "audio_cache.dat" file and
     * then merges this screen's own "Audio603934_cache.dat" into it, in that order.
     */
    private ServiceConnection mCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio603934.this.crsv = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio603934.this.cacheServiceBound = true;
            Audio603934.this.crsv.selectFile("audio_cache.dat");
            Audio603934.this.crsv.mergeCache("Audio603934_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio603934.this.cacheServiceBound = false;
            // cacheHelper is dropped with the connection, while crsv itself stays set.
            Audio603934.this.cacheHelper = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label is hidden as INVISIBLE, not GONE, so it keeps its layout space and the
            // controls do not shift while blinking.
            if (Audio603934.this.currentTimeView != null) {
                if (Audio603934.this.blkStatus) {
                    Audio603934.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio603934.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio603934.this.blkStatus = !Audio603934.this.blkStatus;
            }
        }
    });

    /**
     * Keeps the seek bar and current time label in step with playback. It reposts itself every
     * 1000 ms on the seek bar only while the service reports playing, so the loop ends by itself
     * on pause or stop, and updateControls starts it again while playing. A position of -1 from
     * the service shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio603934.this.asrv != null && Audio603934.this.seekBar != null) {
                int position = Audio603934.this.asrv.getCurrentPosition();
                if (position != -1) {
                    Audio603934.this.seekBar.setProgress(position);
                    Audio603934.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio603934.this.seekBar.setProgress(position);
                    Audio603934.this.setCurrentTimeText("0:00");
                }
                if (Audio603934.this.asrv.isPlaying()) {
                    Audio603934.this.seekBar.postDelayed(Audio603934.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Expands the refresh action view as a busy indicator when the menu already exists. Otherwise
     * it only records the request in progressActive, which onCreateOptionsMenu replays once the
     * item is created.
     */
    private void startProgress() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        this.progressActive = pending;
    }

    /**
     * Collapses the indicator if present and always clears the pending request, so a stop before
     * the menu exists also cancels a later replay.
     */
    private void stopProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressActive = false;
    }

    /**
     * Rebuilds the control strip from the service. The seek bar is looked up again on every call
     * because onStop clears the cached reference. With an active playlist and a prepared player it
     * sets the seek range to the duration, the two time labels and the play/pause pair, and starts
     * the progress loop while playing; with an active but unprepared player only the bar is
     * zeroed. Without an active playlist every control returns to "0:00", no_track and the play
     * button, and the list is redrawn.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.asrv != null && this.isPlaylistActive()) {
            this.seekBar.setEnabled(true);
            if (this.asrv.isPrepared()) {
                this.seekBar.setMax(this.asrv.getDuration());
                // The title is replaced with the service's now-playing text only when no title
                // view is cached, no title was ever set, or the title still reads no_track.
                // playTrack clears the cached view, which forces this branch for a new track;
                // otherwise a title set by a broadcast is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.asrv.getNowPlayingText());
                }
                int position = this.asrv.getCurrentPosition();
                String currentText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    currentText = "0:00";
                }
                this.setCurrentTimeText(currentText);
                // A duration of -1 is shown as "0:00" rather than passed to TimeFormatter.
                int duration = this.asrv.getDuration();
                this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (this.asrv.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A fresh listener is installed on each call. Dragging seeks the service only while
            // this playlist is active, but the time label always follows the thumb. Changes made
            // by code arrive with fromUser false and are ignored, so setProgress from the updater
            // never causes a seek.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && Audio603934.this.asrv != null) {
                        if (Audio603934.this.isPlaylistActive()) {
                            Audio603934.this.asrv.seekTo(progress);
                        }
                        Audio603934.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            this.updatePlayButtons(this.asrv.isPlaying());
            return;
        }
        // Inactive branch: nothing belongs to this screen's playlist, so every control returns to
        // its idle state and blinking stops with the label left visible.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopBlinking();
        // recyclerView is assigned in onCreate, which runs before onStart and the service
        // connection that call this method.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes the playlist to "Audio603934_playlist.json" through the playlist manager service. The
     * intent carries only the action and the file name; the playlist itself travels through the
     * manager's static setCurrentPlaylist, set just before the service is started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.action.SAVE", null, this, Audio603934_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603934_playlist.json");
        Audio603934_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the blinker and forces the label visible, since the blinker may have stopped in its
     * hidden phase. Nothing happens while the label has not been looked up yet.
     */
    private void stopBlinking() {
        if (this.mBlinker != null && this.currentTimeView != null) {
            this.mBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.mBlinker != null) {
            this.mBlinker.start();
        }
    }

    /**
     * Builds the "listening to" text for one item. A non-empty title gets a bracketed suffix from
     * the non-empty artist, album and year, joined by ", ": title "Song", artist "Band", year
     * "1999" and no album give "Song (Band, 1999)", and album "LP" alone gives "Song (LP)". With
     * an empty title only the URI is used, and a null item gives empty text; the result is always
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For remote items the URI follows the title after one space, for example "Song
                // (Band)" then a space and the stream URI; local items show the title alone.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as the
     * manager's maximum age. onCreate and onRestart pass 86400000 ms (24 hours), and onCreate
     * passes 0 while a track-info dialog is being restored. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.action.LOAD", null, this, Audio603934_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603934_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields from stream metadata. TrackInfo2.empty() is compared by identity as
     * the "no data" marker. With data, the title becomes the item title, a blank line and the
     * current song title, and the shoutcast text lists status, current and unique listeners, peak,
     * maximum and bitrate on five lines; without data only the item title is shown. Artist, album
     * and year are always blanked, so those rows are hidden for streams.
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        String shoutcastText;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(trackInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Result entry for stream lookups. The task and item are cleared at once, so a cancel arriving
     * now has nothing to stop. The dialog work is posted to the handler so the field writes and
     * the dialog swap run on the main thread; the runnable removes progress dialog 3 before
     * showing info dialog 2 with its scroll reset.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2) {
        this.infoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public final void run() {
                    Audio603934.this.removeDialog(3);
                    Audio603934.this.setTrackInfo(audioItem, trackInfo2);
                    Audio603934.this.trackInfoScrollY = 0;
                    Audio603934.this.showingTrackInfo = true;
                    Audio603934.this.showDialog(2);
                    Audio603934.this.isNewError(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and colours it with the accent; SEQUENTIAL and any other
     * value reset the icon and use the muted tint.
     */
    private void setShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.tintColor;
                break;
            }
            case SHUFFLE: {
                color = this.accentColor;
                break;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to both copies of the playlist and stores it. The activity's list is
     * reshuffled whenever SHUFFLE is chosen; the service's list is reshuffled only when its order
     * does not already match the activity's, so a list that already matches is left as is. The
     * mode goes to "PLAYLIST_MODE" with commit, so getShuffleMode reads it back at once, and a
     * non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.asrv != null ? this.asrv.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.setShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.preferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Final colours: OFF gets the muted tint with the plain repeat icon, ONE_TRACK the accent with
     * the repeat-one icon, and ALL_TRACKS the accent with the plain icon.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.tintColor;
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.accentColor;
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.accentColor;
                break;
            }
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on the service first, then on the activity's playlist, updates the indicator
     * and stores the name under "REPEAT_MODE", which getRepeatMode prefers over both copies.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.asrv != null) {
            this.asrv.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.setRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.preferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a back press
     * or an outside touch goes to the cancel listener instead.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * True only when the service is known and holds the same playlist as this screen, as judged by
     * Playlist.isSamePlaylist. Controls, seeking, transport through the service and all
     * AudioServiceReceiver handling depend on it.
     */
    private boolean isPlaylistActive() {
        return this.asrv != null && this.playlist != null && this.playlist.isSamePlaylist(this.asrv.getPlaylist());
    }

    /**
     * The pause button replaces play only while playing this playlist.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && this.isPlaylistActive();
        // Both buttons are looked up on first use and cached; when both exist, exactly one of them
        // is visible after the call.
        if (this.mBtnPlay == null) {
            this.mBtnPlay = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.mBtnPlay != null) {
            if (showPause) {
                this.mBtnPlay.setVisibility(View.GONE);
            } else {
                this.mBtnPlay.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A cached copy counts only if the cache service is bound, the name is non-empty and the file
     * at the service's path exists right now.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.crsv != null && fileName != null && fileName.length() > 0 && new File(this.crsv.getFilePath(fileName)).exists();
    }

    /**
     * Returns true for any non-null URL that differs from lastErrorHtml, and false for null. With
     * lastErrorHtml "x", the URL "x" gives false and "y" gives true.
     */
    private boolean isNewError(String url) {
        if (url == null) return false;
        if (url.equals(this.lastErrorHtml)) return false;
        return true;
    }

    /**
     * Storage step of the "set as sound" chain, reached once writing settings is allowed. The
     * pending request is stored first because the asynchronous branches read it later. Without the
     * storage permission it either shows the rationale dialog or asks the system directly, using
     * the sound type 1 to 3 as request code so onRequestPermissionsResult can tell the types
     * apart. With the permission it sets the sound at once and clears the pending request.
     */
    private void requestStoragePermission(int ringtoneType, int trackPos) {
        this.mRingtoneType = ringtoneType;
        this.mTrackPos = trackPos;
        // The rationale dialog is shown first only when
        // the system asks for it.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both buttons share this
                        // listener.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio603934.this.mRingtoneType = -1;
                                Audio603934.this.mTrackPos = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The field still holds the type here, since only the negative and
                                // cancel paths reset it.
                                ActivityCompat.requestPermissions(Audio603934.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio603934.this.mRingtoneType);
                                return;
                            }
                            default: {
                                Audio603934.this.mRingtoneType = -1;
                                Audio603934.this.mTrackPos = -1;
                                return;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio603934.this.mRingtoneType = -1;
                        Audio603934.this.mTrackPos = -1;
                    }
                };
                this.showMessageDialog(message, onClickListener, onCancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        // Maps the internal type to RingtoneManager: 1 ringtone, 2 notification, 3 alarm. Other
        // values do nothing but still clear the pending request below.
        switch (ringtoneType) {
            case 1: {
                this.setAsSound(trackPos, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsSound(trackPos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsSound(trackPos, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.mRingtoneType = -1;
        this.mTrackPos = -1;
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping playback on the same
     * track. Callers assign this.playlist first, so the matches check compares the service's list
     * with the new one. If the service's list neither matches nor is the same playlist, the method
     * returns without touching the service. When it is the same playlist but does not match, the
     * new list's current index is moved to the playing item. The new list then takes the service's
     * playback state and replaces the service's copy with retries reset.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.asrv != null && newPlaylist != null) {
            Playlist servicePlaylist = this.asrv.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's index only if, in the new list, it still points at the item actually
                    // playing. Otherwise look the playing item up in the new list, first as the
                    // same item, then by URI, because reloading can reorder or rebuild items.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service plays index 3, but in the reloaded list index 3 holds
                    // another item; the playing item is then looked up by identity and then by
                    // URI, and an index the new list rejects as invalid is not applied.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.asrv.getCurrentItem())) {
                        AudioItem currentItem = this.asrv.getCurrentItem();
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
                // Copied even when the index is left alone, so the new list carries the service's
                // playback state.
                newPlaylist.playerState = this.asrv.getState();
            }
            this.asrv.setPlaylist(newPlaylist);
            this.asrv.retryCount = 0;
        }
    }

    /**
     * Empty or null messages are dropped; the single Toast is created on first use and only its
     * text is replaced afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Write-settings step of the "set as sound" chain, used when the app may not change system
     * settings. The pending request is stored, and OK opens the system write-settings screen for
     * this package with request code 50; onActivityResult continues with requestStoragePermission
     * if the permission was granted there. Cancel, back or an outside touch clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackPos) {
        this.mRingtoneType = ringtoneType;
        this.mTrackPos = trackPos;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio603934.this.mRingtoneType = -1;
                        Audio603934.this.mTrackPos = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                        Audio603934.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio603934.this.mRingtoneType = -1;
                        Audio603934.this.mTrackPos = -1;
                        return;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio603934.this.mRingtoneType = -1;
                Audio603934.this.mTrackPos = -1;
            }
        };
        this.showMessageDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Looks the label up on first use and caches it; until the view exists the text is dropped.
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
     * Derives and applies the foreground colours. -1 means the accent comes from the toolbar
     * theme's text colour; if the theme attribute does not resolve, the accent keeps its previous
     * value. The tint starts as the accent and, when the theme resolves, becomes the theme's
     * secondary text colour, with the accent passed in. Buttons, title and time labels get the
     * accent, and the two mode indicators get the tint.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        this.tintColor = this.accentColor;
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeRes), this.accentColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    /**
     * Final step of the chain. It checks, in order, that external storage is mounted, a playlist
     * exists, the position holds an item, the item is not a live stream, and, for ringtones only,
     * that the device has phone service; the first failure shows a long toast and stops. On
     * success SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int trackPos, int soundType) {
        if (!Audio603934.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (this.playlist.isValidIndex(trackPos)) {
            audioItem = this.playlist.getItem(trackPos);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", soundType);
        this.startService(intent);
    }

    /**
     * Same lazy lookup as setTotalTimeText; while paused, mBlinker also toggles this label's
     * visibility.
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
     * Plays one position of this screen's playlist. The index is set on the activity's list, but
     * the item is read through the adapter, so nothing plays before refreshPlaylistView has
     * installed an adapter. The service gets the playlist, a reset retry count and auto-resume
     * off, then a play intent with the index. Clearing trackTitleView makes the next
     * updateControls take the service's now-playing text. When not yet bound, the same intent is
     * used to bind, and onServiceConnected refreshes the controls.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(index);
        }
        if (audioItem != null && this.asrv != null) {
            this.asrv.setPlaylist(this.playlist);
            this.asrv.retryCount = 0;
            this.asrv.setAutoResume(false);
            Intent intent = new Intent(this.asrv.getPlayAction(), null, this, this.asrv.getClass());
            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, mAudioServiceConnection, BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }
    }

    /**
     * Records the text in statusText before the view lookup, so the value is kept and saved even
     * when the view is not found.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass a mapped type.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            }
        }
        return this.getString(resId);
    }

    /**
     * Returns "audio_event": the lowercased "Audio" plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A descriptor
     * built without adding tracks, carrying the name, the AUTOMATIC source, the current modes and
     * the owning class, is handed over through setCurrentPlaylist. The intent names the four
     * resource arrays and the file to write after expanding. The busy indicator stays on until
     * PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio603934_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio603934/playlist_55";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClass = this.getClass().getName();
        Audio603934_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603934_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603934_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603934_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603934_track_types);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603934_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startProgress();
    }

    /**
     * Shows the current playlist and runs a pending auto-play. The adapter is created on the first
     * call and reused afterwards, then the saved scroll position is restored. Auto-play starts
     * only when the service is stopped, or paused on a different playlist, so a track that is
     * playing, or paused on this playlist, is not interrupted; the pending position is cleared
     * whether or not it played. Nothing happens without both a playlist and a service, and
     * onServiceConnected covers that case.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio603934));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.asrv != null) {
            if (this.mDelayedAutoPosition >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.asrv.getPlaylist());
                // && binds tighter than ||, so the test reads: stopped, or paused while on another
                // playlist.
                if (this.asrv.isStopped() || this.asrv.isPaused() && !samePlaylist) {
                    this.playTrack(this.mDelayedAutoPosition);
                }
                this.mDelayedAutoPosition = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.asrv.getPlaylist());
                if (this.asrv.isStopped() || this.asrv.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Resets only the bar and the current time; the total time and the title are left as they are.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * The modes live in a shared file under the AudioActivity name, not in the per-activity
     * getPreferences file that holds the list position.
     */
    private SharedPreferences preferences() {
        return this.getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored value wins. Because the lookup defaults to OFF, the playlist or service fallback
     * is reached only when no preferences object is returned. An unknown stored name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.readRepeatModePref();
        if (repeatMode != null) return repeatMode;
        repeatMode = this.playlist != null ? this.playlist.repeatMode : (this.asrv != null ? this.asrv.getRepeatMode() : Playlist.RepeatMode.OFF);
        return repeatMode;
    }

    /**
     * Same rule for shuffle, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.readShuffleModePref();
        if (shuffleMode != null) return shuffleMode;
        shuffleMode = this.playlist != null ? this.playlist.shuffleMode : (this.asrv != null ? this.asrv.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        return shuffleMode;
    }

    /**
     * Redraws both indicators from the preference-first modes, which are also the modes a newly
     * loaded playlist is given.
     */
    private void updateModeIndicators() {
        this.setShuffleIndicator(this.getShuffleMode());
        this.setRepeatIndicator(this.getRepeatMode());
    }

    private Playlist.RepeatMode readRepeatModePref() {
        SharedPreferences sharedPreferences = this.preferences();
        return sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode readShuffleModePref() {
        SharedPreferences sharedPreferences = this.preferences();
        return sharedPreferences != null
                ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int position = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, returned when no row is fully visible, is saved as
     * 0. The playlist's state name and current index are stored with it.
     */
    private void saveListPosition() {
        if (this.layoutManager == null) {
            return;
        }
        int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Before Android 6.0 there is no runtime grant for writing system settings, so writing counts
     * as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing telephony manager is treated as having phone service. Only PHONE_TYPE_NONE
     * hides the ringtone option.
     */
    private boolean hasPhoneService() {
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A background of -1 leaves the panel unchanged, while a foreground of -1 makes
     * applyColors(int) derive the accent from the toolbar theme.
     */
    @Override
    protected final void applyColors(int background, int foreground) {
        if (background != -1) {
            this.backgroundColor = background;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        this.applyColors(foreground);
    }

    /**
     * The group id encodes the action and the item id carries the list position, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Nothing is added for an invalid position, the info entry only when the item exists, and the
     * ringtone entry only on devices with phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Plays the tapped row and logs a play event; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio603934.getEventName();
        this.getString(R.string.Audio603934_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603934");
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio603934_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        // Access is checked against the static policy with the fixed key "none".
        return accessPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the ad into the contentAdLayout container after the base class has refreshed.
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is pending, the chain continues with the storage step
     * for the same type and position; if writing is still not allowed, the pending request is
     * dropped. The base class is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.mRingtoneType != -1 && this.mTrackPos != -1) {
                    this.requestStoragePermission(this.mRingtoneType, this.mTrackPos);
                }
            } else {
                this.mRingtoneType = -1;
                this.mTrackPos = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control strip. Play hands the activity's playlist to the service and plays
     * its current index, or 0 without a playlist, even when the service was on another list.
     * Previous and next go through the service only while this playlist is active; otherwise they
     * just move the activity's own cursor and redraw the list. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each change.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.asrv != null) {
                this.asrv.setPlaylist(this.playlist);
                this.asrv.retryCount = 0;
                Intent intent = new Intent(this.asrv.getPlayAction(), null, this, this.asrv.getClass());
                intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio603934.getEventName();
                this.getString(R.string.Audio603934_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603934");
            }
        } else if (id == R.id.pause) {
            if (this.asrv != null) {
                this.startService(new Intent(this.asrv.getPauseAction(), null, this, this.asrv.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.asrv != null) {
                this.startService(new Intent(this.asrv.getStopAction(), null, this, this.asrv.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.asrv.getPreviousAction(), null, this, this.asrv.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.asrv.getNextAction(), null, this, this.asrv.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the action encoded in the group id on the position carried in the item id; item id -1
     * goes to the base class. Groups 1 to 3 start the "set as sound" chain at the write-settings
     * step, or at the storage step when writing is already allowed. Group 4 shares, group 6 starts
     * the info lookup, and groups 11 to 19 are cache and playback actions. Every recognised group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    // Stored before showDialog(3), because onPrepareDialog for that dialog reads
                    // this field to start the lookup.
                    this.gettingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.buildNowPlayingText(audioItem);
                            // An empty text falls back to a label from TrackLabels for
                            // currentIndex.
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentIndex)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the item and then plays it. The play intent carries the index, the
            // playlist id, the manager's action prefix, the title when known, and a PendingIntent
            // for loading the playlist file. Each PendingIntent gets a request code from
            // IdGenerator.next(). The download goes through the bound cache service, or through a
            // DOWNLOAD intent with AUTOPLAY true when unbound; live streams and items that are not
            // cacheable are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603934_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio603934_PlaylistManager.createLoadIntent(this, "Audio603934_playlist.json");
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (this.crsv != null) {
                                this.crsv.download(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            Audio603934.getEventName();
                            this.getString(R.string.Audio603934_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603934");
                            break;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only: through the bound service when available, otherwise a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.crsv == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            break;
                        }
                        this.crsv.startDownload(audioItem.uri);
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the item is left alone.
            case 13:
                if (this.playlist != null && this.crsv != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.crsv.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups simply play the position and log a play event.
            case 14:
            case 15:
                this.playTrack(itemId);
                Audio603934.getEventName();
                this.getString(R.string.Audio603934_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603934");
                break;
            // Pause here and stop in group 17 act only when the position is the service's current
            // track on this playlist, so a row for another track cannot pause or stop what is
            // playing.
            case 16:
                if (this.asrv != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.asrv.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.asrv.retryCount = 0;
                    this.asrv.setAutoResume(false);
                    this.startService(new Intent(this.asrv.getPauseAction(), null, this, this.asrv.getClass()));
                }
                break;
            case 17:
                if (this.asrv != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.asrv.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.asrv.retryCount = 0;
                    this.asrv.setAutoResume(false);
                    this.startService(new Intent(this.asrv.getStopAction(), null, this, this.asrv.getClass()));
                }
                break;
            // Rewind: for the current track of this playlist the player seeks to 0 and the saved
            // cache position is reset; for any other track only the saved position is reset, which
            // needs the cache service. The list is redrawn only when something changed.
            case 18:
                if (this.asrv != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.asrv.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.asrv.retryCount = 0;
                        this.asrv.setAutoResume(false);
                        this.asrv.seekTo(0);
                        if (this.crsv != null) {
                            this.crsv.setPosition(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.crsv != null) {
                        this.crsv.setPosition(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound service or a DELETE intent when unbound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.crsv == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                            break;
                        }
                        this.crsv.deleteCacheEntry(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the screen and decides where the playlist comes from. After inflating the control
     * strip and wiring its buttons, it restores dialog, title and progress state from the bundle
     * and reads "AutoPlayTrack" only on a fresh launch. If the playlist manager is already loading
     * or expanding, no new request is made and the indicator is shown again if it is expanding.
     * Otherwise an expandable playlist is loaded from its saved file, and a plain one is built
     * from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.bm = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio603934_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep the ids from their own layout, which
            // findViewById relies on below.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.mBtnPlay == null) {
            this.mBtnPlay = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.mBtnPlay != null) {
            this.mBtnPlay.setOnClickListener(this);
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
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip a
        // full relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        if (bundle != null) {
            // restoringTrackInfo becomes true when the info dialog was showing or a lookup was in
            // progress; either makes the playlist load below use a maximum age of 0.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastErrorHtml = bundle.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Only a saved title is applied, before any service has connected.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null && bundle == null) {
            // Read only when there is no saved state, so recreating the activity does not
            // auto-play again.
            this.mDelayedAutoPosition = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio603934_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio603934_track_types, R.array.Audio603934_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; a restored info dialog or lookup passes 0 instead.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio603934/playlist_55";
                Playlist.PlaylistExpander withTracks = playlistExpander.addTracks(this, R.array.Audio603934_track_files,
                        R.array.Audio603934_track_titles,
                        R.array.Audio603934_track_descriptions,
                        R.array.Audio603934_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.ownerClass = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                // On a fresh launch during a running load or expansion, the flags are computed
                // here; after recreation they already came from the bundle.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio603934_track_types, R.array.Audio603934_track_files);
            }
            if (Audio603934_PlaylistManager.isExpanding(this)) {
                this.startProgress();
            }
        }
        // The volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is the value of Context.WINDOW_SERVICE; the display rotation is recorded once
        // at creation.
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyColors derive the accent from the toolbar theme.
        this.applyColors(-1);
    }

    /**
     * Builds the two managed dialogs. Dialog 2 shows track info in an inflated view kept in
     * trackInfoView; OK and cancel both clear showingTrackInfo, so the dialog is not restored
     * later. Dialog 3 is an indeterminate progress dialog whose cancel stops the running lookup,
     * clears the item and removes the dialog, so the next showDialog(3) builds a new one and
     * starts a new lookup in onPrepareDialog. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio603934.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio603934.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio603934.this.infoTask != null) {
                            Audio603934.this.infoTask.cancel(true);
                            Audio603934.this.infoTask = null;
                            Audio603934.this.gettingTrackItem = null;
                            Audio603934.this.removeDialog(3);
                        }
                    }
                });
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
     * Inflates the list menu. Share is pinned to the action bar when enabled and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set; keeping it also
     * captures refreshMenuItem and replays a progress request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                this.startProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels the lookup and the blinker and drops the service reference; unbinding and
     * unregistering are done in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        if (this.mBlinker != null) {
            this.mBlinker.stop();
        }
        this.gettingTrackItem = null;
        this.asrv = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position before the playlist is rebuilt,
     * so refreshPlaylistView can return to it. Share prefers the service's now-playing text while
     * the player is prepared, adding the URI of a remote current item; otherwise it builds the
     * text from the activity's current item, and an empty result falls back to a TrackLabels
     * label. Repeat items need a playlist, and unhandled items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.startPlaylistExpand();
                Audio603934.getEventName();
                this.getString(R.string.Audio603934_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603934");
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                if (this.asrv != null && this.asrv.isPrepared()) {
                    String nowPlaying = this.asrv.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.asrv.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.asrv != null) {
                    this.startService(new Intent(this.asrv.getStopAction(), null, this, this.asrv.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position on every pause, so a reload or recreation can scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retained = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the lookup behind dialog 3. Each
     * optional section of dialog 2 shows its heading, divider and text together only when its text
     * is non-empty, and hides all three otherwise. The scroll offset is restored in a post, after
     * layout, only when the description section is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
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
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio603934.this.trackInfoScrollY);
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
            // Dialog 3 picks the lookup by item type. Live streams fetch stream metadata only when
            // isNewError accepts the URI, and otherwise show empty info at once. Assets are read
            // through an asset file descriptor, and anything else is read from its URI. Without an
            // item, a failure toast is posted.
            final AudioItem audioItem = this.gettingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewError(audioItem.uri)) {
                        this.gettingTrackItem = audioItem;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio603934StreamInfoListener(this, audioItem));
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                this.gettingTrackItem = audioItem;
                TrackInfoListener listener = new TrackInfoListener() {

                    @Override
                    public final void onTrackInfo(final TrackInfo trackInfo) {
                        // The values are copied into finals here and applied in a posted runnable,
                        // so the dialog fields and the dialogs change on the handler's thread; an
                        // empty title falls back to the item's own title.
                        final String title = trackInfo != null ? trackInfo.title : null;
                        final String album = trackInfo != null ? trackInfo.album : null;
                        final String artist = trackInfo != null ? trackInfo.artist : null;
                        final String year = trackInfo != null ? trackInfo.year : null;
                        Audio603934.this.infoTask = null;
                        Audio603934.this.gettingTrackItem = null;
                        if (Audio603934.this.handler != null) {
                            Audio603934.this.handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    Audio603934.this.removeDialog(3);
                                    Audio603934.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    Audio603934.this.trackInfoAlbum = album;
                                    Audio603934.this.trackInfoArtist = artist;
                                    Audio603934.this.trackInfoYear = year;
                                    Audio603934.this.trackInfoShoutcast = "";
                                    Audio603934.this.trackInfoDescription = audioItem.description;
                                    Audio603934.this.trackInfoScrollY = 0;
                                    Audio603934.this.showingTrackInfo = true;
                                    Audio603934.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.infoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // A non-empty playlist folder is prefixed: folder "music" and URI "a.mp3"
                        // open "music/a.mp3"; otherwise the URI alone is the asset path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio603934FallbackTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                FileInfoTask streamTask = new FileInfoTask(listener);
                this.infoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio603934TrackInfoFailureToast(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat sub-menu entries that match the preference-first modes each
     * time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission. The track position is read from the
     * field stored there. Pending values are cleared
     * afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // A denied or empty result skips the call, but the pending request is still
                // cleared below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.mTrackPos, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.mTrackPos, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.mTrackPos, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.mRingtoneType = -1;
        this.mTrackPos = -1;
    }

    /**
     * Only an expandable playlist is reconsidered on return, after AdLoader is reset. A manager
     * status of EXPANDED starts a new expansion, SAVED reloads the file with a 24-hour maximum
     * age, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistExpandable) return;
        AdLoader.reset();
        PlaylistStatus playlistStatus = Audio603934_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.startPlaylistExpand();
            return;
        }
        if (playlistStatus != PlaylistStatus.SAVED) return;
        this.loadPlaylist(86400000L);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back, under the same keys. The scroll offset is taken from
     * the live view and written only while dialog 2 is showing; otherwise onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastErrorHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reconnects on each start. The audio service is bound with a START intent unless a bind is
     * active or already requested, the cache service whenever it is not bound, and each local
     * receiver is registered only when it is not already registered. updateControls then shows
     * whatever state is known before the connections report.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed and keeps it alive while the activity
            // stays bound.
            Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(intent, mAudioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), mCacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (this.recAudio == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.recAudio = new AudioServiceReceiver();
            if (this.recAudio != null) {
                this.bm.registerReceiver(this.recAudio, filter);
            }
        }
        if (this.recSetRingtone == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.recSetRingtone = new SetRingtoneReceiver();
            if (this.recSetRingtone != null) {
                this.bm.registerReceiver(this.recSetRingtone, filter);
            }
        }
        if (this.recPlaylistManager == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.recPlaylistManager = new PlaylistManagerReceiver();
            if (this.recPlaylistManager != null) {
                this.bm.registerReceiver(this.recPlaylistManager, filter);
            }
        }
        this.updateControls();
    }

    /**
     * Mirrors onStart. An expandable playlist is written to its file unless the manager is already
     * saving or expanding, and the cache task is cancelled. Both services are unbound with their
     * flags cleared so onStart binds again, and the receivers are unregistered and nulled. The
     * cached title view and seek bar are dropped so later lookups find fresh views, and the busy
     * indicator is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio603934_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(mAudioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (cacheServiceBound) {
            this.unbindService(mCacheServiceConnection);
            cacheServiceBound = false;
        }
        if (this.recAudio != null) {
            this.bm.unregisterReceiver(this.recAudio);
            this.recAudio = null;
        }
        if (this.recSetRingtone != null) {
            this.bm.unregisterReceiver(this.recSetRingtone);
            this.recSetRingtone = null;
        }
        if (this.recPlaylistManager != null) {
            this.bm.unregisterReceiver(this.recPlaylistManager);
            this.recPlaylistManager = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED swap in the manager's playlist, carry
     * over the current repeat and shuffle modes, sync it with the service and redraw. NOT_LOADED
     * starts an expansion from the resource arrays, and an ERROR with status ERROR_EXPANDING ends
     * the busy indicator. SAVED needs no action.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean reattach = true;
            if ("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap, against the old playlist: the new list is attached to
                // the service only if a service exists and it holds no playlist or the same one.
                // This also keeps the later asrv call from running without a service.
                if (Audio603934.this.asrv == null
                        || Audio603934.this.asrv.getPlaylist() != null && !Audio603934.this.asrv.getPlaylist().isSamePlaylist(Audio603934.this.playlist)) {
                    reattach = false;
                }
                // Read before the swap, so the modes come from preferences or the old playlist
                // rather than from the loaded file.
                Playlist.RepeatMode repeatMode = Audio603934.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio603934.this.getShuffleMode();
                Playlist loaded = Audio603934_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio603934.this.playlist = loaded;
                    Audio603934.this.playlist.repeatMode = repeatMode;
                    Audio603934.this.playlist.shuffleMode = shuffleMode;
                    Audio603934.this.syncServicePlaylist(Audio603934.this.playlist);
                    Audio603934.this.refreshPlaylistView();
                    Audio603934.this.updateModeIndicators();
                    // The loaded list is written straight back, so the file holds the modes and
                    // index just applied.
                    Audio603934.this.savePlaylistFile();
                    if (reattach) {
                        Audio603934.this.asrv.setPlaylist(Audio603934.this.playlist);
                        Audio603934.this.asrv.retryCount = 0;
                    }
                    Audio603934.this.updateControls();
                    if (Audio603934.this.asrv != null && Audio603934.this.isPlaylistActive()
                            && Audio603934.this.asrv.getState() == AudioService.PlaybackState.Paused) {
                        Audio603934.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio603934.this.startPlaylistExpand();
                return;
            }
            if ("com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio603934.this.asrv == null
                        || Audio603934.this.asrv.getPlaylist() != null && !Audio603934.this.asrv.getPlaylist().isSamePlaylist(Audio603934.this.playlist)) {
                    reattach = false;
                }
                Playlist.RepeatMode repeatMode = Audio603934.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio603934.this.getShuffleMode();
                Playlist expanded = Audio603934_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio603934.this.playlist = expanded;
                    Audio603934.this.playlist.repeatMode = repeatMode;
                    Audio603934.this.playlist.shuffleMode = shuffleMode;
                    Audio603934.this.syncServicePlaylist(Audio603934.this.playlist);
                    Audio603934.this.refreshPlaylistView();
                    Audio603934.this.updateModeIndicators();
                    if (reattach) {
                        Audio603934.this.asrv.setPlaylist(Audio603934.this.playlist);
                        Audio603934.this.asrv.retryCount = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so an expansion broadcast
                // always ends the indicator.
                Audio603934.this.stopProgress();
                return;
            }
            if (!"com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev528355.app507036.Audio603934.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio603934.this.stopProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, but only while this playlist is the service's;
     * broadcasts arriving while the service holds another playlist are ignored.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio603934.this.isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button with the bar at 0. Stopped
                // resets the bar and blanks the title unless it reads no_track. Playing runs the
                // full updateControls, which restarts the progress loop. Paused shows play and
                // starts blinking. The list is redrawn for every state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio603934.this.asrv != null) {
                            Audio603934.this.setTrackTitle(Audio603934.this.asrv.getNowPlayingText());
                        }
                        Audio603934.this.updatePlayButtons(true);
                        Audio603934.this.stopBlinking();
                        if (Audio603934.this.seekBar != null) {
                            Audio603934.this.seekBar.setProgress(0);
                        }
                        Audio603934.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio603934.this.resetSeekBar();
                        Audio603934.this.updatePlayButtons(false);
                        Audio603934.this.stopBlinking();
                        if (Audio603934.this.statusText != null
                                && !Audio603934.this.statusText.equals(Audio603934.this.getString(R.string.no_track))) {
                            Audio603934.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio603934.this.updateControls();
                        Audio603934.this.updatePlayButtons(true);
                        Audio603934.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio603934.this.updatePlayButtons(false);
                        Audio603934.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Audio603934.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position is shown as sent; 0 is used when the extra is absent.
            if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio603934.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    Audio603934.this.seekBar.setProgress(position);
                    Audio603934.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty or null text becomes no_track. A non-empty text is blanked while the
            // service is stopped and the title reads something other than no_track, matching the
            // Stopped handling above.
            if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio603934.this.asrv != null && Audio603934.this.asrv.getState() == AudioService.PlaybackState.Stopped
                            && Audio603934.this.statusText != null
                            && !Audio603934.this.statusText.equals(Audio603934.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio603934.this.getString(R.string.no_track);
                }
                Audio603934.this.setTrackTitle(text);
                return;
            }
            if (!"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; without one the title is kept.
                String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio603934.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask
    extends AsyncTask<Object, Void, Boolean> {
        /**
         * Owning activity whose playlist, services and views the task reads; it must be set before
         * execute, because doInBackground dereferences it.
         */
        Audio603934 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed. For each tracked
         * item it first reconciles the downloaded flag with the disk: a flagged item whose file is
         * gone, or any flagged item while caching is off, is unflagged; an unflagged item in state
         * DOWNLOADED is flagged if its file exists and reset to NONE otherwise. With a service it
         * also handles queued downloads and the playing states. The loop stops early once
         * cancelled.
         */
        @Override
        protected final Boolean doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.crsv != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.asrv != null) {
                    boolean active = this.activity.playlist.isSamePlaylist(this.activity.asrv.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem currentItem = active ? this.activity.asrv.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.crsv.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.crsv.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.crsv.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.crsv.setDownloaded(uri, true);
                                    } else {
                                        this.activity.crsv.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Example: with auto-download on, a QUEUED item that is cacheable
                                // and not live starts downloading. A PLAYING or STREAMING row that
                                // is not the current track, or any such row while another playlist
                                // is active, becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.crsv.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    this.activity.crsv.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (active && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.asrv.isPlaying()) {
                                    if (this.activity.asrv.isStreaming()) {
                                        service = this.activity.crsv;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.crsv;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped player leaves the current row unchanged and does
                                    // not count as a change.
                                    if (!this.activity.asrv.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.crsv;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags are reconciled; playing
                    // states are left as they are.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.crsv.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.crsv.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.crsv.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.crsv.setDownloaded(uri, true);
                                    } else {
                                        this.activity.crsv.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.crsv;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called by the track-info fallback (Audio603934FallbackTrackInfoRunnable)
     * once the lookup has ended: the finished task is
     * dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        this.infoTask = null;
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        this.gettingTrackItem = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        this.removeDialog(2);
    }
}
