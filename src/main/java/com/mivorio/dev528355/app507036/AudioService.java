/*
 * Owns at most one MediaPlayer and walks a Playlist through it, tracking PlaybackState and audio
 * focus. onStartCommand dispatches by action string. prepareCurrent builds a fresh player for the
 * current item, onPrepared starts it through startPlayer, onCompletion advances, and onError
 * retries once before stopping. Playlist loads asked for elsewhere come back through the static
 * hooks, which reach the single running instance and post onto its handler. Every state change is
 * mirrored into the playlist and announced through the protected hooks.
 */
package com.mivorio.dev528355.app507036;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Plays a Playlist with a MediaPlayer in the background, with a notification while it plays and
 * with audio focus. The screens bind to it, hand it their playlist and drive it with the intents of
 * getPlayAction() and the other actions; it tells them what it does through local broadcasts. A
 * subclass (SoundboardService) answers its own actions and replaces the broadcasting hooks.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	enum FocusState {
		NoFocus,
		Focused
	}

	/**
	 * Asks for and gives back audio focus, and pauses and resumes the service as focus comes and
	 * goes. Each method returns whether the audio manager granted the request.
	 */
	class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
		/**
		 * This is initialised when onCreate constructs the listener, once the service's context is
		 * attached.
		 */
		private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		boolean requestFocus(AudioFocusRequest request) {
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestStreamFocus(int streamType) {
			// On releases before O the listener itself is registered for a stream type rather than
			// through a request object.
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocusRequest(AudioFocusRequest request) {
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus() {
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		/**
		 * A short loss pauses and resumes when focus returns, unless the user paused or played in
		 * between. A lasting loss pauses for good.
		 */
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				focusState = FocusState.Focused;
				// Playback resumes only after a transient loss; autoResume is cleared first, so a
				// later gain does not resume a second time.
				if (autoResume && playbackState == PlaybackState.Paused) {
					autoResume = false;
					setPlaybackState(PlaybackState.Playing);
					startPlayer();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				focusState = FocusState.NoFocus;
				// pause(true) also clears autoResume, so a permanent loss never resumes on its
				// own.
				pause(true);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Ducking is treated like a transient loss, so playback pauses instead of lowering
				// its volume. Only a track that is playing is marked for resuming, so a user's
				// pause survives the focus return.
				if (playbackState == PlaybackState.Playing) {
					pause(false);
					autoResume = true;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The running service, for the playlist managers' static hooks.
	 */
	private static AudioService runningService;

	/**
	 * Change this only through setPlaybackState, which keeps playlist.playerState in step with it.
	 */
	PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * Set only in startPlayer and cleared by releasePlayer, so seekTo does nothing without a
	 * started player.
	 */
	PlaybackControls playerControls;
	/**
	 * This lets requestAudioFocus and abandonAudioFocus call the audio manager only when focus
	 * actually changes.
	 */
	FocusState focusState = FocusState.NoFocus;
	AudioFocusListener focusListener;
	/**
	 * Times the current track was prepared again after a player error; a failed retry stops.
	 */
	public int retryCount;
	/**
	 * Set by a transient focus loss and cleared by a user pause, a play of the paused track, stop,
	 * or a consumed focus gain.
	 */
	private boolean autoResume;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private String notificationText = "";
	/**
	 * True from startPlayer until stop; setNotificationText reposts the notification only while it
	 * is set.
	 */
	private boolean foreground;
	/**
	 * Created in onCreate on the main thread, so posted hand-overs run there alongside the
	 * service's other callbacks.
	 */
	private Handler handler;
	/**
	 * Id of the playlist that play asked to load, or null when nothing waits. pendingTrackIndex is
	 * the track to pass to playTrack once the list arrives.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;

	/**
	 * A playlist manager loaded a playlist. If a play request is waiting for it, it is played.
	 * Called on the manager's worker thread.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * A playlist manager expanded a playlist; handled as a loaded one.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist playlist) {
		// Captured once, so the posted runnable keeps this instance even if runningService changes
		// in the meantime.
		final AudioService service = runningService;
		if (service == null || playlist == null) {
			return;
		}
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				// Only the list that play asked for is taken, and any other list is ignored.
				// Clearing the id stops a second hand-over, such as an expansion, from restarting
				// playback.
				if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(playlist);
					service.playTrack(service.pendingTrackIndex);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		focusListener = new AudioFocusListener();
		// The most recently created instance wins; onDestroy clears the field only if it still
		// points here.
		runningService = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		abandonAudioFocus();
		if (runningService == this) {
			runningService = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getNextAction().equals(action)) {
				skip();
			} else if (getPreviousAction().equals(action)) {
				rewind();
			}
		}
		// After killing the process the system does not recreate the service unless start intents
		// are pending.
		return START_NOT_STICKY;
	}

	/**
	 * Subclasses override these action getters, so the same dispatch in onStartCommand answers
	 * their own actions.
	 */
	public String getPlayAction() {
		return "com.mivorio.dev528355.app507036.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mivorio.dev528355.app507036.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mivorio.dev528355.app507036.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.mivorio.dev528355.app507036.audio.action.NEXT";
	}

	public String getPreviousAction() {
		return "com.mivorio.dev528355.app507036.audio.action.PREVIOUS";
	}

	/**
	 * Plays the TRACK_INDEX extra's track, or the current one. A request for the track already
	 * loaded resumes it when paused and leaves it playing otherwise. A PLAYLIST_ID naming another
	 * list sends the PLAYLIST_LOAD_INTENT and plays once the manager hands the list over.
	 */
	void play(Intent intent) {
		int index = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID");
		// A list other than the loaded one makes playback wait for the hand-over. Without a
		// PLAYLIST_LOAD_INTENT the request is dropped.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT");
			if (loadIntent != null) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent clears the wait, so no later hand-over can start
					// playback for it.
					pendingPlaylistId = null;
				}
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		// For example, TRACK_INDEX 3 on a five-track list targets 3, while a missing extra (-1) or
		// an out-of-range one falls back to the current index.
		int target = playlist.isValidIndex(index) ? index : playlist.getCurrentIndex();
		// Resuming or doing nothing applies only when that very item is still loaded; anything
		// else reloads through playTrack.
		if (playbackState != PlaybackState.Stopped && playlist.isCurrentIndex(target)
				&& AudioItem.areSame(playlist.getItem(target), currentItem)) {
			if (playbackState == PlaybackState.Paused) {
				autoResume = false;
				setPlaybackState(PlaybackState.Playing);
				startPlayer();
			}
			return;
		}
		playTrack(index);
	}

	private void playTrack(int index) {
		if (playlist.isValidIndex(index)) {
			// The index is made current before shuffle runs, so it refers to the list's order as
			// it was before shuffling.
			playlist.setCurrentIndex(index);
			if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		} else if (playlist.getCurrentIndex() == -1) {
			// With no valid index and no current track, next picks one as a manual skip.
			playlist.next(Playlist.AdvanceReason.MANUAL);
		}
		prepareCurrent();
	}

	/**
	 * Pauses a playing track. A pause by the user also cancels resuming when audio focus returns.
	 */
	void pause(boolean byUser) {
		if (byUser) {
			autoResume = false;
		}
		// Only a playing track pauses. While Preparing or Stopped nothing happens, though a user
		// call still cancels autoResume.
		if (playbackState == PlaybackState.Playing) {
			player.pause();
			setPlaybackState(PlaybackState.Paused);
			onPlaybackPaused();
		}
	}

	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		// This resumes through play, so the intent's TRACK_INDEX and PLAYLIST_ID still decide what
		// plays.
		if (playbackState == PlaybackState.Paused) {
			play(intent);
		}
	}

	/**
	 * Moves to the next track; it plays unless the service is stopped.
	 */
	void skip() {
		// next runs even when stopped, so the position moves without anything starting.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) && playbackState != PlaybackState.Stopped) {
			prepareCurrent();
		}
	}

	/**
	 * Moves to the previous track; it plays unless the service is stopped.
	 */
	void rewind() {
		if (playlist != null && playlist.previous() && playbackState != PlaybackState.Stopped) {
			prepareCurrent();
		}
	}

	void stop() {
		autoResume = false;
		// A repeated stop only clears autoResume, so the error and completion paths can call it
		// freely.
		if (playbackState != PlaybackState.Stopped) {
			releasePlayer();
			setPlaybackState(PlaybackState.Stopped);
			abandonAudioFocus();
			stopForeground(true);
			foreground = false;
			onPlaybackStopped();
		}
	}

	/**
	 * Plays the intent's data URL as a playlist of its own, titled by the TITLE extra.
	 */
	void openUrl(Intent intent) {
		Uri data = intent.getData();
		if (data == null) {
			return;
		}
		String url = data.toString();
		String title = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.TITLE");
		// Being a new object, the one-item playlist is always announced by setPlaylist as a new
		// source.
		setPlaylist(new Playlist(url, title, Collections.singletonList(new AudioItem(url, title, "", PlayerType.FILE))));
		playTrack(0);
	}

	private void prepareCurrent() {
		// The old player is released first, so at most one MediaPlayer exists at any time.
		releasePlayer();
		currentItem = playlist != null ? playlist.getCurrentItem() : null;
		// No playlist, or no current item in it, stops playback.
		if (currentItem == null) {
			stop();
			return;
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// setAudioAttributes exists from API 21; older devices get the music stream instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			player.setAudioAttributes(getAudioAttributes());
		} else {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		try {
			if (currentItem.isAsset()) {
				String path = currentItem.uri;
				if (playlist.folder != null && playlist.folder.length() > 0) {
					// For example, folder "songs" and uri "a.mp3" open the asset "songs/a.mp3".
					path = playlist.folder + "/" + path;
				}
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor is closed once the player has taken its data source.
				fd.close();
			} else {
				// A track the screens' shared cache holds downloaded plays from its file.
				AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
				String cached = (cache != null && cache.isReady(currentItem.uri)) ? cache.getFilePath(currentItem.uri) : "";
				// An entry that is not ready, or whose file has gone, falls back to playing the
				// uri directly.
				if (cached.length() > 0 && new File(cached).exists()) {
					player.setDataSource(cached);
				} else {
					player.setDataSource(this, Uri.parse(currentItem.uri));
				}
			}
			// State and hooks fire before prepareAsync, so the screens show Preparing before
			// onPrepared can arrive.
			setPlaybackState(PlaybackState.Preparing);
			onTrackLoaded(currentItem.uri, playlist.size());
			player.prepareAsync();
		} catch (IOException e) {
			// Routed through onError, so a failed open gets the same single retry as a playback
			// error.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// The controls wrap the released player, so they are dropped together with it.
		playerControls = null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getNowPlayingText());
		startPlayer();
	}

	/**
	 * Starts the prepared or paused player with audio focus, in the foreground with the
	 * notification.
	 */
	void startPlayer() {
		requestAudioFocus();
		// Seeking is offered only for items whose type is not a live stream.
		playerControls = new PlaybackControls(player, !currentItem.type.isLiveStream());
		player.start();
		// A successful start restores the retry budget for the next error.
		retryCount = 0;
		// The notification is rebuilt on every start and resume, so it shows the current text.
		startForeground(getSessionType(), buildNotification());
		foreground = true;
		onPlaybackStarted();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The hook fires before advancing, so the screens hear of the change even when playback
		// then stops.
		onPlaybackCompleted();
		// When next reports no further track, playback stops.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			prepareCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// For example, a first error sets retryCount to 1 and prepares the same track again. A
		// second error before any successful start, including an IOException from that retry,
		// falls through and stops.
		if (retryCount < 1) {
			retryCount++;
			prepareCurrent();
			return true;
		}
		// Stopped first: the screens blank the title on it, and the error then names the failed track.
		releasePlayer();
		stop();
		Intent intent = new Intent("com.mivorio.dev528355.app507036.broadcast.ERROR");
		intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", getPlaybackSource());
		intent.putExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE",
				getString(R.string.audio_error_playing, getNowPlayingText()));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		return true;
	}

	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	/**
	 * The text of the notification; shown at once while in the foreground.
	 */
	void setNotificationText(String text) {
		notificationText = text;
		if (foreground) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(getSessionType(), buildNotification());
		}
	}

	private Notification buildNotification() {
		// From API 26 the channel is created on every build, because creating an existing channel
		// again does not duplicate it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("playback",
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "playback")
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setOngoing(true);
		// A screen names its playlist after itself, "AudioX/playlist_N"; a tap opens that screen.
		if (playlist != null && playlist.name != null && playlist.name.matches("Audio\\d+/.*")) {
			// For example, the name "Audio3/playlist_2" opens the activity named by the package
			// plus ".Audio3", with fromNotification set.
			Intent screen = new Intent().setClassName(this, getPackageName() + "." + playlist.name.substring(0, playlist.name.indexOf('/')))
					.putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
		}
		return builder.build();
	}

	/**
	 * Hooks on the way of playback; here they tell the screens through local broadcasts.
	 */
	protected void onTrackLoaded(String url, long tracks) {
		// The order is state first, then the track change, then the new now-playing text.
		broadcastState();
		broadcast("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED", null, null);
		broadcast("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED",
				"com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT", getNowPlayingText());
	}

	protected void onPlaybackStarted() {
		broadcastState();
	}

	protected void onPlaybackPaused() {
		broadcastState();
	}

	protected void onPlaybackStopped() {
		broadcastState();
	}

	protected void onPlaybackCompleted() {
		broadcast("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED", null, null);
	}

	protected void onSourceChanged(String source) {
		broadcast("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED",
				"com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", source);
	}

	private void broadcastState() {
		broadcast("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED",
				"com.mivorio.dev528355.app507036.extra.STATE", playbackState.name());
	}

	private void broadcast(String action, String extraName, String extraValue) {
		Intent intent = new Intent(action);
		// Every broadcast carries PLAYER_TYPE, so receivers can tell whether this service or a
		// subclass sent it.
		intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", getPlaybackSource());
		if (extraName != null) {
			intent.putExtra(extraName, extraValue);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Id of the service's notification.
	 */
	int getSessionType() {
		// The same id serves startForeground and notify, so updates replace the one notification.
		return 2;
	}

	/**
	 * The PLAYER_TYPE the service's broadcasts carry.
	 */
	int getPlaybackSource() {
		return 0;
	}

	void requestAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Focus is requested only when not already held. A denied request leaves NoFocus, and
			// startPlayer plays anyway.
			if (focusState != FocusState.Focused && focusListener != null
					&& focusListener.requestFocus(getAudioFocusRequest())) {
				focusState = FocusState.Focused;
			}
		} else {
			if (focusState != FocusState.Focused && focusListener != null
					&& focusListener.requestStreamFocus(AudioManager.STREAM_MUSIC)) {
				focusState = FocusState.Focused;
			}
		}
	}

	void abandonAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState == FocusState.Focused && focusListener != null
					&& focusListener.abandonFocusRequest(getAudioFocusRequest())) {
				// Focus is marked as given back only when the audio manager grants the release.
				focusState = FocusState.NoFocus;
			}
		} else {
			if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus()) {
				focusState = FocusState.NoFocus;
			}
		}
	}

	AudioFocusRequest getAudioFocusRequest() {
		return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(getAudioAttributes())
				.setOnAudioFocusChangeListener(focusListener).build();
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		if (playlist != this.playlist) {
			this.playlist = playlist;
			onSourceChanged(playlist != null ? playlist.id : null);
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/**
	 * A track is loaded in the player: playing or paused.
	 */
	public boolean isPrepared() {
		return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
	}

	public boolean isStreaming() {
		return playbackState != PlaybackState.Stopped && currentItem != null && currentItem.type.isLiveStream();
	}

	public int getDuration() {
		// This is guarded because outside Playing and Paused the player is missing or not yet
		// prepared.
		return isPrepared() ? player.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : 0;
	}

	public void seekTo(int milliseconds) {
		// A seek needs started controls on a non-live track. POSITION_CHANGED reports the
		// requested position, not one read back from the player.
		if (playerControls != null && playerControls.supports(PlaybackControls.Action.SEEK_TO)) {
			playerControls.seekTo(milliseconds);
			Intent intent = new Intent("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
			intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", getPlaybackSource());
			intent.putExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", milliseconds);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	/**
	 * The loaded track's title, or its uri when it has none; empty with no track.
	 */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL, and setRepeatMode
		// does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Whether a pause caused by a short loss of audio focus ends when focus returns.
	 */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}
}
