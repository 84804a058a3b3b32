/*
 * Runs a playlist screen for a bound audio player service. It builds or loads a playlist, shows it
 * in a RecyclerView, and drives playback, the seek bar, and the shuffle and repeat controls
 * through AudioService. The activity binds AudioService and AudioCacheService in onStart and
 * unbinds them in onStop. Local broadcasts from the player, the playlist manager service and the
 * ringtone service, together with the connection callbacks, funnel into updatePlayerUi,
 * refreshTrackList and updateModeIcons. Audio603898_PlaylistManager loads, expands and saves
 * playlists off the activity and hands results back through its static current playlist plus a
 * broadcast. Per-track menus set sounds after permission round trips, share text, or open a track
 * info dialog filled by background lookups.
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
import android.graphics.Color;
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
 * Acts as click listener for every control button and as both context-menu and item-click listener
 * for PlaylistAdapter, so all user input arrives through this one object.
 */
public class Audio603898 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean sActive = true;
	/**
	 * Static, so every instance shares it; checkAccess only asks it whether access is allowed with
	 * the argument "none".
	 */
	private static MivorioActivity.AccessPolicy adHelper = new MivorioActivity.AccessPolicy();

	/**
	 * Names the file holding the shuffle and repeat modes. List position lives separately in
	 * getPreferences, which is private to this activity.
	 */
	static final String SHARED_PREF_NAME = "com.mivorio.dev528355.app507036.AudioActivity";
	private static final String REPEAT_MODE_PREF_NAME = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_PREF_NAME = "PLAYLIST_MODE";

	/**
	 * Request codes 1 to 3 double as selectors. requestRingtonePermission passes the ringtone kind
	 * as the permission request code, and onRequestPermissionsResult maps it back to a
	 * RingtoneManager type. Code 50 identifies the write-settings screen result in
	 * onActivityResult.
	 */
	private static final int PERMISSION_REQUEST_ALARM = 3;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Every load, save and expand intent carries this same name, so all three operations work on
	 * one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio603898_playlist.json";
	private static final String PREF_LIST_POSITION = "listIndex";

	private int backgroundColor;
	private String statusText;
	/**
	 * Comes from the binder's serviceReference, may be null, and is cleared in onDestroy, so every
	 * caller checks it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects; cache actions fall back to starting AudioCacheService
	 * with an intent when it is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * The track info fields back dialog 2. onSaveInstanceState writes them and onCreate reads them
	 * back, so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so a value written on another thread is seen on the main thread. isNewBadHtml
	 * compares stream uris against it to skip a repeat lookup.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, the first track is started once both the playlist and the service are available.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when a configuration change retains state and cleared again in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * True means a spinner was requested before the refresh menu item existed. onCreateOptionsMenu
	 * retries it once the item is found.
	 */
	private boolean refreshSpinning;
	/**
	 * Keeps the refresh action in the options menu. It is set only when the playlist can be
	 * expanded.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader pendingTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Used only as the label index when a share has no better text. It stays -1 unless set
	 * elsewhere.
	 */
	int currentIndex = -1;
	/**
	 * pendingType and pendingIndex remember a set-as-sound request while permission dialogs are
	 * open. A value of -1 means nothing is pending, and every outcome resets both.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both control colours keep this starting value until applyToolbarColor, first called at the
	 * end of onCreate, replaces them.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * bindRequested stops onStart and playTrack from calling bindService again before the
	 * connection callback arrives. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate the context menu entries, their handlers and the share action. All of them
	 * start true.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. It is consumed (reset to -1)
	 * by whichever of onServiceConnected or refreshTrackList first has both a playlist and a
	 * service.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Reconciles the activity's playlist with the service's once binding completes, then performs
	 * any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through serviceReference; get() may yield null, so
			// the code below keeps checking audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If the service already holds a non-empty playlist that isSamePlaylist says matches
			// ours, the activity adopts the service's instance so both sides share one object and
			// its current index. An empty or missing service playlist is replaced by ours. A
			// different non-empty one is left playing untouched.
			if (playlist != null && audioService != null) {
				Playlist existing = audioService.getPlaylist();
				if (existing != null && existing.size() != 0) {
					if (playlist.isSamePlaylist(existing)) {
						playlist = existing;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(existing);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				// An explicit index wins over the generic first-track autoplay. Both flags are
				// cleared so a later reconnect does not restart playback.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Binds the cache service and points it at its data file, then merges this screen's own cache
	 * file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCache("Audio603898_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// With the cache service gone there is nothing to run a pending lookup against, so the
			// reference is dropped.
			pendingTask = null;
		}
	};

	// Toggles the current time text while playback is paused.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				final int vis = blinkOn ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(vis);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the player once per second while it is playing. It stops rescheduling itself as soon
	 * as isPlaying is false, so a pause ends the loop until updatePlayerUi posts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				final int position = audioService.getCurrentPosition();
				// A position of -1 means no position is known; progress is then set to -1 and the
				// text shows "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Called from onCreate before the menu exists, refreshItem is null, so refreshSpinning becomes
	 * true. When onCreateOptionsMenu later sees the flag, it calls this again, expands the action
	 * view, and the flag falls back to false.
	 */
	private void startRefreshSpinner() {
		// Start later, once the refresh action exists
		boolean saveStatus = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			saveStatus = false;
		}
		refreshSpinning = saveStatus;
	}

	/**
	 * Collapses the spinner if the item exists and always clears the deferred request, so a
	 * stopped refresh is not restarted by the next menu creation.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Rebuilds the control bar from the service's state. The seek bar is looked up each time
	 * because onStop nulls the field. When our playlist is in the service, it shows duration,
	 * position and title, starts polling if playing, and installs the seek listener. Otherwise it
	 * disables the bar, zeroes the times, shows the no-track title, stops blinking and redraws the
	 * list.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// Duration and position are only meaningful once prepared. Until then the bar is
				// enabled but held at zero.
				if (audioService.isPrepared()) {
					final int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// Don't reset title if it has changed already.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}

					final int position = audioService.getCurrentPosition();
					String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					String totalTimeText;
					final int totalTime = audioService.getDuration();
					// The duration is read again here. -1 means unknown and is shown as "0:00",
					// e.g. 200000 ms total becomes whatever TimeFormatter gives for 200000.
					if (totalTime != -1) {
						totalTimeText = TimeFormatter.format(totalTime);
					} else {
						totalTimeText = "0:00";
					}
					setTotalTimeText(totalTimeText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Seeking is sent to the service only while it plays our playlist, but the time
				// text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
				return;
			}
			// Reached when our playlist is not the one in the service; the whole control bar falls
			// back to its idle look.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist travels through the manager's static setCurrentPlaylist rather than the intent,
	 * so it is handed over before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603898.PlaylistManager.action.SAVE", null,
				this, Audio603898_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio603898_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Leaves the time text visible after stopping; the blink may have stopped it in its invisible
	 * phase.
	 */
	private void stopBlinking() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Builds share text: the title plus any artist, album and year in parentheses, e.g. "Song",
	 * "A", no album, "1999" gives "Song (A, 1999)", and album "B" only gives "Song (B)". Remote
	 * items add a space and their uri. With no title, the uri alone is used. The result is always
	 * passed through the listening_to format, even when empty.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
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
				description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Asks the manager service to load the saved playlist, accepting a stored copy no older than
	 * the given age. The result arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603898.PlaylistManager.action.LOAD", null,
				this, Audio603898_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void fillStreamTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcastText;
		// TrackInfo2.empty() is compared by identity and means no stream metadata. In that case
		// only the item title is shown.
		if (info != null && info != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title is appended after a blank line, e.g. item "Radio X" and song
			// "Tune" give "Radio X", two line separators, then "Tune".
			trackTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle()
					: item.title;
			shoutcastText = getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackTitle = item.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		// Stream info has no artist, album or year, so these are emptied and onPrepareDialog hides
		// their rows.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Posts to the handler created on the main thread, so lookup callbacks may call this from any
	 * thread. The runnable drops the progress dialog, fills the fields, resets scrolling and opens
	 * info dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio603898.this.removeDialog(3);
					fillStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio603898.this.showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the drawable and uses the muted secondary colour. SHUFFLE keeps the
	 * current drawable and uses the primary colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's, persists it and
	 * optionally toasts. The service copy is reshuffled only when its order differs from ours.
	 * After adoption both are one object, so it is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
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
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_PREF_NAME, shuffleMode.name());
				// commit writes synchronously, so the mode is on disk before getShuffleMode next
				// reads it.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and ONE_TRACK use the primary
	 * colour, and OFF uses the secondary one.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service and the activity's playlist both receive the mode, and it is persisted so
	 * getRepeatMode returns it next time.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF_NAME, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same click listener receives both buttons and tells them apart by the which argument.
	 * The cancel listener covers back presses and taps outside.
	 */
	private void showConfirmDialog(String msg,
								   DialogInterface.OnClickListener positiveClickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, positiveClickListener)
				.setNegativeButton(android.R.string.cancel, positiveClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Play and pause are mutually exclusive. Pause shows only when the caller reports playing and
	 * our playlist is the one in the service.
	 */
	private void updatePlayButtons(boolean playOrPause) {
		final boolean showPause = playOrPause && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False whenever the cache service is unbound, the name is empty, or the resolved file is
	 * absent.
	 */
	private boolean cacheFileExists(String filePath) {
		return cacheService != null && filePath != null && filePath.length() > 0
				&& new File(cacheService.getFilePath(filePath)).exists();
	}

	/**
	 * True for any non-null path other than the remembered lastBadHtml. onPrepareDialog uses it to
	 * decide whether to look up stream info.
	 */
	private boolean isNewBadHtml(String audioItemPath) {
		return audioItemPath != null && !audioItemPath.equals(lastBadHtml);
	}

	/**
	 * Stores the request first, then either explains via a dialog, asks the system for storage
	 * permission with the ringtone kind as request code, or, if already granted, sets the sound at
	 * once. The first two paths finish in onRequestPermissionsResult, which reads pendingIndex.
	 */
	private void requestRingtonePermission(int ringtoneType, int pos) {
		pendingType = ringtoneType;
		pendingIndex = pos;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again.
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// The stored pendingType is used as the request code so
										// onRequestPermissionsResult can tell which sound kind to
										// set.
										ActivityCompat.requestPermissions(
												Audio603898.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			return;
		}
		// Permission has already been granted
		switch (ringtoneType) {
			case PERMISSION_REQUEST_RINGTONE:
				setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_ALARM:
				setAsSound(pos, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service without losing its place. When
	 * the service's list no longer matches ours but isSamePlaylist says newList is the same list,
	 * the current index is carried across, searching newList by item and then by uri if the stored
	 * index points elsewhere. A different playlist in the service makes this return without
	 * touching it.
	 */
	private void matchPlaylists(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist inService = audioService.getPlaylist();
			if (inService != null) {
				Playlist.sync();
				if (!inService.matches(playlist)) {
					if (!inService.isSamePlaylist(newList)) {
						return;
					}
					// The stored index is trusted only if, in the new list, it still points at the track
					// the service is playing.
					int index = inService.getCurrentIndex();
					// If the index does not point to the playing track, search the new list for it.
					if (index == -1 || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1) {
								index = newList.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves newList's own current index unchanged.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The new list inherits the player state so later code sees it as paused or
				// playing.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.retryCount = 0;
		}
	}

	/**
	 * One Toast is reused, so rapid messages replace each other instead of queuing. Null or empty
	 * messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Opens the system write-settings screen for this package. Its result returns to
	 * onActivityResult under code 50, which resumes the stored request only if writing is now
	 * allowed.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int pos) {
		pendingType = ringtoneType;
		pendingIndex = pos;
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							case Dialog.BUTTON_POSITIVE:
								Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
								startActivityForResult(writeSettingsIntent, PERMISSION_REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * A white toolbar colour means "use the theme": primary becomes the contrast colour of the
	 * toolbar theme, and secondary a muted mix of the two. Any other colour is used as primary
	 * directly. The colours are then applied to every control, shuffle and repeat taking the
	 * secondary one.
	 */
	private void applyToolbarColor(int primaryToolbarColor) {
		if (primaryToolbarColor == Color.WHITE) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.contrastColor(ThemeUtils.themeColor(this, theme));
			}
		} else {
			primaryColor = primaryToolbarColor;
		}
		secondaryColor = primaryColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.themeColor(this, theme), primaryColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for ringtones. Each failure shows its own toast. On success,
	 * SetRingtoneService gets the item, the playlist folder and the type; its broadcasts go to
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int pos, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = this.playlist.isValidIndex(pos) ? this.playlist.getItem(pos) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
						getSoundTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * The item is taken from the adapter, so the position must be valid for the list it shows. If
	 * the service is not yet bound, the play intent doubles as the bind intent and the UI refresh
	 * waits for onServiceConnected.
	 */
	private void playTrack(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(pos) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", pos);
			startService(intent);
			// Clearing the cached view makes setTitleText look it up again on its next call.
			titleView = null; // Force refresh title handler.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void setTitleText(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int soundMode) {
		int resId;
		switch (soundMode) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundMode)));
		}
		return getString(resId);
	}

	/**
	 * Returns "audio_event"; callers discard the value.
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Seeds the manager with an empty, configured playlist and the four resource arrays, asking it
	 * to expand and save. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603898.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio603898_PlaylistManager.class);
		final Playlist.PlaylistExpander configurator = new Playlist.PlaylistExpander(this);
		configurator.name = "Audio603898/playlist_38";
		configurator.source = Playlist.PlaylistSource.AUTOMATIC;
		configurator.shuffleMode = getShuffleMode();
		configurator.repeatMode = getRepeatMode();
		configurator.ownerClass = getClass().getName();
		Audio603898_PlaylistManager.setCurrentPlaylist(configurator.build());
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio603898_track_files);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio603898_track_titles);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio603898_track_descriptions);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio603898_track_types);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist, and restores the
	 * scroll position. Autoplay fires only if the service is stopped, or paused on a different
	 * playlist. E.g. if it is paused on this same playlist, nothing restarts but the requested
	 * index is still cleared.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio603898));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls to the position saved by saveListPosition, or to the top when none was stored.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			boolean playing;
			if (autoPlayIndex >= 0) {
				playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playing) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playing) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Looks the seek bar up again if onStop cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private SharedPreferences getAppPrefs() {
		return getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. Because it defaults to the OFF name, the fallbacks are reached
	 * only if the preferences object itself is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getAppPrefs();
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF_NAME, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getAppPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREF_NAME, Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Uses getPreferences, a file private to this activity and separate from getAppPrefs.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(PREF_LIST_POSITION, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row fits fully, and that is stored
	 * as 0. The player state and current track index are saved too when a playlist exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				// No item is completely visible.
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_POSITION, listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Gates most UI and broadcast handling: true only when the service holds a playlist that
	 * isSamePlaylist matches ours.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so it is treated as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
	 * hides the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A background of -1 leaves the current background untouched; the tint is always applied.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int tintColor) {
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.backgroundColor);
			}
		}
		applyToolbarColor(tintColor);
	}

	/**
	 * The group id selects the action and the item id carries the list position.
	 * onContextItemSelected reads both back. The track info entry (group 6) appears only when the
	 * item is non-null.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && hasTelephony()) {
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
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
	 * Negative positions are ignored. Otherwise the row plays and a Play event is logged.
	 */
	@Override
	public final void onItemClick(int pos) {
		if (pos < 0) {
			return;
		}
		playTrack(pos);
		getAnalyticsEvent();
		getString(R.string.Audio603898_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio603898");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio603898_activity_title);
	}

	@Override
	protected final boolean checkAccess() {
		return adHelper.isAllowed(this, "none");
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
	 * Handles the return from the write-settings screen. If writing is now allowed and a request
	 * is pending, the storage-permission step runs next. Otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestRingtonePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play restarts the service on our playlist at its current index, or 0 without one. Prev and
	 * next go to the service only when it plays our list; otherwise they just move the local
	 * selection and redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					final int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEvent();
					getString(R.string.Audio603898_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio603898");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step toasting
				// its message.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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

	/**
	 * An item id of -1 carries no track, so the menu item goes to the superclass. Otherwise the
	 * group picks the action on the track at that position. Unknown groups also go to super.
	 * Handled ones return true and may log a Play event.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int track = menuItem.getItemId();
		if (track == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int groupId = menuItem.getGroupId();
		boolean logPlay = false;
		switch (groupId) {
			// Groups 1 to 3 first check write-settings access; without it the system settings
			// screen is requested before the storage permission.
			case 1:
				if (showRingtoneMenu) {
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_REQUEST_RINGTONE, track);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, track);
					}
				}
				break;
			case 2:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION, track);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, track);
					}
				}
				break;
			case 3:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_REQUEST_ALARM, track);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, track);
					}
				}
				break;
			case 4:
				if (showShareMenu) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(track);
						if (item != null) {
							// Shares describeTrack's text; if that is empty, it falls back to the
							// label of currentIndex.
							String status = describeTrack(item);
							if (status.length() == 0) {
								status = getString(R.string.listening_to,
										TrackLabels.getLabel(this, this.currentIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, status);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(track);
					if (item != null) {
						pendingItem = item;
						showDialog(3);
					}
				}
				break;
			// Downloads the track, then plays it via a PendingIntent that targets AudioService
			// with the track index, playlist id and a load intent for the saved playlist. Two
			// separate IdGenerator values keep the two PendingIntents from replacing each other.
			case 11:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(track);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						int intentId = IdGenerator.next();
						Playlist currentList = this.playlist;
						final String title = item.title;
						Intent resultIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY",
								null, this, AudioService.class);
						resultIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", track);
						resultIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
						if (currentList != null) {
							resultIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", currentList.id);
						}
						resultIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
								Audio603898_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							resultIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
						}
						Intent persistIntent = Audio603898_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						resultIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), persistIntent, 0));
						PendingIntent onCompletion = PendingIntent.getService(this, intentId, resultIntent, 0);
						if (onCompletion != null) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, true, onCompletion);
							} else {
								Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", onCompletion);
								startService(intent);
							}
							logPlay = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only: directly through the bound cache service, or by starting it with
			// AUTOPLAY false.
			case 12:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(track);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.startDownload(item.uri);
						}
					}
				}
				break;
			case 13:
				if (this.playlist != null && cacheService != null) {
					AudioItem item = this.playlist.getItem(track);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(track);
				logPlay = true;
				break;
			// Pause and stop (groups 16 and 17) act only when the menu's track is the current one
			// in the service's copy of our playlist.
			case 16:
				if (audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Restarts a track from zero. If it is playing, the player seeks to 0 and the cached
			// position is reset. Otherwise only the cached position is reset. The list is redrawn
			// only when something changed.
			case 18:
				if (audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(this.playlist.getUri(track), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setPosition(this.playlist.getUri(track), 0);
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
			case 19:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(track);
					if (item != null) {
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
							startService(intent);
						} else {
							cacheService.deleteCacheEntry(item.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		if (logPlay) {
			getAnalyticsEvent();
			getString(R.string.Audio603898_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio603898");
		}
		return true;
	}

	/**
	 * Sets up the views and listeners, restores saved dialog and refresh state, and reads autoplay
	 * from a fresh launch intent. It then loads or builds the playlist, starts ads and applies the
	 * initial colours. Binding and receivers wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio603898_activity_title);

		// The stub shares the id music_controls with the inflated layout. Setting NO_ID as the
		// inflated id keeps the layout's own ids; a null inflate hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when a track info lookup was in progress at save time; onCreate then asks for the
		// saved playlist with max age 0 instead of a day.
		boolean restored = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restored = pendingItem != null;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreating the activity does not
		// autoplay again.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// If the manager is idle, an expandable playlist is loaded through the manager (86,400,000
		// ms is the one-day age). Otherwise the list is built synchronously from the resource
		// arrays and shown at once.
		if (!Audio603898_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio603898_track_types,
					R.array.Audio603898_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				if (!showingTrackInfo && !restored) {
					loadPlaylist(24 * 60 * 60 * 1000); // 24 hours, 60 minutes, 60 seconds, 1000 milliseconds
				} else {
					loadPlaylist(0L);
				}
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio603898/playlist_38";
				Playlist.PlaylistExpander configurator = expander.addTracks(this,
						R.array.Audio603898_track_files, R.array.Audio603898_track_titles,
						R.array.Audio603898_track_descriptions, R.array.Audio603898_track_types);
				configurator.source = Playlist.PlaylistSource.AUTOMATIC;
				configurator.shuffleMode = getShuffleMode();
				configurator.repeatMode = getRepeatMode();
				configurator.ownerClass = getClass().getName();
				playlist = configurator.build();
				refreshTrackList();
			}
		} else {
			// While the manager is busy, the result arrives later by broadcast, so only the flags
			// and spinner are set here.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio603898_track_types, R.array.Audio603898_track_files);
			}
			if (Audio603898_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, bannerLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// White means "derive from the theme"; see applyToolbarColor.
		applyToolbarColor(Color.WHITE);
	}

	/**
	 * Dialog 2 shows track info and is filled in onPrepareDialog. Dialog 3 is the indeterminate
	 * progress shown while a lookup runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag stops onSaveInstanceState from reopening the
								// dialog after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				ProgressDialog dlg = new ProgressDialog(this);
				result = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				// Cancelling stops the running lookup and removes the progress dialog so a later
				// showDialog(3) creates it afresh.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							Audio603898.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// A deferred spinner request is replayed now that the refresh item exists.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Cancels any lookup and stops blinking so no callback touches the activity afterwards.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		if (blinkController != null) {
			blinkController.stop();
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle items do not set ok, so they also reach the superclass handler; the other handled
	 * ids return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = false;
		final int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			ok = true;
		} else if (id == R.id.refresh) {
			saveListPosition();
			expandPlaylist();
			getAnalyticsEvent();
			getString(R.string.Audio603898_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio603898");
			ok = true;
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				ok = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				ok = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				ok = true;
			}
		} else if (id == R.id.share) {
			// Share the playing track, or the selected track when nothing is prepared.
			String status = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					status = getString(R.string.listening_to, title);
				}
				AudioItem currentAudioItem = audioService.getCurrentItem();
				// For a remote current item, the uri follows the title, e.g. "Listening to X"
				// becomes "Listening to X " plus the uri.
				if (currentAudioItem != null && currentAudioItem.isRemote()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += currentAudioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				status = describeTrack(playlist.getCurrentItem());
			}
			if (status.length() == 0) {
				status = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, status);
			startActivity(intent);
			ok = true;
		} else if (id == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			ok = true;
		}
		return ok ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on pause keeps the scroll position, player state and current track even if the
		// process is later killed.
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Dialog 2 copies the saved fields into the view, hiding each heading, line and text trio
	 * whose value is empty. Dialog 3 starts the right lookup for pendingItem, or posts a failure
	 * toast when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String text;
						if (trackTitle != null && trackTitle.length() > 0) {
							text = trackTitle;
						} else {
							text = getString(R.string.track_has_no_title);
						}
						titleTextView.setText(text);
					}

					final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					final View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								// Posting waits for layout, so the restored scroll offset applies
								// to the measured text.
								scroller.post(new Runnable() {
									@Override
									public void run() {
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose uri equals lastBadHtml skips the network lookup and shows
						// the item with empty info.
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							StreamInfoTask.ResultListener callback = new Audio603898StreamInfoListener(this, item);
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, TrackInfo2.empty());
						return;
					}
					pendingItem = item;
					TrackInfoListener callback = new Audio603898FileTrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths get the playlist folder as prefix, e.g. folder "audio"
							// and uri "a.mp3" give "audio/a.mp3". An empty or null folder leaves
							// the uri as is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio603898FallbackTrackInfoRunnable(this, item));
							}
							return;
						}
					}
					FileInfoTask remoteTask = new FileInfoTask(callback);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[]{item.uri});
					return;
				}
				if (handler != null) {
					handler.post(new Audio603898TrackInfoFailureToast(this));
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Ticks the radio entries to match the current modes; any repeat mode other than ONE_TRACK or
	 * ALL_TRACKS ticks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
				MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from requestRingtonePermission. A grant sets the stored track as
	 * that sound, and every outcome clears the pending request.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * On return to the screen, an expandable playlist is refreshed by its stored status: EXPANDED
	 * triggers a new expansion, and SAVED reloads with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio603898_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000); // 24 hours, 60 minutes, 60 seconds, 1000 milliseconds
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
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys here must match those read in onCreate, including "LastBad7Html". The scroll offset is
	 * saved only while the info dialog is open.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reloads the player type, binds both services unless already bound or requested, registers
	 * the three local receivers, and refreshes the controls. The null checks on each receiver keep
	 * a repeated onStart from registering twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev528355.app507036.Audio603898.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603898.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603898.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache task, unbinds, unregisters receivers and nulls them so onStart
	 * re-registers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio603898_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Views are cleared so updatePlayerUi, resetProgress and setTitleText look them up again
		// after restart.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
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
	 * Applies playlist manager results. Loaded and expanded lists replace ours while keeping the
	 * current shuffle and repeat modes. PLAYLIST_NOT_LOADED falls back to expansion. An ERROR with
	 * status ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev528355.app507036.Audio603898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap, against the old playlist: true if the service has no
				// playlist or holds the same one.
				final boolean playing = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the new list replaces ours, so they come from
				// preferences rather than from the incoming list.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist restored = Audio603898_PlaylistManager.getCurrentPlaylist();
				if (restored != null) {
					playlist = restored;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					matchPlaylists(playlist);
					refreshTrackList();
					updateModeIcons();
					// A loaded list is saved back; an expanded one was already saved because
					// SAVE_AFTER_EXPANDING was set.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.mivorio.dev528355.app507036.Audio603898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev528355.app507036.Audio603898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean playing = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist restored = Audio603898_PlaylistManager.getCurrentPlaylist();
				if (restored != null) {
					playlist = restored;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					matchPlaylists(playlist);
					refreshTrackList();
					updateModeIcons();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshSpinner();
				return;
			}
			if (!"com.mivorio.dev528355.app507036.Audio603898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev528355.app507036.Audio603898.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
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
	 * Mirrors player broadcasts in the control bar. Everything is ignored unless the service plays
	 * our playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
				intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
				// The state extra must hold the name of a PlaybackState constant. Each handled
				// state sets the buttons and blinking, and the list is redrawn afterwards.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						// Stopping clears a shown title but leaves the no-track text in place.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					}
					case Playing: {
						updatePlayerUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int pos = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				return;
			}
			if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no-track text. A new title arriving after a stop,
				// while a real title is shown, is blanked instead.
				if (title != null && title.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTitleText(title);
				return;
			}
			// TRACK_CHANGED falls through with no change; only ERROR shows its message as the
			// title.
			if (!"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
				if (text != null) {
					setTitleText(text);
				}
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio603898 activity;

		/**
		 * Reconciles each tracked item's cache record with the files and the player. Downloaded
		 * flags are dropped when caching is off or the file is gone. DOWNLOADED records are
		 * promoted or reset to NONE. Queued items start downloading if auto-download is on. The
		 * current track's record follows the player state. Returns true if anything changed.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist playlist = activity.playlist;
			boolean result = false;
			if (playlist != null && activity.cacheService != null) {
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item is compared instead, so no
					// item counts as current.
					AudioItem current = playing
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String path = item.uri;
							boolean hasCurrent = item.isSameAs(current);
							if (activity.cacheService.isTracked(path)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(path);
								if (cacheItem.downloaded) {
									// E.g. a record marked downloaded whose file no longer exists,
									// or with caching disabled, is marked not downloaded.
									if (!(keepCached && activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(path, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCached && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(path, true);
									} else {
										activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) && (!playing || !hasCurrent)) {
									activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							if (playing && hasCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current item that is neither playing nor paused keeps its
									// record as is.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(path, newState);
								result = true;
							}
						}
					}
				} else {
					// Without the player, only the downloaded and DOWNLOADED checks run; result is
					// set for every tracked item reaching the end of that check.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String path = item.uri;
							if (activity.cacheService.isTracked(path)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(path);
								if (cacheItem.downloaded) {
									if (keepCached && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(path, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCached && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(path, true);
									} else {
										activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return result;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Redraws only after a finished run that changed something, and only if the list view
			// exists.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Called by the track-info callbacks (Audio603898FileTrackInfoListener,
	 * Audio603898FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
	 * dropped so cancelling has nothing left to stop.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
	}

	/**
	 * The lookup's item is used up and a new dialog starts at the top.
	 */
	void prepareTrackInfoDialog() {
		pendingItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
	 */
	void updateTrackLabels() {
		removeDialog(2);
	}
}
