/*
 * An Android activity that lists the tracks of one playlist, drives playback through a bound
 * AudioService, and lets the user set a track as ringtone, notification or alarm sound, cache or
 * delete it, or share it. onStart binds the player and cache services and registers local
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters them. The playlist
 * is either built at once from array resources or, when it is expandable, loaded or expanded in
 * the background by Audio603978_PlaylistManager, which reports back through
 * PlaylistManagerReceiver. Prev, next, pause, stop, rewind and incoming service broadcasts act on
 * the service only when isSamePlaylist matches its playlist with this one. Shuffle and repeat
 * modes are kept in a named preferences file, and that stored value is read before the playlist's
 * or service's own mode.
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
 * Audio list activity.
 * Supports playback and ringtones.
 */

public class Audio603978 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; checkAccess asks it whether this activity may open, passing "none"
     * as the argument.
     */
    private static MivorioActivity.AccessPolicy accessChecker = new MivorioActivity.AccessPolicy();
    
    /**
     * Index handed to TrackLabels.getLabel when share text has to fall back to a label; the local
     * variable of the same name in attachPlaylist is a separate value.
     */
    int currentIndex = -1;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configRetained;
    /**
     * Together with pendingTrackIndex this holds a ringtone request while the user is on the
     * write-settings screen or answering a permission prompt; -1 in either field means nothing is
     * pending. pendingType holds a CONTEXT_MENU_ group constant and is also used as the permission
     * request code.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

	/** type of player to be used for playback. */

    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last primary colour passed to applyColors; it becomes the background of the music_controls
	 * layout.
	 */
	private int controlsColor;
	/**
	 * One Toast kept for showToast, so quick repeated toggles change its text instead of queuing a
	 * new toast each time.
	 */
	private Toast toast = null;

	/**
	 * Tint for the playback buttons, the title and the time labels, and for a shuffle or repeat
	 * indicator that is switched on; applyThemeColors replaces it.
	 */
	private int iconColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators while they are off; applyThemeColors derives it
	 * from the toolbar theme and falls back to iconColor.
	 */
	private int accentColor = 0xdfffffff;

    /**
	 * Current playlist. It is handed to the audio service and
	 * replaced by the service's playlist when both are the same.
	 */

	private Playlist playlist;
    
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called for the player, so onStart does not bind a second time while
     * a connection is still pending; onStop resets it after unbinding.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * True when the track list comes from the playlist manager rather than being built in place;
     * it decides whether onStop saves, onRestart reloads and the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when true, onServiceConnected and refreshPlaylistView start track 0.
     */
    private boolean resumePlayback;

    /**
     * File name passed to the playlist manager for load, save and expand, and to createLoadIntent
     * for the play-now path.
     */
    private final static String PLAYLIST_FILENAME = "Audio603978_playlist.json";

    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop; the task only reports a change back through onPostExecute.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

	/** menu item to show progress. */

	private MenuItem refreshItem;
	
	/** set when progress spinner should be started as soon as possible. */

	private boolean progressActive;

	/** set when the refresh action should be available. */

	private boolean needRefreshAction;

	/** set when track info is being displayed. */

	boolean showingTrackInfo;

	/** track information title to display on async completion. */

	String trackInfoTitle;

	/** track information album to display on async completion. */

	String trackInfoAlbum;

	/** track information artist to display on async completion. */

	String trackInfoArtist;

	/** track information year to display on async completion. */

	String trackInfoYear;

	/** track information description to display on async completion. */

	String trackInfoDescription;

	/** track information shoutcast to display on async completion. */

	String trackInfoShoutcast;

	/**
	 * track information track to display on async completion.
	 * Set while track info is being loaded, null otherwise.
	 */

    AudioItem pendingTrackItem;

	/** vertical scroll position of the track info text view. */

	int trackInfoScrollY;

	/**
	 * The info lookup now running; the progress dialog's cancel listener and onDestroy cancel it,
	 * and resetTrackInfo and onTrackInfoLoaded clear it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream uri compared in isNewBadHtml: a live stream with this uri skips the network lookup
	 * and shows empty info. It is written to and read from the saved instance state.
	 */
	volatile String lastBadHtml;

    /**
     * Local broadcast manager on which the three receivers are registered in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader adLoader;
    /**
     * View fields below are looked up lazily by the setters and updatePlaybackUi; onStop and
     * playTrack clear some of them so the next call finds the current view again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, saved in the instance state so a recreated activity shows
     * the same title line.
     */
    private String statusText;

    /** Track index to be played automatically once the service is bound. */

    private int autoPlayTrack = -1;

    /**
     * Connection to the player service: on connect it reconciles this activity's playlist with the
     * service's and may start a queued track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder hands over a reference to the service; every later use checks
			// audioService for null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// The UI is refreshed with the service's state first; if the service is paused on this
			// playlist the current-time label starts blinking.
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

            // Playlist reconciliation needs both a local playlist and a service.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's object so both share one current index and order, and the adapter
                    // is switched to it.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // A service with no playlist or an empty one is given this activity's list.
                    // When the service holds a different non-empty playlist, neither side is
                    // replaced here.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A track index from the launching intent wins over resumePlayback; both are
                // cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePlayback = false;
                }
                else if (resumePlayback)
                {
                    playTrack(0);
                    resumePlayback = false;
                }
            }

            // The indicators are refreshed after the sync because getShuffleMode and getRepeatMode
            // may fall back to the playlist's or the service's mode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here; audioService keeps its last value.
			serviceBound = false;
		}
	};

    /**
     * Connection to the cache service, used by the cache, delete, rewind and play-now context
     * actions and by CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
            // A cache file is selected first and then this activity's own cache file is merged;
            // the two calls run in this order.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio603978_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
            // Clearing adLoader here is the only place in this class that writes it.
            adLoader = null;
		}
	};

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio603978_activity_title);
	}

	/**
	 * The base activity calls this to decide whether the screen may be used; the policy is asked
	 * with the key "none".
	 */
	@Override
	protected final boolean checkAccess()
	{
        return accessChecker.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The base class refreshes first, then ads are loaded again into contentAdLayout.
	 */
	@Override
	public final void refreshAds()
	{
        super.refreshAds();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The write-settings screen returns no useful result code, so canWriteSettings is checked
	 * again. With permission the stored request resumes and goes on to the storage-permission
	 * step; without it the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        switch (requestCode)
        {
            case REQUEST_CHANGE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    // Both pending values must be set; a -1 in either means the request was
                    // already cancelled.
                    if (pendingType != -1 && pendingTrackIndex != -1)
                        setRingtoneWithPermission(pendingType, pendingTrackIndex);
                }
                else
                {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
            }
        }
        // Every result, including this one, is passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Dispatches the music-control buttons by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
            if (id == R.id.play)
			{
                if (audioService != null)
                {
                    // The service is given this activity's playlist before the play intent, so
                    // TRACK_INDEX refers to this list. The index is the playlist's current one, or
                    // 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    // Each play started from the controls is logged as an analytics event.
                    getAnalyticsEvent();
                    getString(R.string.Audio603978_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603978");
                }
            }
            else if (id == R.id.pause)
			{
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
			{
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
			{
                // When the service holds this playlist it moves to the previous track itself;
                // otherwise only the local cursor moves and the list is redrawn, and nothing
                // plays.
                if (audioService != null && isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
			{
                // Same split as prev: the service advances when it holds this playlist, else the
                // local cursor advances with reason MANUAL and the list is redrawn.
                if (audioService != null && isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
			{
                // The button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
                // new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    playlistSetup(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    playlistSetup(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
			{
                // Each press moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast for the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
	}

    /**
     * onCreateItemContextMenu adds each entry with the action as group id and the track position
     * as item id. An item id of -1 carries no position and goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case -1:
                return super.onContextItemSelected(item);
        }
        int index = item.getItemId();
        int group = item.getGroupId();
        // Service intent built by some branches and started once after the switch; it stays null
        // when a bound service was called directly.
        Intent serviceIntent = null;
        switch (group)
        {
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                    {
                        // The track is stored before showDialog, because onPrepareDialog reads
                        // pendingTrackItem to start the lookup.
                        pendingTrackItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_RINGTONE:
            {
                // The ringtone, notification and alarm branches run the same way: with
                // write-settings permission the request goes to the storage-permission step,
                // without it the user is asked first and the request waits in pendingType and
                // pendingTrackIndex.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(CONTEXT_MENU_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, index);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, index);
                }
                break;
            }
            case CONTEXT_MENU_ALARM:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(CONTEXT_MENU_ALARM, index);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM, index);
                }
                break;
            }

            // Both play entries start the chosen row through playTrack and log a play event.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_CACHED:
            {
                playTrack(index);
                getAnalyticsEvent();
                getString(R.string.Audio603978_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603978");
                break;
            }
            case CONTEXT_MENU_SHARE:
            {
                // The share text comes from describeTrack; when no item is found or there is no
                // playlist a toast explains why and nothing is sent.
                if (contextShareEnabled)
                {
                    String text = "";
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null)
                        {
                            text = describeTrack(track);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            case CONTEXT_MENU_CACHE:
            {
                // Only cacheable items that are not live streams are downloaded. A bound cache
                // service starts the download at once; otherwise a DOWNLOAD intent with AUTOPLAY
                // false goes out after the switch.
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.startDownload(ai.uri);
                        else
                        {
                            serviceIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", ai.uri);
                            serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_REMOVE_CACHE:
            {
                // Removing a cache entry needs a bound cache service; no intent is sent when it is
                // not bound.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null)
                        audioCacheService.deleteCacheEntry(ai.uri);
                }
                break;
            }
            // Downloads the item and plays it once the download ends: the play intent is wrapped
            // in a PendingIntent that the cache service fires, carrying the track index, the
            // playlist id, the manager prefix, the title and a second PendingIntent that reloads
            // the saved playlist.
            case CONTEXT_MENU_PLAY_NOW:
            {
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator.next, so
                        // getService with flags 0 does not hand back an earlier PendingIntent with
                        // older extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = ai.title;
                        Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603978_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                        Intent loadIntent = Audio603978_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playNow = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent nothing is downloaded and a toast reports that
                        // the audio service could not be started.
                        if (playNow != null)
                        {
                            // Bound cache service: the download call gets the PendingIntent
                            // directly. Unbound: a DOWNLOAD intent with AUTOPLAY true and the
                            // PendingIntent starts the cache service.
                            if (audioCacheService != null)
                                audioCacheService.download(ai.uri, false, true, playNow);
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", playNow);
                                startService(downloadIntent);
                            }

                            getAnalyticsEvent();
                            getString(R.string.Audio603978_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603978");
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Deletes the item's cache entry through the bound service, or sends a DELETE intent
            // when the cache service is not bound.
            case CONTEXT_MENU_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCacheEntry(ai.uri);
                        else
                        {
                            serviceIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", ai.uri);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_PAUSE:
            {
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; other rows are ignored. Retries and auto-resume are reset
                // before the intent goes out.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;
            }
            case CONTEXT_MENU_STOP:
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;
            }
            // On the service's current track of this playlist the rewind seeks to 0 and resets the
            // cached position; on any other row only the cached position is reset, which needs a
            // bound cache service. The list is redrawn when either happened.
            case CONTEXT_MENU_REWIND:
            {
                boolean notify = false;

                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                        notify = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(playlist.getUri(index), 0);
                        notify = true;
                    }

                    if (notify)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Groups not listed here go to the base class, and its answer is returned.
            default:
                return super.onContextItemSelected(item);
        }

        if (serviceIntent != null)
            startService(serviceIntent);

        // Every handled group reports the item as consumed, even when its conditions let nothing
        // happen.
        return true;
    }

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the views and the control listeners, restores dialog and title state after
		// recreation, and then builds, loads or waits for the playlist.
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603978_activity_title);

        // The controls are inflated from a stub; if inflation yields no view the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, so the inflated root keeps the id from its own layout. applyColors
            // looks the controls up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null)
            {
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The rows do not change the list's own size, so the RecyclerView is told its size is
        // fixed.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // True when the activity is recreated while the info dialog was showing or a lookup was
        // running; a load then uses a max age of 0.
        boolean stateLoaded = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            stateLoaded = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);

            if (pendingTrackItem != null)
                stateLoaded = true;

            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            // The restored title is put back on screen at once, before any service state arrives.
            if (statusText != null)
                setTrackTitle(statusText);

            progressActive = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not queue the auto-play
        // track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePlayback = false;

        // When the manager is not loading or expanding, the playlist is obtained now; otherwise a
        // broadcast from the running job delivers it to PlaylistManagerReceiver.
        if (!Audio603978_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603978_track_types, R.array.Audio603978_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Max age in milliseconds: 0 when a dialog state was restored, else 86400000 (24
                // hours). Example: a fresh start gets 86400000.
                long maxAge = showingTrackInfo || stateLoaded ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else
            {
                // A list that is not expandable is built straight from the four track arrays, with
                // the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio603978/playlist_73";
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio603978_track_files,
                        R.array.Audio603978_track_titles, R.array.Audio603978_track_descriptions,
                        R.array.Audio603978_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Flags are computed only on a fresh start; after recreation they came from the
            // bundle. A running expansion restarts the refresh spinner.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio603978_track_types, R.array.Audio603978_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio603978_PlaylistManager.isExpanding(this))
                startProgressAnimation();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The display rotation at creation is stored in lastRotation.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 means no colour was given, so the icon colour comes from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
	protected final void applyColors(int priColor, int secColor)
	{
		// A priColor of -1 leaves the controls' background unchanged; secColor is passed on either
		// way.
		if (priColor != -1)
		{
			controlsColor = priColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(controlsColor);
			}
		}

		applyThemeColors(secColor);
	}

    private void applyThemeColors(int color)
	{
		// With -1 the icon colour is the toolbar theme's text colour; if the theme attribute does
		// not resolve, the previous iconColor is kept.
		if (color == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		}
		else
		{
			iconColor = color;
		}

		accentColor = iconColor;

		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			// The accent defaults to iconColor and becomes the theme's secondary text colour when
			// the toolbar theme resolves.
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), iconColor);
		}

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(iconColor);

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(iconColor);

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat are first tinted with the accent; updateShuffleIndicator and
        // updateRepeatIndicator switch an active one to iconColor.
        if (shuffleView != null)
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView lastTimeView = (TextView)findViewById(R.id.time_total);
        if (lastTimeView != null)
            lastTimeView.setTextColor(iconColor);
	}

    /**
     * Creates the managed dialogs. The track-info layout is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Both OK and cancel clear showingTrackInfo, so a recreated
								// activity does not reopen the dialog.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog builds a fresh one. Nothing happens when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share action stays on the action bar with its icon; otherwise
        // the item is removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when needRefreshAction is set. A spinner requested before
        // the menu existed (progressActive) starts now that the item is there.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressActive)
                startProgressAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Menu creation finishes in the base class's createOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
	}

    @Override
    public void onDestroy()
    {
        // The running lookup is cancelled and the blinker stopped before the service reference is
        // dropped.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (blinker != null)
        {
            blinker.stop();
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;

		switch (item.getItemId())
		{
            // This action shows a toast and never jumps in the list.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }

            case R.id.share:
			{
                String title = "";
                // Share text is built from the service's now-playing text while it is prepared;
                // otherwise from the playlist's current item. Example: now-playing "X" on a remote
                // item with uri "u" gives the listening_to text for "X", then a space and "u".
                if (audioService != null && audioService.isPrepared())
                {
                    title = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string counts as empty.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, title);
                    else
                        title = "";

                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null)
                    {
                        if (ai.isRemote())
                        {
                            if (title.length() > 0)
                                title += " ";
                            title += ai.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    title = describeTrack(playlist.getCurrentItem());
                }
                // With no text at all the share falls back to the listening_to text for the track
                // label.
                if (title.length() == 0)
                    title = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                consumed = true;
                break;
			}

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            }

            // The shuffle entries leave consumed false, so the item is also passed to the base
            // class.
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                playlistSetup(mode, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                playlistSetup(mode, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // The repeat entries change the mode only when a playlist exists; with none the
                // item falls through to the base class.
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.refresh:
			{
                // The list position is saved before expanding, so restoreListPosition can return
                // to it once the new list is shown.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio603978_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603978");
                consumed = true;
                break;
			}
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

        // The scroll position, player state and current track are stored whenever the activity
        // leaves the foreground.
        saveListState();

        configRetained = false;
    }


    /**
	 * Prepare the dialogs to be displayed.
	 *
	 * Fills in the track info dialog, or starts loading the track info
	 * for the progress dialog.
	 */

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
	{
        // The base class prepares the dialog first; then the switch fills or starts the chosen
        // dialog.
        super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Every section after the title runs the same way: a non-empty value shows its
				// heading, divider and text, and an empty or null one hides all three.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// A missing or empty title shows the track_has_no_title string.
						String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(text);
					}

                    View heading = null;
                    View line = null;
                    TextView information = null;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					information = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (information != null)
						{
							information.setText(trackInfoArtist);
							information.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (information != null) information.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					information = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (information != null)
						{
							information.setText(trackInfoAlbum);
							information.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (information != null) information.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					information = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (information != null)
						{
							information.setText(trackInfoYear);
							information.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (information != null) information.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					information = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (information != null)
						{
							information.setText(trackInfoShoutcast);
							information.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (information != null) information.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					information = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (information != null)
						{
							information.setText(trackInfoDescription);
							information.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog is laid out;
								// scrolling earlier would have no content height to scroll in.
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
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (information != null) information.setVisibility(View.GONE);
					}
				}
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
			{
                // Picks the lookup by source. Live streams use StreamInfoTask unless the uri
                // equals lastBadHtml, which shows the dialog at once with empty info. Assets are
                // opened through the AssetManager and other tracks go to FileInfoTask.
                if (pendingTrackItem != null)
                {
                    if (pendingTrackItem.type.isLiveStream())
                    {
                        if (isNewBadHtml(pendingTrackItem.uri))
                        {
                            final AudioItem trackItem = pendingTrackItem;
                            pendingTrackItem = trackItem;
                            StreamInfoTask.ResultListener listener = new Audio603978TrackResultListener(this, trackItem);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                        }
                        else
                            onTrackInfoLoaded(pendingTrackItem, TrackInfo2.empty());
                    }
                    else
                    {
                        final AudioItem trackItem = pendingTrackItem;
                        pendingTrackItem = trackItem;
                        TrackInfoListener listener = new Audio603978TrackInfoLoadedListener(this, trackItem);
                        if (trackItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String assetName = trackItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;

                                // The playlist's folder is prefixed to asset names. Example:
                                // folder "f" and uri "a.mp3" open "f/a.mp3"; a null or empty
                                // folder opens "a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder))
                                    assetName = assetFolder + "/" + assetName;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened the lookup is abandoned and a
                                // runnable is posted to show the track info for the item instead.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio603978ShowTrackInfoRunnable(this, trackItem));
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{trackItem.uri});
                        }
                    }
                }
                else
                {
                    // With no item pending, a toast reporting the error is posted instead of
                    // starting a lookup.
                    if (handler != null)
                    {
                        handler.post(new TrackInfoErrorToast(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the submenu entries so the menu matches the current shuffle and repeat modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF has no case of its own; it keeps this default id.
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
	}

    private void savePlaylist()
    {
        // The playlist is handed over through the manager's static setter before startService, and
        // the intent carries only the file name.
        Intent playlistIntent = new Intent("com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.action.SAVE", null, this, Audio603978_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio603978_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();

        // Only expandable playlists are refreshed here. EXPANDED starts a new expansion, SAVED
        // reloads the file with a 24-hour (86400000 ms) max age, and any other status does
        // nothing.
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio603978_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
        // Saves the lookup item, the last skipped stream uri, the dialog contents and the menu
        // flags, so onCreate can restore them.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingTrackItem);

        savedInstanceState.putString(BUNDLE_KEY_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows; otherwise no
        // key is written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, progressActive);
        savedInstanceState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

	@Override
	public void onStart()
	{
		super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent creates the service if needed; bindRequested stops a second bind while
        // the first connection is pending.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so the pair stays balanced across start and stop.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // The playback UI is refreshed at once; if the service is not connected yet it shows the
        // stopped state until onServiceConnected refreshes it.
        updatePlaybackUi();
    }

    @Override
	public void onStop()
	{
		super.onStop();

        // An expandable playlist is saved unless the manager is still saving or expanding it.
        if (playlistExpandable)
        {
            if (!Audio603978_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // After unbinding, bindRequested is reset so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        // Cached views are dropped so the next lookups find the current views.
        trackTitleView = null;
        seekBar = null;

        stopProgressAnimation();
    }

    private void startProgressAnimation()
	{
		// If the menu has no refresh item yet, progressActive stays true and onCreateOptionsMenu
		// starts the spinner once the item exists.
		boolean queued = true;

		if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
		else
			queued = false;

		progressActive = !queued;
	}

	private void stopProgressAnimation()
	{
		// Collapsing the action view stops the spinner; the pending flag is cleared in every case.
		if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

		progressActive = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

    private void updatePlaybackUi()
    {
        // Refreshes seek bar, times, title and buttons from the service. The seek bar is looked up
        // again each time, and nothing is updated when the layout has none.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // true only when the service holds this playlist; that says nothing yet on whether
            // audio is playing.
            boolean playing = audioService != null && isPlayingThisPlaylist();

            if (playing)
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text becomes the title only when no title view is cached, no
                    // title is set, or the title shows no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    String time = null;
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 shows progress 0 and "0:00"; the total time falls back to
                    // "0:00" the same way.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        time = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int totalTime = audioService.getDuration();
                    time = null;
                    if (totalTime != -1)
                    {
                        time = TimeFormatter.format(totalTime);
                    }
                    else
                    {
                        time = "0:00";
                    }
                    setTotalTime(time);

                    // Position updates run once a second through progressRunnable, and only while
                    // the service reports it is playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                 {
                     seekBar.setProgress(0);
                 }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. They seek the service only when it holds this
                        // playlist, but the time label follows the drag in any case.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);

                                setCurrentTime(TimeFormatter.format(progress));
                            }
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

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Outside this playlist the controls go back to their idle state, blinking stops
                // and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(playing);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Created with the activity, so posted runnables run on the thread that constructed it.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and the current time, then posts itself again after 1000 ms while the
     * service reports it is playing. Once playback pauses or stops the chain ends until
     * updatePlaybackUi posts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    String time = "0:00";
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        time = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                    }
                    setCurrentTime(time);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /** Brings the cached items' states in line with the playlist and the player. */

    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Activity whose playlist and services are read in doInBackground.
		 */
		Audio603978 activity;

        @Override
		protected final Object doInBackground(Object... params)
		{
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

			// Nothing is reconciled unless both a playlist and a bound cache service exist.
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean queuedDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With the player connected, each tracked item's cache entry is reconciled with
                // the files on disk and with what the service is playing. Example: an entry in
                // PLAYING state whose track is not the service's current one becomes STOPPED.
                if (activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands for nothing playing, so isSameAs is false for every
                    // row when the service holds another playlist.
                    AudioItem playingTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null)
                        {
                            String sourceUri = ai.uri;
                            boolean isPlayingThisTrack = ai.isSameAs(playingTrack);

                            if (activity.audioCacheService.isTracked(sourceUri))
                            {
                                CacheItem ci = activity.audioCacheService.getCacheItem(sourceUri);
                                // A downloaded flag is kept only while caching is enabled and the
                                // file exists; otherwise it is cleared.
                                if (ci.downloaded)
                                {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(ci.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(sourceUri, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled && activity.isCachedFileAvailable(ci.fileName))
                                        activity.audioCacheService.setDownloaded(sourceUri, true);
                                    else
                                        activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // A queued entry restarts its download only while auto-download is
                                // on and the item is cacheable and not a live stream.
                                if (queuedDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (ai.isCacheable() && !ai.type.isLiveStream())
                                        activity.audioCacheService.startDownload(ai.uri);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    boolean cancelled = !isPlayingThisPlaylist || !isPlayingThisTrack;
                                    if (cancelled)
                                    {
                                        activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (isPlayingThisPlaylist)
                            {
                                if (isPlayingThisTrack)
                                {
                                    // The current track's entry follows the service: STREAMING or
                                    // PLAYING while playing, PAUSED while paused. In any other
                                    // state continue skips the changed flag.
                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming())
                                            activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                        else
                                            activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                    }
                                    else if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                    }
                                    else
                                        continue;

                                    changed = true;
                                }
                            }
                        }
                    }
                }
				else
				{
                    // Without a player only the downloaded flags and the DOWNLOADED state are
                    // checked against the files on disk.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null)
                        {
                            String sourceUri = ai.uri;
                            if (activity.audioCacheService.isTracked(sourceUri))
                            {
                                CacheItem ci = activity.audioCacheService.getCacheItem(sourceUri);
                                if (ci.downloaded)
                                {
                                    if (cachingEnabled && activity.isCachedFileAvailable(ci.fileName))
                                        continue;

                                    activity.audioCacheService.setDownloaded(sourceUri, false);
                                }
                                else
                                {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (cachingEnabled && activity.isCachedFileAvailable(ci.fileName))
                                        activity.audioCacheService.setDownloaded(sourceUri, true);
                                    else
                                        activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
			else if (activity.playlist != null)
			{
                AudioCacheService service = activity.audioCacheService;
			}
			// The boolean is boxed as the task result and unboxed in onPostExecute.
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.playlistView != null)
			{
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

    private boolean isCachedFileAvailable(String fileName)
    {
        // A cached file counts as available only with a bound cache service, a non-empty name, and
        // a file at the path the service builds from it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isPlayingThisPlaylist()
    {
        // True when the service holds the same playlist as this activity, whether or not it is
        // playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String broadcast = intent.getAction();
            if (!"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(broadcast))
			{
				"com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(broadcast);
			}
		}
	}

    /**
     * Applies the player's broadcasts to the controls. Every broadcast is ignored while the
     * service holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // While preparing, the pause button shows at once and the seek bar and time go
                    // back to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A pause makes the current time blink until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();
                        break;

                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                // Each state change redraws the list, so rows can show the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
			else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while the service is stopped any other text blanks
				// the title, unless the title already shows no_track.
				if (text == null || text.length() == 0)
				    text = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
            else if (!"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action))
			{
				String info = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
				if (info != null)
					setTrackTitle(info);
            }
		}
    }

    /**
     * Takes the playlist manager's results; the manager hands the playlist over through its static
     * getCurrentPlaylist rather than in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: the service is synced when it has no
                // playlist or holds the same one as the old list.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The current modes are read before the swap, so the loaded list takes the user's
                // modes, not the ones stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist extractedPlaylist = Audio603978_PlaylistManager.getCurrentPlaylist();
                if (extractedPlaylist != null)
                {
                    playlist = extractedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist();

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved again right away, with the current modes.
                    savePlaylist();

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed or too-old load falls back to expanding the list from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, but without saving, since expandPlaylist already asks the
                // manager to save afterwards; the spinner stops even when no playlist came back.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist extractedPlaylist = Audio603978_PlaylistManager.getCurrentPlaylist();
                if (extractedPlaylist != null)
                {
                    playlist = extractedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist();

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopProgressAnimation();
            }
            else if ("com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING stops the spinner; other statuses change nothing, and
                // valueOf throws for an unknown name.
                String statusName = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopProgressAnimation();
                            break;
                    }
                }
            }
        }

        /**
         * Hands the new list to the service while keeping its current track. Example: the service
         * is at index 3 playing X, the new list holds Y at 3 and X at 5, so the new list's current
         * index becomes 5.
         */
        private void attachPlaylist()
        {
            if (audioService != null && playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null)
                {
                    Playlist.sync();
                    if (!servicePlaylist.matches(playlist))
                    {
                        // A different playlist is left alone: the method returns before calling
                        // setPlaylist.
                        if (!servicePlaylist.isSamePlaylist(playlist))
                            return;

                        // Carry the current track over to the new playlist

                        int currentIndex = servicePlaylist.getCurrentIndex();
                        // The service list's own current index is trusted only while the new list's item
                        // there matches what the service is playing. Otherwise the now-playing item is
                        // looked up in the new list, first as an item and then by its uri.
                        if (currentIndex == -1 || !AudioItem.areSame(playlist.getItem(currentIndex), audioService.getCurrentItem()))
                        {
                            // The service's index is used only while the new list holds the
                            // now-playing item at that index. Otherwise the item is searched by
                            // identity, then by uri.
                            currentIndex = -1;

                            AudioItem nowPlayingTrack = audioService.getCurrentItem();
                            if (nowPlayingTrack != null)
                            {
                                currentIndex = playlist.indexOf(nowPlayingTrack);
                                if (currentIndex == -1)
                                    currentIndex = playlist.indexOfUri(nowPlayingTrack.uri);
                            }
                        }

                        // If neither search finds the item, the new list keeps its own current
                        // index.
                        if (playlist.isValidIndex(currentIndex))
                            playlist.setCurrentIndex(currentIndex);
                    }
                    // The service's player state is copied so saveListState and the rows can read
                    // it from the playlist.
                    playlist.playerState = audioService.getState();
                }

                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

    private void setCurrentTime(String text)
    {
        // The time label is looked up once and reused; a missing label is skipped.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when no title view exists, so the text is still saved and
        // restored.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Only the three RingtoneManager types have names; setMediaAs passes nothing else, and any
        // other value throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Moves the playlist to the row and asks the service to play it. Nothing is sent when the
     * adapter yields no item or the service is not connected, though the playlist's index has
     * still moved.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem track = null;

        if (adapter != null)
            track = adapter.getItem(index);

        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);

            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the cached title view makes the next update look it up again.
            trackTitleView = null;

            // If the service is not bound yet, the play intent also binds it, and
            // onServiceConnected refreshes the UI.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of play and pause is visible: pause only when playing is true and the
        // service holds this playlist.
        boolean nowPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (nowPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (nowPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved; -1, when no row is fully visible, is stored as
            // 0.
            int listState = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listState == -1)
                listState = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(BUNDLE_KEY_LIST_INDEX, listState);
                    if (playlist != null)
                    {
                        editor.putString(BUNDLE_KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(BUNDLE_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // can stop.
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The saved row, or 0 when none is stored, is scrolled into view.
            int listState = prefs.getInt(BUNDLE_KEY_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listState);
        }
    }

    private void refreshPlaylistView()
    {
        if (playlistView == null)
            return;

        // The adapter is created once and later only given the new playlist, so the list keeps its
        // view holders.
        if (playlistView.getAdapter() == null)
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603978));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Auto-play starts only when the service is stopped, or is paused on another playlist, so
        // a track playing or paused on this list is not interrupted.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
                    playTrack(autoPlayTrack);
                // The auto-play index is used up even when nothing started, so it never fires
                // twice.
                autoPlayTrack = -1;
            }
            else if (!resumePlayback)
                return;
            else
            {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
                    playTrack(0);
            }
            resumePlayback = false;
        }
    }

    private boolean canWriteSettings()
    {
        // From API 23 on, writing system settings needs a separate grant that
        // Settings.System.canWrite reports; earlier versions are treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * app's package. The screen reports back to onActivityResult under REQUEST_CHANGE_SETTINGS,
     * and declining or cancelling clears the request.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingType = type;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                        startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of a ringtone request: the external storage permission. Without it the request
     * stays pending and the context-menu constant is the permission request code; with it the
     * media is set at once and the request cleared.
     */
    private void setRingtoneWithPermission(int type, int trackIndex)
    {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio603978.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });

                return;
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // The pending values stay set so onRequestPermissionsResult can finish the request.
            return;
        }

        switch (type)
        {
            case CONTEXT_MENU_RINGTONE:
                setMediaAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_NOTIFICATION:
                setMediaAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_ALARM:
                setMediaAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the context-menu constant used in requestPermissions; only the first
        // grant result is checked. Example: code 2 (CONTEXT_MENU_NOTIFICATION) with a grant sets
        // the track as notification sound.
        switch (requestCode)
        {
            case CONTEXT_MENU_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                // Let superclass handle it.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after any result, granted or not, including codes passed
        // to the base class.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports that
        // there is none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for ringtones. Each failure shows its own toast; otherwise SetRingtoneService gets
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setMediaAs(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem track = null;
                if (playlist.isValidIndex(index))
                {
                    track = playlist.getItem(index);
                }

                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        String target = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, target), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            String target = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, target), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // Only the MEDIA_MOUNTED state counts as mounted; read-only or missing storage fails.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isNewBadHtml(final String htmlUri)
    {
        // True for any non-null uri other than lastBadHtml; a null uri is never new.
        return htmlUri != null && !htmlUri.equals(lastBadHtml);
    }

    /**
     * Asks the manager to rebuild the list from the four track arrays and to save it afterwards. A
     * builder with the name, source, modes and owner class is built and set as the manager's
     * current playlist before the service starts.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent("com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603978_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio603978/playlist_73";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio603978_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603978_track_files);
        playlistIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603978_track_titles);
        playlistIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603978_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603978_track_types);
        playlistIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startProgressAnimation();
    }

    private void loadPlaylist(long maxAge)
    {
        // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge is in
        // milliseconds, and the load uses no saved file older than that.
        Intent playlistIntent = new Intent("com.mivorio.dev528355.app507036.Audio603978.PlaylistManager.action.LOAD", null, this, Audio603978_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(playlistIntent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument; back or
        // outside touches go to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds the share text. Example: title "A", artist "B", year "C" and no album gives "A (B,
     * C)"; a remote item adds a space and its uri. With no title the uri alone is used, and the
     * result is always wrapped in the listening_to string.
     */
    private String describeTrack(final AudioItem track)
    {
        String trackInfoText = "";

        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                trackInfoText = title;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackInfoText = title + " (";
                    if (hasArtist)
                    {
                        trackInfoText += artist;
                        if (hasAlbum)
                        {
                            trackInfoText += ", " + album;
                        }
                        if (hasYear)
                        {
                            trackInfoText += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            trackInfoText += album;
                            if (hasYear)
                            {
                                trackInfoText += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                trackInfoText += year;
                            }
                        }
                    }
                    trackInfoText += ")";
                }
                if (track.isRemote())
                {
                    if (trackInfoText.length() > 0)
                        trackInfoText += " ";
                    trackInfoText += track.uri;
                }
            }
            else
            {
                String url = track.uri;
                if (url != null && url.length() > 0)
                {
                    trackInfoText = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackInfoText);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The stored mode comes first. loadShuffleMode returns null only when no preferences
        // exist, and then the playlist's mode, the service's mode or SEQUENTIAL is used, in that
        // order.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Sets the mode on both playlists and stores it. The local list is shuffled on SHUFFLE; the
     * service's list is shuffled only when hasSameOrder says its order differs from the local one,
     * or when there is no local list.
     */
    private void playlistSetup(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null)
            {
                prefs.putString(PLAYLIST_MODE, mode.name());
                prefs.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences settings = getPrefs();
        // Nothing stored reads as SEQUENTIAL; a stored name that is not a ShuffleMode constant
        // makes valueOf throw.
        return settings != null ? Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences settings = getPrefs();
        return settings != null ? Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            // SHUFFLE tints the icon with iconColor and keeps its drawable; SEQUENTIAL and any
            // other mode reset the drawable and use the accent.
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            // ONE_TRACK uses the repeat-one icon; ALL_TRACKS uses the plain repeat icon, and its
            // later setColorFilter call decides the tint, iconColor. OFF and any other mode show
            // the plain icon in the accent.
            switch (mode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The mode goes to the service, the playlist, the indicator and the preferences in that order;
     * a null or empty toastMessage shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null)
            {
                prefs.putString(REPEAT_MODE, mode.name());
                prefs.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // The toast is created once with empty text, and later calls only replace its text and
            // show it again.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file for the modes, separate from the activity's getPreferences used
        // by saveListState.
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Called by the lookup listeners when a lookup ends; the dialog work is posted to the handler.
     * Example: song title "S" makes the title the track title, two line separators and "S".
     */
    void onTrackInfoLoaded(final AudioItem trackItem, final TrackInfo2 info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    String line = System.getProperty("line.separator");

                    // The info is compared by reference with the value TrackInfo2.empty() returns;
                    // that value, or null, shows the track title alone with no status block.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        trackInfoTitle = info.getSongTitle().length() > 0 ? trackItem.title + line + line + info.getSongTitle() : trackItem.title;

                        // info.status 0 gives the offline line, any other value the online line,
                        // followed by listener counts and bitrate, one per line.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + line;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + line;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                        trackInfoTitle = trackItem.title;

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible; it does nothing while
     * that label has not been looked up yet.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    };

    private BlinkTimer blinker = new BlinkTimer(blinkRunnable);

    private boolean blinkVisible = false;

    /**
     * Blinking stops only once the time label has been looked up, and the label is left visible.
     */
    private void stopBlinking()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the action as group id and the row position as item id, which
        // onContextItemSelected reads back. Track info needs an item, and ringtone also needs
        // telephony.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (contextShareEnabled)
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position is ignored; any other row is played and logged.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getString(R.string.Audio603978_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603978");
    }

    private static String getAnalyticsEvent()
    {
        // Example: "Audio" in lower case plus "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Context-menu group ids. The first three also serve as permission request codes and as
     * pendingType, so they must stay distinct from each other.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_PLAY_NOW = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_REMOVE_CACHE = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_CACHED = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Switches for the optional context and menu actions; each is checked both when the menu is
     * built and when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Keys in the named preferences file from getPrefs.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys in the activity's own preferences, written by saveListState.
     */
    private static final String BUNDLE_KEY_LIST_INDEX = "listIndex";
    private static final String BUNDLE_KEY_PLAYER_STATE = "playerState";
    private static final String BUNDLE_KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Keys in the saved instance state bundle.
     */
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;
    /**
     * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Called by the track-info callbacks once the lookup has ended: the finished task is dropped
     * so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(DIALOG_TRACK_INFO);
    }
}
