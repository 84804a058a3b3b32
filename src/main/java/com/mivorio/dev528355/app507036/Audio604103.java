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
import android.content.res.Resources;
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
 * The activity is its own click, row-click and context-menu listener, so the control buttons and
 * the PlaylistAdapter rows all report back to onClick, onItemClick and onCreateItemContextMenu
 * here.
 */
public class Audio604103 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //region Static variables
    private static boolean enabled = true;
    /**
     * Shared by every instance; checkAccess asks it whether this activity may open, passing the
     * fixed argument "none".
     */
    private static MivorioActivity.AccessPolicy accessPolicy = new MivorioActivity.AccessPolicy();
    //endregion

    //region Member variables
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up once in onCreate with no null check, so the audio_main layout must contain
     * R.id.recycler; the adapter it holds is swapped or notified throughout the class.
     */
    protected RecyclerView recyclerView;
    /**
     * The list this activity shows; it can be replaced by the service's copy in onServiceConnected
     * or by the playlist manager's result in PlaylistManagerReceiver, and may be null until a load
     * finishes.
     */
    private Playlist playlist;
    /**
     * True when the track arrays describe a list that the playlist manager must expand; only then
     * is the list saved to and loaded from the JSON file, and the value is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service exist; cleared by whichever
     * of onServiceConnected or updateAdapter consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Track index to start playing, read from the launching intent; -1 means none, and it takes
     * priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True between the cache service's connect callback and either its disconnect or onStop's
     * unbind.
     */
    private boolean cacheBound;
    /**
     * Set from the binder on connect; the context-menu cache actions fall back to starting the
     * service with intents while this is null.
     */
    private AudioCacheService cacheService;
    /**
     * This flag and the four below gate the share action in the options menu and the matching
     * context-menu entries and their handlers.
     */
    private boolean shareActionEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    /**
     * Set when the framework retains a non-configuration instance (a configuration change) and
     * cleared again in onPause.
     */
    private boolean retained;
    /**
     * Remembers that the refresh spinner should be shown even though the refresh menu item may not
     * exist yet; expandRefreshAction clears it once the item is expanded, and it is saved across
     * recreation.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item, or null before the menu is created or when the refresh action is removed;
     * expand and collapse calls do nothing to the menu while it is null.
     */
    private MenuItem refreshMenuItem;
    private int backgroundColor;
    /**
     * Blocks a second bindService call while a bind is still waiting for onServiceConnected;
     * onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop's unbind; playerService
     * itself is not cleared on disconnect.
     */
    private boolean serviceBound = false;
    /**
     * The player service instance taken from the binder; cleared in onDestroy, and every UI path
     * checks it for null first.
     */
    private AudioService playerService;
    private TrackInfoLoader infoLoader;
    /**
     * Cached because setPlayButtonsVisible toggles these two on every state change; looked up
     * lazily if still null.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Looked up lazily by setTrackTitle; selectTrack and onStop null it so the next title update
     * finds the view again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView, totalTimeView;
    /**
     * Refetched by refreshPlayerUi on each call and nulled in onStop, which also stops
     * progressUpdater from rescheduling.
     */
    private SeekBar seekBar;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it,
     * onStop unregisters it and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private  SetRingtoneReceiver ringtoneReceiver;
    private  PlaylistManagerReceiver playlistReceiver;
    /**
     * The last text put in the track title; compared with the no_track string to tell a real title
     * from the placeholder, and saved so a recreated activity shows the same text.
     */
    private  String statusText;
    /**
     * Local broadcast manager, so the receivers hear only broadcasts sent inside this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Flipped by each blinker tick so the elapsed-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation captured in onCreate; stays -1 if no display is available.
     */
    private int rotation = -1;
    /**
     * A single Toast reused by showToast so that a new message replaces the text of the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Context-menu group (ringtone, notification or alarm) whose request is waiting for a
     * permission; -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position that goes with pendingRingtoneType; both are reset to -1 together whenever
     * a request ends or is declined.
     */
    private int pendingTrackPos = -1;

    /** Color to use when multi-coloring views */
    private int accentColor = 0xDFFFFFFF;
    /** Tint color; used when a color filter is needed. */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Created with the activity on the UI thread, so runnables posted from the track-info
     * callbacks run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    //endregion

    //region Context menu constants
    static final int MENU_CONTEXT_GROUP_SHARE = 4;
    static final int MENU_CONTEXT_GROUP_RINGTONE = 1;
    static final int MENU_CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    static final int MENU_CONTEXT_GROUP_ALARM_SOUND = 3;
    static final int MENU_CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * Group ids 11 to 19 select the cache and playback actions in onContextItemSelected, where the
     * item id carries the playlist position.
     */
    static final int CACHE_PLAY = 11;
    static final int CACHE_ADD = 12;
    static final int CACHE_CANCEL = 13;
    static final int PLAY_CURRENT = 14;
    static final int SHOW_CURRENT = 15;
    static final int PAUSE_CURRENT = 16;
    static final int STOP_CURRENT = 17;
    static final int REWIND_CURRENT = 18;
    static final int DELETE_FROM_CACHE = 19;
    /**
     * Dialog ids for showDialog; they share values with the menu group ids, but the two sets are
     * never compared with each other.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    //endregion

    //region Track info menu
    int currentIndex = -1;
    /**
     * Scroll offset of the info dialog, saved while the dialog is shown and re-applied after its
     * description text is laid out.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the text last shown in the track info dialog so onPrepareDialog can
     * rebuild it after recreation; an empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is pending; onPrepareDialog for GETTING_TRACK_INFO_DIALOG starts a
     * task for it, and it is parcelled so a recreated activity restarts the lookup.
     */
    AudioItem gettingTrackItem;
	/**
	 * The running lookup task; cancelled in onDestroy or when the progress dialog is cancelled,
	 * and cleared once results arrive.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared with a stream URI by isNewError; when equal, the stream lookup is skipped and empty
	 * info is shown instead. Volatile because task callbacks may read or write it from another
	 * thread.
	 */
	volatile String lastErrorHtml;
	/**
	 * True while the info dialog is meant to be on screen; both its OK button and its cancel clear
	 * it.
	 */
	boolean showingTrackInfo;
	/**
	 * Root view of the info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll position.
	 */
	private View trackInfoView;
    //endregion

    //region Service connections
    /** connection to the main player service */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs on each connection to the player service: refreshes the controls, resumes the
		// paused blink, merges the two playlists, then carries out any pending auto-play.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through a reference; if that yields null, the checks
			// below skip all playlist work.
			ServiceBinder binder = (ServiceBinder) service;
			playerService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

            // Refreshes with whatever playlist the activity has now, before the merge below; it
            // shows the idle state when the service is playing a different list.
            refreshPlayerUi();

            // A paused track of this list makes the elapsed time blink, just as a Paused broadcast
            // would.
            if (playerService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = playerService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Hand our playlist to the service, or adopt the service's copy of it.
            if (playlist != null && playerService != null) {
                Playlist sPlaylist = playerService.getPlaylist();
                if (sPlaylist == null || sPlaylist.size() == 0) {
                    // Service has no playlist; give it our playlist.
                    playerService.setPlaylist(playlist);
                    // Each handover of a playlist to the service resets its retry count and turns
                    // off auto resume, so the new list does not inherit the old list's retry or
                    // resume behaviour.
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(sPlaylist)) {
                    // The service has our playlist; use its copy.
                    playlist = sPlaylist;
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);

					// The adapter is pointed at the service's copy too, so the highlighted row
					// follows the index the service advances.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(sPlaylist);
					}
                }

                // If we are supposed to select and play a specific track, do so now.
				if (autoPlayTrack >= 0) {
					// autoPlayTrack wins over autoPlayPending, and both are cleared so the request
					// runs once; when either playlist or service was null they stay set for
					// updateAdapter to handle.
					selectTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					selectTrack(0);
					autoPlayPending = false;
				}
            }

            // The indicators read from getShuffleMode and getRepeatMode, which prefer the saved
            // preferences over the playlist's own fields.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

        // Only the bound flag is cleared; playerService keeps its old value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
        	serviceBound = false;
        }
	};

    /** connection to the service that handles caching */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Takes the cache service from the binder, points it at its data file, and merges in the
		// activity's own cache file.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
            // The file is selected before the merge so the merged entries go into audio_cache.dat.
            cacheService.selectFile("audio_cache.dat");
            // Copy playlist cache data to the cache service
            cacheService.mergeCache("Audio604103_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// On disconnect the activity stops treating the cache as bound, so the next onStart
			// binds again, and the info loader is dropped.
			cacheBound = false;
            infoLoader = null;
		}
	};
	//endregion

    //region Lifecycle methods
    /**
     * Initial activity setup, run once when the activity is created.
     *
     * @param savedInstanceState A Bundle containing the saved activity data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the control pad, buttons and list, restores saved dialog and menu state, reads
        // the auto-play request, and then either builds the playlist at once or hands loading or
        // expansion to the playlist manager.
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setActivityTitle(R.string.Audio604103_activity_title);

        // Inflate the music control pad in the correct theme.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of overriding
            // it with the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If the activity does not provide a track control, hide the stub.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons may already be cached from an earlier lookup; the other
        // buttons are only wired here and not kept.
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

        final ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Changes to the items do not change the RecyclerView's own size, so it can skip a full
        // layout when the list is updated.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Retrieve saved state, if any.
		boolean savedShowingTrackInfo = false;
		// Keys match those written in onSaveInstanceState; missing strings come back null and
		// missing booleans false.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null parcelled item means a track info lookup was still running when the old
            // instance went away.
            savedShowingTrackInfo = gettingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes statusText, so the restored text survives the next save.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        // Check the intent to see if we were given an index to auto-play.
        Intent intent = getIntent();
    	// The auto-play index is taken only on a fresh launch, so recreation after rotation does
    	// not start the track again.
    	if (intent != null && savedInstanceState == null) {
    		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    	boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    	}
    	// Any earlier auto-play request is discarded; only an explicit autoPlayTrack from the
    	// intent survives into the new instance.
    	autoPlayPending = false;

        // Check if a PlaylistManager request is active; if so, we just listen.
        // If not, we need to load embedded or previously-saved playlist data.
        boolean isLoadingOrExpanding = Audio604103_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604103_track_types, R.array.Audio604103_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // If track info was being shown, accept only a fresh saved list;
                // otherwise accept a list up to one day old.
                boolean rotated = savedShowingTrackInfo || showingTrackInfo;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 asks the manager to accept only a
                // freshly saved file.
                long maxSavedPlaylistAge = rotated ? 0 : 86400000L;
                loadPlaylist(maxSavedPlaylistAge);
            } else {
                // This playlist isn't expanded or saved to local storage;
                // it is built from the resource arrays.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // A fixed list is built in memory from the four parallel resource arrays; the name
                // and owner class let the service recognise the same list later.
                expander.name = "Audio604103/playlist_122";
                expander = expander.addTracks(this, R.array.Audio604103_track_files, R.array.Audio604103_track_titles,
                        R.array.Audio604103_track_descriptions, R.array.Audio604103_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                expander.ownerClass = getClass().getName();
                this.playlist = expander.build();
                // Installs the adapter, restores scroll, and may start auto-play if the service is
                // already connected.
                this.updateAdapter();
            }
        } else {
			if (savedInstanceState == null) {
                // A new activity instance with a pending PlaylistManager request from a previous instance.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio604103_track_types, R.array.Audio604103_track_files);
            }

            // Shows the refresh spinner, or sets progressActive so the spinner appears once the
            // menu is created.
            if (Audio604103_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
        }

		// Make the volume buttons control the music stream
  		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fills the content ad area; refreshAds repeats this call.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the accent from the toolbar theme's text colour.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start because the preference can change while the
        // activity is stopped.
        playerType = PodcastPreferences.getPlayerType(this);   // check if we are using a station or podcast player

		// Both flags are checked so that a bind already in flight is not repeated; the intent
		// carries player type 0 and an explicit START action.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
        	Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
        	bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound with automatic creation and answers through cacheConnection.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        // Register to receive broadcast intents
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
        // Results from the service that sets ringtones, reported as set or error.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error, handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio604103.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604103.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604103.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects, playerService is usually null, so this shows the idle "no
        // track" state until onServiceConnected refreshes it.
        refreshPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes the scroll row, player state and current index to this activity's private
        // preferences while the list is still laid out.
        saveListState();
        // Cleared here so the flag reflects only a retain that happens after this pause.
        retained = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so the file is not written
        // while its own request is still running.
        if (playlistExpandable && !Audio604103_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // The cache sync task reads owner fields and both services, so it is stopped before they
        // are released below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is reset with serviceBound so the next onStart binds again.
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

        // Both views are looked up afresh after restart, and nulling the seek bar stops
        // progressUpdater from rescheduling.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears progressActive, which onSaveInstanceState may already
        // have saved.
        collapseRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup item is saved so the new instance's progress dialog can restart the
        // lookup.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored value is written below.
        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // statusText keeps the title across recreation even when the title view has not been
        // found.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records a configuration change in progress; the superclass value is still returned
        // unchanged.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh on restart; ads are reset first.
        if (playlistExpandable) {
            AdLoader.reset();

            // Try to refresh our playlist.
            PlaylistStatus status = Audio604103_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDestroy() {
		// The info task holds listeners that call back into this activity, so it is cancelled
		// before the activity goes away.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		if (blinker != null) {
			blinker.stop();
		}
        // Drops the pending lookup and the service reference; the unbind itself already happened
        // in onStop.
        gettingTrackItem = null;
		playerService = null;
		super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    //endregion

    //region MivorioActivity
    @Override
    protected final void applyColors(int color, int accent) {
        // -1 keeps the current background; the accent is passed on, where -1 again means derive it
        // from the theme.
        if (color != -1) {
            backgroundColor = color;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(accent);
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from a shared string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604103_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        // The policy decides with the fixed argument "none" whether this activity may be shown.
        return accessPolicy.isAllowed(this, "none");
    }
    //endregion

    //region Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action?
        if (shareActionEnabled) {
        	// Show the share action in the action bar, if space is available
        	MenuItem item = menu.findItem(R.id.share);
        	if (item != null) {
            	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            	if (item != null) {
        		    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
            	}
        	}
        } else {
        	menu.removeItem(R.id.share);
        }

        // If needed, add a "Refresh" progress item; the actual progress view
        // will be available only after the menu is created.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu to add its own items after these changes.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry that matches the current mode: SEQUENTIAL checks "off",
        // any other mode checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            android.view.SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int id = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            android.view.SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts as "off" so an unexpected repeat mode still checks that entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle selection on the action bar menu items.
     * 
     * @param item A MenuItem representing the item that was selected.
     * @return true if the event was processed on this call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;

    	switch (item.getItemId()) {
		// The scroll position is saved before expansion replaces the list, so updateAdapter can
		// scroll back to it.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
            buildEventName();
            getString(R.string.Audio604103_activity_title);
            // Logged under category "Audio", action "Refresh", label "Audio604103".
            Analytics.logEvent("Audio", "Refresh", "Audio604103");
			handled = true;
			break;
		case R.id.goto_current_track:
            // Only shows a toast; no scrolling to a track happens here.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
        	// Share text comes from the service when it has a prepared track, else from the
        	// activity's current item, else a generic label. Example: now-playing text "Song" from
        	// a remote item gives the listening_to text for "Song", a space, then the item's URI.
        	String shareMsg = "";
            if (playerService != null && playerService.isPrepared()) {
                String trackName = playerService.getNowPlayingText();
                // The placeholder no_track text is not treated as a real track name.
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                    shareMsg = getString(R.string.listening_to, trackName); // generic "now playing" string w/ title, etc
                }
                AudioItem pItem = playerService.getCurrentItem();
                if (pItem != null && pItem.isRemote()) {
                    if (shareMsg.length() > 0) {
                        shareMsg += " ";
                    }
                    shareMsg += pItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                // Used only when the service has nothing prepared and the activity's list has a
                // selected index.
                shareMsg = formatNowPlaying(this.playlist.getCurrentItem());
            }
            
            if (shareMsg.length() == 0) {
                shareMsg = getString(R.string.listening_to,  TrackLabels.getLabel(this, currentIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
            startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
            // The shuffle entries leave handled false, so the superclass also sees the selection.
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat changes are applied only once a playlist exists; without one the superclass
			// gets the event.
			if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.stop:
            if (playerService != null) {
                // Stop is sent as a startService action to whichever service class is bound.
                Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                this.startService(intent);
            }
            handled = true;
            break;
		default:
			break;
		}
		
		// Unhandled items, and those left unhandled above, go to the superclass.
		return handled || super.onOptionsItemSelected(item);
    }
    //endregion

    //region Clicks
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service and starts it at the list's
            // current index, or at 0 when there is no list.
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getString(R.string.Audio604103_activity_title);
                    // Same analytics event as a row tap and the context-menu play.
                    Analytics.logEvent("Audio", "Play", "Audio604103");
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, it moves to the previous track itself;
                // otherwise only the activity's own index moves and the list is redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // With neither a playing list nor a local list there is nothing to move
                    // through.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the new state in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (getRepeatMode()) {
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
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        selectTrack(position);
        buildEventName();
        getString(R.string.Audio604103_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604103");
    }
    //endregion

    //region Context menu
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Entries are added only for a valid position; each uses that position as its item id, so
        // onContextItemSelected reads it back from getItemId.
        if (this.playlist != null &&
                this.playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_CONTEXT_GROUP_TRACK_INFO, pos, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio; devices without one never see it.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_CONTEXT_GROUP_RINGTONE, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_CONTEXT_GROUP_NOTIFICATION_SOUND, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_CONTEXT_GROUP_ALARM_SOUND, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_CONTEXT_GROUP_SHARE, pos, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position and the group id selects the action; -1 is
        // passed to the superclass.
        int pos = item.getItemId();
        if( pos != -1 ) {
        	switch (item.getGroupId()) {
			case MENU_CONTEXT_GROUP_TRACK_INFO:     // pull up a dialog
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(pos);
                    if (selectedItem != null) {
                        // The info task is started in onPrepareDialog for this item.
                        gettingTrackItem = selectedItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG); // dialog says "getting track info, please wait..."
                    }
                }
				break;
			case MENU_CONTEXT_GROUP_SHARE:         // select share action from context menu
				// Share builds text for the selected row rather than for the playing track,
				// falling back to a generic label.
				if (!shareMenuEnabled) {
					break;
				}
                int msgId = 0;
                Intent shareIntent = null;
		        if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(pos);     // what did we select?
                    if (selectedItem != null) {
                        String trackName = formatNowPlaying(selectedItem);
                        if (trackName.length() == 0) {
                            trackName = getString(R.string.listening_to,  TrackLabels.getLabel(this, currentIndex));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                    } else {
                        msgId = R.string.error_could_not_get_selected_item;
                    }
				} else {
                    msgId = R.string.error_no_playlist;
				}
		        if (msgId != 0) {
		        	Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
		        }
		        if (shareIntent != null) {
		            startActivity(shareIntent);
		        }
			    break;
			case MENU_CONTEXT_GROUP_RINGTONE:       // select ringtone action from context menu
				// Setting a sound needs write-settings access first, then storage permission;
				// requestWriteSettings sends the user to the system screen, and onActivityResult
				// continues the chain.
				if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_CONTEXT_GROUP_RINGTONE, pos);
                    } else {
                        requestWriteSettings(MENU_CONTEXT_GROUP_RINGTONE, pos);
                    }
				}
				break;
			case MENU_CONTEXT_GROUP_NOTIFICATION_SOUND:       // select notification sound from context menu
				if (!notificationMenuEnabled) {
					break;
				}
                if (canWriteSettings()) {
                    requestStoragePermission(MENU_CONTEXT_GROUP_NOTIFICATION_SOUND, pos);
                } else {
                    requestWriteSettings(MENU_CONTEXT_GROUP_NOTIFICATION_SOUND, pos);
                }
				break;
			case MENU_CONTEXT_GROUP_ALARM_SOUND:       // select alarm sound from context menu
				if (!alarmMenuEnabled) {
					break;
				}
                if (canWriteSettings()) {
                    requestStoragePermission(MENU_CONTEXT_GROUP_ALARM_SOUND, pos);
                } else {
                    requestWriteSettings(MENU_CONTEXT_GROUP_ALARM_SOUND, pos);
                }
				break;
			// Downloads a cacheable, non-live track and plays it afterwards: the play intent,
			// wrapped in a PendingIntent, is handed to the cache service to fire when the download
			// completes.
			case CACHE_PLAY:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(pos);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
			            // Fresh request codes from IdGenerator keep each PendingIntent distinct,
			            // since PendingIntents with the same request code and an equal intent are
			            // shared by the system.
			            int requestCode = IdGenerator.next();
        			    Playlist myPlaylist = this.playlist;
        			    String trackTitle = selectedItem.title;

                        // Set up an intent to play the item after we are done downloading it.
                        Intent onDownloadCompleteIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null,
                                this, AudioService.class);
                        onDownloadCompleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", pos);
	                    onDownloadCompleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (myPlaylist != null) {
                            // Give the playlist ID, too.
                            onDownloadCompleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", myPlaylist.id);
                        }
                        // The manager prefix and the nested load intent let the play request find
                        // and reload this playlist when it runs later.
                        onDownloadCompleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604103_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            onDownloadCompleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", trackTitle);
                        }

                        // Also include an intent to load the playlist.
                        Intent loadPlaylistIntent = Audio604103_PlaylistManager.createLoadIntent(
                                this, "Audio604103_playlist.json");
                        onDownloadCompleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadPlaylistIntent, 0));

			            PendingIntent onDownloadComplete = PendingIntent.getService(this,
							requestCode,
				            onDownloadCompleteIntent, 0);
                        if (onDownloadComplete != null) {
					        // A bound cache service is called directly; otherwise a DOWNLOAD
					        // intent with autoplay on starts the service and passes it the
					        // completion intent.
					        if (cacheService != null) {
							    cacheService.download(
								    selectedItem.uri, false, true,
								    onDownloadComplete);
					        } else {
						        Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", selectedItem.uri);
					            intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
        					    intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", onDownloadComplete);
        					    startService(intent);
						    }
      					    buildEventName();
      					    getString(R.string.Audio604103_activity_title);
      					    Analytics.logEvent("Audio", "Play", "Audio604103");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
		            }
                }
				break;
			case CACHE_ADD:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(pos);
                    // Same cacheable, non-live check as CACHE_PLAY, but the download is not
                    // followed by playback.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
			case CACHE_CANCEL:
                // Cancelling needs the bound service; with no connection nothing is cancelled.
                if (this.playlist != null && cacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(pos);
                    if (selectedItem != null) {
                        this.cacheService.cancelDownload(selectedItem.uri);
                    }
                }
				break;
			case DELETE_FROM_CACHE:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(pos);
                    if (selectedItem != null) {
                        // Deletion works without a binding by starting the cache service with a
                        // DELETE intent.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", selectedItem.uri);
                            this.startService(intent);
                       } else {
                            this.cacheService.deleteCacheEntry(selectedItem.uri);
                        }
                    }
                }
				break;
	        // Both play and show start the chosen track through selectTrack.
	        case PLAY_CURRENT:
	        case SHOW_CURRENT:
                selectTrack(pos);
                buildEventName();
                getString(R.string.Audio604103_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604103");
	        	break;
	        case PAUSE_CURRENT:
            	if (playerService != null && this.playlist != null) {
            		// Pause acts only when the service holds this playlist and the chosen row is
            		// its current track.
            		if (this.playlist.isSamePlaylist(playerService.getPlaylist())) {
            			if (this.playlist.isCurrentIndex(pos)) {
            				playerService.retryCount = 0;
            				playerService.setAutoResume(false);
            				Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
            				startService(intent);
            			}
            		}
            	}
	        	break;
	        case STOP_CURRENT:
            	if (playerService != null && this.playlist != null) {
            		if (this.playlist.isSamePlaylist(playerService.getPlaylist())) {
            			if (this.playlist.isCurrentIndex(pos)) {
            				playerService.retryCount = 0;
            				playerService.setAutoResume(false);
            				Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
            				startService(intent);
            			}
            		}
            	}
	        	break;
	        // Rewind seeks the service to 0 when the row is the playing track; otherwise it resets
	        // only the cached resume position. The list is redrawn when either of these happened.
	        case REWIND_CURRENT:
                boolean refresh = false;
                if (playerService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(playerService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            // also reset the position in our own cache
                            cacheService.setPosition(this.playlist.getUri(pos), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        // just reset the position in our own cache
                        cacheService.setPosition(this.playlist.getUri(pos), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
	        	break;
            default:
                // Unknown groups go to the superclass; every recognised group returns true below.
                return super.onContextItemSelected(item);
			}
            return true;
		}
        return super.onContextItemSelected(item);
    }
    //endregion

    //region Layout
    @Override
    protected final void setContentLayout() {
        // audio_main must provide the ids this class looks up, including the recycler and the
        // music_controls stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        // Reloads the content ad area after the base class refresh.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    //endregion

    //region Dialogs
    /**
     * Creates and returns a Dialog object for presenting certain extended messages.
     *
     * @return If the specified dialog is recognized, returns the Dialog object.
     * Otherwise, returns the superclass result.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and the
            // saved state can read its scroll offset.
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Closing by button or by cancel only clears the showing
                                        // flag; the field values stay for a later display.
                                        showingTrackInfo = false;
                                        // Don't clear saved data; just remove the dialog.
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                                // Don't clear saved data; just remove the dialog.
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // An indeterminate spinner shown while a lookup runs; the lookup itself starts in
                // onPrepareDialog.
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running task and removes the dialog, so the next
                        // showDialog builds a new one; with no task, the dialog is just dismissed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Prepares an existing dialog for viewing.
     *
     * @param dialogId
     * @param dialog
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Fills the info dialog from the stored fields; each optional section hides its heading,
        // divider and text together when its field is empty.
        if (dialogId == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restore the scroll position AFTER making the text visible.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the newly visible text has
                            // been laid out; scrolling before layout would be clamped to the old
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == GETTING_TRACK_INFO_DIALOG) {
            // Each time the progress dialog is prepared, a lookup starts for the pending item:
            // stream metadata for live streams, asset descriptor info for packaged files, and file
            // info otherwise.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Fetch stream metadata unless this URL last failed.
                    if (isNewError(item.uri)) {
                        gettingTrackItem = item;
                        StreamInfoTask.ResultListener provider = new Audio604103StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(provider);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                    // Live streams stop here so the file lookup below never runs for them.
                    return;
                }

                gettingTrackItem = item;
                TrackInfoListener provider = new Audio604103FileTrackInfoListener(this, item);
                if (item.isAsset()) {
                    // Read the track info directly from the package assets.
                    AssetInfoTask task = new AssetInfoTask(provider);
                    infoTask = task;
                    try {
                        String trackFile = item.uri;
                        // A non-empty playlist folder is put in front of the asset name; for
                        // example, folder "audio" and URI "a.mp3" give "audio/a.mp3".
                        String assetFolder = playlist != null ? playlist.folder : null;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            trackFile = assetFolder + "/" + trackFile;
                        }
                        task.execute(getAssets().openFd(trackFile));
                    } catch (IOException ex) {
                        // When the asset cannot be opened, the task is dropped and fallback info
                        // is posted to the UI thread instead.
                        ex.printStackTrace();
                        infoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio604103FallbackTrackInfoRunnable(this, item));
                        }
                    }
                } else {
                    FileInfoTask task = new FileInfoTask(provider);
                    infoTask = task;
                    task.execute(item.uri);
                }
            } else {
                // With no pending item, a failure toast is posted instead of starting a lookup.
                if (handler != null) {
                    handler.post(new Audio604103TrackInfoFailureToast(this));
                }
            }
        }
    }
    //endregion

    private static String buildEventName() {
        // Lower-cases "Audio" and appends "_event", producing "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /** Asks the playlist manager to expand the playlist from the resource arrays. */
    private void expandPlaylist() {
        // Sends the manager an EXPAND request with the four track resource arrays and the JSON
        // file name; SAVE_AFTER_EXPANDING makes it write the result, and it answers with
        // PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604103.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(), Audio604103_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio604103/playlist_122";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // The manager reads its starting list from this static slot, so it must be set before the
        // service is started.
        Audio604103_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604103_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604103_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604103_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604103_track_types);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604103_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // The spinner shows until the EXPANDED or ERROR_EXPANDING broadcast collapses it.
        expandRefreshAction();
    }

    private void updateAdapter() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then restores
        // scroll and runs any waiting auto-play.
        if (recyclerView == null) {
            return;
        }

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio604103));
		} else {
    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    		if (adapter != null) {
    			adapter.setPlaylist(this.playlist);
    		}
        }

        // Scroll is restored after the data is set so the saved row exists to scroll to.
        restoreListScroll();
        
        // Auto-play waits for both a playlist and a service; when it runs, both request fields are
        // cleared whether or not playback started.
        if (playlist != null && playerService != null) {
        	if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSamePlaylist(playerService.getPlaylist());
            	// A playing service is left alone; a paused one is switched only when it holds a
            	// different list.
            	if (playerService.isStopped() ||
                        (playerService.isPaused() && !isSameList)) {
            		// If we were not playing at all, we should start playing this
            		// track.  Otherwise, only change the player state if we have
            		// a different playlist.
            		selectTrack(autoPlayTrack);
            	}
            	autoPlayTrack = -1;
                autoPlayPending = false;
        	} else if (autoPlayPending) {
                boolean isSameList = playlist.isSamePlaylist(playerService.getPlaylist());
        		if (playerService.isStopped() ||
                        (playerService.isPaused() && !isSameList)) {
            		// If we were not playing at all, we should start playing this
            		// track.  Otherwise, only change the player state if we have
            		// a different playlist.
        			selectTrack(0);
        		}
        		autoPlayPending = false;
        	}
    	}
    }

    //region Track info methods
    /**
     * Show a dialog with track information items.
     *
     * @param item The AudioItem for which information is shown
     * @param trackInfo An object containing results of retrieving the track info
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Clears the lookup at once, then builds the dialog text and shows it on the UI thread.
        infoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup gets
                    // a new one.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String crlf = System.getProperty("line.separator");

                    // Set the info that we want to display, in the global fields;
                    // if we get redisplayed, we must look in our previous data fields.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        if (trackInfo.getSongTitle().length() > 0) {
                            // The item title comes first, then a blank line, then the stream's
                            // song title, using the platform line separator.
                            trackInfoTitle = item.title + crlf + crlf
                                    + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status is shown as online; the listener counts, peak, maximum
                        // and bitrate follow on separate lines.
                        String online = getString(((trackInfo.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        trackInfoShoutcast = online + crlf
                                + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + crlf
                                + getString(R.string.metadata_peak_listeners,
                                    trackInfo.peakListeners) + crlf
                                + getString(R.string.metadata_max_listeners,
                                    trackInfo.maxListeners) + crlf
                                + getString(R.string.metadata_bitrate,
                                    trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog always opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewError(item.uri);
                }
            });
        }
    }
    //endregion

    /**
     * Show the shuffle mode on the shuffle indicator.
     *
     * @param mode enum indicating shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // SHUFFLE keeps the current drawable and tints it with the accent; any other mode
            // resets the plain shuffle icon with the secondary tint.
            switch (mode) {
                case SHUFFLE:
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    Resources res = this.getResources();
                    Drawable d = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // Sets the mode on the activity's list and reshuffles it when switching to SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
       }

        Playlist sPlaylist = null;
        if (playerService != null) {
            sPlaylist = playerService.getPlaylist();
        }
        if (sPlaylist != null) {
            sPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is reshuffled only when its order differs from the local list,
                // so a list shared by both is not shuffled twice.
                if (playlist == null || !sPlaylist.hasSameOrder(playlist)) {
                    sPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Saved under PLAYLIST_MODE by enum name; readSavedShuffleMode parses it back, and commit
        // writes synchronously.
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Show the repeat mode on the repeat indicator.
     *
     * @param mode code indicating repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Picks the icon and tint for each repeat mode: ONE_TRACK uses the repeat-one icon, and
        // ALL_TRACKS and ONE_TRACK use the accent colour.
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            Resources res;
            Drawable d;
            switch (mode) {
                case OFF:
                    res = this.getResources();
                    d = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    res = getResources();
                    d = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    res = getResources();
                    d = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // The service gets the mode first, then the activity's list, and the mode is saved under
        // REPEAT_MODE by name.
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Get the shared preferences used for the audio player settings.
     *
     * @return The SharedPreferences, or possibly null.
     */
    private SharedPreferences prefs() {
        // A named preferences file shared by the shuffle and repeat settings, separate from
        // getPreferences, which keeps the scroll row and track state.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    //region Service methods
    /**
     * Start playing the specified track of the playlist.
     *
     * @param position Index of the item to be set
     */
    private void selectTrack(final int position) {
        // Sets the list's index, then plays the row only if the adapter has an item there and a
        // service exists.
        if (this.playlist != null) {
	        this.playlist.setCurrentIndex(position);
        }

		// The adapter lookup needs an adapter, which updateAdapter installs once a playlist
		// exists.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selItem = null;
		if (adapter != null) {
			selItem = adapter.getItem(position);
		}
        if (selItem != null && playerService != null) {
            playerService.setPlaylist(this.playlist);
            playerService.retryCount = 0;
            playerService.setAutoResume(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
		 	intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", position);
			this.startService(intent);
            // Force the track title view to be looked up again.
            trackTitleView = null;
            // When not bound, the same play intent is used to bind, and onServiceConnected later
            // refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
            	bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Set up the screen elements based on the state of the service.
     */
    private void refreshPlayerUi() {
        // Rebuilds the control pad from the service: enabled seek bar, times, title and buttons
        // when it plays this list, or the idle "no track" state otherwise.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (playerService.isPrepared()) {
                    // The maximum is the duration in the same unit as the positions sent to seekTo
                    // and set as progress.
                    seekBar.setMax(playerService.getDuration());
                    // The title is replaced only when its view is not yet found or the current
                    // text is missing or the placeholder, so an error message already shown is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    int seekPosition = playerService.getCurrentPosition();
                    String seekTime = "0:00";
                    // A position of -1 means unknown and shows as 0 with "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        seekTime = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(seekTime);

                    int totalTime = playerService.getDuration();
                    if (totalTime != -1) {
                        seekTime = TimeFormatter.format(totalTime);
                    } else {
                        seekTime = "0:00";
                    }
                    setTotalTime(seekTime);

                    if (playerService.isPlaying()) {
                        // Starts the once-a-second progress loop only while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A user drag seeks the service only while it plays this list, but the
                        // elapsed time label always follows the thumb.
                        if (fromUser && playerService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayButtonsVisible(playerService.isPlaying());
            } else {
                // Resets the seek bar, times and title to the idle state, stops blinking, and
                // redraws the rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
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
     * Updates the seek bar and elapsed time, then reposts itself 1000 ms later while playing; it
     * stops when the service is gone, the seek bar is cleared, or playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
		
    	@Override
    	public void run() {
            if (playerService == null) {
                return;
            }

			if (seekBar != null) {
				int seekPosition = playerService.getCurrentPosition();
				String seekTime;
				if (seekPosition != -1) {
	        		seekBar.setProgress(seekPosition);
	                seekTime = TimeFormatter.format(seekPosition);
	        	} else {
	        		seekBar.setProgress(0);
	                seekTime = "0:00";
	        	}
	            setCurrentTime(seekTime);

	            if (playerService.isPlaying()) {
	            	seekBar.postDelayed(progressUpdater, 1000);
				}				
			}
		}
	};
	
	/**
	 * Each tick shows or hides the elapsed-time label in turn; started on pause and stopped by
	 * stopBlinking and onDestroy.
	 */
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
     * Set the play/pause image on the player controls.
     *
     * @param showPlay true if pause should be shown, false if play should be shown
     */
	private void setPlayButtonsVisible(boolean showPlay) {
        // The pause button is shown only when asked for and the service plays this list; otherwise
        // the play button is shown, so exactly one of the two is visible.
        boolean isPlaying = showPlay && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlinking() {
        // Makes the label visible again because the blinker may have stopped while it was hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Return true if we are currently playing the same playlist as is displayed in
     * this activity; if not, the controls on the activity do not always reflect the
     * current media player state.
     *
     * @return true if the current service has the activity's saved playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Uses the playlist's own sameness test, not object identity, so the service's copy of
        // this list also counts.
        return (playerService != null && playlist != null &&
                playlist.isSamePlaylist(playerService.getPlaylist()));
    }

    /**
     * Return the "listening to" text for the given item.
     */
    private String formatNowPlaying(AudioItem pItem) {
        // Builds "title (album, artist, year)", leaving out empty parts, and appends the URI for
        // remote items; an untitled item uses its URI alone. Example: title "Song", artist "Band",
        // year "1999", no album gives "Song (Band, 1999)", then wrapped in listening_to.
        String trackName = "";
        if (pItem != null) {
            String name = pItem.title;
            if (name != null && name.length() > 0) {
                String album = pItem.album;
                String artist = pItem.artist;
                String extraInfo = pItem.year;
                boolean gotAlbum = (album != null && album.length() > 0);
                boolean gotArtist = (artist != null && artist.length() > 0);
                boolean gotExtra = (extraInfo != null && extraInfo.length() > 0);
                if (gotAlbum || gotArtist || gotExtra) {
                    name += " (";
                    if (gotAlbum) {
                        name += album;
                        if (gotArtist) {
                            name += ", " + artist;
                        }
                        if (gotExtra) {
                            name += ", " + extraInfo;
                        }
                    } else if (gotArtist) {
                        name += artist;
                        if (gotExtra) {
                            name += ", " + extraInfo;
                        }
                    } else if (gotExtra) {
                        name += extraInfo;
                    }
                    name += ")";
                }
                if (pItem.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += pItem.uri;
                }
                trackName = name;
            } else {
                String link = pItem.uri;
                if (link != null && link.length() > 0) {
                    trackName = pItem.uri;
                }
            }
        }
        trackName = getString(R.string.listening_to, trackName);
        return trackName;
    }

    /**
     * Update the visible label for the currently executing track.
     *
     * @param track name (or description) of the track to be executed.
     */
    private void setTrackTitle(String track) {
		// statusText is updated even when the view is missing, so the text is still saved and
		// restored.
		statusText = track;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
			trackTitleView.setText(track);
		}
	}

    /**
     * Update the elapsed time displayed to the user.
     *
     * @param timeText The formatted text
     */
	private void setCurrentTime(String timeText) {
		// The view is found once and reused; it is also the view that the blinker toggles.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

    /**
     * Update the total track time displayed to the user.
     *
     * @param timeText The formatted text
     */
	private void setTotalTime(String timeText) {
		// Looked up lazily like the elapsed-time view.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

    /**
     * Listens for state, position, text and error broadcasts from the player service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast while the service is playing another list, then dispatches by
         * action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
				// The state extra must be an exact PlaybackState enum name, because valueOf throws
				// on anything else.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Playing:
                    refreshPlayerUi();
					// Playing refreshes the whole pad, shows pause and stops blinking; Paused
					// shows play and starts blinking.
					setPlayButtonsVisible(true);
                    stopBlinking();
                    break;
				case Paused:
                    setPlayButtonsVisible(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
				case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    setPlayButtonsVisible(false);
                    stopBlinking();
                    // On stop the title is cleared unless it already shows the placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
					break;
				case Preparing:
                    if (playerService != null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    // Preparing already shows pause and resets the time, ahead of actual playback.
                    setPlayButtonsVisible(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
					break;
				default:
					break;
                }

                // Rows are redrawn on every state change so the current row's indicator matches.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is known.
                if (seekBar != null) {
    				int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; new text while stopped clears the title unless
                // it already shows the placeholder.
                if (track == null || track.length() == 0) {
                    track = getString(R.string.no_track);
                } else if (playerService != null &&
                        playerService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Nothing is playing; clear the text.
                    track = "";
                }
                setTrackTitle(track);
            } else if (!"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; an ERROR with no message changes
                // nothing.
                String messageText = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Listens for load, expand, save and error broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Installs the loaded list, keeping the user's repeat and shuffle modes, syncs it into
            // the service, refreshes the list and controls, and saves it.
            if ("com.mivorio.dev528355.app507036.Audio604103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service if it has none or has ours.
                boolean wasPlaying = (playerService != null &&
                        (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio604103_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Remember the new playlist.
                    savePlaylistState();

                    if (wasPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    
                    // A paused track of the new list resumes the blinking label.
                    if (playerService != null && isPlayingCurrentPlaylist()
                            && playerService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio604103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app507036.Audio604103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as PLAYLIST_LOADED, except that the manager saves the list
                // itself and the spinner is collapsed.
                boolean wasPlaying = (playerService != null &&
                        (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio604103_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                }

                collapseRefreshAction();
            } else if (!"com.mivorio.dev528355.app507036.Audio604103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev528355.app507036.Audio604103.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
                // collapses the spinner, and other statuses are ignored.
                String error = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Load the saved playlist and use it to set the playlist.
     *
     * @param maxAge maximum acceptable age for the playlist, in milliseconds.
    */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
        // missing or older than maxAge.
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604103.PlaylistManager.action.LOAD", null, Audio604103.this, Audio604103_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604103_playlist.json");
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Give the player service the new playlist, carrying over the service's
     * current track and playback state where the lists match.
     *
     * @param newList the new playlist
     */
    private void syncServicePlaylist(Playlist newList) {
        // Callers assign the new list to playlist before calling, so the matches test below
        // compares the service's list with the new one.
        if (playerService != null && newList != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    // A service holding an unrelated list is left untouched; the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    // Carry the service's current track over. Use its index when that slot in the
                    // new list holds the item the service reports. Otherwise look the item up in
                    // the new list, first by item and then by URI; -1 leaves the new list's
                    // selection unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 3 but slot 3 of the new list holds another
                    // item, and indexOf finds the service's item at 5, so 5 becomes the new
                    // current index.
                    if (index == -1 || !AudioItem.areSame(newList.getItem(index), playerService.getCurrentItem())) {
                        AudioItem current = playerService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves the new list's selection
                    // unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service had a list.
                newList.playerState = playerService.getState();
            }
            // Reached also when the service had no list, which then gets the new one.
            playerService.setPlaylist(newList);
            playerService.retryCount = 0;
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as with an empty list, is saved
            // as 0.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing has been saved.
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        // The saved read uses SEQUENTIAL as its default, so the playlist and service fallbacks are
        // reached only when prefs() returns null.
        mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
		    } else if (playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
		return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        // As with shuffle, the saved value defaults to OFF, so the fallbacks apply only without
        // preferences.
        mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
		    } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
		        mode = Playlist.RepeatMode.OFF;
            }
        }
		return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        String modeName = null;
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws on an unknown name; the stored names come from mode.name() in
            // setRepeatMode.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        String modeName = null;
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Parses the name written by setShuffleMode.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    private void savePlaylistState() {
        // Ask the playlist manager to save the current playlist.
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604103.PlaylistManager.action.SAVE", null, Audio604103.this, Audio604103_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604103_playlist.json");
        // The manager saves whatever is in the static current slot, so the list is placed there
        // before the request is started.
        Audio604103_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }
    //endregion

    /**
     * Expand the refresh menu item, or remember to do so once the menu exists.
     */
    private void expandRefreshAction() {
		// With no menu item yet, progressActive stays true and onCreateOptionsMenu expands the
		// item once it exists.
		progressActive = true;
        if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
        	progressActive = false;	// avoid repeating activation
		}
	}
	
	/**
	 * Always clears the flag, even when there is no menu item to collapse.
	 */
	private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

    private boolean isNewError(String html) {
		// True for a non-null value different from lastErrorHtml; a null argument gives false.
		return html != null && !html.equals(lastErrorHtml);
	}

    /** @return true if the cache service has a local file for the path and it exists. */
    private boolean localFileExists(String path) {
        // Needs the bound cache service to map the name to a path, then checks that the file is
        // present.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    private void requestStoragePermission(final int ringtoneType, final int trackPos) {
        // Stores the pending request, then either asks for storage permission, with an explanation
        // dialog when the system suggests one, or sets the sound at once if permission is already
        // granted.
        pendingRingtoneType = ringtoneType;
        pendingTrackPos = trackPos;
        // Do we have to ask for permissions?
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                        DialogInterface.OnClickListener clickListener =
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // The request code is the menu group, read from the
                                                // pending field, so onRequestPermissionsResult knows
                                                // which sound type to set.
                                                ActivityCompat.requestPermissions(Audio604103.this,
                                                        new String[]{permission},
                                                        pendingRingtoneType);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                // Declining the explanation discards the pending
                                                // request.
                                                pendingRingtoneType = -1;
                                                pendingTrackPos = -1;
                                                break;
                                        }
                                    }
                                };
                        showConfirmDialog(message,
                                clickListener,
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingRingtoneType = -1;
                                        pendingTrackPos = -1;
                                    }
                                });
            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        ringtoneType);
            }
        } else {
            // With permission already granted, the group maps to a RingtoneManager type and the
            // sound is set without any dialog.
            switch (ringtoneType) {
                case MENU_CONTEXT_GROUP_RINGTONE:
                    setAudioAs(trackPos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_CONTEXT_GROUP_NOTIFICATION_SOUND:
                    setAudioAs(trackPos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_CONTEXT_GROUP_ALARM_SOUND:
                    setAudioAs(trackPos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackPos = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; its which argument tells OK from Cancel.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Starts the service that sets the item as ringtone, notification sound or alarm sound.
     *
     * @param trackPos Position in current playlist of the item to be used
     * @param ringtoneType RingtoneManager type the item is to be set as.
     */
    private void setAudioAs(final int trackPos, final int ringtoneType) {
        // Refuses without mounted external storage, for live streams, and for ringtones on devices
        // without telephony; otherwise SetRingtoneService does the work and reports back by
        // broadcast.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
			AudioItem item = null;
			// An index outside the list leaves item null and produces the "could not get selected
			// item" toast.
			if (this.playlist.isValidIndex(trackPos)) {
				item = this.playlist.getItem(trackPos);
			}
			if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				this.startService(intent);
			}
			else {
                Toast.makeText(this,  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
		} else {
            Toast.makeText(this,   R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int ringtoneType) {
        int labelId;
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(labelId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context-menu group; an empty grantResults array, as when the
        // request is interrupted, sets nothing.
        switch (requestCode) {
            case MENU_CONTEXT_GROUP_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackPos, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_CONTEXT_GROUP_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackPos, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_CONTEXT_GROUP_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackPos, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the outcome, including for request codes handled
        // by the superclass.
        pendingRingtoneType = -1;
        pendingTrackPos = -1;
    }

    private boolean canWriteSettings() {
        // From Android 6.0 (M) the write-settings grant can be withdrawn and must be checked;
        // older versions grant it with installation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50;
     * onActivityResult picks up from there.
     */
    private void requestWriteSettings(int ringtoneType, int trackPos){
        pendingRingtoneType = ringtoneType;
        pendingTrackPos = trackPos;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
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
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The screen's result code is not used; access is checked again, and the chain continues
        // only if granted and a request is still pending.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackPos != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackPos);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPos = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Determine if the device has a telephony radio. */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE, as on a tablet
        // without a radio, gives false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only and other states do not.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            // The toast is created once with empty text and then re-texted, so quick messages
            // replace one another.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1 derives the accent from the toolbar theme's text colour; if the theme attribute is
        // missing (id 0), the previous accent is kept.
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // The tint defaults to the accent, then becomes the theme's secondary text colour when the
        // toolbar theme exists.
        tintColor = accentColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes), accentColor);
        }

        // Transport buttons, title and times use the accent; the shuffle and repeat indicators use
        // the tint, which updateShuffleIndicator and updateRepeatIndicator can change afterwards.
        final ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        final ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    //~ Inner classes ----------------------------------------------------------
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	
	/** Brings the cache entries of the playlist in line with the files and the player state. */
	final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {

		/**
		 * Must be set before the task runs; every step reads the playlist and services through
		 * this reference.
		 */
		Audio604103 owner;
		
		@Override
		protected Boolean doInBackground(Void... params) {
            boolean changed = false;
			// Without a playlist or a bound cache service there is nothing to check, and false is
			// returned.
			if (owner.playlist == null || owner.cacheService == null) {
				if (owner.playlist != null) {
					AudioCacheService service = owner.cacheService;
				}
				return changed;
			}
			
			// Read once per run, so a settings change during the loop takes effect only on the
			// next run.
			boolean enableCache = CacheSettings.isCacheEnabled();
			boolean enableDownload = CacheSettings.isAutoDownloadEnabled();
            if (owner.playerService != null) {    // service is already attached to activity
                // Get the currently selected track, if the service has it.
                boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.playerService.getPlaylist());
                AudioItem currentSong = null;
                if (isCurrentPlaylist) {
                    currentSong = owner.playerService.getCurrentItem();
                } else {
                    currentSong = AudioItem.empty();
                }
                int maxPlaylistSize = owner.playlist.size();
                // Stops early if the task is cancelled.
                for (int i = 0; i < maxPlaylistSize && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String path = item.uri;
                    boolean isCurrentTrack = item.isSameAs(currentSong);

                   // If the item is cached, make sure its state is up-to-date
                    if (owner.cacheService.isTracked(path)) {
                        CacheItem entry = owner.cacheService.getCacheItem(path);
                        // A track marked downloaded loses the mark when caching is off or its file
                        // is missing.
                        if (entry.downloaded) {
                            if (!enableCache || !owner.localFileExists(entry.fileName)) {
                                owner.cacheService.setDownloaded(path, false);
                                changed = true;
                            }
                        } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                            if (enableCache && owner.localFileExists(entry.fileName)) {
                                owner.cacheService.setDownloaded(path, true);
                            } else {
                                owner.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        
                        CacheItem.CacheState cacheState = entry.state;
                        // With auto download on, queued tracks that are cacheable and not live
                        // begin downloading.
                        if (enableDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            // Start a download for this queued item.
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                owner.cacheService.startDownload(item.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            // Set the state according to whether it is the current playlist item.
                            if (!isCurrentPlaylist || !isCurrentTrack) {
                                owner.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // Set the state for the song, if it is the current playlist and playing
                    if ( isCurrentPlaylist && isCurrentTrack) {
                        // The current track shows STREAMING or PLAYING depending on the service,
                        // or PAUSED when paused; a stopped service leaves the state as it is.
                        if (owner.playerService.isPlaying()) {
                            if (owner.playerService.isStreaming()) {
                                owner.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                            } else {
                                owner.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (owner.playerService.isPaused()) {    // service paused
                            owner.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {    // no media service attached to activity
                // Without a service only the downloaded marks are checked against the files.
                int maxPlaylistSize = owner.playlist.size();
                for (int i = 0; i < maxPlaylistSize && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String path = item.uri;
                    // If the item is cached, make sure its state is up-to-date
                    if (owner.cacheService.isTracked(path)) {
                        CacheItem entry = owner.cacheService.getCacheItem(path);
                        if (entry.downloaded) {
                            if (!enableCache || !owner.localFileExists(entry.fileName)) {
                                owner.cacheService.setDownloaded(path, false);
                                changed = true;
                            }
                        } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                            if (enableCache && owner.localFileExists(entry.fileName)) {
                                owner.cacheService.setDownloaded(path, true);
                            } else {
                                owner.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }           
            }
            return changed;
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Boolean changed) {
			Boolean songUpdated = changed;
			// Redraws the rows only when a state changed and the task was not cancelled.
			if (!isCancelled() && songUpdated && owner.recyclerView != null) {
				// Redraw the list after cache states changed.
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
    }

    /**
     * Called by the track-info callbacks (Audio604103FileTrackInfoListener,
     * Audio604103FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
     * dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        infoTask = null;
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
        gettingTrackItem = null;
        trackInfoScrollY = 0;
    }
}
