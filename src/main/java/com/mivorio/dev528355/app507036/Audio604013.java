/*
 * Shows a list of audio tracks with play, pause, skip, seek, shuffle and repeat controls, playing
 * them through a bound AudioService and caching them through a bound AudioCacheService. Playlists
 * are loaded, expanded or saved by starting Audio604013_PlaylistManager, handing playlists over
 * through its static slot and getting results back as local broadcasts. Playback broadcasts reach
 * the screen only while the service holds this activity's playlist. Services are bound and
 * receivers registered in onStart, and released in onStop. Ringtone requests from the row menu
 * pass a write-settings check, then a storage-permission check, with two pending fields carrying
 * the request between them.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps arrive in onItemClick and long-presses in
 * onCreateItemContextMenu.
 */
public class Audio604013 extends

		MivorioActivity

implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Row index passed to TrackLabels.getLabel to build share text when no track text is
	 * available.
	 */
	int currentIndex = -1;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Filled from the binder in onServiceConnected and cleared only in onDestroy, so it can still
	 * be non-null after the service disconnects; serviceBound tracks the live binding.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Ringtone request waiting on permission dialogs: 1 ringtone, 2 notification sound, 3 alarm,
	 * matching the context-menu group ids and reused as permission request codes; -1 means nothing
	 * is pending.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Playlist row for that pending request, -1 when none; both fields are reset together after
	 * each outcome.
	 */
	private int pendingTrackPos = -1;
	/**
	 * Last text given to setTrackTitle; compared with the no_track string to decide whether a
	 * newer title may overwrite it, and saved across recreation.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	private int layoutColor;
	private Toast toast = null;
	/**
	 * Tint for play, pause, previous, next and the time labels, and for active shuffle and repeat
	 * icons; replaced by applyThemeColors.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Tint for inactive shuffle and repeat icons; derived from the toolbar theme in
	 * applyThemeColors.
	 */
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * Set once bindService has been called so onStart and playTrack do not bind twice; cleared in
	 * onStop after unbinding.
	 */
	private boolean bindRequested = false;
	private AudioCacheService audioCacheService;
	/**
	 * Set when the cache service connects, cleared on disconnection or when onStop unbinds it.
	 */
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Switches checked both when the row context menu is built and when its choices are handled.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareMenuOption = true;
	private boolean showShareAction = true;
	/**
	 * Phase of the pause blink: flipped on each tick so the elapsed-time label alternates between
	 * shown and hidden.
	 */
	private boolean titleVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Row to start playing once both the playlist and the service are ready, taken from the
	 * launching intent's AutoPlayTrack extra; reset to -1 once consumed.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for the first row to start under the same conditions; onCreate clears it.
	 */
	private boolean autoPlayPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the playlist is built by the manager from resource arrays, and so saved, reloaded
	 * and refreshed, rather than built in place; kept across recreation.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Set when refresh progress was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays the request.
	 */
	private boolean progressStartPending;
	/**
	 * Whether the refresh item stays in the options menu; kept across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Ids for showDialog: the finished track-info dialog and the indeterminate progress dialog
	 * shown while the info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2,
			DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * True while the track-info dialog is up; saved so the dialog content survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Fields the track-info dialog displays, filled by showTrackInfo and written into the views by
	 * onPrepareDialog; all are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's description text; captured on save and reapplied after layout.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched; a non-null value restored in onCreate counts as a dialog
	 * in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info lookup, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Static, so every instance shares one access policy, used by checkAccess.
	 */
	private static MivorioActivity.AccessPolicy adsHelper = new MivorioActivity.AccessPolicy();

	private static boolean sFirstLaunch = true;
	private TrackInfoLoader metadataLoader;
	/**
	 * URI that isTrackChanged compares against: a live stream whose URI equals it gets no new
	 * stream lookup. Saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Connection to AudioService: on connect it reconciles this activity's playlist with the one
	 * the service holds and then runs any pending autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// serviceReference.get() may yield null, so the later steps test audioService again.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// The UI is refreshed before the playlist is reconciled, so when the service already
			// plays this playlist the seek bar and title show at once.
			refreshPlaybackUi();

			// Reaching this with the service paused on this playlist restarts the blinking time
			// label that marks the paused state.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkHandler != null) {
						blinkHandler.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is the same playlist replaces ours, so
				// activity and service share one object with one current index; a different
				// non-empty playlist stays in the service untouched, and an empty or absent one is
				// replaced by ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
					if (isSamePlaylist) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}

				// Autoplay runs here when the list was built before the service connected;
				// refreshList handles the opposite order.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons are redrawn from the stored modes now that the service can supply fallbacks.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// The shared cache file is selected before this activity's own cache file is merged
			// into the service.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio604013_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The metadata loader is dropped together with the cache binding.
			metadataLoader = null;
		}
	};

	/**
	 * Blink tick: toggles the current-time label while playback is paused; resetBlink stops it and
	 * leaves the label visible.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleVisible ? View.VISIBLE
						: View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Seek-bar poller: copies the service position into the bar and label, then reposts itself one
	 * second later while the service is playing, so it ends on its own once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int secs = audioService.getCurrentPosition();
			// A position of -1 means the service has none; the label then shows 0:00.
			if (secs != -1) {
				seekBar.setProgress(secs);
				setCurrentTime(TimeFormatter.format(secs));
			} else {
				seekBar.setProgress(secs);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Expands the refresh item's action view as a progress indicator; with no menu yet, the
	 * request is kept in progressStartPending for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		boolean didNotShow = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			didNotShow = false;
		}
		progressStartPending = didNotShow;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag also keeps a later menu creation from showing the progress again.
		progressStartPending = false;
	}

	/**
	 * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
	 * bar is looked up on each call because onStop drops it; without it nothing is updated. When
	 * the service holds another playlist or none, every control is reset to the no_track state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(true);
			// Duration and position are read only after the service reports the track prepared;
			// before that the bar sits at 0.
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The service's now-playing text replaces the title only when no title view is
				// cached, nothing was shown yet, or the title still reads no_track, so error or
				// status text stays visible.
				if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentTime = audioService.getCurrentPosition();
				if (currentTime != -1) {
					seekBar.setProgress(currentTime);
					setCurrentTime(TimeFormatter.format(currentTime));

				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalTime = audioService.getDuration();
				setTotalTime(totalTime != -1 ? TimeFormatter
						.format(totalTime) : "0:00");

				// Starts the poller when a refresh finds playback running.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// The listener is set on each refresh and reacts only to user drags.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onStartTrackingTouch(SeekBar bar) {
				}

				public void onProgressChanged(SeekBar bar, int progress,
 boolean fromUser) {
					if (!fromUser) {
						return;
					}
					if (audioService == null) {
						return;
					}
					// The check is repeated because the service may have switched playlists since
					// the listener was set; the time label follows the thumb either way.
					if (isCurrentPlaylistPlaying()) {
						// normal handling, track is playing in current
						// playlist
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}

				public void onStopTrackingTouch(SeekBar bar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();

			// Rows are redrawn so that no row keeps a playing marker.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Persists the playlist to Audio604013_playlist.json through the manager service; the playlist
	 * travels through the static setCurrentPlaylist slot, which is filled before the service is
	 * started.
	 */
	private void savePlaylist() {

		Intent i = new Intent(
				"com.mivorio.dev528355.app507036.Audio604013.PlaylistManager.action.SAVE",
				null, this, Audio604013_PlaylistManager.class);
		i.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
				"Audio604013_playlist.json");
		Audio604013_PlaylistManager.setCurrentPlaylist(playlist);

		startService(i);
	}

	private void resetBlink() {
		if (blinkHandler != null && timeCurrentView != null) {
			blinkHandler.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the share text for one item. A non-empty title gets album, artist and year in
	 * parentheses, in that order, joined by ", ": title "Song", no album, artist "Band", year
	 * "1999" gives "Song (Band, 1999)". Remote items append a space and their URI. Without a title
	 * the URI alone is used; a null item gives an empty argument.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningTo = "";

		if (item != null) {

			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					String text = title + " (";

					if (hasAlbum) {
						text += album;

						if (hasArtist) {
							text += ", " + artist;
						}

						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;

						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}

					title = text + ")";
				}

				if (item.isRemote()) {
					listeningTo = (title.length() > 0 ? title + " " : title)
							+ item.uri;
				} else {
					listeningTo = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					listeningTo = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAge in milliseconds as the
	 * MAX_AGE_MILLISECS extra. onCreate passes 0 while a track-info dialog is being restored,
	 * otherwise 1000 * 60 * 60 * 24 = 86,400,000, one day.
	 */
	private void loadPlaylist(long maxAge) {
		Intent i = new Intent(
				"com.mivorio.dev528355.app507036.Audio604013.PlaylistManager.action.LOAD",
				null, this, Audio604013_PlaylistManager.class);
		i.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
				"Audio604013_playlist.json");
		i.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		startService(i);
	}

	/**
	 * Receives a finished lookup's result and does the dialog work on the main thread through
	 * handler. The task and item are cleared first, so cancelling the progress dialog afterwards
	 * finds nothing to stop.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String trackInfoShoutcast = "";
					// Stream details are shown only for a result other than the shared
					// TrackInfo2.empty() instance, compared by reference: one line each for online
					// or offline status, current and unique listeners, peak, maximum and bitrate,
					// separated by the platform line separator.
					if (info != null && info != TrackInfo2.empty()) {
						String br = System.getProperty("line.separator");
						// With a song title, the dialog title becomes the item title, a blank
						// line, then the song title.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title
								+ br + br + info.getSongTitle() : item.title;
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) + br;
						trackInfoShoutcast += getString(
								R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + br;
						trackInfoShoutcast += getString(
								R.string.metadata_peak_listeners, info.peakListeners) + br;
						trackInfoShoutcast += getString(
								R.string.metadata_max_listeners, info.maxListeners) + br;
						trackInfoShoutcast += getString(
								R.string.metadata_bitrate, info.bitrate);

					} else {
						trackInfoTitle = item.title;
					}
					Audio604013.this.trackInfoShoutcast = trackInfoShoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog leads to onPrepareDialog, which copies these fields into the
					// views.
					showDialog(DIALOG_TRACK_INFO);

					isTrackChanged(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to this activity's playlist and to the service's, stores it under
	 * PLAYLIST_MODE, and toasts the caption when one is given; menu callers pass null to stay
	 * silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode prefs, String caption) {
		if (playlist != null) {
			playlist.shuffleMode = prefs;
			if (prefs == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService
				.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = prefs;
			if (prefs == Playlist.ShuffleMode.SHUFFLE) {
				// When both references already hold the same order, as when they are one object
				// shuffled just above, the service playlist is not shuffled a second time; with no
				// local playlist it is shuffled.
				boolean needsShuffle = (playlist != null ? !servicePlaylist
						.hasSameOrder(playlist) : true);
				if (needsShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(prefs);

		SharedPreferences prefsCache = getPrefs();
		if (prefsCache != null) {
			SharedPreferences.Editor editor = prefsCache.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", prefs.name());
				editor.commit();
			}
		}

		if (caption != null && caption.length() > 0) {
			showToast(caption);
		}
	}

	/**
	 * Tints the shuffle button: accent for SHUFFLE, secondary with the plain shuffle icon for
	 * SEQUENTIAL and any other value.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIcon == null) {
			return;
		}

		int color;
		switch (mode) {
		case SEQUENTIAL:
			shuffleIcon
					.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = secondaryColor;
			break;
		case SHUFFLE:
			color = accentColor;
			break;
		default:
			shuffleIcon
					.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			return;
		}

		shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, redraws the icon, stores the
	 * mode under REPEAT_MODE, and toasts the caption when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode prefs, String caption) {
		if (audioService != null) {
			audioService.setRepeatMode(prefs);
		}

		if (playlist != null) {
			playlist.repeatMode = prefs;
		}

		updateRepeatIcon(prefs);

		SharedPreferences prefsCache = getPrefs();
		if (prefsCache != null) {
			SharedPreferences.Editor editor = prefsCache.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", prefs.name());
				editor.commit();
			}
		}

		if (caption != null && caption.length() > 0) {
			showToast(caption);
		}
	}

	/**
	 * Picks the repeat icon and tint: OFF uses the repeat icon in the secondary color, ALL_TRACKS
	 * the repeat icon in accent, ONE_TRACK the repeat-one icon in accent.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIcon == null) {
			return;
		}

		int color;
		switch (mode) {
		case OFF:
			repeatIcon
					.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = secondaryColor;
			break;
		case ALL_TRACKS:
			repeatIcon
					.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIcon.setColorFilter(ThemeUtils.resolveColor(this,
					R.attr.colorPrimary));
			color = accentColor;
			break;
		case ONE_TRACK:
			repeatIcon
					.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = accentColor;
			break;
		default:
			repeatIcon
					.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			return;
		}

		repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Shows an OK/Cancel dialog; both buttons go to the same listener, which tells them apart by
	 * the button id, and cancelListener covers dismissal by back or an outside touch.
	 */
	private void showConfirmDialog(String text,
			final android.content.DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(text)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel,
						listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows one of play and pause. Playing counts only when the service holds this playlist, so
	 * playback of another playlist leaves the play button shown. The buttons are looked up lazily
	 * because the fields may still be null.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isCurrentPlaylistPlaying();
		if (Audio604013.this.playButton == null) {
			Audio604013.this.playButton = (ImageButton) Audio604013.this
					.findViewById(R.id.play);
		}
		if (Audio604013.this.playButton != null) {
			if (isPlaying) {
				Audio604013.this.playButton
						.setVisibility(View.GONE);
			} else {
				Audio604013.this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (Audio604013.this.pauseButton == null) {
			Audio604013.this.pauseButton = (ImageButton) Audio604013.this
					.findViewById(R.id.pause);
		}
		if (Audio604013.this.pauseButton != null) {
			if (isPlaying) {
				Audio604013.this.pauseButton
						.setVisibility(View.VISIBLE);
			} else {
				Audio604013.this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true for a non-null URL that differs from lastBadHtml; a null URL gives false.
	 */
	private boolean isTrackChanged(String url) {

		if (url != null && !url.equals(lastBadHtml)) {
			return true;
		}

		return false;
	}

	/**
	 * Runs a ringtone request once external storage write permission is held, otherwise asks for
	 * it. The type (1, 2 or 3) doubles as the permission request code so
	 * onRequestPermissionsResult can map the answer back; a rationale dialog comes first when the
	 * platform advises one.
	 */
	private void checkStoragePermissionForRingtone(int type, int trackPos) {
		pendingRingtoneType = type;
		pendingTrackPos = trackPos;
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// request permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio604013.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRingtoneType);
									return;
								case Dialog.BUTTON_NEGATIVE:
								default:
									// Declining clears the pending request.
									pendingRingtoneType = -1;
									pendingTrackPos = -1;
									return;
								}
							}

						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackPos = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingRingtoneType);
			}
		} else {
			// Permission already held: the type maps to its RingtoneManager constant and the
			// request is finished at once.
			switch (pendingRingtoneType) {
			case 1:
				setAsRingtone(pendingTrackPos, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(pendingTrackPos,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(pendingTrackPos, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRingtoneType = -1;
			pendingTrackPos = -1;
		}
	}
	
	/**
	 * Before API 23 the write-settings permission is granted at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	/**
	 * Stores the request and offers to open the system screen for this package's write-settings
	 * permission; the answer arrives in onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int type, int trackPos) {
		pendingRingtoneType = type;
		pendingTrackPos = trackPos;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
							startActivityForResult(intent, 50);
							return;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackPos = -1;
							return;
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
	 * Counts the device as a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing
	 * manager also counts as a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * On return from the write-settings screen (request code 50), a granted permission carries the
	 * stored request on into the storage-permission step; a refusal drops it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackPos != -1) {
					checkStoragePermissionForRingtone(pendingRingtoneType, pendingTrackPos);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackPos = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone types set by checkStoragePermissionForRingtone; a
	 * grant sets the matching sound for the stored row. An empty grantResults array, as a
	 * cancelled request yields, counts as a refusal.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackPos, RingtoneManager.TYPE_RINGTONE);
			}
		}
			break;
		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackPos,
						RingtoneManager.TYPE_NOTIFICATION);
			}
		}
			break;
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackPos, RingtoneManager.TYPE_ALARM);
			}
		}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		// The pending request is cleared after every result, including codes handed to the
		// superclass.
		pendingRingtoneType = -1;
		pendingTrackPos = -1;
	}

	/**
	 * Reuses one Toast, created on first use, so a quick run of messages replaces the text instead
	 * of queueing several toasts; empty or null text shows nothing.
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

	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * Sets accent and secondary colors and tints the controls. With -1, accent comes from the
	 * toolbar theme's text color; if that theme attribute is absent, accent keeps its current
	 * value. Secondary is the theme's secondary text color for that accent, or equals accent when
	 * there is no theme.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			// no custom color, so take it from the toolbar theme
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
				accentColor = primaryColor;
			}
		} else {
			accentColor = primaryColor;
		}

		secondaryColor = accentColor;

		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), accentColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(accentColor);
		}
		TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(accentColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the secondary color; updateShuffleIcon and updateRepeatIcon
		// switch active modes to accent.
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(accentColor);
		}

	}

	/**
	 * Starts SetRingtoneService for one row after checks in this order: external storage mounted,
	 * playlist present, valid index, not a live stream and, for the ringtone type only, a phone.
	 * Each failed check shows a toast instead; results come back as broadcasts to
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Yields "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Starts row pos on the service. The playlist index is set first, then the item is read
	 * through the adapter, so the list must already have an adapter; with no item or no service
	 * nothing starts. Dropping trackTitleView lets the next refresh replace the title with the new
	 * track's text.
	 */
	private void playTrack(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}

		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem item = listAdapter != null ? listAdapter
				.getItem(pos) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent i = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			i.putExtra(
					"com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
					pos);
			startService(i);
			trackTitleView = null;

			// An unbound service is bound with the same play intent and onServiceConnected
			// refreshes the UI; a bound one refreshes it at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(i, serviceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The text is recorded even when the view is missing, so statusText reflects what should be
	 * shown.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {

			} else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR"
					.equals(action)) {

			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: loaded, not loaded, expanded, saved and error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean wasOnServicePlaylist = false;
			if ("com.mivorio.dev528355.app507036.Audio604013.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced, so it describes the old
				// playlist: true when the service has no playlist or the same one, meaning the
				// service should follow the new object.
				wasOnServicePlaylist = Audio604013.this.audioService != null &&
						(Audio604013.this.audioService.getPlaylist() == null ||
								Audio604013.this.audioService.getPlaylist()
										.isSamePlaylist(
												Audio604013.this.playlist));

				// Modes from preferences take precedence over those stored in the loaded file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio604013_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio604013.this.playlist = newPlaylist;
					// set playlist modes (from prefs) into playlist
					Audio604013.this.playlist.repeatMode = repeatMode;
					Audio604013.this.playlist.shuffleMode = shuffleMode;

					// setPlaylist carries the service's current track and state into the new
					// object before it is handed over.
					setPlaylist(
							Audio604013.this.playlist);

					Audio604013.this.refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist is saved straight back to its file.
					savePlaylist();

					if (wasOnServicePlaylist) {
						Audio604013.this.audioService
								.setPlaylist(Audio604013.this.playlist);
						Audio604013.this.audioService.retryCount = 0;
					}

					Audio604013.this.refreshPlaybackUi();

					if (Audio604013.this.audioService != null &&
							Audio604013.this
									.isCurrentPlaylistPlaying()) {
						if (Audio604013.this.audioService
								.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHandler != null) {
								// blink the time while paused
								blinkHandler.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev528355.app507036.Audio604013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist: it is rebuilt from resources, and a PLAYLIST_EXPANDED
				// broadcast follows.
				requestPlaylistExpand();
			} else if ("com.mivorio.dev528355.app507036.Audio604013.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Same steps as the loaded case, except that no save is started here, since the
				// expand request already asks the manager to save, and the seek bar is not
				// refreshed; the refresh progress is then hidden.
				wasOnServicePlaylist = Audio604013.this.audioService != null &&
						(Audio604013.this.audioService.getPlaylist() == null ||
								Audio604013.this.audioService.getPlaylist()
										.isSamePlaylist(
												Audio604013.this.playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio604013_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio604013.this.playlist = newPlaylist;
					// set playlist modes (from prefs) into playlist
					Audio604013.this.playlist.repeatMode = repeatMode;
					Audio604013.this.playlist.shuffleMode = shuffleMode;

					setPlaylist(Audio604013.this.playlist);
					Audio604013.this.refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (wasOnServicePlaylist) {
						Audio604013.this.audioService
								.setPlaylist(Audio604013.this.playlist);
						Audio604013.this.audioService.retryCount = 0;
					}
				}

				hideRefreshProgress();
			} else if ("com.mivorio.dev528355.app507036.Audio604013.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.mivorio.dev528355.app507036.Audio604013.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent
						.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
				// The STATUS extra must name a PlaylistStatus; only ERROR_EXPANDING changes the
				// screen, by hiding the refresh progress.
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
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
	 * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored while the
	 * service holds another playlist, so another playlist's playback cannot overwrite this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateString = intent
						.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev528355.app507036.extra.PLAYER_TYPE",
						0);
				// The STATE extra must hold a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateString);
				switch (state) {

				// Preparing already shows the pause button, the new track title and a time of 0:00
				// before audio is heard.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					resetBlink();
					break;
				// Paused starts the blinking time label; Preparing, Playing and Stopped end it.
				case Paused:
					updatePlayPauseButtons(false);
					// activate blinking since it's paused
					if (blinkHandler != null) {
						blinkHandler.start();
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
					updatePlayPauseButtons(false);
					resetBlink();
					// Stopped clears the title unless it reads no_track.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}

				// Rows are redrawn after each state change so the playing-row marker follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The SEEK_POSITION extra, default 0, feeds both bar and label.
				if (seekBar != null) {
					int seekPos = intent
							.getIntExtra(
									"com.mivorio.dev528355.app507036.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped and the title shows real
				// text, the new text is blanked, matching the Stopped handling above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService
								.getState();
						if (state == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED"
					.equals(action)) {

			} else if ("com.mivorio.dev528355.app507036.broadcast.ERROR"
					.equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
				// Error text replaces the title; a missing message leaves the title as it is.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles the control buttons. Play, pause and stop send intents to the bound service and do
	 * nothing without it.
	 */
	@Override
	public void onClick(View v) {
		Intent i;
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service gets this activity's playlist before the play intent, whose
				// TRACK_INDEX is the playlist's current index, or 0 with no playlist.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				i = new Intent(
						audioService.getPlayAction(), null,
						Audio604013.this, audioService.getClass());
				i.putExtra(
						"com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra(
						"com.mivorio.dev528355.app507036.extra.PLAYER_TYPE",
						0);
				startService(i);
				eventName();
				getString(R.string.Audio604013_activity_title);
				Analytics.logEvent(
						"Audio", "Play", "Audio604013");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				i = new Intent(audioService.getPauseAction(),
						null, Audio604013.this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				i = new Intent(audioService.getStopAction(),
						null, Audio604013.this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only while it holds this playlist; otherwise
			// just the local playlist cursor moves and the rows are redrawn, without starting
			// playback.
			if (isCurrentPlaylistPlaying()) {
				// normal handling, track is playing in current playlist
				i = new Intent(audioService.getPreviousAction(), null,
						Audio604013.this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				// normal handling, track is playing in current playlist
				i = new Intent(audioService.getNextAction(), null,
						Audio604013.this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE.
			Playlist.ShuffleMode prefs = getShuffleMode();
			if (prefs == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode prefs = getRepeatMode();
			switch (prefs) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Mode preferences live in a named file, separate from the activity-private preferences used
	 * for the list position.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev528355.app507036.AudioActivity",
				MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Stored repeat mode; the playlist, service and OFF fallbacks apply only when no preferences
	 * object is returned, since a missing key already reads as OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = readRepeatMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup for shuffle, with SEQUENTIAL as both the stored and the final default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = readShuffleMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService
						.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Enum.valueOf requires the stored string to be a RepeatMode name.
	 */
	private Playlist.RepeatMode readRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		return null;
	}

	private Playlist.ShuffleMode readShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return null;
	}

	/**
	 * Options menu handling. Refresh stores the scroll position first so the rebuilt list reopens
	 * at the same rows.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		Intent shareIntent;
		switch (id) {
		
		case R.id.refresh: {
			saveListPosition();
			requestPlaylistExpand();

			eventName();
			getString(R.string.Audio604013_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio604013");
			handled = true;
		}
			break;
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		}
			break;
		// Share prefers the service's now-playing text when it has a prepared track, adding the
		// URI of a remote item; otherwise it builds text from the local playlist's current item,
		// and with nothing found falls back to a TrackLabels label.
		case R.id.share:
			String listeningTo = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null
						&& title.length() > 0
				            && !title.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningTo = buildListeningText(playlist.getCurrentItem());
			}

			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to,
				         TrackLabels.getLabel(this, currentIndex));
			}

			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(shareIntent);
			handled = true;
			break;
		// Repeat choices count as handled only with a playlist; otherwise the superclass receives
		// the item.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF,
						null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(
						audioService.getStopAction(), null,
						Audio604013.this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		default:
			break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (-1), plus the playlist's
	 * player state and current index, into the activity-private preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstItemIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstItemIndex == -1) {
				firstItemIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItemIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState
										.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls back to the saved first row; only listIndex is read back here.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstItemIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstItemIndex);
			}
		}
	}

	/**
	 * Row tap: negative positions, such as a row without an adapter position, are ignored.
	 */
	@Override
	public final void onItemClick(int pos) {
		if (pos < 0) {
			return;
		}

		playTrack(pos);
		eventName();
		getString(R.string.Audio604013_activity_title);
		Analytics.logEvent(
				"Audio", "Play", "Audio604013");
	}

	/**
	 * Builds a row's long-press menu. The group id carries the action (1 ringtone, 2 notification,
	 * 3 alarm, 4 share, 6 info) and the item id carries the row, which onContextItemSelected
	 * decodes.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with a phone.
			if (showRingtoneOption) {
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (showNotificationOption) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenuOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches context-menu choices by group id, with the item id as the row; an item id of -1
	 * goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int groupId = item.getGroupId();
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (groupId) {
		// Each sound type first needs write-settings access, then storage permission; the second
		// step runs directly when the first is already held.
		case 1: {
			if (showRingtoneOption) {
				if (canWriteSettings()) {
					checkStoragePermissionForRingtone(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
		}
			break;
		case 2: {
			if (showNotificationOption) {
				if (canWriteSettings()) {
					checkStoragePermissionForRingtone(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
		}
			break;
		case 3: {
			if (showAlarmOption) {
				if (canWriteSettings()) {
					checkStoragePermissionForRingtone(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
		}
			break;
		case 4: {
			if (showShareMenuOption) {
				Intent intent = null;

				String listeningTo = "";
				if (playlist != null) {
					AudioItem audioItem = playlist
														.getItem(position);
					if (audioItem != null) {
						listeningTo = buildListeningText(audioItem);
						if (listeningTo.length() == 0) {
							listeningTo = getString(R.string.listening_to,
							           TrackLabels.getLabel(this, currentIndex));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
		}
			break;
		// Shows the progress dialog; its onPrepareDialog starts the actual lookup for
		// trackInfoItem.
		case 6: {
			if (playlist != null) {
				AudioItem trackItem = playlist
						.getItem(position);
				if (trackItem != null) {
					trackInfoItem = trackItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
		}
			break;
		// Downloads a cacheable non-live item, through the bound cache service or, when unbound,
		// by starting it with a DOWNLOAD intent and AUTOPLAY false.
		case 12: {
			if (playlist != null) {
				AudioItem audioItem = playlist
						.getItem(position);
				if (audioItem != null && audioItem.isCacheable()) {
					if (!audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev528355.app507036.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.mivorio.dev528355.app507036.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
			}
		}
			break;
		// Deletes the row's cache entry, through the bound service or by a DELETE intent.
		case 19: {
			if (playlist != null) {
				AudioItem audioItem = playlist
						.getItem(position);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCacheEntry(audioItem.uri);
					} else {
						Intent intent = new Intent(
								"com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra(
								"com.mivorio.dev528355.app507036.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
					}
				}
			}
		}
			break;
		// Cancelling a download needs the bound cache service; unbound, nothing happens.
		case 13: {
			if (playlist != null) {
				if (audioCacheService != null) {
					AudioItem audioItem = playlist
							.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
		}
			break;
		// Restart from the beginning. If the row is the service's current track in this playlist,
		// the service seeks to 0; in either case a bound cache service gets a stored position of 0
		// for the row's URI, and the list is redrawn whenever one of these was done.
		case 18: {
			if (audioService != null && playlist != null) {
				boolean needsRefresh = false;
				Playlist servicePlaylist = audioService
						.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setPosition(
								playlist
										.getUri(position),
								0);
					}
					needsRefresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setPosition(
							playlist
									.getUri(position),
							0);
					needsRefresh = true;
				}

				if (needsRefresh) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
			break;
		// Pause and stop act only when the row is the service's current track in this playlist.
		case 16: {
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.retryCount = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPauseAction(),
						null, Audio604013.this, audioService.getClass());
				startService(intent);
			}
		}
			break;
		case 17: {
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.retryCount = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getStopAction(),
						null, Audio604013.this, audioService.getClass());
				startService(intent);
			}
		}
			break;
		case 14:
		case 15: {
			playTrack(position);

			eventName();
			getString(R.string.Audio604013_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio604013");
		}
			break;
		// Download and then play. A PendingIntent for AudioService's PLAY action carries the row,
		// playlist id, manager prefix and title, plus a second PendingIntent that reloads the
		// playlist file; it goes to the cache service with the download request. Each
		// PendingIntent gets a fresh request code from IdGenerator so it does not match and reuse
		// an earlier one.
		case 11: {
			if (playlist != null) {
				AudioItem audioItem = playlist
						.getItem(position);
				if (audioItem != null && audioItem.isCacheable()) {
					if (!audioItem.type.isLiveStream()) {
						final int requestId = IdGenerator.next();
						Playlist playlistCopy = Audio604013.this.playlist;
						String title = audioItem.title;

						Intent serviceIntent = new Intent(
								"com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent
								.putExtra(
										"com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
										position);
						serviceIntent.putExtra(
								"com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
						if (playlistCopy != null) {
							serviceIntent
									.putExtra(
											"com.mivorio.dev528355.app507036.extra.PLAYLIST_ID",
											playlistCopy.id);
						}
						serviceIntent
								.putExtra(
										"com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
										Audio604013_PlaylistManager
												.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							serviceIntent
									.putExtra("com.mivorio.dev528355.app507036.extra.TITLE",
											title);
						}

						Intent loadIntent = Audio604013_PlaylistManager
								.createLoadIntent(this,
										"Audio604013_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent
								.getService(this, IdGenerator.next(),
										loadIntent, 0);
						serviceIntent.putExtra(
								"com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
								loadPendingIntent);
						PendingIntent playIntent = PendingIntent.getService(
								this, requestId, serviceIntent, 0);
						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri,
 false, true,
										playIntent);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev528355.app507036.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra(
										"com.mivorio.dev528355.app507036.extra.AUTOPLAY",
										true);
								intent.putExtra(
										"com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT",
										playIntent);
								startService(intent);
							}

							eventName();
							getString(R.string.Audio604013_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio604013");
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays for files, titles,
	 * descriptions and types. A fresh playlist with this activity's name, modes and owner class is
	 * put in the static slot first, and SAVE_AFTER_EXPANDING makes the manager write the result to
	 * the json file. Progress shows until an EXPANDED or ERROR_EXPANDING broadcast, or onStop.
	 */
	private void requestPlaylistExpand() {
		Intent intent = new Intent(
				"com.mivorio.dev528355.app507036.Audio604013.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio604013_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.name = "Audio604013/playlist_82";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio604013_PlaylistManager.setCurrentPlaylist(expander
				.build());
		intent.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio604013_track_files);
		intent.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio604013_track_titles);
		intent.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio604013_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio604013_track_types);
		intent.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
				"Audio604013_playlist.json");
		intent.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * The scroll position is saved on each pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Binds the playlist to the list, creating the adapter on first call with this activity as
	 * click and menu listener, restores the scroll, then runs any pending autoplay. Autoplay fires
	 * only if the service is stopped, or paused on another playlist; the request is dropped either
	 * way, so a service busy with other playback keeps playing.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio604013));
		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist == null) {
			return;
		}

		if (audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean isSamePlaylist = playlist
					.isSamePlaylist(audioService.getPlaylist());

			boolean notAudioServicePlaylist = audioService.isPaused()
					&& !isSamePlaylist;

			if (audioService.isStopped() || notAudioServicePlaylist) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		} else if (autoPlayPending) {
			boolean isSamePlaylist = playlist
					.isSamePlaylist(audioService.getPlaylist());
			boolean notAudioServicePlaylist = audioService.isPaused()
					&& !isSamePlaylist;

			if (audioService.isStopped() || notAudioServicePlaylist) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu modeMenu = item.getSubMenu();
			if (modeMenu != null) {
				Playlist.ShuffleMode prefs = getShuffleMode();

				MenuItem mode = modeMenu
						.findItem(prefs == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu modeMenu = item.getSubMenu();
			if (modeMenu != null) {
				Playlist.RepeatMode prefs = getRepeatMode();

				int id;
				switch (prefs) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					id = R.id.repeat_mode_off;
					break;
				}

				MenuItem mode = modeMenu.findItem(id);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Hands playlist to the service while keeping the service's current track. Returns without
	 * change when the service holds a different playlist, one that neither matches the field nor
	 * is the same playlist; the parameter shadows the field, and callers pass the field.
	 */
	private void setPlaylist(Playlist playlist) {
		if (audioService == null) {
			return;
		}

		if (playlist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			Playlist.sync();
			boolean isSamePlaylist = servicePlaylist.matches(this.playlist);
			if (!isSamePlaylist) {
				boolean currentController = servicePlaylist.isSamePlaylist(playlist);
				if (!currentController) {
					return;
				}

				// keep the service's current track selected in the new playlist
				int index = servicePlaylist
						.getCurrentIndex();
				// The service's index can be -1, or point, in the new playlist, at a different
				// track than the one actually loaded. When that happens, the track is looked up in
				// the new playlist, first by item and then by URI. If neither lookup finds it, the
				// index stays -1 and the current index is left unchanged.
				if (index == -1 || !AudioItem.areSame(playlist.getItem(index),
						audioService.getCurrentItem())) {
					AudioItem item = audioService
							.getCurrentItem();
					if (item != null) {
						index = playlist.indexOf(item);
						if (index == -1) {
							index = playlist.indexOfUri(item.uri);
						}
					} else {
						index = -1;
					}
				}

				// A lookup that found nothing (-1) leaves the current index unchanged.
				if (playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
			}

			// The service's playback state is copied so rows can show it.
			playlist.playerState = audioService.getState();
		}

		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
	}

	/**
	 * Share is forced onto the action bar when enabled and removed otherwise. The refresh item is
	 * kept only when needRefreshAction is set, and progress requested before the menu existed is
	 * shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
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
			if (progressStartPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Access depends on the shared policy, asked with the "none" argument.
	 */
	@Override
	protected final boolean checkAccess() {
		return adsHelper.isAllowed(this, "none");
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * A primaryColor of -1 leaves the controls background unchanged; accentColor becomes the
	 * argument of applyThemeColors, where -1 means theme colors.
	 */
	@Override
	protected final void applyColors(int primaryColor, int accentColor) {

		if (primaryColor != -1) {
			layoutColor = primaryColor;
			LinearLayout bg = (LinearLayout) findViewById(R.id.music_controls);
			if (bg != null) {
				bg.setBackgroundColor(layoutColor);
			}
		}

		applyThemeColors(accentColor);
	}

	@Override
	public final void refreshAds() {

		super.refreshAds();

		AdLoader.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio604013_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the controls and list, restores dialog and menu state, and starts obtaining a
	 * playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager
				.getInstance(this);

		setActivityTitle(R.
				string.Audio604013_activity_title);

		// The stub is inflated into the controls layout; with NO_ID the inflated root keeps its
		// own id, which applyColors looks up as R.id.music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedTree = stub.inflate();
			if (inflatedTree == null) {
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

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean isTrackInfoShowing = false;
		if (savedInstanceState != null) {
			isTrackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = isTrackInfoShowing;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(
					"GettingTrackInfo");
			// A restored trackInfoItem means a lookup was under way, so it counts as a showing
			// dialog for the load below.
			if (trackInfoItem != null) {
				isTrackInfoShowing = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			progressStartPending = savedInstanceState
									.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Autoplay is read only on a fresh start, so a recreation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is idle, an expandable playlist is loaded from file (maxAge 0 while a
		// dialog is being restored, else one day) and a plain one is built here from the arrays.
		// If the manager is busy, its broadcast delivers the playlist, and progress shows only for
		// an expansion.
		if (!Audio604013_PlaylistManager.isLoadingOrExpanding(this)) {
			// not loading
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio604013_track_types,
					R.array.Audio604013_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = showingTrackInfo
						|| isTrackInfoShowing ? 0 : 1000 * 60 * 60 * 24;
				loadPlaylist(maxAge);
			} else {
				// build the playlist directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.name = "Audio604013/playlist_82";
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
						R.array.Audio604013_track_files,
						R.array.Audio604013_track_titles,
						R.array.Audio604013_track_descriptions,
						R.array.Audio604013_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClass = getClass().getName();
				playlist = tracksExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio604013_track_types,
						R.array.Audio604013_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio604013_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the media stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Runs after the controls are inflated so the tints reach them.
		applyThemeColors(-1);
	}

	/**
	 * Builds the two track-info dialogs. The info dialog's OK button and its cancel both clear
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			result = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);

			String message = getString(R.string.getting_track_info);
			progress.setMessage(message);
			progress.setIndeterminate(true);

			// Cancelling the progress dialog stops the lookup and removes the dialog so the next
			// showDialog builds a new one.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface pd) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});

			result = progress;

			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Binds AudioService with its START action and the cache service, and registers the three
	 * local receivers; each receiver field guards against a second registration. The UI is then
	 * refreshed from whatever service state is already known.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent(
					"com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra(
					"com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
			audioServiceFilter
					.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter
					.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
			audioServiceFilter
					.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
			audioServiceFilter
					.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(
					"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter
					.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
						setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.mivorio.dev528355.app507036.Audio604013.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter
					.addAction("com.mivorio.dev528355.app507036.Audio604013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter
					.addAction("com.mivorio.dev528355.app507036.Audio604013.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter
					.addAction("com.mivorio.dev528355.app507036.Audio604013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter
					.addAction("com.mivorio.dev528355.app507036.Audio604013.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						playlistManagerFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds any bound service, unregisters the receivers and drops cached views so
	 * the next onStart looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio604013_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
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

		if (audioServiceReceiver != null) {
			broadcastManager
					.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager
					.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(
					playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		// Also clears progressStartPending.
		hideRefreshProgress();
	}

	/**
	 * Stops the lookup and the blink timer and drops the service reference before the superclass
	 * teardown.
	 */
	@Override
	public void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Fills a dialog before each show. The info dialog sets the title, falling back to
	 * track_has_no_title, and shows the artist, album, year, shoutcast and description sections,
	 * each with heading and rule, only when their text is non-empty.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		View heading;
		TextView tv;

		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				tv = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (tv != null) {
					String title = (trackInfoTitle != null && trackInfoTitle
									.length() > 0) ? trackInfoTitle
											: getString(R.string.track_has_no_title);

					tv.setText(title);
				}

				heading = trackInfoView
						.findViewById(R.id.artist_heading);
				View line = trackInfoView
						.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView
						.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView
						.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
										.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The restored scroll is applied after layout, once the description's
							// height is known.
							scrollView.post(new Runnable() {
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
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

			}
			break;
		// Each show of the progress dialog starts one lookup for trackInfoItem: a stream query for
		// live streams, an asset or file metadata task otherwise.
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// A live stream whose URI equals lastBadHtml is not queried; the dialog opens with
				// the empty info.
				if (item.type.isLiveStream()) {
					boolean isWanted = isTrackChanged(item.uri);
					if (isWanted) {
						trackInfoItem = item;
						StreamInfoTask task = new StreamInfoTask(
								new Audio604013StreamInfoListener(this, item));
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						// no content changes, so just show current data
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					trackInfoItem = item;

					TrackInfoListener listener = new Audio604013FileTrackInfoListener(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(
								listener);

						trackInfoTask = task;

						try {
							AssetFileDescriptor afd;
							String path;

							// Asset paths are prefixed by the playlist folder: folder "music" and
							// URI "a.mp3" open "music/a.mp3".
							String fromUri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + fromUri;
							} else {
								path = fromUri;
							}

							afd = Audio604013.this.getAssets().openFd(
									path);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, the lookup state is cleared before
							// the fallback runnable is posted.
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								// need to run dialog dismiss outside of this task
								handler.post(new Audio604013FallbackTrackInfoRunnable(this, item));
							}
						}

					} else {
						FileInfoTask task = new FileInfoTask(
								listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item to look up, a failure toast is posted.
				if (handler != null) {
					handler.post(new Audio604013TrackInfoFailureToast(this));
				}
			}
			break;
		}
	}

	/**
	 * True when the service holds the same playlist as this activity, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Saves dialog fields, menu flags and the title text. The scroll offset is read from the live
	 * view only while the info dialog is showing; otherwise the key is not written and restores as
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString(
				"TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change recreation; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * On return from stopped, an expandable playlist is refreshed according to the manager's last
	 * status: re-expanded after EXPANDED, or reloaded with a one-day limit (86400000 ms) after
	 * SAVED; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Audio604013_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with files on disk and
	 * with the service's playback, returning true when any record changed. The activity field must
	 * be set before execute; iteration stops at the first check after cancellation, and
	 * onPostExecute redraws the list unless the task was cancelled.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio604013 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Boolean recyclerViewNeedsUpdate = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnable = CacheSettings
						.isCacheEnabled();
				boolean cacheQueue = CacheSettings
						.isAutoDownloadEnabled();

				// do cache check on background thread
				if (activity.audioService != null) {
					Playlist servicePlaylist = activity.audioService
											.getPlaylist();
					boolean samePlaylist = activity.playlist
							.isSamePlaylist(servicePlaylist);
					// For another playlist the service item is AudioItem.empty(), so no row
					// matches it.
					AudioItem serviceAudioItem = samePlaylist ? activity.audioService
									.getCurrentItem()
									: AudioItem.empty();
					int i;
					int returnValue;
					for (i = 0, returnValue = activity.playlist
							.size(); i < returnValue
							&& !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist
								.getItem(i);
						if (playlistItem != null) {
							String audioUri = playlistItem.uri;
							boolean isSameAudioItem = samePlaylist
									&& playlistItem
											.isSameAs(serviceAudioItem);

							boolean inDownloadList = activity.audioCacheService
									.isTracked(audioUri);

							if (inDownloadList) {
								CacheItem item = activity.audioCacheService
										.getCacheItem(audioUri);
								// A record in state DOWNLOADED but not flagged downloaded is
								// confirmed when its file exists under getFilePath, or reset to
								// NONE otherwise. With caching disabled the file is not checked
								// and counts as missing.
								if (!item.downloaded) {
									if (item.state == CacheItem.CacheState.DOWNLOADED) {
										boolean isCached = false;
										if (cacheEnable) {
											String destinationFilename = item.fileName;
											if (activity.audioCacheService != null) {
												if (destinationFilename != null
														&& destinationFilename
																.length() > 0) {
													destinationFilename = activity.audioCacheService
															.getFilePath(destinationFilename);
													File file = new File(
															destinationFilename);
													if (file.exists()) {
														isCached = true;
													}
												}
											}
										}
										if (isCached) {
											activity.audioCacheService
													.setDownloaded(
															audioUri,
															true);
										} else {
											activity.audioCacheService
													.setStatus(
															audioUri,
															CacheItem.CacheState.NONE);
										}
										recyclerViewNeedsUpdate = true;
									}
								} else {
									// A flagged record whose file is gone, or any flagged record
									// while caching is disabled, is unflagged.
									boolean isCached = false;
									if (cacheEnable) {
										String destinationFilename = item.fileName;
										if (activity.audioCacheService != null) {
											if (destinationFilename != null
													&& destinationFilename
															.length() > 0) {
												destinationFilename = activity.audioCacheService
														.getFilePath(destinationFilename);
												File file = new File(
														destinationFilename
														);
												if (file.exists()) {
													isCached = true;
												}
											}
										}
									}
									if (!isCached) {
										activity.audioCacheService
												.setDownloaded(
														audioUri,
														false);
										recyclerViewNeedsUpdate = true;
									}
								}

								CacheItem.CacheState state = item
										.state;
								// With auto-download on, QUEUED items that are cacheable and not
								// live streams are started.
								if (cacheQueue
										&& state == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isCacheable()) {
										if (!playlistItem.type.isLiveStream()) {
											// not live audio stream, so
											// enqueue the item
											activity.audioCacheService
													.startDownload(playlistItem.uri);
										}
									}
								} else {
									// A PLAYING or STREAMING record on a row the service is not
									// playing is set to STOPPED.
									if (state == CacheItem.CacheState.PLAYING
											|| state == CacheItem.CacheState.STREAMING) {
										if (!samePlaylist
												|| !isSameAudioItem) {
											activity.audioCacheService
													.setStatus(
															audioUri,
															CacheItem.CacheState.STOPPED);
											recyclerViewNeedsUpdate = true;
										}
									}
								}
							}

							// The service's current row gets STREAMING or PLAYING while playing
							// and PAUSED while paused; in any other state its record is left as
							// is.
							if (samePlaylist) {
								if (isSameAudioItem) {
									CacheItem.CacheState newState = CacheItem.CacheState.NONE;

									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											newState = CacheItem.CacheState.STREAMING;
										} else {
											newState = CacheItem.CacheState.PLAYING;
										}
									} else if (activity.audioService
											.isPaused()) {
										newState = CacheItem.CacheState.PAUSED;
									} else {
										continue;
									}

									activity.audioCacheService
											.setStatus(
													audioUri,
													newState);
									recyclerViewNeedsUpdate = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run.
					int i;
					int returnValue;
					for (i = 0, returnValue = activity.playlist
							.size(); i < returnValue
							&& !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist
								.getItem(i);
						if (playlistItem != null) {
							String audioUri = playlistItem.uri;
							boolean inDownloadList = activity.audioCacheService
									.isTracked(audioUri);

							if (inDownloadList) {
								CacheItem item = activity.audioCacheService
										.getCacheItem(audioUri);
								if (!item.downloaded) {
									if (item.state == CacheItem.CacheState.DOWNLOADED) {
										boolean isCached = false;
										if (cacheEnable) {
											String destinationFilename = item.fileName;
											if (activity.audioCacheService != null) {
												if (destinationFilename != null
														&& destinationFilename
																.length() > 0) {
													destinationFilename = activity.audioCacheService
															.getFilePath(destinationFilename);
													File file = new File(
															destinationFilename
															);
													if (file.exists()) {
														isCached = true;
													}
												}
											}
										}
										if (isCached) {
											activity.audioCacheService
													.setDownloaded(
															audioUri,
															true);
										} else {
											activity.audioCacheService
													.setStatus(
															audioUri,
															CacheItem.CacheState.NONE);
										}
										recyclerViewNeedsUpdate = true;
									}
								} else {
									boolean isCached = false;
									if (cacheEnable) {
										String destinationFilename = item.fileName;
										if (activity.audioCacheService != null) {
											if (destinationFilename != null
													&& destinationFilename
															.length() > 0) {
												destinationFilename = activity.audioCacheService
														.getFilePath(destinationFilename);
												File file = new File(
														destinationFilename
														);
												if (file.exists()) {
													isCached = true;
												}
											}
										}
									}
									if (!isCached) {
										activity.audioCacheService
												.setDownloaded(
														audioUri,
														false);
										recyclerViewNeedsUpdate = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					if (activity.audioCacheService != null) {
					} else {

					}
				}
			}

			return recyclerViewNeedsUpdate;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean recyclerViewNeedsUpdate = (Boolean) result;
			// A cancelled task leaves the list as it is.
			if (isCancelled()) {
				return;
			}

			if (recyclerViewNeedsUpdate) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Called by the track-info callbacks (Audio604013FileTrackInfoListener,
	 * Audio604013FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
	 * dropped so cancelling has nothing left to stop.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
	}

	/**
	 * The lookup's item is used up and a new dialog starts at the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
	 */
	void updateTrackLabels() {
		removeDialog(DIALOG_TRACK_INFO);
	}
}
