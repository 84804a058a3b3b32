/*
 * Shows a track list and controls playback through a bound audio service, while a second bound
 * cache service keeps per-track download state. onCreate either builds the playlist in place from
 * resource arrays or asks the playlist manager service to load or expand it. The manager answers
 * with local broadcasts, after which the adapter is set up and the playlist is matched with the
 * one the audio service holds. onStart binds both services and registers three receivers, and
 * onStop saves, unbinds and unregisters them again. Button taps and context menu entries become
 * intents to the services, and service broadcasts drive the seek bar, time labels, play/pause
 * buttons and the pause blink. Repeat and shuffle modes are stored in shared preferences, and
 * those stored values win over the playlist's and the service's.
 */
package com.mivorio.dev528355.app507036;

import android.Manifest;
import android.annotation.TargetApi;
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

import com.mivorio.dev528355.app507036.AudioService.PlaybackState;
import com.mivorio.dev528355.app507036.CacheItem.CacheState;
import com.mivorio.dev528355.app507036.Playlist.RepeatMode;
import com.mivorio.dev528355.app507036.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The adapter is built with this activity as both of its listeners, so row taps arrive at
 * onItemClick and context menus at onCreateItemContextMenu, each with the row's playlist position.
 */
public class Audio603879 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Ids for showDialog and removeDialog: the first shows the fetched details, and the second is
	 * a progress dialog whose preparation starts the lookup itself.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean firstLaunch = true;

	/**
	 * Static, so every instance shares one policy object; checkAccess asks it about the key
	 * "none".
	 */
	private static MivorioActivity.AccessPolicy configChecker = new MivorioActivity.AccessPolicy();

	// Refresh menu fields
	private MenuItem refreshMenuItem;
	/**
	 * True means the refresh spinner should start as soon as the menu item exists. It is saved and
	 * restored as "StartProgressWhenActionReady".
	 */
	private boolean refreshInProgress;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist
	 * comes from the playlist manager.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the track list is loaded or expanded by the playlist manager instead of being
	 * built in place. onStop saves only such a playlist, and onRestart reloads only such a
	 * playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played as soon as both the service and the playlist are ready.
	 * onServiceConnected and setupPlaylistView clear it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainedForConfigChange;

	// The UI
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private View trackInfoView;
	private SeekBar seekBar;
	/**
	 * applyThemeColors overwrites this start value, except when it is called with -1 and no
	 * toolbar theme resolves. accentColor follows the same rule.
	 */
	private int iconColor = -536870913;
	private int accentColor = -536870913;
	private int backgroundColor;
	/**
	 * Toggled on each blink tick, so the current time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * The last text given to setTrackTitle, kept even when the view is missing. Several places
	 * compare it with the no_track string to decide whether the title still needs real text, and
	 * it survives restarts as "StatusText".
	 */
	private String statusText;

	// Track info dialog fields
	boolean showingTrackInfo;
	/**
	 * These fields hold what onPrepareDialog writes into the info dialog. onSaveInstanceState
	 * saves all of them, so an open dialog comes back with the same text after a restart.
	 */
	String trackInfoTitle;
	/**
	 * Scroll offset of the dialog's ScrollView. It is read from the live view when state is saved
	 * and applied again by a posted scrollTo.
	 */
	int trackInfoScrollY;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * The lookup in flight. Cancelling the progress dialog cancels it, and so does onDestroy;
	 * showTrackInfo and resetTrackInfo drop it when the lookup ends.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose details are being fetched. It is saved as the parcelable "GettingTrackInfo",
	 * so a restart during a lookup counts as resuming in onCreate.
	 */
	AudioItem pendingItem;

	/**
	 * A sound request waiting on a permission dialog, a system permission prompt or the settings
	 * screen; -1 means none. Both fields are cleared together on every path that finishes or drops
	 * the request.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Passed to TrackLabels.getLabel for the share text when no now-playing text can be built.
	 */
	int currentTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private Playlist playlist;
	/**
	 * Stops a second bindService before the first connection arrives. onStop clears it together
	 * with serviceBound.
	 */
	private boolean bindRequested = false;

	/**
	 * Being volatile, a write from any thread becomes visible to the UI thread. isNewStatus
	 * compares a stream's uri with it, and a match makes the info dialog skip the network lookup.
	 */
	volatile String lastBadHtml;

	private TrackInfoLoader pendingBackgroundJob;
	/**
	 * Taken from the binder in cacheConnection. cacheBound records whether unbindService is still
	 * owed in onStop.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	// Local features/options
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * Created with the activity, so it posts to the main thread; track info results go through it
	 * before they touch dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * A track index from the "AutoPlayTrack" extra of a fresh start, or -1. The first of
	 * onServiceConnected or setupPlaylistView that finds both the playlist and the service plays
	 * it and resets it.
	 */
	private int autoPlayTrack = -1;
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Created and registered in onStart, then unregistered and nulled in onStop, so the null
	 * checks keep any of them from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Clears the flag as well, so a later onCreateOptionsMenu does not restart the spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshInProgress = false;
	}

	/**
	 * If the menu item does not exist yet, the flag makes onCreateOptionsMenu expand it later.
	 * When it is expanded right away the flag is cleared, so rebuilding the menu does not start it
	 * a second time.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			// Start the progress once the menu item is available
			refreshInProgress = true;
		}
	}

	/**
	 * The seek bar is looked up again on every call, because onStop nulls it. When the service
	 * holds this playlist and is prepared, the bar's range becomes the track duration, the title
	 * is filled in if still missing, and a one-second poll starts if playing. Otherwise every
	 * control goes back to its idle look. Nothing happens when the layout has no seek bar.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// playTrack and onStop null titleView, which forces the title to be taken from
					// the service here, as does a missing or placeholder statusText.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					String currentText;
					// The service reports -1 when no position is known, and the label then shows
					// 0:00 instead of a formatted -1.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentText = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentText = "0:00";
					}
					setCurrentTimeText(currentText);

					String totalText;
					int totalPosition = audioService.getDuration();
					totalText = totalPosition != -1 ? TimeFormatter.format(totalPosition) : "0:00";
					setTotalTimeText(totalText);

					// progressUpdater reposts itself each second only while the service keeps
					// playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Replaced on every refresh. Only user drags move playback, and only while the
				// service holds this playlist; the time label follows the thumb in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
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

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				// Redraws every row, so the rows stop showing the state of the track that was
				// playing.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands the playlist to the manager service through its static setter and asks it to save
	 * under the same file name that loadPlaylist and expandPlaylist use.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603879.PlaylistManager.action.SAVE", null,
				this, Audio603879_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603879_playlist.json");

		// The playlist is handed to the manager through a static instead of the intent
		Audio603879_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Making the label visible again matters because the timer may have stopped during an
	 * invisible phase.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds "title (album, artist, year)" and leaves out the empty parts, adding the uri after a
	 * space for remote items; with no title, only the uri is used. For example, title "Song", no
	 * album, artist "Band" and year "1999" give "Song (Band, 1999)". The result is wrapped in the
	 * listening_to string, so a null item still yields that string with empty text.
	 */
	private String getNowPlayingText(AudioItem item) {
		CharSequence text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				text = title;
				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbum) {
						// ALBUM
						text = text + album;
						if (hasArtist) {
							text = text + ", " + artist;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else {
						// no ALBUM
						if (hasArtist) {
							// ARTIST
							text = text + artist;
							if (hasYear) {
								text = text + ", " + year;
							}
						} else {
							// no ARTIST
							if (hasYear) {
								text = text + year;
							}
						}
					}
					text = text + ")";
				}

				if (item.isRemote()) {
					// append the track's link, separated from the title with a space
					if (text.length() > 0) text = text + " ";
					text = text + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * maxAge is in milliseconds: onCreate passes 0 when it restores a track info dialog and
	 * 86400000 (24 × 60 × 60 × 1000) otherwise, and onRestart passes 86400000. The outcome arrives
	 * later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603879.PlaylistManager.action.LOAD", null,
				this, Audio603879_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603879_playlist.json");
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as the -1 RecyclerView uses for a row without a position, are
		// ignored.
		if (position < 0)
			return;

		playTrack(position);

		// Analytics
		getAnalyticsEvent();
		getString(R.string.Audio603879_activity_title);
		Analytics.logEvent(getActivityType(), "Play", "Audio603879");
	}

	/**
	 * May be called from the lookup callbacks. The task and pending item are dropped at once, and
	 * the dialog work is posted to the handler so it runs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast = "";
					// With no info, or the shared empty instance compared by reference, only the
					// item's title is shown and the stream section stays empty.
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
					} else {
						String lineBreak = System.getProperty("line.separator");
						// A stream's current song goes under the item title after two line breaks.
						// The stream text has five lines: status, current and unique listeners,
						// peak, maximum and bitrate.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak;
						shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak;
						shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak;
						shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak;
						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared so values from an earlier file lookup do
					// not show, and onPrepareDialog hides their sections because they are empty.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewStatus(item.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one listener and are told apart by which; the cancel listener covers back
	 * and outside touches, which the buttons never see.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * A request to show playing is turned down unless the service holds this playlist. Exactly one
	 * of play and pause ends up visible, and each button is looked up only once.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying) {
			isPlaying = isServicePlayingPlaylist();
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips the time label. The service's Paused state starts the timer, and
		// stopBlink stops it and leaves the label visible.
		@Override public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * True only for a non-null status that differs from lastBadHtml. For example, with lastBadHtml
	 * null and any uri, the result is true; a null status gives false.
	 */
	private boolean isNewStatus(String status) {
		boolean isNewStatus = false;
		if (status != null) {
			String newHtml = status;
			isNewStatus = !newHtml.equals(lastBadHtml);
		}
		return isNewStatus;
	}

	/**
	 * One Toast is reused, so quick mode changes replace the text on screen instead of queuing
	 * several toasts. Null or empty text shows nothing.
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
	 * soundType 1, 2 and 3 mean ringtone, notification and alarm, and the same number is used as
	 * the permission request code, so onRequestPermissionsResult can map it back. If storage
	 * writing is already granted, the sound is set at once and the pending request is cleared;
	 * otherwise the request waits in the pending fields.
	 */
	private void requestSoundPermission(int soundType, int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When Android wants an explanation, a confirm dialog comes first and the system
			// prompt follows only after OK; cancel or the negative button drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio603879.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		} else {
			// Any other soundType sets nothing but still clears the pending fields.
			switch (soundType) {
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Always asks through a dialog first. OK opens the system screen that lets this package write
	 * settings, with request code 50, and onActivityResult then carries on with the storage
	 * permission step.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@TargetApi(23)
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Below API 23 it returns true without asking. From API 23 on, Settings.System.canWrite
	 * decides.
	 */
	@TargetApi(23)
	private boolean canWriteSettings() {
		boolean canWriteSetting = true;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSetting = Settings.System.canWrite(this);
		}
		return canWriteSetting;
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * A color of -1 means take the toolbar theme's text color; if that theme does not resolve,
	 * iconColor keeps its earlier value. accentColor is the theme's secondary text color derived
	 * from iconColor, or iconColor itself without a theme. Icon color goes to the transport
	 * buttons, title and times, and accent color to the shuffle and repeat indicators. The
	 * update*Icon methods may recolor those indicators later.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}
		accentColor = iconColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), iconColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(iconColor);
		}
		TextView trackElapsed = (TextView) findViewById(R.id.time_current);
		if (trackElapsed != null) {
			trackElapsed.setTextColor(iconColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTotal = (TextView) findViewById(R.id.time_total);
		if (trackTotal != null) {
			trackTotal.setTextColor(iconColor);
		}
	}

	/**
	 * Checks, in this order: external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and a phone radio exists when a ringtone is wanted. Each
	 * failed check shows a long toast instead. When all checks pass, SetRingtoneService gets the
	 * item, the playlist folder and the RingtoneManager type, and it reports back through
	 * broadcasts.
	 */
	private void setTrackAsSound(int index, int type) {
		// Set the track as sound
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio603879.this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Only the ringtone needs telephony; notification and alarm sounds go ahead on
					// devices without a phone radio.
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Start the job
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * The playlist index is set first, even when nothing plays afterwards. The item comes from the
	 * adapter, so position must be an adapter position. When both an item and the service exist,
	 * the service gets the playlist with retries and auto-resume reset, and a play intent with
	 * TRACK_INDEX starts it.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			// Start the Audio Service
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", position);
			startService(intent);

			// Force the UI to refresh on the next UI update
			titleView = null;

			// When the service is not bound yet, the same play intent is used to bind, and
			// onServiceConnected then syncs the UI. Otherwise the UI is refreshed right away.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * statusText is updated even if no title view exists, so saved state and placeholder checks
	 * still see the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Turns a RingtoneManager type into its display string. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getSoundTypeName(int type) {
		final int resId;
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

	/**
	 * Always returns "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The body is empty and super is not called, so any onUserLeaveHint in MivorioActivity does
	 * not run for this screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Play, pause and stop do nothing when the service is not connected. Prev and next move the
	 * service only while it holds this playlist; otherwise they move the local selection and
	 * redraw the rows. Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// PLAY
				if (audioService != null) {
					// Start the Audio Service
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							Audio603879.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
					startService(intent);

					// Analytics
					getAnalyticsEvent();
					getString(R.string.Audio603879_activity_title);
					Analytics.logEvent(getActivityType(), "Play", "Audio603879");
				}
			} else if (id == R.id.pause) {
				// PAUSE
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Audio603879.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				// STOP
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio603879.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// PREV
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							Audio603879.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Going back
					playlist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// NEXT
				if (isServicePlayingPlaylist()) {
					// Advance to the next track
					Intent intent = new Intent(audioService.getNextAction(), null,
							Audio603879.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Advancing
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// SHUFFLE
				if (getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// REPEAT
				final RepeatMode repeatMode = getEffectiveRepeatMode();
				// For example, ONE_TRACK becomes ALL_TRACKS, and the toast says all songs repeat.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Runs on a background thread and brings the cache records in line with the playlist and the
	 * playback state. The activity field must be set before execute, because doInBackground reads
	 * everything through it. The result is a Boolean telling whether any record changed;
	 * onPostExecute redraws the rows only then, and only if the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio603879 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Without both a playlist and a cache service, nothing is checked and the result is
			// false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean changed = false;
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another playlist, every item is compared with
					// AudioItem.empty() instead of the service's current item.
					boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowPlayingItem = isServicePlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int count = activity.playlist.size();
					for (int index = 0; index < count; index++) {
						// Checked for each item, so the cancel in onStop ends the loop early.
						if (isCancelled())
							break;
						final AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							final String fileUri = item.uri;
							final boolean isNowPlaying = item.isSameAs(nowPlayingItem);

							final boolean hasCacheItem = activity.audioCacheService.isTracked(fileUri);
							if (hasCacheItem) {
								boolean isValid = false;
								CacheItem existing = activity.audioCacheService.getCacheItem(fileUri);
								// A record marked downloaded stays valid only while caching is
								// enabled and the named file still exists; otherwise the flag is
								// cleared. A record whose state is DOWNLOADED without the flag
								// gets the flag if the file exists, or else is reset to NONE. That
								// second case counts as a change either way.
								if (existing.downloaded) {
									if (keepCached && activity.audioCacheService != null) {
										// Check that the cached file still exists
										if (existing.fileName != null && existing.fileName.length() > 0) {
											File folder = new File(activity.audioCacheService.getFilePath(existing.fileName));
											if (folder.exists()) {
												isValid = true;
											}
										}
									}
									if (!isValid) {
										activity.audioCacheService.setDownloaded(fileUri, false);
										changed = true;
									}
								} else if (existing.state == CacheState.DOWNLOADED) {
									if (keepCached && activity.audioCacheService != null) {
										// Check that the cached file still exists
										if (existing.fileName != null && existing.fileName.length() > 0) {
											File folder = new File(activity.audioCacheService.getFilePath(existing.fileName));
											if (folder.exists()) {
												isValid = true;
											}
										}
									}
									if (isValid) {
										activity.audioCacheService.setDownloaded(fileUri, true);
									} else {
										// Not valid anymore: set status back to none
										activity.audioCacheService.setStatus(fileUri, CacheState.NONE);
									}
									changed = true;
								}

								// Queue any items that are marked as queued
								final CacheState state = existing.state;
								// Queued items start downloading only when auto-download is
								// enabled and the item can be cached and is not a live stream.
								// This step does not count as a change.
								if (queueEnabled && state == CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								}
								// Stop any entries that are marked as playing or
								// streaming but aren't now playing
								else if ((state == CacheState.PLAYING
										|| state == CacheState.STREAMING)
										&& (!isServicePlaylist || !isNowPlaying)) {
									activity.audioCacheService.setStatus(fileUri, CacheState.STOPPED);
									changed = true;
								}
							}

							// Runs for the now-playing item even without an existing record.
							// Playing while streaming gives STREAMING, playing otherwise gives
							// PLAYING, and paused gives PAUSED; any other service state leaves the
							// record as it is.
							if (isServicePlaylist && isNowPlaying) {
								CacheState newState = null;
								AudioCacheService service = null;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									service = activity.audioCacheService;
									newState = CacheState.PAUSED;
								}
								if (service != null) {
									service.setStatus(fileUri, newState);
									changed = true;
								}
							}
						}
					}
				} else {
					// No service bound: only check pinned and downloaded entries
					int count = activity.playlist.size();
					for (int index = 0; index < count; index++) {
						if (isCancelled())
							break;
						final AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							final String fileUri = item.uri;
							boolean hasCacheItem = activity.audioCacheService.isTracked(fileUri);
							if (hasCacheItem) {
								boolean isValid = false;
								CacheItem existing = activity.audioCacheService.getCacheItem(fileUri);
								if (existing.downloaded) {
									if (keepCached && activity.audioCacheService != null) {
										// Check that the cached file still exists
										if (existing.fileName != null && existing.fileName.length() > 0) {
											File folder = new File(activity.audioCacheService.getFilePath(existing.fileName));
											if (folder.exists()) {
												isValid = true;
											}
										}
									}
									if (!isValid) {
										activity.audioCacheService.setDownloaded(fileUri, false);
										changed = true;
									}
								} else if (existing.state == CacheState.DOWNLOADED) {
									if (keepCached && activity.audioCacheService != null) {
										// Check that the cached file still exists
										if (existing.fileName != null && existing.fileName.length() > 0) {
											File folder = new File(activity.audioCacheService.getFilePath(existing.fileName));
											if (folder.exists()) {
												isValid = true;
											}
										}
									}
									if (isValid) {
										activity.audioCacheService.setDownloaded(fileUri, true);
									} else {
										// Not valid anymore: set status back to none
										activity.audioCacheService.setStatus(fileUri, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
				return changed;
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return false;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns a boxed boolean on both paths, so the cast never sees null.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Connecting refreshes the UI and starts the blink when the service is paused on this
	 * playlist. If the service holds a non-empty copy of the same playlist, that copy replaces the
	 * local one and the adapter is pointed at it, so index and order follow the service. If the
	 * service has no playlist or an empty one, it gets ours; a different playlist leaves both as
	 * they are. A pending auto play then runs, and the mode icons are redrawn.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Sync the UI with the service
			refreshPlaybackUi();
			if (audioService != null && isServicePlayingPlaylist()) {
				if (audioService.getState() == PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();

				// An empty service playlist is treated the same as none, so the service is given
				// the local playlist.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						// Use the service's copy of the playlist
						playlist = serviceList;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				} else {
					// The service has no playlist yet: give it ours
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}

				// An index from the intent wins over autoPlayPending, and both are cleared so
				// setupPlaylistView does not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service selects "audio_cache.dat" first and then merges
	 * "Audio603879_cache.dat" into it; the merge relies on the selection that comes before it. A
	 * disconnect also drops pendingBackgroundJob.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio603879_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingBackgroundJob = null;
		}
	};

	/**
	 * Reposts itself each second while the service is playing. The loop ends at the first tick
	 * after playback stops or after onStop nulls seekBar. The position is shown whether or not the
	 * service holds this playlist.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					String currentText;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentText = TimeFormatter.format(currentPosition);
					} else {
						// ProgressBar clamps the -1 to 0, so the bar sits at the start while the
						// label shows 0:00.
						seekBar.setProgress(currentPosition);
						currentText = "0:00";
					}
					setCurrentTimeText(currentText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent results) {
		// 50 is the request code used by requestWriteSettingsPermission. If settings can now be
		// written and a request is still pending, it restarts at the storage permission step;
		// otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					// Settings can be written now; continue with the pending request
					requestSoundPermission(pendingSoundType, pendingTrackIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, results);
	}

	/**
	 * A background color of -1 leaves the control bar's background as it is. The theme color goes
	 * on unchanged, so -1 there means use the toolbar theme.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int themeColor) {
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.backgroundColor);
			}
		}
		applyThemeColors(themeColor);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio603879_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final boolean checkAccess() {
		return configChecker.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		// Show the ad at the bottom of the layout
		AdLoader.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The group id picks the action and the item id carries the playlist position, as
	 * onCreateItemContextMenu sets them. Entries with item id -1, and groups without a case, go to
	 * the superclass. Every handled group returns true, even when its feature flag stopped it from
	 * doing anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			itemId = item.getGroupId();
			boolean playAfterDownload = false;
			switch (itemId) {
				case 1:
					if (ringtoneEnabled) {
						// If settings can already be written, the flow skips straight to the
						// storage permission; otherwise the settings screen comes first, and
						// onActivityResult continues from there.
						if (canWriteSettings()) {
							requestSoundPermission(1,
									item.getItemId());
						} else {
							requestWriteSettingsPermission(1,
									item.getItemId());
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(2,
									item.getItemId());
						} else {
							requestWriteSettingsPermission(2,
									item.getItemId());
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(3,
									item.getItemId());
						} else {
							requestWriteSettingsPermission(3,
									item.getItemId());
						}
					}
					break;
				case 4:
					if (shareContextEnabled) {
						Intent shareIntent = null;

						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(item.getItemId());
							if (audioItem != null) {
								String nowPlaying = getNowPlayingText(audioItem);
								// getNowPlayingText wraps its text in the listening_to string, so
								// the label fallback applies only when that formatted result is
								// empty.
								if (nowPlaying.length() == 0)
									nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentTrackIndex));

								String musicMessage = nowPlaying;
								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", musicMessage);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				// Only cacheable items that are not live streams are handled. A play intent for
				// AudioService, carrying index, playlist id, manager prefix, title and a
				// PendingIntent that reloads the saved playlist, is wrapped as the step to run
				// after the download. The download then goes to the bound cache service, or to a
				// started one with autoplay set. Both breaks leave the switch, so the method still
				// returns true.
				case 11: // CACHE PLAY
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(item.getItemId());
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								int download = IdGenerator.next();
								Playlist playlist = this.playlist;
								String title = audioItem.title;

								Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null,
										this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", item.getItemId());
								playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
								if (playlist != null)
									playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", playlist.id);
								playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
										Audio603879_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
								}

								Intent loadPlaylistIntent = Audio603879_PlaylistManager.createLoadIntent(
										this, "Audio603879_playlist.json");
								playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

								// Each PendingIntent gets a fresh IdGenerator request code,
								// because getService returns the existing PendingIntent when an
								// equal intent with the same code is already there; reusing codes
								// could make a later download start the wrong track.
								PendingIntent nextStepIntent = PendingIntent.getService(this, download, playIntent, 0);
								if (nextStepIntent != null) {
									if (audioCacheService != null) {
										// Submit the job. When finished, play the given file
										audioCacheService.download(audioItem.uri, false, true, nextStepIntent);
									} else {
										Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", nextStepIntent);
										startService(intent);
									}

									// Analytics
									getAnalyticsEvent();
									getString(R.string.Audio603879_activity_title);
									Analytics.logEvent(getActivityType(), "Play", "Audio603879");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
							break;
						}
					}
					break;
				// Like cache play, but with no follow-up step: playAfterDownload is still false
				// here.
				case 12: // DOWNLOAD TO SD CARD
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(item.getItemId());
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri);
								} else {
									Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", playAfterDownload);
									startService(intent);
								}
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it, the entry does nothing.
				case 13: // PAUSE CACHING
					if (this.playlist != null && audioCacheService != null) {
						AudioItem audioItem = this.playlist.getItem(item.getItemId());
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14: // START PLAYING
					playTrack(item.getItemId());

					// Analytics
					getAnalyticsEvent();
					getString(R.string.Audio603879_activity_title);
					Analytics.logEvent(getActivityType(), "Play", "Audio603879");
					break;
				case 15: // START PLAYING
					playTrack(item.getItemId());

					// Analytics
					getAnalyticsEvent();
					getString(R.string.Audio603879_activity_title);
					Analytics.logEvent(getActivityType(), "Play", "Audio603879");
					break;
				// Pause, stop and restart act on playback only when this row is the current item
				// of the playlist the service holds. For other rows, pause and stop do nothing.
				case 16:
					if (audioService != null && this.playlist != null) {
						boolean playing = this.playlist.isSamePlaylist(audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(item.getItemId());
						if (playing) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null && this.playlist != null) {
						boolean playing = this.playlist.isSamePlaylist(audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(item.getItemId());
						if (playing) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// On the playing row, restart seeks to 0 and also clears the stored cache
				// position. On any other row, only the stored position is reset, which needs the
				// cache service. The rows are redrawn whenever a position was reset.
				case 18:
					if (audioService != null && this.playlist != null) {
						boolean serviceRefresh = false;
						boolean playing = this.playlist.isSamePlaylist(audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(item.getItemId());
						if (playing) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setPosition(
										this.playlist.getUri(item.getItemId()),
										0);
							}

							serviceRefresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setPosition(
									this.playlist.getUri(item.getItemId()),
									0);
							serviceRefresh = true;
						}
						if (serviceRefresh) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Removes the cached copy, either through the bound cache service or by starting
				// the service with a DELETE intent.
				case 19: // DELETE
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(item.getItemId());
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCacheEntry(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				// Only stores the item and shows the progress dialog; onPrepareDialog starts the
				// actual lookup.
				case 6:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(item.getItemId());
						if (audioItem != null) {
							this.pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * resId is the playlist position and becomes every entry's item id, while the first argument,
	 * the group, picks the action in onContextItemSelected. An invalid position leaves the menu
	 * empty. The info entry needs a non-null item, and the ringtone entry needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int resId) {
		if (playlist != null && playlist.isValidIndex(resId)) {
			AudioItem clickedItem = playlist.getItem(resId);
			if (clickedItem != null) {
				menu.setHeaderTitle(clickedItem.title);
				menu.add(6, resId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, resId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, resId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, resId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(4, resId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Steps run in this order: wire the controls, restore the saved dialog and refresh state, read
	 * the auto-play extra, and then choose how the playlist is obtained. Colors are applied last,
	 * once the inflated controls exist for applyThemeColors to find.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the LocalBroadcastManager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set activity title on ActionBar
		setActivityTitle(R.string.Audio603879_activity_title);

		// Add in the music controls layout if we've got it
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID, so the inflated view keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// If the stub gives no view back, it is hidden, and the later findViewById calls find
			// no controls.
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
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
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		boolean isResuming = false;
		// A restart counts as resuming when the info dialog was open or a lookup was pending; this
		// makes loadPlaylist use a max age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			isResuming = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				// Restarting while track info was being fetched
				isResuming = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreating the activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is busy with this playlist, the activity waits for its broadcast. On a
		// fresh start the refresh item is enabled when the list can be expanded, and the spinner
		// starts only if an expansion is running.
		if (Audio603879_PlaylistManager.isLoadingOrExpanding(this)) {
			// The playlist manager is busy with this playlist
			if (savedInstanceState == null) {
				playlistExpandable = isPlaylistExpandable();
				refreshNeeded = playlistExpandable;
			}
			if (Audio603879_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio603879_track_types,
					R.array.Audio603879_track_files);
			// An expandable list is loaded from the saved file. A fixed list is built at once from
			// the four resource arrays, with the effective modes, and shown right away.
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxValid = showingTrackInfo
						|| isResuming
						? 0L
						: 86400000L;
				loadPlaylist(maxValid);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.name = "Audio603879/playlist_29";
				Playlist.PlaylistExpander setup = expander.addTracks(this,
						R.array.Audio603879_track_files,
						R.array.Audio603879_track_titles,
						R.array.Audio603879_track_descriptions,
						R.array.Audio603879_track_types);
				setup.source = Playlist.PlaylistSource.AUTOMATIC;
				setup.shuffleMode = getEffectiveShuffleMode();
				setup.repeatMode = getEffectiveRepeatMode();
				setup.ownerClass = getClass().getName();
				playlist = setup.build();
				setupPlaylistView();
			}
		}

		// Hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ad at the bottom of the layout
		AdLoader.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
	 * can reach its fields; OK and cancel both clear showingTrackInfo. Cancelling the progress
	 * dialog stops the running lookup, forgets the item and removes the dialog, so the next
	 * showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is either pinned to the toolbar or removed. The refresh item is kept only
	 * when refreshNeeded is set, and a spinner that was deferred starts here once the item exists.
	 * Without refresh, refreshMenuItem is nulled so startRefreshProgress falls back to the flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu) {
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

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Binding and receivers are released in onStop; this only cancels the lookup, stops the blink
	 * and drops references.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * handledHere marks items handled entirely here, and handled marks repeat items that needed a
	 * playlist. The shuffle items set neither flag, so the superclass also gets them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		boolean handledHere = false;
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handledHere = true;
				break;
			case R.id.refresh:
				// Refresh.  Note that we don't try to cancel a pending action here.
				{
					// The scroll position is saved first, so restoreListPosition in
					// setupPlaylistView can return to it once the expanded list arrives.
					saveListPosition();
					expandPlaylist();

					// Analytics
					getAnalyticsEvent();
					getString(R.string.Audio603879_activity_title);
					Analytics.logEvent(getActivityType(), "Refresh", "Audio603879");
				}
				handledHere = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			// Prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends the uri for remote items. Without a prepared service it uses the local
			// current item. An empty result falls back to a track label.
			case R.id.share:
				{
					String shareText = "";
					if (this.audioService != null && this.audioService.isPrepared()) {
						String text = audioService.getNowPlayingText();
						if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
							shareText = getString(R.string.listening_to, text);
						AudioItem metadata = this.audioService.getCurrentItem();
						if (metadata != null && metadata.isRemote()) {
							// append the track's link, separated with a space
							if (shareText.length() > 0) shareText = shareText + " ";
							shareText = shareText + metadata.uri;
						}
					} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = this.playlist.getCurrentItem();
						shareText = getNowPlayingText(audioItem);
					}

					if (shareText.length() == 0) {
						shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentTrackIndex));
					}

					Intent intent = new Intent("android.intent.action.SEND");
					intent.setType("text/plain");
					intent.putExtra("android.intent.extra.TEXT", shareText);
					startActivity(intent);
				}
				handledHere = true;
				break;
			case R.id.stop:
				// Stopping the player
				{
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null,
								Audio603879.this, audioService.getClass());
						startService(intent);
					}
				}
				handledHere = true;
				break;
		}
		return handledHere || handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Saving here keeps the list position across leaving the screen.
		super.onPause();

		// Save the list position
		saveListPosition();
		retainedForConfigChange = false;
	}

	/**
	 * Runs on every showDialog. For track info, each of artist, album, year, stream and
	 * description shows its heading, line and text only when non-empty, and hides all three
	 * otherwise. For the progress dialog, the lookup type follows the item: a stream query for
	 * live streams, asset or file metadata for the rest.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (!showingTrackInfo)
					return;

				if (trackInfoView != null) {
					TextView txtTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (txtTitle != null) {
						txtTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					{
						View albumHead = trackInfoView.findViewById(R.id.artist_heading);
						View albumLine = trackInfoView.findViewById(R.id.artist_line);
						TextView txtArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (albumHead != null) albumHead.setVisibility(View.VISIBLE);
							if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
							if (txtArtist != null) {
								txtArtist.setText(trackInfoArtist);
								txtArtist.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHead != null) albumHead.setVisibility(View.GONE);
							if (albumLine != null) albumLine.setVisibility(View.GONE);
							if (txtArtist != null) txtArtist.setVisibility(View.GONE);
						}
					}
					{
						View albumHead = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView txtAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHead != null) albumHead.setVisibility(View.VISIBLE);
							if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
							if (txtAlbum != null) {
								txtAlbum.setText(trackInfoAlbum);
								txtAlbum.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHead != null) albumHead.setVisibility(View.GONE);
							if (albumLine != null) albumLine.setVisibility(View.GONE);
							if (txtAlbum != null) txtAlbum.setVisibility(View.GONE);
						}
					}
					{
						View yearHead = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView txtYear = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHead != null) yearHead.setVisibility(View.VISIBLE);
							if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
							if (txtYear != null) {
								txtYear.setText(trackInfoYear);
								txtYear.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHead != null) yearHead.setVisibility(View.GONE);
							if (yearLine != null) yearLine.setVisibility(View.GONE);
							if (txtYear != null) txtYear.setVisibility(View.GONE);
						}
					}
					{
						View yearHead = trackInfoView.findViewById(R.id.shoutcast_heading);
						View yearLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView txtYear = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (yearHead != null) yearHead.setVisibility(View.VISIBLE);
							if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
							if (txtYear != null) {
								txtYear.setText(trackInfoShoutcast);
								txtYear.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHead != null) yearHead.setVisibility(View.GONE);
							if (yearLine != null) yearLine.setVisibility(View.GONE);
							if (txtYear != null) txtYear.setVisibility(View.GONE);
						}
					}
					{
						View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView txtDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHead != null) descriptionHead.setVisibility(View.VISIBLE);
							if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
							if (txtDescription != null) {
								txtDescription.setText(trackInfoDescription);
								txtDescription.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posting delays the scroll until the new description is laid
									// out; scrolling earlier would be clamped against the old
									// content height.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHead != null) descriptionHead.setVisibility(View.GONE);
							if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
							if (txtDescription != null) txtDescription.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingItem;
				if (item != null) {
					// A stream whose uri matches lastBadHtml is not queried again; the dialog
					// shows the title with empty stream info.
					if (item.type.isLiveStream()) {
						if (isNewStatus(item.uri)) {
							this.pendingItem = item;
							StreamInfoTask.ResultListener listener = new Audio603879StreamInfoListener(this, item);
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{
									item.uri
							});
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						this.pendingItem = item;
						TrackInfoListener listener = new Audio603879FileTrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String uri = item.uri;

								// Assets live under the playlist folder when one is set. For
								// example, folder "music" and uri "a.mp3" open "music/a.mp3".
								final String audioFolder = playlist != null ? playlist.folder : null;
								if (audioFolder != null && !"".equals(audioFolder)) {
									uri = audioFolder + "/" + uri;
								}

								AssetFileDescriptor afd = null;
								afd = getAssets().openFd(uri);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Audio603879FallbackTrackInfoRunnable(this, item));
								}
							}
						} else {
							FileInfoTask task = new FileInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{
									item.uri
							});
						}
					}
				} else {
					// With no pending item, for example when it was already used up, a failure
					// toast is posted instead.
					if (handler != null) {
						handler.post(new Audio603879TrackInfoFailureToast(this));
					}
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the effective modes each time the menu opens; a repeat
	 * mode without its own case checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int selectedId = getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem selectedItem = submenu.findItem(selectedId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		{
			item = menu.findItem(R.id.repeat_mode);
			if (item != null) {
				SubMenu submenu = item.getSubMenu();
				if (submenu != null) {
					int selectedId = R.id.repeat_mode_off;
					final RepeatMode repeatMode = getEffectiveRepeatMode();
					switch (repeatMode) {
						case ONE_TRACK:
							selectedId = R.id.repeat_mode_single;
							break;
						case ALL_TRACKS:
							selectedId = R.id.repeat_mode_all;
							break;
					}
					MenuItem selectedItem = submenu.findItem(selectedId);
					if (selectedItem != null) {
						selectedItem.setChecked(true);
					}
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes 1 to 3 are the sound types from requestSoundPermission. The pending
		// request is cleared afterwards on every path, including a denial.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-backed playlists are reread. EXPANDED expands again, and SAVED reloads a
		// file younger than 86400000 ms; any other status leaves the current list.
		if (playlistExpandable) {
			// We can resume the ads
			AdLoader.reset();

			PlaylistStatus status = Audio603879_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Use the saved playlist if it is less than 24 hours old
				loadPlaylist(86400000L);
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
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves under the keys onCreate reads back. The scroll offset is taken from the live dialog
	 * view only while it is showing; otherwise the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		final AudioItem item = pendingItem;
		if (item != null) {
			outState.putParcelable("GettingTrackInfo", item);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * bindRequested stops a second bind of the player while a connection is still pending; the
	 * cache service binds whenever cacheBound is false. The three receivers go to the local
	 * broadcast manager. The UI refresh at the end covers a service that is already bound.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;

				// Bind to the Audio Service
				Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null,
						this, AudioService.class);
				intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
			playbackFilter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackFilter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
			playbackFilter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
			playbackFilter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603879.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev528355.app507036.Audio603879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev528355.app507036.Audio603879.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev528355.app507036.Audio603879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev528355.app507036.Audio603879.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart in reverse. An expandable playlist is saved first, unless the manager is
	 * already saving or expanding it. Nulling titleView and seekBar makes the next refresh look
	 * them up again and ends the progress loop.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio603879_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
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
			this.audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			this.playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Every broadcast is ignored while the service holds another playlist. For STATE_CHANGED, a
	 * missing or unknown state name makes PlaybackState.valueOf throw. States without a case only
	 * redraw the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isServicePlayingPlaylist())
				return;

			if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
				// Update the state
				String stateString = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
				intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);

				PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						// A real title is blanked when playback stops, while the no_track
						// placeholder is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows the service's text and the pause button at once, before any
					// position is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// Start the progress
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Paused shows the play button and starts the time label blinking; Playing and
					// Stopped end the blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now playing text has changed.  Show it
				String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. Non-empty text is replaced by "" when
				// the service is stopped and a real title is already shown, so a stopped player
				// keeps a blank title.
				boolean textExists = text != null && text.length() != 0;
				if (!textExists) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);
			} else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
				// The playback position has changed
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if (!"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
				// We got an error
				String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * LOADED and EXPANDED both install the manager's playlist while keeping the modes in effect
	 * now, match it with the service's playlist and rebuild the adapter. Only LOADED also saves
	 * the list and refreshes playback. NOT_LOADED starts an expansion, and an ERROR_EXPANDING
	 * status stops the spinner, as a successful expansion does.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev528355.app507036.Audio603879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service keeps following the playlist only if it has no other playlist
				boolean keepServiceInSync = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				// Keep the modes that are in effect now
				RepeatMode oldRepeatMode = getEffectiveRepeatMode();
				ShuffleMode shuffleMode = getEffectiveShuffleMode();
				final Playlist loadedPlaylist = Audio603879_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setupPlaylistView();

					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());

					// The freshly loaded playlist is written back, so the file reflects the modes
					// just applied.
					savePlaylist();

					if (keepServiceInSync) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();
					if (audioService != null && isServicePlayingPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev528355.app507036.Audio603879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev528355.app507036.Audio603879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The service keeps following the playlist only if it has no other playlist
				boolean keepServiceInSync = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				// Keep the modes that are in effect now
				RepeatMode oldRepeatMode = getEffectiveRepeatMode();
				ShuffleMode shuffleMode = getEffectiveShuffleMode();
				final Playlist loadedPlaylist = Audio603879_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setupPlaylistView();

					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());

					if (keepServiceInSync) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Stop the refresh animation
				stopRefreshProgress();
			} else if (!"com.mivorio.dev528355.app507036.Audio603879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev528355.app507036.Audio603879.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusString);
					switch (errorStatus) {
						case ERROR_EXPANDING:
							// Stop the refresh animation
							stopRefreshProgress();
							break;
						default:
							break;
					}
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

	// Matches the selection and state of a new playlist with the service's playlist and hands it to the service
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Callers pass the playlist field itself, so playlist and newPlaylist are the same object
		// here. A service playing a different list is left alone.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// If the service index is unset or, in the new list, no longer points at the playing item, the
					// playing item is searched in the new list. The search tries the item first,
					// then its uri. An index that is not found is not applied.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// Example: the service index is 3, but item 3 of the new list is not the
					// playing item; indexOf finds it at 5, so 5 becomes current. If neither the
					// item nor its uri is found, -1 fails isValidIndex and the index stays
					// unchanged.
					if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playlist status is taken from the audio service
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * A named private file shared by the mode getters and setters. List position goes through
	 * getPreferences instead, a separate per-activity file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * readSavedRepeatMode falls back to OFF when the key is missing and returns null only when
	 * there are no preferences, so the playlist and the service are consulted only in that case.
	 */
	private RepeatMode getEffectiveRepeatMode() {
		RepeatMode mode = readSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private ShuffleMode getEffectiveShuffleMode() {
		ShuffleMode mode = readSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * A stored string that is not a RepeatMode name makes valueOf throw.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode mode = prefs != null
				? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()))
				: null;
		return mode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		ShuffleMode mode = prefs != null
				? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()))
				: null;
		return mode;
	}

	/**
	 * The manager gets a playlist already named and set to the current modes, plus the ids of the
	 * four resource arrays and the file to save to after expanding. The answer comes as
	 * PLAYLIST_EXPANDED or ERROR, and the spinner starts now.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603879.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio603879_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio603879/playlist_29";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.ownerClass = getClass().getName();

		Audio603879_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603879_track_files);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603879_track_titles);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603879_track_descriptions);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603879_track_types);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603879_playlist.json");
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist. Auto play starts when
	 * the service is stopped, or when it is paused on another playlist; a playing service is never
	 * interrupted. Without a service both auto play fields stay set for onServiceConnected; with
	 * one, both are cleared once this check has run.
	 */
	private void setupPlaylistView() {
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null) {
			// The list doesn't have an adapter yet.  Create a new one
			// using our playlist
			Context context = this;
			playlistView.setAdapter(new PlaylistAdapter(context,
					this, this, playlist, R.layout.audio_list_row_audio603879));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean needStart = false;
				Playlist servicePlaylist = this.audioService.getPlaylist();
				boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped()) {
					// The Audio Service is stopped.  Autoplay
					needStart = true;
				} else if (audioService.isPaused()) {
					// Paused with another playlist: play
					needStart = !isServicePlaylist;
				}
				if (needStart) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean needStart = false;
				Playlist servicePlaylist = this.audioService.getPlaylist();
				boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped()) {
					// The Audio Service is stopped.  Autoplay
					needStart = true;
				} else if (audioService.isPaused()) {
					// Paused with another playlist: play
					needStart = !isServicePlaylist;
				}
				if (needStart) {
					playTrack(0);
				}
			} else return;

			autoPlayPending = false;
		}
	}

	/**
	 * SEQUENTIAL sets the plain shuffle drawable in the accent color; SHUFFLE keeps the current
	 * drawable and switches to the icon color.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = iconColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat drawable in the accent color. ONE_TRACK uses the repeat-one drawable
	 * and ALL_TRACKS the plain one, both in the icon color.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			int color;
			switch (mode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = iconColor;
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = iconColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is completely visible, and 0 is stored instead. commit writes
			// synchronously, so the values are on disk before the activity stops.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * Choosing SHUFFLE reorders the local list. The service's list is shuffled only when its order
	 * differs from the local one, or when there is no local list. Choosing SEQUENTIAL only changes
	 * the mode and reorders nothing. The mode is then stored, so getEffectiveShuffleMode returns
	 * it from now on.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * True whenever the service holds the same playlist, in any playback state, even when it is
	 * stopped.
	 */
	private boolean isServicePlayingPlaylist() {
		boolean playing = audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
		return playing;
	}

	/**
	 * Applied to the service, the local playlist, the icon and the stored preference, in that
	 * order.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Devices without a TelephonyManager count as having phone service; otherwise a phone type
	 * other than NONE is required.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so read-only or missing storage is refused.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isPlaylistExpandable() {
		final boolean expandable = Playlist.isExpandable(this,
				R.array.Audio603879_track_types,
				R.array.Audio603879_track_files);
		return expandable;
	}

	/**
	 * Called by the track-info callbacks (Audio603879FileTrackInfoListener,
	 * Audio603879FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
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
		removeDialog(DIALOG_TRACK_INFO);
	}
}
