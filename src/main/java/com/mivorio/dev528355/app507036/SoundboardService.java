/*
 * Specialises AudioService for the soundboard by turning action strings from onStartCommand into
 * calls to play, pause, skip, stop, rewind and related methods. The same strings are returned by
 * the get*Action methods. A receiver registered in onCreate and removed in onDestroy turns the
 * audio-becoming-noisy broadcast, such as headphones being unplugged, into a pause through the
 * same dispatch path. Audio focus is requested and abandoned through focusListener, with the
 * tracked focusState updated only when the call succeeds. From API 26 on, this uses a single
 * cached AudioFocusRequest.
 */
package com.mivorio.dev528355.app507036;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	protected AudioFocusRequest audioFocusRequest = null;

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
			{
				// The pause intent is handed straight to onStartCommand rather than sent to the
				// system. Its action matches the PAUSE branch there, which calls pause(true).
				Intent pauseIntent = new Intent(getPauseAction(), null, ctx, AudioService.class);
				pauseIntent.putExtra("com.mivorio.dev528355.app507036.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<SoundboardService>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			// Registering on the application context means onDestroy must unregister from that
			// same context. A failure here is swallowed, so the service still starts.
			getApplicationContext().registerReceiver(noisyReceiver, filter);
		} catch (Exception ex) {
		}
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering a receiver that was never registered, for example after a failed
			// registration in onCreate, throws; the catch absorbs that.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception ex) {
		}
	}
	
	@Override
	final void play(Intent intent) {
		// A play request that arrives while already playing first seeks to position 0 when the
		// controls support it. The track then restarts rather than carrying on from where it was.
		if (playbackState == PlaybackState.Playing && playerControls != null
				&& playerControls.supports(PlaybackControls.Action.SEEK_TO)) {
			playerControls.seekTo(0);
		}
		super.play(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent and any action not matched below are both ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev528355.app507036.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.mivorio.dev528355.app507036.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.mivorio.dev528355.app507036.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.mivorio.dev528355.app507036.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.mivorio.dev528355.app507036.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.mivorio.dev528355.app507036.soundboard.action.URL".equals(action)) {
				openUrl(intent);
			} else if ("com.mivorio.dev528355.app507036.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev528355.app507036.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// START_NOT_STICKY keeps the system from recreating the service after it is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		// The notification reads the now-playing text followed by the localized "playing" string
		// in parentheses.
		setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	@Override
	protected final void onTrackLoaded(String url, long tracks) {
	}

	@Override
	protected final void onPlaybackStarted() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	protected final void onPlaybackCompleted() {
	}

	@Override
	final int getSessionType() {
		return 1;
	}
	
	@Override
	final int getPlaybackSource() {
		return 2;
	}

	@Override
	protected final void onSourceChanged(String source) {
	}

	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev528355.app507036.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev528355.app507036.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction() {
		return "com.mivorio.dev528355.app507036.soundboard.action.STOP";
	}
	
	@Override
	public final String getNextAction() {
		return "com.mivorio.dev528355.app507036.soundboard.action.SKIP";
	}
	
	@Override
	public final String getPreviousAction() {
		return "com.mivorio.dev528355.app507036.soundboard.action.REWIND";
	}

	@Override
	final void requestAudioFocus() {
		// API 26 and later request focus with an AudioFocusRequest; older versions request it by
		// stream for STREAM_MUSIC. Nothing happens if focus is already held or focusListener is
		// null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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

	@Override
	final void abandonAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Abandoning uses the same cached request object that was used to gain focus.
			if (focusState == FocusState.Focused && focusListener != null
					&& focusListener.abandonFocusRequest(getAudioFocusRequest())) {
				focusState = FocusState.NoFocus;
			}
		} else {
			if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus()) {
				focusState = FocusState.NoFocus;
			}
		}
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		// The request is built once and reused so that request and abandon refer to the same
		// object. It accepts delayed gain and pauses rather than ducking. focusListener is
		// captured as it stands at build time.
		if (audioFocusRequest == null) {
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusListener).build();
		}
		return audioFocusRequest;
	}

}
