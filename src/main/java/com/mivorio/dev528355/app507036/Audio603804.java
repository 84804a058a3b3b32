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
 * Serves as the click listener for every control button through onClick, and as the adapter's
 * context-menu and item-click listener, so track rows report taps and long presses here by list
 * position.
 */
public class Audio603804 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean enabled = true;
    /**
     * The field is static, so one policy instance is shared by all instances of this activity;
     * checkAccess consults it each time it is called.
     */
    private static MivorioActivity.AccessPolicy accessPolicy = new MivorioActivity.AccessPolicy();

    @Override
    protected final boolean checkAccess() {
        return accessPolicy.isAllowed(this, "none");
    }

    /**
     * A colorPrimary of -1 means no primary colour was supplied, so the stored background and the
     * controls bar keep their current colour; the accent is always forwarded, and there -1
     * likewise asks applyAccentColor to derive it from the toolbar theme.
     */
    @Override
    protected final void applyColors(int colorPrimary, int accent) {
        if (colorPrimary != -1) {
            backgroundColor = colorPrimary;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyAccentColor(accent);
    }

    private int backgroundColor;

    /**
     * Reloads the content ad into contentAdLayout after the base class has refreshed its own ads;
     * onCreate performs the same load once at start.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();

        LinearLayout layout;
        layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);
    }

    /**
     * Context-menu group ids: onCreateItemContextMenu puts the action in the group and the track
     * position in the item id, and onContextItemSelected reads both back, so each value must stay
     * distinct. Of these, only the ringtone, notification, alarm, share and track-info groups are
     * added to a menu in this class.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_START = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_ABORT = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_DOWNLOAD_QUEUE = 12;
    private static final int GROUP_DOWNLOAD_CANCEL_QUEUE = 13;
    private static final int GROUP_DELETE = 19;

    /**
     * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog: DIALOG_WORKING is
     * the spinner shown while a track-info lookup runs, and DIALOG_TRACK_INFO replaces it with the
     * results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WORKING = 3;

    /**
     * Only read in this class, as the index passed to TrackLabels.getLabel when a share message
     * would otherwise be empty.
     */
    int currentIndex = -1;

    /**
     * Request codes for the storage permission prompt; requestSetSound also keeps the chosen one
     * in pendingRingtoneType, so the pending state holds these codes, not RingtoneManager types.
     * REQUEST_WRITE_SETTINGS is the separate code for returning from the system write-settings
     * screen.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The pending request survives the asynchronous permission and settings screens; -1 in either
     * field means nothing is pending, and each outcome path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPos = -1;

    /**
     * Overwritten in onStart from PodcastPreferences; the player intents in this class still send
     * PLAYER_TYPE 0.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is kept and its text replaced, so repeated mode toggles update one message
     * instead of queueing several.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;

    /**
     * accentColor marks active controls and tintColor inactive indicators; applyAccentColor
     * recomputes both, and the icon updaters choose between them to show a mode as on or off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * Switches for the context-menu entries; each is checked both when the menu is built and again
     * when its entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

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
        return getString(R.string.Audio603804_activity_title);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION which is -1, are ignored; any other
     * position is played through playTrack and logged as a play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getString(R.string.Audio603804_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603804");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "audio_event", the lower-cased activity type followed by a suffix.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so storage that is mounted read-only is treated as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Last step of the set-as-sound flow, reached once permissions are in place; ringtoneType is a
     * RingtoneManager TYPE_ value. Checks run in order (storage mounted, playlist present, index
     * valid, track not a live stream, telephony present for a ringtone), and the first failure
     * shows a long toast and returns. On success the item, the playlist folder and the type go to
     * SetRingtoneService as extras.
     */
    private void setAsSound(int pos, int ringtoneType)
    {
        AudioItem item;
        Intent intent;

        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range position is folded into the null case, so both report the same
        // could-not-get-item message.
        if (playlist.isValidIndex(pos))
        {
            item = playlist.getItem(pos);
        }
        else
        {
            item = null;
        }

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone needs telephony; on a device without a phone radio, notification and
        // alarm sounds may still be set.
        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The outcome is announced by RINGTONE_SET or ERROR local broadcasts, for which onStart
        // registers ringtoneReceiver.
        intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its localized name for messages, for example TYPE_ALARM to
     * the alarm_sound string; any other value throws IllegalArgumentException, so callers must
     * pass one of the three types.
     */
    private String soundName(int ringtoneType) {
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
     * Routes the control buttons by view id. Play, pause and stop need a bound player and act
     * through its action intents; previous and next drive the player only when it holds this
     * playlist, and otherwise just move the playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        RecyclerView.Adapter adapter;

        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                // The player is given this playlist before the play intent, so the index in
                // TRACK_INDEX refers to it; with no playlist, index 0 is sent, and retryCount is
                // reset so earlier failures do not count against this start.
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", playlist != null
                            ? playlist.getCurrentIndex()
                            : 0);
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getString(R.string.Audio603804_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603804");
                }
                break;
            case R.id.pause:
                if (playerService != null) {
                    intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (playerService != null) {
                    intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isThisPlaylistPlaying()) {
                    intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                    startService(intent);
                } else {
                    // The player is on another playlist or none, so only the highlighted current
                    // row moves; nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isThisPlaylistPlaying()) {
                    intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles: SEQUENTIAL becomes SHUFFLE and every other mode becomes SEQUENTIAL,
                // each with its toast.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per
                // tap.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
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
                break;
            default:
                break;
        }
    }

    /**
     * Builds the screen, restores saved state, then chooses how to obtain the playlist. Binding to
     * the services and registering receivers happen later in onStart, so any playlist result
     * broadcast, and the auto-play handled in refreshList or onServiceConnected, arrive after this
     * method returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent i;
        boolean trackInfoPending;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603804_activity_title);

        // The stub is replaced by the music_controls layout; NO_ID leaves the inflated root with
        // whatever id its own layout gives it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields so updatePlayButtons can swap their visibility later; each
        // lookup is null-checked because a layout may omit the control.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // When restoring after recreation, trackInfoPending becomes true if the info dialog was
        // showing or a lookup was still in progress, and it decides the max age used for loading
        // below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back on the title view straight away, before any service
            // connection can supply a fresh one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Launch extras are read only on the first creation; after recreation autoPlayTrack stays
        // -1, meaning nothing to auto-play.
        i = getIntent();
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            i.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // Three paths. With the manager idle and an expandable playlist, a file load is requested
        // and the list fills when PLAYLIST_LOADED arrives. With the manager idle and a plain
        // playlist, the playlist is built right here from the four resource arrays. With the
        // manager busy, no new request is sent and only the flags and the spinner are set up.
        if (!Audio603804_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio603804_track_types,
                    R.array.Audio603804_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed instead when an info dialog is showing or pending.
                loadPlaylistFromFile((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L); // max age = 1 day
            } else {
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio603804/playlist_6";
                expander = expander.addTracks(this, R.array.Audio603804_track_files,
                        R.array.Audio603804_track_titles,
                        R.array.Audio603804_track_descriptions,
                        R.array.Audio603804_track_types);
                // The new playlist starts with the persisted shuffle and repeat modes rather than
                // defaults, and records this class as its owner.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClass = getClass().getName();
                // The playlist is built synchronously here, so refreshList can show it right away
                // without waiting for a broadcast.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the saved flags are
            // kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio603804_track_types,
                        R.array.Audio603804_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // If an expansion is already running, the spinner is shown now and is stopped by the
            // PLAYLIST_EXPANDED or ERROR broadcast.
            if (Audio603804_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyAccentColor to take the accent from the toolbar theme's text colour.
        applyAccentColor(-1);
    }

    /**
     * Sets accentColor and tintColor and paints the controls with them. With color -1 the accent
     * comes from the toolbar theme's text colour, and if the theme attribute is missing the
     * previous accentColor is kept. tintColor is the theme's secondary text colour derived from
     * the accent, or the accent itself without a theme. Transport buttons and the time and title
     * texts get the accent; the shuffle and repeat indicators get the tint, which
     * updateShuffleIcon and updateRepeatIcon later switch by mode.
     */
    private void applyAccentColor(int color) {
        int themeId;

        if (color == -1) {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and colours it with the accent; SEQUENTIAL and any other
     * mode reset the drawable and use the tint, so the indicator looks inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton;

        shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL: // fall through
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the player's, persists it and
     * optionally shows a toast. Menu callers pass a null message, so only button taps show a
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist playerPlaylist;
        SharedPreferences prefs;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (playerService != null) {
            playerPlaylist = playerService.getPlaylist();
        } else {
            playerPlaylist = null;
        }

        // The player's list is reshuffled only when its order differs from the activity's list or
        // there is no activity list, so a list whose order already matches is not shuffled a
        // second time.
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !playerPlaylist.hasSameOrder(playlist) : true) {
                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // save mode in preferences
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable in the accent colour, ALL_TRACKS the plain repeat
     * drawable in the accent colour, and OFF or any other mode the plain drawable in the tint, so
     * ALL_TRACKS and OFF differ only by colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage;

        repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The bound player gets the mode first, then the activity's playlist; the mode is persisted,
     * so currentRepeatMode returns it from now on, even before any playlist exists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        SharedPreferences prefs;

        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // save mode in preferences
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Redraws both indicators from the current modes, where saved preferences win over playlist
     * and player values.
     */
    private void updateModeIcons() {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    /**
     * Builds the per-track menu only for a valid position; each entry carries the action in its
     * group and the position as its item id. The track-info entry and the item title as header
     * appear only when the item exists, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuPosition) {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(menuPosition)) {
            item = playlist.getItem(menuPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, menuPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(GROUP_RINGTONE, menuPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, menuPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM_SOUND, menuPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, menuPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The same listener receives both OK and Cancel, so it must switch on the button; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of the set-as-sound flow, after write-settings access is settled. The request
     * code and position are stored first so the asynchronous outcomes know what to do. Without
     * WRITE_EXTERNAL_STORAGE the system prompt is requested, after a rationale dialog when the
     * platform asks for one, and the result comes back to onRequestPermissionsResult. With the
     * permission, the code maps directly to a type, for example PERMISSION_REQUEST_SET_ALARM to
     * TYPE_ALARM, setAsSound runs at once and the pending state is cleared.
     */
    private void requestSetSound(int requestCode, int position) {
        pendingRingtoneType = requestCode;
        pendingTrackPos = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is reused as the request code, which is
                                        // how onRequestPermissionsResult knows which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio603804.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: // fall through
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackPos = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackPos = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackPos = -1;
        }
    }

    /**
     * Asks Audio603804_PlaylistManager to rebuild the playlist from the resource arrays. An empty
     * named playlist carrying the current modes is placed in the manager's static slot before the
     * service starts, the array ids and file name travel as extras, and the manager is told to
     * save after expanding. The spinner starts now and stops when the PLAYLIST_EXPANDED or ERROR
     * broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio603804_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio603804/playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio603804_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio603804_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio603804_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio603804_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio603804_track_types);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603804_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Places the current playlist in the manager's static slot before starting the service with
     * ACTION_SAVE, so the save picks up this playlist; completion arrives as a PLAYLIST_SAVED
     * broadcast, for which the receiver does nothing.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent(ACTION_SAVE, null, this, Audio603804_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603804_playlist.json");
        Audio603804_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the list to the current playlist, creating the adapter on first use and swapping its
     * playlist afterwards, then restores the scroll position. If the player is bound, it also
     * handles auto-play: a track from the launch intent is played when the player is stopped, or
     * paused on a different playlist, and is cleared either way; otherwise a pending auto-play
     * plays track 0 under the same condition. Without a bound player, both requests wait for
     * onServiceConnected.
     */
    private void refreshList() {
        boolean playerSame;
        PlaylistAdapter adapter;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio603804));
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                playerSame = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !playerSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                playerSame = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !playerSame)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * True when source is non-null and differs from lastErrorHtml; a null source gives false, as
     * does one equal to the stored value.
     */
    private boolean isNewSource(String source) {
        return source != null && !source.equals(lastErrorHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name; the path comes from the cache service, and
     * only its existence is checked.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the player is playing this
     * playlist, play in every other case, including while another playlist is playing.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean show;

        show = isPlaying && isThisPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Text shown by DIALOG_TRACK_INFO, filled by showTrackInfo and the lookup callbacks and kept
     * across recreation by onSaveInstanceState. gettingTrackItem is the track whose lookup is in
     * progress and infoTask is the running lookup, so cancelling the progress dialog can stop it.
     */
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoTitle;
    int trackInfoScrollY;
    AudioItem gettingTrackItem;
    TrackInfoTask infoTask;

    /**
     * Fills the dialog fields from the item and optional stream metadata. Metadata counts only
     * when non-null and not the TrackInfo2.empty() instance, compared by reference. Its song title
     * is then appended after two line breaks (item title Radio and song Tune give Radio, a blank
     * line, then Tune), and five lines of status, listener counts and bitrate form the statistics
     * text. Artist, album and year are always cleared here, and the description comes from the
     * item.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 shoutcast) {
        String newline;
        String shoutcastText;

        if (shoutcast != null && shoutcast != TrackInfo2.empty()) {
            newline = System.getProperty("line.separator");
            if (shoutcast.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + shoutcast.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastText =
                    getString(shoutcast.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcast.currentListeners),
                            Integer.valueOf(shoutcast.uniqueListeners)) + newline +
                    getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcast.peakListeners)) + newline +
                    getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcast.maxListeners)) + newline +
                    getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcast.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup finishes. The task fields are cleared at once, while the dialog work is
     * posted to the handler made with the activity, so it runs on the thread that created the
     * activity: the spinner dialog is removed before the info dialog is shown, and the scroll
     * position is reset to the top.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 shoutcast) {
        infoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio603804.this.removeDialog(DIALOG_WORKING);
                    showTrackInfo(item, shoutcast);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio603804.this.showDialog(DIALOG_TRACK_INFO);
                    isNewSource(item.uri);
                }
            });
        }
    }

    /**
     * Ignores null or empty text; otherwise it reuses the single toast, so a new message replaces
     * the one on screen.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Saves the track-info state so it survives recreation. A lookup still in progress is saved as
     * its item; on restore, onCreate treats it as a pending dialog, and when the framework
     * recreates the managed progress dialog, onPrepareDialog restarts the lookup from that item.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View v;

        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);

        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Interrupts any running info lookup and stops the pause blinker before the activity goes
     * away, then drops the lookup item and the player reference.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (blinker != null)
        {
            blinker.stop();
        }
        gettingTrackItem = null;
        playerService = null;

        super.onDestroy();
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground, so
     * restoreListPosition can return to the same row.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();

        retained = false;
    }

    private boolean retained;

    /**
     * Marks that a configuration-change handover happened; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the stopped state with an expandable playlist, the manager's status decides
     * the next step: EXPANDED runs a new expansion and SAVED reloads the file with a one-day max
     * age; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        PlaylistStatus status;

        super.onRestart();
        if (playlistIsExpandable) {
            AdLoader.reset();
            status = Audio603804_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The share action is pinned to the bar with its icon or removed, depending on
     * shareActionEnabled. The refresh item is kept only when needRefreshAction is set, and is
     * stored so startRefreshAnimation can expand it; a spinner requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Handles the options menu; items not matched here, and the shuffle items, which leave handled
     * false, are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        String shareMessage;
        Intent intent;

        handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The position is saved before expanding, so the rebuilt list scrolls back to the same
            // row when refreshList restores it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio603804_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603804");
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Builds share text from what the player reports when it is prepared: the now-playing
            // text unless it is the no_track placeholder, followed by the item URI when the
            // current item is remote. Without a prepared player, the activity's current item is
            // described instead, and an empty result falls back to the label for currentIndex.
            case R.id.share:
                shareMessage = "";
                if (playerService != null && playerService.isPrepared()) {
                    String title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeNowPlaying(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (playerService != null) {
                    intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the per-track context-menu choice, where the item id is the position and the group
     * is the action. Id -1 is not a track entry and goes to the base class, as does any unknown
     * group. Intents that need a service are collected and started once at the end, and plays are
     * logged afterwards.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId;
        int position;
        AudioItem audioItem;
        boolean progressChanged;
        Intent intent;
        boolean logPlay;

        position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        groupId = item.getGroupId();
        // Only the progress dialog is shown here; its onPrepareDialog starts the lookup for
        // gettingTrackItem.
        if (groupId == GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem info;

                info = playlist.getItem(position);
                if (info != null) {
                    gettingTrackItem = info;
                    showDialog(DIALOG_WORKING);
                }
            }
            return true;
        }

        intent = null;
        logPlay = false;
        switch (groupId) {
            // Each sound type first needs write-settings access, granted through the system screen
            // on API 23 and later, and then the storage permission in requestSetSound.
            case GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(PERMISSION_REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(PERMISSION_REQUEST_SET_ALARM, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_ALARM, position);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareMessage = describeNowPlaying(audioItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, currentIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the track and plays it once the download is done. A PLAY intent for
            // AudioService carries the position, playlist id, manager prefix, title and a
            // PendingIntent that reloads the saved playlist file, and it is wrapped in a
            // PendingIntent given to the cache service. Each PendingIntent takes its own code from
            // IdGenerator.next() because the system matches PendingIntents without looking at
            // extras, so a shared code could hand back an earlier one with its old extras.
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        // the cache service starts the player once the download is done
                        int requestCode = IdGenerator.next();
                        // A local copy of the playlist field taken at this moment and used for the
                        // id below.
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio603804_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio603804_PlaylistManager.createLoadIntent(this,
                                "Audio603804_playlist.json");
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without auto-play, directly through the bound cache service or
            // else by an intent started at the end of this method.
            case GROUP_DOWNLOAD_QUEUE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                        } else {
                            cacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the choice has no effect.
            case GROUP_DOWNLOAD_CANCEL_QUEUE:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case GROUP_START:
            case GROUP_RESUME:
                playTrack(position);
                logPlay = true;
                break;
            // Pause and abort act only when the chosen row is the current track of the playlist
            // the player holds; auto-resume is turned off so the player stays paused or stopped.
            case GROUP_PAUSE:
                if (playerService != null && playlist != null
                        && playlist.isSamePlaylist(playerService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                    intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                }
                break;
            case GROUP_ABORT:
                if (playerService != null && playlist != null
                        && playlist.isSamePlaylist(playerService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                    intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                }
                break;
            // Restarting the current track seeks the player to 0 and clears its stored position;
            // for any other track only the cache service's stored position is reset. The rows are
            // redrawn when something changed.
            case GROUP_RESTART:
                if (playerService != null && playlist != null) {
                    progressChanged = false;
                    if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                        }
                        progressChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(position), 0);
                        progressChanged = true;
                    }
                    if (progressChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound cache service or otherwise by a DELETE
            // intent started at the end.
            case GROUP_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                        } else {
                            cacheService.deleteCacheEntry(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (intent != null) {
            startService(intent);
        }
        if (logPlay) {
            getEventPrefix();
            getString(R.string.Audio603804_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603804");
        }
        return true;
    }

    /**
     * Makes position the playlist's current index and starts it in the player. The item is read
     * from the adapter after the index is set, and nothing is sent unless both the item and a
     * bound player exist. The player receives this playlist first, and trackTitleView is cleared
     * so the next setTrackTitle finds the view again. When the service connection is not up, the
     * same intent is used to bind, and onServiceConnected then refreshes the controls.
     */
    private void playTrack(final int position)
    {
        PlaylistAdapter adapter;
        AudioItem item;
        Intent i;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        } else {
            item = null;
        }

        if (item != null && playerService != null)
        {
            playerService.setPlaylist(playlist);
            playerService.retryCount = 0;
            playerService.setAutoResume(false);
            i = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            i.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", position);
            startService(i);
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                refreshControls();
            }
        }
    }

    /**
     * Runs before each showDialog. For DIALOG_TRACK_INFO it writes the stored fields into the
     * inflated view, showing each heading, divider and text trio only when its field is non-empty;
     * for DIALOG_WORKING it starts the lookup for gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView titleTextView;
        TextView t;
        View heading;
        View line;

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // Nothing is filled in when the dialog is not meant to be showing or its view was
            // never inflated.
            if (!showingTrackInfo || trackInfoView == null)
            {
                break;
            }

            titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null)
            {
                String titleText;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    titleText = trackInfoTitle;
                } else
                {
                    // An empty title shows the track_has_no_title text instead.
                    titleText = getString(R.string.track_has_no_title);
                }
                titleTextView.setText(titleText);
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            t = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (t != null)
                {
                    t.setText(trackInfoArtist);
                    t.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (t != null)
                {
                    t.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            t = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (t != null)
                {
                    t.setText(trackInfoAlbum);
                    t.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (t != null)
                {
                    t.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            t = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (t != null)
                {
                    t.setText(trackInfoYear);
                    t.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (t != null)
                {
                    t.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (t != null)
                {
                    t.setText(trackInfoShoutcast);
                    t.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (t != null)
                {
                    t.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            t = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (t != null)
                {
                    t.setText(trackInfoDescription);
                    t.setVisibility(View.VISIBLE);
                    // The scroll is restored only in this branch, by posting to the view so it
                    // runs after layout; a dialog without a description keeps its default scroll.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (t != null)
                {
                    t.setVisibility(View.GONE);
                }
            }
            break;
        // Chooses a lookup by item kind. A live stream gets a StreamInfoTask unless its URI equals
        // lastErrorHtml, in which case the dialog opens at once with empty metadata. An asset is
        // opened inside the playlist folder (folder music and URI a.mp3 give music/a.mp3), and a
        // failure to open it posts the fallback runnable. Any other item is read by FileInfoTask
        // from its URI. With no item, only a failure toast is posted.
        case DIALOG_WORKING:
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream())
                {
                    if (isNewSource(item.uri)) {
                        gettingTrackItem = item;
                        StreamInfoTask.ResultListener streamInfoListener;
                        streamInfoListener = new Audio603804StreamInfoListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else
                    {
                        showTrackInfoDialog(item, TrackInfo2.empty());
                    }
                    break;
                }

                gettingTrackItem = item;
                TrackInfoListener fileInfoListener;
                fileInfoListener = new Audio603804FileTrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
                    infoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String fileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                    } catch (IOException e) {
                        // The failed lookup is cleared before the fallback runs, so the progress
                        // dialog's cancel has nothing to stop.
                        e.printStackTrace();
                        infoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio603804FallbackTrackInfoRunnable(this, item));
                        }
                    }
                } else {
                    FileInfoTask fileInfoTask = new FileInfoTask(fileInfoListener);
                    infoTask = fileInfoTask;
                    fileInfoTask.execute(new String[]{item.uri});
                }
            } else
            {
                if (handler != null) {
                    handler.post(new Audio603804TrackInfoFailureToast(this));
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Called once per id until removeDialog discards the dialog. The info dialog's view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and both OK and cancel clear
     * showingTrackInfo. Cancelling the progress dialog stops a running lookup and removes the
     * dialog, so the next request builds a fresh one; with no running lookup, the cancel does
     * nothing more.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        DialogInterface.OnClickListener trackInfoClickListener
        = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
            }
        };
        DialogInterface.OnCancelListener trackInfoCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (infoTask != null) {
                    infoTask.cancel(true);
                    infoTask = null;
                    gettingTrackItem = null;
                    Audio603804.this.removeDialog(DIALOG_WORKING);
                }
            }
        };

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            LayoutInflater factory;
            factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, trackInfoClickListener).setOnCancelListener(trackInfoCancelListener).create();
            break;
        case DIALOG_WORKING:
            progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(cancelListener);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Keys in the named file from getPrefs; the list position uses getPreferences, a separate
     * per-activity file.
     */
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

    private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";

    /**
     * A named private file, so the shuffle and repeat modes are read back by name wherever this
     * file is opened.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs;
        int listPos;

        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPos);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION becoming 0, plus the playlist's player
     * state and current track. Nothing is written before the layout manager exists.
     */
    private void saveListPosition() {
        SharedPreferences.Editor editor;
        int listPos;
        SharedPreferences prefs;

        if (layoutManager != null) {
            listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPos == RecyclerView.NO_POSITION) {
                listPos = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPos);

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
     * The saved preference wins; since savedRepeatMode defaults to OFF, the playlist, player and
     * OFF fallbacks apply only when no preferences object is returned. A stored value that is not
     * an enum name makes valueOf throw.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode;

        repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as currentRepeatMode: the saved preference first, then playlist, player and
     * SEQUENTIAL only when no preferences object is returned.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing key, as on first launch, yields OFF, so null is returned only when there are no
     * preferences.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs;

        prefs = getPrefs();

        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFERENCE,
                Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs;

        prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREFERENCE,
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * True when the bound player holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isThisPlaylistPlaying() {
        return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * Checks the radio entries that match the current modes each time the menu is shown, so they
     * follow changes made through the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        Playlist.RepeatMode repeatMode;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = currentRepeatMode();
                int id = R.id.repeat_mode_off;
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

    /**
     * True from the moment the info dialog is shown until OK or cancel; saved across recreation so
     * the dialog state comes back.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * Compared by isNewSource against a stream's URI before a new stream lookup; volatile, so a
     * write from any thread is seen by the next read.
     */
    volatile String lastErrorHtml;

    protected LinearLayoutManager layoutManager;
    /**
     * needRefreshAction decides whether the refresh item stays in the options menu;
     * startProgressWhenActionReady remembers a spinner requested before that item existed.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenActionReady;
    private boolean playlistIsExpandable;
    private Playlist playlist;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenActionReady so onCreateOptionsMenu starts the spinner once the item is
     * created.
     */
    private void startRefreshAnimation() {
        boolean setStartProgress;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            setStartProgress = false;
        } else {
            setStartProgress = true;
        }
        startProgressWhenActionReady = setStartProgress;
    }

    /**
     * Collapses the spinner if present and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Actions for Audio603804_PlaylistManager, namespaced with this activity's name like the
     * broadcasts that playlistReceiver listens for.
     */
    private static final String ACTION_EXPAND =
            "com.mivorio.dev528355.app507036.Audio603804.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD =
            "com.mivorio.dev528355.app507036.Audio603804.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.mivorio.dev528355.app507036.Audio603804.PlaylistManager.action.SAVE";
    private boolean autoPlayPending;

    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Asks the manager to load the saved playlist file with maxAge in milliseconds; it answers
     * with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent intent;

        intent = new Intent(ACTION_LOAD, null, this, Audio603804_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603804_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Forwards any broadcast to the startCacheSync hook.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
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

    // Hooks without effect; their results are constant
    private static boolean notifyPlaying() {
        return true;
    }

    private static boolean notifyControlsReady() {
        return false;
    }

    private static boolean notifyTitleChanged() {
        return true;
    }

    private static boolean startCacheSync() {
        return false;
    }

    /**
     * playerService is set when the bind succeeds and cleared in onDestroy. bindRequested marks a
     * bind in flight and serviceBound a live connection, so onStart does not bind twice while a
     * connection is pending.
     */
    private AudioService playerService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * cacheTask is cancelled in onStop; cacheService and cacheBound track a separate binding to
     * AudioCacheService.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private TrackInfoLoader cacheListener;

    /**
     * Mirror of the title text, kept so it can be saved and compared with the no_track
     * placeholder.
     */
    private String statusText;

    /**
     * Binds the player service once per connection, binds the cache service, registers the three
     * local receivers unless already registered, then refreshes the controls; until the connection
     * arrives they show the disabled, no-track state.
     */
    @Override
    public void onStart()
    {
        Intent i;

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the player service if it is not running yet.
            i = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when their field is null; onStop unregisters
        // and nulls them, so each start registers each receiver once.
        if (audioReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter(
                    "com.mivorio.dev528355.app507036.Audio603804.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev528355.app507036.Audio603804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev528355.app507036.Audio603804.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev528355.app507036.Audio603804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev528355.app507036.Audio603804.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
     * what onStart set up: the cache task, both service bindings and all three receivers. Cached
     * view references are cleared so later lookups find them again, and the spinner is stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistIsExpandable && !Audio603804_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private int rotation = -1;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted track-info work runs on the thread that created it.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time text between visible and invisible, which makes the time
     * blink while paused; ticks do nothing before the view has been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            TextView textView = currentTimeView;
            if (textView != null) {
                if (blinkVisible) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Redraws the seek bar and time once per tick and reposts itself every
     * PROGRESS_INTERVAL_MILLIS only while the player is playing, so the loop ends on pause or
     * stop. A position of -1 is shown as 0:00; without a seek bar the loop is not rescheduled.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(this, PROGRESS_INTERVAL_MILLIS);
                    }
                    return;
                }
                notifyControlsReady();
            }
        }
    };
    private static final long PROGRESS_INTERVAL_MILLIS = 1000L;
    private SeekBar seekBar;

    /**
     * Stops blinking only once the time view is known, and forces it visible so a stop mid-blink
     * does not leave the text hidden.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Zeroes the seek bar and time text, finding the seek bar first if it is not cached.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Track index from the launch intent, to be played once the player is ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Redraws all player controls from the bound player's state. The seek bar is looked up again
     * each time, and everything is skipped when the layout lacks it. Controls are live only when
     * the player holds this playlist: when prepared, the bar's max becomes the duration, the title
     * is taken from the player if it still shows the placeholder, and the progress loop starts
     * while playing. Otherwise the bar is disabled and all texts reset to placeholders.
     */
    private void refreshControls() {
        String timeText;

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isThisPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (playerService.isPrepared())
                {
                    seekBar.setMax(playerService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    int position = playerService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = playerService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_INTERVAL_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each refresh, as a seek bar holds
                // only one.
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
                updatePlayButtons(playerService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Seeks only on user drags; the setProgress calls from the progress loop and the receiver pass
     * fromUser as false and would otherwise turn into seeks.
     */
    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
            if (fromUser && playerService != null) {
                if (isThisPlaylistPlaying()) {
                    playerService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekbar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {}
    }

    /**
     * statusText is stored even when the view is missing, so the title can still be saved and
     * compared.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Connection to the player service. On connect it refreshes the controls, starts blinking if
     * this playlist is paused, and reconciles playlists: when the player already holds a non-empty
     * playlist that is the same as the activity's, the activity adopts the player's instance, and
     * when the player holds none or an empty one, it receives the activity's. Pending auto-play
     * then runs, with a launch track taking precedence over track 0, and the mode icons are
     * redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            playerService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshControls();
            notifyControlsReady();

            // If the service is started and paused, this will turn on the
            // blinking pause indicator.
            if (playerService != null && isThisPlaylistPlaying()
                    && playerService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            if (playlist != null && playerService != null) {
                Playlist playerPlaylist;

                playerPlaylist = playerService.getPlaylist();
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(playerPlaylist)) {
                        // From here both sides share one Playlist object, so index and order
                        // changes made by either are seen by the other.
                        playlist = playerPlaylist;
                        playerService.retryCount = 0;
                        playerService.setAutoResume(startCacheSync());
                        startCacheSync();

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    playerService.setAutoResume(startCacheSync());
                }
                startCacheSync();

                // Unlike refreshList, this path does not check whether the player is stopped or
                // paused before playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Opens audio_cache.dat first and then merges this activity's own cache file into it;
     * disconnection clears the bound flag and the listener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio603804_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
            startCacheSync();
        }
    };

    /**
     * Ignores every broadcast while the player holds another playlist. STATE_CHANGED updates
     * buttons, blinking and progress for the new state and redraws the rows; POSITION_CHANGED
     * moves the seek bar; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows its message in
     * the title slot; TRACK_CHANGED is matched, but nothing is done for it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            AudioService.PlaybackState state;
            RecyclerView.Adapter adapter;
            String title;
            int position;
            String errorMessage;

            action = intent.getAction();

            if (!isThisPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                // valueOf needs the name of a PlaybackState constant; a missing or unknown STATE
                // extra makes it throw.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                case Preparing:
                    if (playerService != null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlink();
                    // Stopping blanks a real title but leaves the no_track placeholder in place.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    notifyPlaying();
                    refreshControls();
                    updatePlayButtons(true);
                    stopBlink();
                    break;
                case Paused:
                    updatePlayButtons(false);
                    startBlink();
                    break;
                default:
                    break;
                }
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    notifyControlsReady();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                notifyTitleChanged();
                title = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder; a non-empty text that arrives while
                // stopped, with a real title on screen, becomes blank instead, matching the
                // Stopped handling above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (playerService != null
                        && playerService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if (!"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                errorMessage = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Returning from the system write-settings screen. Access is checked again rather than read
     * from resultCode; if it was granted and a request is pending, the flow continues to the
     * storage permission step, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackPos != -1) {
                    requestSetSound(pendingRingtoneType, pendingTrackPos);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPos = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request code is the stored pending code, and the track comes from pendingTrackPos. An
     * empty grantResults array counts as denied. The pending state is cleared after every result,
     * including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (granted) {
                    setAsSound(pendingTrackPos, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (granted) {
                    setAsSound(pendingTrackPos, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (granted) {
                    setAsSound(pendingTrackPos, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackPos = -1;
    }

    /**
     * Stores the pending request, then asks the user before opening the system write-settings
     * screen for this package; the answer arrives in onActivityResult with REQUEST_WRITE_SETTINGS,
     * and declining or cancelling clears the pending state.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRingtoneType = requestCode;
        pendingTrackPos = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: // fall through
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackPos = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackPos = -1;
            }
        });
    }

    /**
     * Before API 23 there is no runtime grant for system settings, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * A missing telephony service counts as having a phone; otherwise PHONE_TYPE_NONE marks a
     * device without a phone radio, such as a Wi-Fi-only tablet.
     */
    private boolean hasPhone() {
        TelephonyManager phone;
        return (phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE)) == null
                || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds share text for one item, wrapped in the listening_to string. A titled item adds the
     * details that are present in parentheses (title T, artist A and year Y give T (A, Y), and
     * album B alone gives T (B)), and a remote item then gets a space and its URI. An untitled
     * item uses its URI alone, and a null item, or one with neither title nor URI, gives
     * listening_to with empty text.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String shareMessage;
        String title;
        String artist;
        String album;
        String year;

        shareMessage = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;

                boolean artistPresent = artist != null && artist.length() > 0;
                boolean albumPresent = album != null && album.length() > 0;
                boolean yearPresent = year != null && year.length() > 0;

                if (artistPresent || albumPresent || yearPresent) {
                    String details = title + " (";
                    if (artistPresent) {
                        details = details + artist;
                        if (albumPresent) {
                            details = details + ", " + album;
                        }
                        if (yearPresent) {
                            details = details + ", " + year;
                        }
                    } else if (albumPresent) {
                        details = details + album;
                        if (yearPresent) {
                            details = details + ", " + year;
                        }
                    } else if (yearPresent) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (audioItem.isRemote()) {
                    shareMessage = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    shareMessage = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    shareMessage = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareMessage);
    }

    /**
     * Hands a newly loaded or expanded playlist to the player without losing the track it is on.
     * If the player has no playlist, it simply receives the new one. If the player's playlist does
     * not match the activity's and is a different playlist from the new one, the player is left
     * alone. When it is the same playlist, the current index is mapped onto the new list (player
     * index 4 playing X, with X at index 2 in the new list, gives index 2), and the player's state
     * is copied.
     */
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        Playlist playerPlaylist;
        int position;
        AudioItem currentItem;

        if (playerService == null || newPlaylist == null) {
            return;
        }
        playerPlaylist = playerService.getPlaylist();
        if (playerPlaylist != null) {
            Playlist.sync();
            if (!playerPlaylist.matches(playlist)) {
                if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // Trusts the player's own index only when the new list's item at that index is the item
                // actually playing. Otherwise the playing item is looked up in the new list, first
                // by identity and then by URI.
                position = playerPlaylist.getCurrentIndex();
                if (position == -1 || !AudioItem.areSame(newPlaylist.getItem(position),
                        playerService.getCurrentItem())) {
                    currentItem = playerService.getCurrentItem();
                    if (currentItem != null) {
                        position = newPlaylist.indexOf(currentItem);
                        if (position == -1) {
                            position = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        position = -1;
                    }
                }
                if (newPlaylist.isValidIndex(position)) {
                    newPlaylist.setCurrentIndex(position);
                }
            }
            newPlaylist.playerState = playerService.getState();
        }
        playerService.setPlaylist(newPlaylist);
        playerService.retryCount = 0;
    }

    /**
     * Handles the manager's results. On LOADED and EXPANDED the new playlist takes the current
     * modes, is synced with the player, shown and given mode icons; samePlayerPlaylist is computed
     * before the field is replaced and is true only when a player is bound and holds no playlist
     * or the old one, in which case the player also receives the new playlist. LOADED also saves
     * the playlist and refreshes the controls; EXPANDED stops the spinner. NOT_LOADED falls back
     * to expansion, and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            boolean samePlayerPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist changedPlaylist;
            String stateName;
            PlaylistStatus status;

            action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio603804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                samePlayerPlaylist = !(playerService == null
                        || playerService.getPlaylist() != null
                        && !playerService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = currentRepeatMode();
                shuffleMode = currentShuffleMode();

                changedPlaylist = Audio603804_PlaylistManager.getCurrentPlaylist();
                if (changedPlaylist != null) {
                    playlist = changedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayerPlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    // The loaded playlist, now carrying the current modes, is written back to the
                    // file.
                    savePlaylist();
                    if (samePlayerPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                    notifyPlaying();
                    refreshControls();
                    notifyControlsReady();
                    if (playerService != null && isThisPlaylistPlaying()
                            && playerService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    startCacheSync();
                }
            } else if ("com.mivorio.dev528355.app507036.Audio603804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app507036.Audio603804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlayerPlaylist = !(playerService == null
                        || playerService.getPlaylist() != null
                        && !playerService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = currentRepeatMode();
                shuffleMode = currentShuffleMode();

                changedPlaylist = Audio603804_PlaylistManager.getCurrentPlaylist();
                if (changedPlaylist != null) {
                    playlist = changedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayerPlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (samePlayerPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                    startCacheSync();
                }

                // The spinner stops even when the manager delivered no playlist.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev528355.app507036.Audio603804.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev528355.app507036.Audio603804.PlaylistManager.broadcast.ERROR".equals(action)) {
                stateName = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // valueOf throws on a STATUS extra that is not a PlaylistStatus name.
                    status = PlaylistStatus.valueOf(stateName);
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
     * Reconciles the cache service's records with the files on disk and with the player, for every
     * playlist item and off the main thread; it reads the activity's fields through activity,
     * checks isCancelled before each item, and returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio603804 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed;
            boolean keepDownloads;
            boolean autoDownload;
            CacheItem cacheItem;
            String uri;

            changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                keepDownloads = CacheSettings.isCacheEnabled();
                autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.playerService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    AudioItem playingTrack = samePlaylist ? activity.playerService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean sameTrack = item.isSameAs(playingTrack);
                            if (activity.cacheService.isTracked(uri)) {
                                cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record marked downloaded is unmarked when caching is off or
                                // the file is gone; a record whose state says DOWNLOADED but is
                                // not marked becomes marked if caching is on and the file is
                                // present, and otherwise falls back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(keepDownloads && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued items start downloading when auto-download is on; a
                                // PLAYING or STREAMING record for any track other than the one the
                                // player is on in this playlist becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !sameTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the player is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other player state it is left as it
                            // is.
                            if (samePlaylist && sameTrack) {
                                CacheItem.CacheState playState;
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.playerService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the downloaded-flag reconciliation runs, with
                    // the same rules as above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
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

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the task finished without being cancelled and reported a
         * change.
         */
        @Override
        protected final void onPostExecute(Object changed) {
            Boolean result;

            result = (Boolean)changed;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Called by the track-info callbacks (Audio603804FileTrackInfoListener,
     * Audio603804FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
     * dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        infoTask = null;
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        gettingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(DIALOG_TRACK_INFO);
    }
}
