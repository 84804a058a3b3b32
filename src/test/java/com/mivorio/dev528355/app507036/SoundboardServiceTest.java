/*
 * Drives SoundboardService under Robolectric through start intents whose actions share the ACTION
 * prefix, then checks the playback state, foreground notification, audio focus and error
 * broadcasts that follow. setUp creates the service and binds it to reach the AudioService behind
 * the binder's serviceReference. It also loads a three-track playlist whose media the shadow
 * player reports as one second long. send hands each intent to onStartCommand and then drains the
 * main looper, so each assertion sees the work the command posted. Focus changes are injected by
 * calling the service's focusListener directly.
 */
package com.mivorio.dev528355.app507036;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	/**
	 * Each action name is appended to this prefix, and the last test resolves the same prefix
	 * against the manifest.
	 */
	private static final String ACTION = "com.mivorio.dev528355.app507036.soundboard.action.";

	private SoundboardService service;
	private AudioService bound;
	private ShadowAudioManager audio;

	@Before
	public void setUp() {
		// Every asset plays for one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		service = Robolectric.buildService(SoundboardService.class).create().get();
		IBinder binder = service.onBind(new Intent());
		// The first test's assertSame shows that the binder's reference is the service itself,
		// seen here as an AudioService.
		bound = (AudioService) ((ServiceBinder) binder).serviceReference.get();
		// All three entries share one file, so the tracks are told apart only by title, Sound 0 to
		// Sound 2.
		bound.setPlaylist(playlist("board", "tone_440.wav", "tone_440.wav", "tone_440.wav"));
		audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
	}

	private static Playlist playlist(String id, String... files) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < files.length; i++) {
			items.add(new AudioItem(files[i], "Sound " + i, "", PlayerType.FILE));
		}
		Playlist playlist = new Playlist(id, id, items);
		playlist.folder = "tracks";
		return playlist;
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(ACTION + action);
		// A negative trackIndex leaves the extra out; the tests use that for commands aimed at the
		// current track.
		if (trackIndex >= 0) {
			intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
		}
		service.onStartCommand(intent, 0, 1);
		// Idling the main looper runs the callbacks the command posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String playingTitle() {
		// Fails unless the player is playing, so a title is only ever read from a track in play.
		assertTrue(bound.isPlaying());
		return bound.getCurrentItem().title;
	}

	@Test
	public void intentsDrivePlaybackOfThePlaylist() {
		assertSame(service, bound);

		send("PLAY", 1);
		assertEquals("Sound 1", playingTitle());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Sound 1 (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Playing must have requested audio focus through an AudioFocusRequest, and STOP later
		// abandons that same request.
		assertNotNull(audio.getLastAudioFocusRequest().audioFocusRequest);

		send("PAUSE", -1);
		assertTrue(bound.isPaused());
		send("PLAY", -1);
		assertEquals("Sound 1", playingTitle());

		send("SKIP", -1);
		assertEquals("Sound 2", playingTitle());
		send("REWIND", -1);
		send("REWIND", -1);
		assertEquals("Sound 0", playingTitle());

		send("STOP", -1);
		assertTrue(bound.isStopped());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertSame(service.getAudioFocusRequest(), audio.getLastAbandonedAudioFocusRequest());
	}

	@Test
	public void ifPlayingIntentsActOnlyInTheirState() {
		// PLAY_IF_PAUSED does nothing while stopped. A second PAUSE_IF_PLAYING on a paused player
		// must not resume it, so the next PLAY_IF_PAUSED resumes Sound 0.
		send("PLAY_IF_PAUSED", 0);
		assertTrue(bound.isStopped());
		send("PLAY", 0);
		send("PAUSE_IF_PLAYING", -1);
		assertTrue(bound.isPaused());
		send("PAUSE_IF_PLAYING", -1);
		send("PLAY_IF_PAUSED", -1);
		assertEquals("Sound 0", playingTitle());
	}

	@Test
	public void pausesWhenAudioBecomesNoisy() {
		send("PLAY", 0);
		// The noisy broadcast is sent through the application context to the receiver the service
		// registered, and idling the looper delivers it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bound.isPaused());
	}

	@Test
	public void completedTracksMoveOnAndTheLastStops() {
		send("PLAY", 1);
		// 1100 ms is just past one track's 1000 ms, so track 1 completes and track 2 starts. After
		// the next 1100 ms the last track ends and playback stops instead of wrapping.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("Sound 2", playingTitle());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(bound.isStopped());
	}

	@Test
	public void shortFocusLossResumesUnlessTheUserPaused() {
		send("PLAY", 0);
		AudioManager.OnAudioFocusChangeListener focus = service.focusListener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(bound.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(bound.isPlaying());

		// A PAUSE sent during a transient loss marks the pause as the user's, so the later focus
		// gain must leave the player paused.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		send("PAUSE", -1);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(bound.isPaused());
	}

	@Test
	public void aTrackThatCannotOpenIsRetriedOnceThenReported() {
		final List<String> errors = new ArrayList<String>();
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE"));
			}
		}, new IntentFilter("com.mivorio.dev528355.app507036.broadcast.ERROR"));
		// Opening missing.wav fails, so the service retries once (retryCount 1), broadcasts one
		// ERROR naming the track's title and stays stopped.
		bound.setPlaylist(playlist("broken", "missing.wav"));
		send("PLAY", 0);
		assertTrue(bound.isStopped());
		assertEquals(Arrays.asList("Cannot play Sound 0"), errors);
		assertEquals(1, bound.retryCount);
	}

	@Test
	public void aPlayRequestForAnotherListWaitsForItsManager() {
		Intent load = new Intent("load", Uri.parse("test:load"));
		Intent play = new Intent(ACTION + "PLAY");
		play.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", 2);
		play.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", "saved");
		play.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getBroadcast(service, 0, load, PendingIntent.FLAG_IMMUTABLE));
		// PLAYLIST_ID names a list that is not loaded, so the service stays stopped until a list
		// with that id arrives.
		service.onStartCommand(play, 0, 1);
		assertTrue(bound.isStopped());

		// A loaded list with another id is ignored; only the "saved" list is taken, and the
		// pending index 2 is played from it.
		AudioService.onPlaylistLoaded(playlist("other", "tone_440.wav"));
		AudioService.onPlaylistLoaded(playlist("saved", "tone_440.wav", "tone_440.wav", "tone_440.wav"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("saved", bound.getPlaylist().id);
		assertEquals("Sound 2", playingTitle());
	}

	@Test
	public void anotherAppStartsItWithAnActionAndThisPackage() {
		Context app = RuntimeEnvironment.getApplication();
		Intent play = new Intent(ACTION + "PLAY").setPackage(app.getPackageName());
		// Resolving by action plus package, with no class name, shows that the manifest exports
		// the service with an intent filter for these actions, including URL intents that carry
		// data.
		ResolveInfo found = app.getPackageManager().resolveService(play, 0);
		assertEquals(SoundboardService.class.getName(), found.serviceInfo.name);
		assertTrue(found.serviceInfo.exported);
		Intent url = new Intent(ACTION + "URL", Uri.parse("http://127.0.0.1/song.mp3")).setPackage(app.getPackageName());
		assertEquals(SoundboardService.class.getName(), app.getPackageManager().resolveService(url, 0).serviceInfo.name);
	}
}
