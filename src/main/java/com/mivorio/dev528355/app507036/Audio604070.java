/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives a bound AudioService through direct calls and intents. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio604070_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver and are synced
 * into the player service. onStart binds two services and registers three receivers, and onStop
 * undoes all of it, so service-dependent code must cope with a null or stale playerService.
 * Track-info dialogs and ringtone assignment run as multi-step asynchronous flows whose state
 * lives in fields.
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
 * Acts as the click listener for every control button and as both PlaylistAdapter callbacks, which
 * is why setupList passes this activity to the adapter three times; onClick, onItemClick and
 * onCreateItemContextMenu are the entry points for user actions.
 */
public class Audio604070 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean showControls = true;
    /**
     * Shared by every instance of the activity because it is static; checkAccess asks it with the
     * key "none" on each call.
     */
    private static MivorioActivity.AccessPolicy adChecker = new MivorioActivity.AccessPolicy();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private Playlist playlist;
    /**
     * Used only as the label index for TrackLabels.getLabel when a share message would otherwise
     * be empty.
     */
    int currentTrackIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    /**
     * Decides how the playlist is obtained: true sends load and expand requests to the playlist
     * manager, false builds the list directly in onCreate. It also decides whether onStop saves
     * the list and onRestart reloads it, and it is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are ready, in
     * onServiceConnected or setupList, and the flag is then cleared so the start happens only
     * once.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists, and carried across recreation in the saved state.
     */
    private boolean refreshNeeded;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means nothing to
     * play. It is consumed and reset to -1 by whichever of onServiceConnected or setupList first
     * finds both service and playlist present.
     */
    private int autoPlayTrack = -1;

    private AudioService playerService;
    private boolean serviceBound;
    /**
     * Set when bindService is called and before onServiceConnected arrives, so a second onStart in
     * that window does not bind again; onStop resets it together with serviceBound.
     */
    private boolean bindRequested;
    private AudioServiceReceiver serviceReceiver;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects so nothing keeps a loader tied to the lost
     * connection.
     */
    private TrackInfoLoader pendingMetadata;

    /**
     * pendingRequestType and pendingTrackIndex carry a ringtone, notification or alarm request
     * across the asynchronous explanation dialog, the system permission prompt and the
     * write-settings screen; -1 in both means no request is in flight, and each exit path of the
     * flow resets them.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private PlayerType playerType = PlayerType.STREAM;

    /* default theme colors */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int controlsBackgroundColor;

    /**
     * One Toast instance is reused so that rapid shuffle or repeat messages replace the visible
     * text instead of queuing several toasts.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcast;
    /**
     * Mirrors whatever setTrackTitle last showed, even when the title view is missing; other code
     * compares it with R.string.no_track to decide whether a new title may overwrite it, and it is
     * saved across recreation.
     */
    private String statusText;

    /**
     * These flags gate both the context-menu entries added in onCreateItemContextMenu and the
     * matching actions in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything else because onStart registers all three receivers through it
        // and onStop unregisters them through the same instance.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604070_activity_title);

        /* lookup views */
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; NO_ID leaves the inflated root with its
        // own id instead of giving it the stub's, and a null result from inflate hides the stub so
        // no empty space remains.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields start null on a new instance; the lookups are cached so
        // updatePlayPauseButtons can reuse them and only searches again if the view was not found
        // here.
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

        // prev, next, shuffle and repeat buttons all share this activity as listener; onClick
        // tells them apart by view id.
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

        // The result is used without a null check, so the layout set by setContentLayout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true if a track-info dialog was open or a lookup was running before recreation;
        // it later chooses the maximum age passed to loadPlaylist.
        boolean wasShowingTrackInfo = false;
        // Every key read here must match the key written in onSaveInstanceState, or the value
        // silently comes back as null, false or 0.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A lookup that was in progress is restored so onPrepareDialog can start it again when
            // the progress dialog is prepared once more; its presence also counts as a showing
            // dialog.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                wasShowingTrackInfo = true;
            }

            // The info dialog's fields are restored so it can be filled again without repeating
            // the lookup.
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title is shown straight away so the controls do not flash the "no track"
            // text before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores a pending request to spin the refresh item; onCreateOptionsMenu acts on it
            // once the menu exists.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /* see if we should auto-play a track right now */
        Intent intent = getIntent();
        // Intent extras are only read on a fresh start; after recreation savedInstanceState is
        // non-null, so the auto-play request is not repeated on rotation.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not already working, this instance starts its own request; otherwise a
        // request from an earlier instance is in flight and its broadcast will reach the receiver
        // registered in onStart.
        if (!Audio604070_PlaylistManager.isLoadingOrExpanding(this)) {
            /* initialize with built-in playlist */
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio604070_track_types,
                    R.array.Audio604070_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is 86400000 ms (24 hours) when no track-info dialog is involved,
                // and 0 when one is or was showing; either way the reply comes as a
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(!trackInfoShowing && !wasShowingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built here from four parallel resource arrays and
                // stamped with the current shuffle and repeat modes, then shown at once by
                // setupList, with no broadcast round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio604070/playlist_105";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Audio604070_track_files,
                        R.array.Audio604070_track_titles,
                        R.array.Audio604070_track_descriptions,
                        R.array.Audio604070_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // At this point playlist is still null, so the modes come from the preferences
                // file, which yields SEQUENTIAL and OFF when nothing has been stored yet.
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClass = getClass().getName();
                playlist = withTracks.build();
                /* show items */
                setupList();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the restored
            // playlistExpandable and refreshNeeded stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio604070_track_types,
                        R.array.Audio604070_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The spinner is started only for an expansion, not for a plain load, matching the
            // spinner started by expandPlaylist.
            if (Audio604070_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        /* get current screen orientation */
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            // Rotation is recorded only when a default display is available; otherwise it stays
            // -1.
            displayRotation = disp.getRotation();
        }

        // -1 asks applyThemeColor to derive the colors from the toolbar theme rather than use a
        // given color.
        applyThemeColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread on every start, so a change made elsewhere takes effect after
        // returning to this activity.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0; onServiceConnected does the
        // rest of the setup once the binder arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so registrations and unregistrations stay paired across start and stop
        // cycles.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcast.registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        // playerService is only cleared in onDestroy, so after a stop and start this may briefly
        // show state from the earlier reference until onServiceConnected runs again.
        updateControls();
    }

    /**
     * If the menu already exists the refresh item's action view is expanded now; otherwise
     * refreshSpinning records the request and onCreateOptionsMenu starts it when the item is
     * created.
     */
    private void startRefreshAnimation() {
        /* update menu if it's already initialized */
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clearing refreshSpinning keeps a later onCreateOptionsMenu from starting the spinner again.
     */
    private void stopRefreshAnimation() {
        /* update menu if it's already initialized */
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up again on each call because onStop drops it. Without a service, or while the
     * service plays another playlist, everything resets to an idle state.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (playerService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinkingTitle();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (playerService.isPrepared()) {
            seekBar.setMax(playerService.getDuration());
            // The service text only replaces the title when there is no view yet, no stored text,
            // or only the "no track" placeholder, so a status or error message set by a broadcast
            // is not overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(playerService.getNowPlayingText());
            }
            int pos = playerService.getCurrentPosition();
            String s;
            // A position or duration of -1 means unknown, shown as "0:00"; for example, a position
            // of 65000 ms is formatted by TimeFormatter and the seek bar moves to 65000 within the
            // duration-based maximum.
            if (pos != -1) {
                seekBar.setProgress(pos);
                s = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(0);
                s = "0:00";
            }
            setCurrentTimeText(s);
            pos = playerService.getDuration();
            if (pos != -1) {
                s = TimeFormatter.format(pos);
            } else {
                s = "0:00";
            }
            setTotalTimeText(s);
            if (playerService.isPlaying()) {
                // progressUpdater then reposts itself every second for as long as the service
                // reports playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener replaces the old one on each call; only user drags have fromUser set, so
        // the programmatic setProgress calls above never feed back into seekTo.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && playerService != null) {
                    /* progress is position in current track */
                    if (isPlayingPlaylist()) {
                        // The seek is only sent when the service is playing this playlist; the
                        // time label still follows the drag in either case.
                        playerService.seekTo(progress);
                    }
                    String currentTime = TimeFormatter.format(progress);
                    setCurrentTimeText(currentTime);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(playerService.isPlaying());
    }

    /**
     * Kept after onCreateDialog inflates it so onPrepareDialog and onSaveInstanceState can reach
     * the dialog's child views.
     */
    View trackInfoView;
    private boolean titleBlinkOn = false;

    /**
     * The playlist object is handed over through the manager's static setter before the service
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        /* start intent to save playlist */
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.action.SAVE", null,
                this, Audio604070_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604070_playlist.json");
        Audio604070_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blinker may have left the current-time view INVISIBLE, so it is forced back to VISIBLE
     * after the timer stops.
     */
    private void stopBlinkingTitle() {
        if (titleBlinker == null) {
            return;
        }
        if (timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty fields; for title "Song", artist
     * "A", no album and year "1999" the text is "Song (A, 1999)", and with none of the three it is
     * just "Song". Remote items get a space and their uri appended. Without a title only the uri
     * is used, and a null item gives empty text. The result is then substituted into
     * R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                String album = item.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                String year = item.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (hasArtist || hasAlbum || hasYear) {
                    text = title;
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", ";
                            text += album;
                        }
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", ";
                                text += year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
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
     * The maximum age in milliseconds is passed to the manager; its answer arrives later as a
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        /* start intent to load saved playlist */
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.action.LOAD", null,
                this, Audio604070_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604070_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * These fields hold the info dialog's content between the lookup and onPrepareDialog, and are
     * saved and restored with the instance state so the dialog can be rebuilt after rotation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem pendingInfoItem;
    /**
     * The running lookup task; cancelling the progress dialog or destroying the activity cancels
     * it, and the callbacks clear it through resetTrackInfo when it ends.
     */
    TrackInfoTask infoTask;
    int trackInfoScrollY;

    /**
     * Entry point for lookup results, which may come from a task callback. The task and item are
     * cleared at once so a cancel has nothing left to stop; the dialog work is posted through
     * handler, which was created with the activity and so runs on its thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_GET);

                    String trackInfo;
                    // The reference comparison catches the shared empty instance that fallback
                    // paths pass in, which leaves the stream section empty.
                    if (info != null && info != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With a song title from the stream, the dialog title becomes the item
                            // title, a blank line, and the song title; for "Radio" and "Tune" that
                            // is "Radio", two line separators, then "Tune".
                            trackTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // A non-zero status selects the online text; the counts of current,
                        // unique, peak and maximum listeners and the bitrate are filled into their
                        // format strings, one per line.
                        trackInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackInfo = "";
                    }
                    trackShoutcast = trackInfo;
                    // Artist, album and year are cleared because only stream data is shown on this
                    // path, so onPrepareDialog hides those sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    volatile String lastBadHtml;

    /**
     * Returns true for any non-null value that differs from lastBadHtml; onPrepareDialog uses it
     * to choose between starting a stream lookup and showing empty info at once.
     */
    private boolean isNewBadHtml(String html) {
        if (html == null || html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from the binder's reference and may come back null, which the
            // checks below allow for.
            playerService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();
            // A service already paused on this playlist makes the current time blink at once, as a
            // Paused broadcast would.
            if (playerService != null && isPlayingPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                // A service with no list, or an empty one, gets this activity's playlist; a
                // service on the same list has its instance adopted, so activity, adapter and
                // service then share one object and one current index. A service playing a
                // different list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                } else {
                    /* adopt service playlist if it matches requested type */
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit auto-play index wins over the generic pending flag; both are cleared
                // after use so reconnecting later does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the playerService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The general cache file is selected first, and then this activity's own file is
            // merged into it.
            cacheService.selectFile("audio_cache.dat");

            /* use a private binary file to keep stream info */
            cacheService.mergeCache("Audio604070_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingMetadata = null;
        }
    };

    /**
     * Positive and negative buttons share one listener, which tells them apart by the which
     * argument; dismissing with back goes to the cancel listener, so every way out of the dialog
     * reaches one of the two.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible. Pause shows only when playing is true and the
        // service is on this playlist; for example, playing=true on another playlist still shows
        // play.
        boolean hide = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hide) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hide) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Request codes are the SET_*_REQUEST values that requestStoragePermission passes. Only the
     * first result is checked because a single permission is requested, and the pending fields are
     * reset after every branch, including the default, so each result ends the flow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The pending fields are set first so the dialog callbacks and the later permission result can
     * read them. Without the permission, the user may first see an explanation and then the system
     * prompt; with it, the ringtone is set at once.
     */
    private void requestStoragePermission(final int requestType, final int trackIndex) {
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                // Show an explanation to the user *asynchronously*
                // then request the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field is read rather than the parameter; it holds
                                        // the value stored at the start of this method unless
                                        // another request replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Audio604070.this,
                                                new String[]{permission},
                                                pendingRequestType);
                                        return;
                                    default:
                                        break;
                                }
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    requestType);
            return;
        }
        switch (requestType) {
            case SET_RINGTONE_REQUEST:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_REQUEST:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_REQUEST:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Reached only when the permission was already held, after the action has run.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Null or empty text is ignored; otherwise the shared Toast is created on first use and its
     * text replaced, so a new message takes the place of the current one.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Always shows an explanation first; OK opens the system write-settings screen for this
     * package, and onActivityResult continues the flow. Negative or back ends the flow and clears
     * the pending fields.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // Show an explanation to the user *asynchronously*
        // then request the permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                                startActivityForResult(permissionIntent, ACTION_MANAGE_WRITE_SETTINGS);
                                return;
                            }
                            default:
                                break;
                        }
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The screen's result code is not used; canWriteSettings checks the actual grant. If
        // granted, the storage step follows and may prompt again or act at once.
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                /* now request storage permission (may be unnecessary) */
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The text goes into statusText before the view lookup, so it is remembered and saved even
     * when the controls view is missing.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * -1 means derive the color from the toolbar theme's text color; if that theme attribute is
     * missing, the previous themeColor remains. Because -1 is also the int value of opaque white,
     * that color always takes the derive path. The accent color is the theme's secondary text
     * color, falling back to themeColor.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        accentColor = this.themeColor;
        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr), this.themeColor);
        }

        /* apply theme color to image buttons */
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(this.themeColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(this.themeColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        /* update shuffle/repeat icons */
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(this.themeColor);
        }
    }

    @Override
    protected final void applyColors(int toolbarColor, int toolbarAccentColor) {
        // A toolbar color of -1 leaves the controls background unchanged; the accent is passed on
        // as is, so -1 there also triggers derivation.
        if (toolbarColor != -1) {
            controlsBackgroundColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColor(toolbarAccentColor);
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604070_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // audio_main must provide every view id this class looks up, including the recycler, the
        // controls stub and the ad layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // The ad layout is filled again after the parent's refresh.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and player state are written on every pause so restoreListPosition
        // can return to the same row.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        // Only marks that a configuration change is retaining state; onPause clears the mark
        // again.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio604070_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache sync is cancelled; its loop checks isCancelled between items, and
        // onPostExecute skips the adapter refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is reset together with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Once the receivers are gone, broadcasts sent while stopped are lost; onRestart reads the
        // manager's stored status to catch up.
        if (serviceReceiver != null) {
            localBroadcast.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        /* release views */
        trackTitleView = null;
        seekBar = null;

        // This also clears refreshSpinning, so a menu recreated later does not resume the spinner.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callback does not post dialog work to a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        pendingInfoItem = null;

        playerService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once per id and refilled in onPrepareDialog on each
        // showDialog; updateTrackLabels and the progress dialog's cancel listener remove them to
        // force a fresh creation.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel clear trackInfoShowing, which is what onPrepareDialog
                        // and onSaveInstanceState check.
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            case DIALOG_TRACK_INFO_GET: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only does anything while a task is running; removing the
                        // dialog makes the next request create and prepare a fresh one, which
                        // starts a new lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_GET);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown in the toolbar with a vector icon, or removed entirely
        // when sharing is not offered.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                /* share button in toolbar uses vector drawable rather than image defined in menu */
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded is set, and a spin requested before the
        // menu existed starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections (artist, album, year, trackShoutcast, description)
                // shows its heading, divider and text only when its value is non-empty, and hides
                // all three otherwise; an empty title is replaced by R.string.track_has_no_title.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            /* need to defer scroll until description is set */
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description text has
                                // been laid out; scrolling at once would be clamped to the old,
                                // shorter content. It only happens when a description is present.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_GET:
                // Chooses the lookup by item kind: live streams use StreamInfoTask on the uri,
                // assets use AssetInfoTask on an opened file descriptor, and anything else uses
                // FileInfoTask on the uri. Each task reports through a listener that ends in
                // showTrackInfo.
                if (pendingInfoItem != null) {
                    final AudioItem item = pendingInfoItem;
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml skips the network lookup and
                        // gets the empty info straight away.
                        if (isNewBadHtml(item.uri)) {
                            pendingInfoItem = item;
                            StreamInfoTask.ResultListener streamInfoReceiver = new Audio604070StreamInfoListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoReceiver);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        TrackInfoListener fileInfoReceiver = new Audio604070FileTrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoReceiver);
                            infoTask = assetInfoTask;
                            try {
                                String filename = item.uri;
                                // Asset paths are prefixed with the playlist's folder when it has
                                // one; for folder "audio" and uri "a.mp3" the file opened is
                                // "audio/a.mp3".
                                String trackFolder = playlist != null ? playlist.folder : null;
                                if (trackFolder != null && !"".equals(trackFolder)) {
                                    filename = trackFolder + "/" + filename;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio604070FallbackTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(fileInfoReceiver);
                            infoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to look up, so a failure toast is posted
                    // instead.
                    if (handler != null) {
                        handler.post(new Audio604070TrackInfoFailureToast(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /* set shuffle selection */
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry; any repeat mode other than
                // ONE_TRACK or ALL_TRACKS leaves "off" checked.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        /* set repeat selection */
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (itemId) {
            case R.id.refresh: {
                /* replace playlist */
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio604070_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604070");
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries only act when a playlist exists and then count as handled; the
                // two shuffle entries always act but leave handled false, so the item is also
                // passed to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.share: {
                String message = "";
                // A prepared service supplies the share text: its now-playing text in the
                // listening_to format unless it is the "no track" placeholder, plus the uri for
                // remote items. Without a prepared service, the playlist's current item is
                // described by buildNowPlayingText.
                if (playerService != null && playerService.isPrepared()) {
                    String trackTitle = playerService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem item2 = playerService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += item2.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        message = buildNowPlayingText(item2);
                    }
                }
                // An empty message falls back to a label from TrackLabels for currentTrackIndex.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                /* stop playing service if it's running */
                if (playerService != null) {
                    // Stop is sent as a service intent built from the service's own stop action
                    // and class, rather than as a direct call.
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item ids are playlist indexes, since onCreateItemContextMenu passes the index as the id;
        // group ids select the action.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 shows track info: the item is stored and the progress dialog's onPrepareDialog
        // starts the lookup.
        if (groupId == 6) {
            /* track info */
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingInfoItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_GET);
                }
            }
            return true;
        }
        boolean played = false;
        switch (groupId) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound; write-settings permission
            // is requested first when missing, and storage permission follows in either case.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_RINGTONE_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_NOTIFICATION_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_ALARM_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_REQUEST, itemId);
                    }
                }
                break;
            // Group 4 shares one track's description, with a toast when there is no playlist or no
            // item at that index.
            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Group 11 downloads a cacheable, non-live track and plays it afterwards. The play
            // request is wrapped in a PendingIntent with a fresh request code from IdGenerator so
            // it does not collide with other pending intents, and a second PendingIntent that
            // reloads the saved playlist goes with it as an extra.
            case 11:
                /* download and play */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604070_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio604070_PlaylistManager.createLoadIntent(this, "Audio604070_playlist.json");
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // The bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent carries the uri, the autoplay flag and the pending
                            // play intent to the service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            played = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without playing, via the bound service when available or a
            // DOWNLOAD intent with autoplay false.
            case 12:
                /* download */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Group 13 cancels a download, and only through a bound cache service.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track at the index.
            case 14:
            case 15:
                playTrack(itemId);
                played = true;
                break;
            // Pause and stop, groups 16 and 17, only act when the service is on this playlist and
            // the index is its current track, so a menu from another row does nothing.
            case 16:
                /* pause */
                if (playerService != null && playlist != null
                        && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
                break;
            case 17:
                /* stop */
                if (playerService != null && playlist != null
                        && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                break;
            // Rewind seeks the service to 0 when the index is the current track of the playing
            // list, and also resets the cached resume position; for any other track only the
            // cached position is reset. The list is refreshed so rows show the new position.
            case 18:
                /* rewind to start */
                if (playerService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        // changed stays false when no cache service is bound and the track is not
                        // current, in which case nothing is refreshed.
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(itemId), 0);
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
            // Group 19 deletes a cached download, via the bound service or a DELETE intent.
            case 19:
                /* delete download */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCacheEntry(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Only play actions, groups 11, 14 and 15, log a play event.
        if (played) {
            /* send analytics event for track played */
            getEventName();
            getString(R.string.Audio604070_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio604070");
        }
        return true;
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony present when the type is a ringtone. The first one that fails shows a
     * toast and stops; if all pass, SetRingtoneService gets the item, the playlist folder and the
     * type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        /* must have external storage */
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        /* must have play list */
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            selectedItem = playlist.getItem(trackIndex);
        }
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        /* live streams cannot be downloaded */
        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        /* if not ringtone, no phone required */
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        /* request audio to be set as ringtone */
        Intent setIntent = new Intent(this, SetRingtoneService.class);
        setIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", selectedItem);
        setIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setIntent);
    }

    /**
     * Returns the localized name used in the error toasts; any type other than the three
     * RingtoneManager types throws IllegalArgumentException.
     */
    private String getSetTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists catch up here, using the manager status stored while receivers
        // were off: EXPANDED runs the expansion again, SAVED reloads with a 24-hour maximum age,
        // and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio604070_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private SharedPreferences getPrefs() {
        // This named file holds the shuffle and repeat modes; the list position uses
        // getPreferences, which is a separate file private to this activity.
        return this.getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here must match those read in onCreate; the dialog's scroll offset is
        // read live from its view when the dialog is showing.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Preferences come first, then the playlist, then the service, then SEQUENTIAL. Since
     * loadShuffleMode falls back to SEQUENTIAL's name when nothing is stored, the later fallbacks
     * only apply when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (playerService != null) {
                    shuffleMode = playerService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the final default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (playerService != null) {
                    repeatMode = playerService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name is not one of the enum's
            // constants.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        return repeatMode;
    }

    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * Scrolls so the row saved by saveListPosition is in view; with nothing saved it goes to row
     * 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int wholeOffset = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(wholeOffset);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, such as a row taller than the screen or an empty
            // list, and is stored as 0.
            int wholeOffset = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (wholeOffset == -1) {
                wholeOffset = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(PREF_LIST_INDEX, wholeOffset);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later loads or expansions only swap its playlist, so the
        // list keeps its adapter and listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio604070));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                // With Java precedence this reads isStopped() or (isPaused() and a different
                // playlist), so auto-play never interrupts a track that is playing or paused on
                // this playlist; the index is consumed either way.
                if (playerService.isStopped() || playerService.isPaused() && !playingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play there is nothing left to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !playingPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /* hand the loaded playlist to the service, keeping the current track if it is the same list */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // When the service has no playlist, the loaded one is handed over directly without index
        // or state reconciliation.
        if (playerService != null && loadedPlaylist != null) {
            Playlist savedPlaylist = playerService.getPlaylist();
            if (savedPlaylist != null) {
                Playlist.sync();
                // Callers have already stored the loaded list in playlist, so this compares the
                // service's list with the new one; when they match, the index search is skipped
                // and only the player state is copied.
                if (!savedPlaylist.matches(playlist)) {
                    // A service playing a different list keeps it and gets nothing from this load.
                    if (!savedPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = savedPlaylist.getCurrentIndex();
                    // The service's saved index is trusted only if, in the loaded list, it points
                    // at the track the service is actually on. Otherwise the track is looked up in
                    // the loaded list, first as an item and then by uri. -1 means it was not found,
                    // and the loaded list's current index is then left unchanged.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(loadedPlaylist.getItem(currentIndex), playerService.getCurrentItem())) {
                        // Example: the service is on item X at index 3, and in the loaded list X
                        // sits at index 5; getItem(3) is not X, indexOf finds 5, and the loaded
                        // list's current index becomes 5.
                        AudioItem item = playerService.getCurrentItem();
                        if (item != null) {
                            currentIndex = loadedPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes on the service's playback state so list rows show the real
                // state.
                loadedPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(loadedPlaylist);
            playerService.retryCount = 0;
        }
    }

    /**
     * The manager is seeded with an empty list carrying name, source, modes and owner, and is
     * given the four resource array ids plus the file name; SAVE_AFTER_EXPANDING asks it to write
     * the result out, and PLAYLIST_EXPANDED delivers it.
     */
    private void expandPlaylist() {
        /* start intent to expand playlist */
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio604070_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio604070/playlist_105";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio604070_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio604070_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio604070_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio604070_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio604070_track_types);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604070_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int buttonId = view.getId();
        // Play hands this playlist to the service first, so the index sent refers to this list:
        // the current index, which may be -1, or 0 when there is no playlist.
        if (buttonId == R.id.play) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.retryCount = 0;
                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio604070_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604070");
            }
        } else if (buttonId == R.id.pause) {
            /* toggle pause */
            if (playerService != null) {
                Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.stop) {
            if (playerService != null) {
                Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.prev) {
            // While the service plays this list, previous and next go to the service; otherwise
            // only the local cursor moves and the adapter is refreshed for the row indicator,
            // without starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                /* notify adapter in case we need to show a playing indicator */
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                /* notify adapter in case we need to show a playing indicator */
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Shuffle flips between its two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, each with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turning shuffle on reshuffles the local list. The service's list gets the same mode, and it
     * is reshuffled only when this activity has no playlist or hasSameOrder reports a different
     * order. The mode is then stored in preferences, and the toast appears only when text is
     * given, so menu choices stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String update) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        /* update service playlist as well */
        Playlist servicePlaylist;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (update != null && update.length() > 0) {
            showToast(update);
        }
    }

    /**
     * The service is updated first, then the local list, the icon and the stored preference; as
     * with shuffle, only the button path shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String update) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (update != null && update.length() > 0) {
            showToast(update);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The dialog ids and the permission request codes are separate number spaces; the request
     * codes share values 1 to 3 with context-menu groups, but the code maps between them
     * explicitly.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_GET = 3;
    boolean trackInfoShowing;
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;

    @Override
    public final void onItemClick(int index) {
        // Negative positions from the adapter are ignored, so they neither play nor log.
        if (index < 0) {
            return;
        }

        /* called when item is clicked */
        playTrack(index);

        /* send analytics event for track played */
        getEventName();
        getString(R.string.Audio604070_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604070");
    }

    /**
     * Sets the current index, then asks the adapter for the item; if the adapter or item is
     * missing, or the service is not connected, nothing plays and only the index has moved.
     * Otherwise the service gets this playlist and a play intent for the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.retryCount = 0;
                playerService.setAutoResume(false);
                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
                startService(intent);
                // The title view is dropped so the next setTrackTitle finds it again.
                trackTitleView = null;
                // When not bound, the play intent itself is used to bind, and onServiceConnected
                // refreshes the controls; when bound, they are refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    /* need to update UI */
                    updateControls();
                }
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The check used throughout for whether the service is playing this activity's playlist.
     */
    private boolean isPlayingPlaylist() {
        return playerService != null && playlist != null &&
                playlist.isSamePlaylist(playerService.getPlaylist());
    }

    @Override
    protected final boolean checkAccess() {
        return adChecker.isAllowed(this, "none");
    }

    /* orientation configuration type */
    private int displayRotation = -1;

    /**
     * From API 23 the app needs the user's write-settings grant; earlier versions have no such
     * grant, so the result is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /* if no telephony, can't set ringtone (but not requesting phone permission right now) */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    /* check if external storage can be written */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    CacheSyncTask cacheTask;

    /* sync to cached items */
    final class CacheSyncTask extends AsyncTask {
        Audio604070 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // changed becomes true for any record that was updated, which makes onPostExecute
            // refresh the list.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.playerService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another list, an empty item stands in so no row
                    // matches as the current one.
                    if (playingPlaylist) {
                        currentItem = activity.playerService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked before each item so a cancel from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url1 = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(url1)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url1);
                                // For a download flagged by the user, the flag is cleared if
                                // caching is off, the file name is empty, or the file is gone; for
                                // example, with caching disabled every such flag is cleared.
                                if (cacheItem.downloaded) {
                                    /* cached by user, make sure it still exists */
                                    boolean cacheExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0;
                                    if (cacheExists) {
                                        cacheExists = new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!cacheExists) {
                                        activity.cacheService.setDownloaded(url1, false);
                                        changed = true;
                                    }
                                } else {
                                    // A record in DOWNLOADED state without the flag gets the flag
                                    // when its file exists, or drops back to NONE when it does
                                    // not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0;
                                        if (cacheExists) {
                                            cacheExists = new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                        if (cacheExists) {
                                            activity.cacheService.setDownloaded(url1, true);
                                        } else {
                                            activity.cacheService.setStatus(url1, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With prefetching on, queued cacheable non-live tracks start
                                // downloading; PLAYING or STREAMING records for tracks that are
                                // not current on the playing list are set to STOPPED.
                                if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    /* download it */
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(url1, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingPlaylist && isCurrentItem) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setStatus(url1, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url1, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(url1, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    /* only sync cached items */
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url1 = item.uri;
                            if (activity.cacheService.isTracked(url1)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url1);
                                if (cacheItem.downloaded) {
                                    /* cached by user, make sure it still exists */
                                    boolean cacheExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0;
                                    if (cacheExists) {
                                        cacheExists = new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!cacheExists) {
                                        activity.cacheService.setDownloaded(url1, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0;
                                        if (cacheExists) {
                                            cacheExists = new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                        if (cacheExists) {
                                            activity.cacheService.setDownloaded(url1, true);
                                        } else {
                                            activity.cacheService.setStatus(url1, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changedStatus = (Boolean) result;
            // A cancelled task refreshes nothing; otherwise the list is redrawn only when a record
            // changed.
            if (!isCancelled()) {
                if (changedStatus.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible; the Paused state
     * starts it and stopBlinkingTitle stops it and restores visibility.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            /* blink the current time while paused */
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Created with the activity, so runnables posted from lookup callbacks run on the thread the
     * activity was created on.
     */
    private final Handler handler = new Handler();

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The reference is cleared in onDestroy, which ends the update chain.
            if (playerService == null) {
                /* player was stopped while we were waiting */
                return;
            }
            if (seekBar != null) {
                int pos = playerService.getCurrentPosition();
                String currentTime;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    currentTime = TimeFormatter.format(pos);
                } else {
                    // -1 is an unknown position; the seek bar clamps it to its minimum while the
                    // label shows "0:00".
                    seekBar.setProgress(pos);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);
                // The chain reposts only while playing, so pausing or stopping ends it until
                // updateControls starts it again.
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            int color;
            // Shuffle on uses themeColor, like the main controls, and off uses the dimmer
            // accentColor; the default branch also resets the drawable.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            int color;
            // ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain
            // repeat drawable and differ only in color.
            switch (repeatMode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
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
            String action = intent.getAction();
            /* we should only have been added as listener if we started it,
             * but just in case we will double-check
             */
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        /* refresh last playlist title */
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        // Pause is shown while preparing, so the user can stop a slow start.
                        updatePlayPauseButtons(true);
                        stopBlinkingTitle();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingTitle();
                        // After a stop, a real title is cleared to blank, but the "no track"
                        // placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinkingTitle();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // The list is refreshed after every state change so rows update their playing
                // indicators.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder; non-empty text is blanked when the service
                // is stopped and the current title is not the placeholder, which matches the
                // Stopped branch above.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast's message replaces the title when one is present.
                String message = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is swapped: true when a service exists and either has no
                // playlist or is on the current, pre-load list; for example, a service on another
                // list gives false.
                boolean playerIsPlaying = true;
                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)) {
                    playerIsPlaying = false;
                }
                // The modes are read before the swap, so the user's stored choices override
                // whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio604070_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    /* reset to last-selected modes */
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is reconciled with the new list, the adapter is updated, and the
                    // list is saved again before playback is tied to it.
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    /* save playlist in case we need a reload */
                    savePlaylist();
                    if (playerIsPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                    updateControls();
                    if (playerService != null && isPlayingPlaylist() &&
                            playerService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                /* no saved list yet, so expand the built-in list */
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as for a load, minus the save, which the expansion request
                // already asks for, and the controls refresh; the spinner is stopped in every
                // case, even when no list arrived.
                boolean playerIsPlaying = true;
                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)) {
                    playerIsPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio604070_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    /* reset to last-selected modes */
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playerIsPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev528355.app507036.Audio604070.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect here, stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Called by the track-info callbacks (Audio604070FileTrackInfoListener,
     * Audio604070FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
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
        removeDialog(DIALOG_TRACK_INFO);
    }
}
