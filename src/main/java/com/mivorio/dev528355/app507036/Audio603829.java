/*
 * Shows a playlist of audio tracks, drives playback through a bound AudioService, and offers
 * per-track actions for caching, ringtones, sharing and track information. At creation the
 * playlist is either built at once from resource arrays or requested from the
 * Audio603829_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver; that receiver installs the list, reconciles it with the service's list
 * and refreshes the RecyclerView. onStart binds AudioService and AudioCacheService and registers
 * the receivers, and onStop unbinds, unregisters and saves an expandable playlist, so every
 * service reference is null-checked. Player changes arrive as AudioServiceReceiver broadcasts,
 * while progressUpdater polls the position once a second during playback. Shuffle and repeat
 * choices live in a named preferences file and are copied onto both the activity's and the
 * service's playlist.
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
 * Serves as click listener for the control buttons and as context-menu and item-click listener for
 * PlaylistAdapter, so all UI events come back into this one object; most actions are addressed by
 * track index in the current playlist.
 */
public class Audio603829 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean sFirstRun = true;
	/**
	 * Static, so one policy object is shared by every instance of this screen; checkAccess asks it
	 * with the literal key "none".
	 */
	private static MivorioActivity.AccessPolicy sLicenseChecker = new MivorioActivity.AccessPolicy();
	/**
	 * Set in onServiceConnected and cleared in onDestroy; until binding finishes it is null, which
	 * is why every use below is guarded.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set when cacheConnection connects; while it is null, cache actions fall back to starting
	 * AudioCacheService with an Intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private int accentColor;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Audio603829.CacheSyncTask cacheSyncTask;
	/**
	 * True while the track-info dialog (id 2) is open; saved and restored so onCreate can ask for
	 * a fresh playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; compared against
	 * the no_track string to decide whether a new title may replace it.
	 */
	private String statusText;
	private TrackInfoLoader pendingLoader;
	/**
	 * Inflated by onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState; null
	 * until the dialog has been created once.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description area, saved on rotation and reapplied after the dialog lays
	 * out.
	 */
	int trackInfoScrollY;

	/**
	 * When the options menu has not been created yet, refreshMenuItem is null and the request is
	 * only recorded in refreshInProgress; onCreateOptionsMenu calls back here once the item
	 * exists. When the item exists the action view is expanded and the flag is cleared, so the
	 * flag means "spin once the menu appears", not "spinning".
	 */
	private void startRefreshSpinner() {
		boolean deferred;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			deferred = false;
		} else
			deferred = true;
		refreshInProgress = deferred;
	}

	/**
	 * Works with no menu item too; it always clears the deferred flag so a later menu creation
	 * does not restart the spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshInProgress = false;
	}

	/**
	 * Re-finds the seek bar on each call because onStop nulls it. Two paths: when the service is
	 * not playing this playlist, every control is reset to an idle state and the method returns;
	 * otherwise the bar, times and title are taken from the service and a user seek listener is
	 * installed.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// No layout yet, or a layout without the bar: nothing to update.
		if (null == seekBar) {
			return;
		} else if ((audioService != null) && (isServicePlayingThisPlaylist())) {
			seekBar.setEnabled(true);
		} else {
			// Idle path: a disabled bar at 0, both times at 0:00, the placeholder title and a
			// stopped blink, plus a list redraw so the rows are drawn against the new state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}
		int pos;
		// The bar's max is the duration, so progress and max share the service's units and
		// TimeFormatter formats both the same way.
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			// The title is overwritten only when no title view is cached, no text was set, or the
			// text is still the placeholder; playTrack nulls trackTitleView to force this path
			// after a new track starts.
			if ((trackTitleView == null) || (statusText == null)
					|| (statusText.equals(getString(R.string.no_track)))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			pos = audioService.getCurrentPosition();
			// -1 from the service means no position is known and is shown as 0 and 0:00; the
			// duration below follows the same rule.
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			pos = audioService.getDuration();
			if (pos != -1)
				setTotalTime(TimeFormatter.format(pos));
			else
				setTotalTime("0:00");

			// Starts the one-second polling loop in progressUpdater, which reposts itself only
			// while the service keeps playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		} else {
			seekBar.setProgress(0);
		}
		// A fresh listener replaces the previous one on each call. Only changes made by the user
		// are acted on, and the service is asked to seek only when it is playing this playlist;
		// the elapsed-time label follows the thumb either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				if ((!fromUser) || (audioService == null)) {
					return;
				}
				if (isServicePlayingThisPlaylist()) {
					audioService.seekTo(progress);
				}
				setCurrentTime(TimeFormatter.format(progress));
			}

			@Override
			public final void onStartTrackingTouch(SeekBar s) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar s) {
			}
		});
		// Reached only on the active path, so audioService is non-null here.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Asks the playlist manager service to write the current playlist to
	 * Audio603829_playlist.json; the file name travels as an extra, while the playlist object
	 * itself is handed over through the static setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist() {
		Intent i = new Intent(
				"com.mivorio.dev528355.app507036.Audio603829.PlaylistManager.action.SAVE", null,
				this, Audio603829_PlaylistManager.class);
		i.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
				"Audio603829_playlist.json");

		Audio603829_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	private void stopTitleBlink() {
		if ((titleBlinker != null) && (currentTimeView != null)) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the share line "title (album, artist, year)" from the non-empty parts, wrapped by the
	 * listening_to string. Example: title "Song", empty album, artist "Band", year "1999" gives
	 * "Song (Band, 1999)"; a title alone gets no parentheses. For remote items the URI follows
	 * after a space. Without a title the URI alone is used, and a null item yields the
	 * listening_to string with an empty argument.
	 */
	private String buildListeningText(AudioItem playing) {
		String listeningTo = "";

		if (playing != null) {
			String trackTitle = playing.title;
			String trackAlbum = playing.album;
			String trackArtist = playing.artist;
			String trackYear = playing.year;
			boolean hasTitle = (trackTitle != null)
					&& (trackTitle.length() > 0);
			boolean hasAlbum = (trackAlbum != null)
					&& (trackAlbum.length() > 0);
			boolean hasArtist = (trackArtist != null)
					&& (trackArtist.length() > 0);
			boolean hasYear = (trackYear != null)
					&& (trackYear.length() > 0);
			// The first present part opens the parenthesis and each later one is preceded by ", ",
			// so there is never a leading comma.
			if (hasTitle) {
				listeningTo = trackTitle;
				if ((hasAlbum) || (hasArtist) || (hasYear)) {
					listeningTo = listeningTo + " (";
					if (hasAlbum) {
						listeningTo = listeningTo + trackAlbum;
						if (hasArtist)
							listeningTo = listeningTo + ", "
									+ trackArtist;
						if (hasYear)
							listeningTo = listeningTo + ", "
									+ trackYear;
					} else if (hasArtist) {
						listeningTo = listeningTo + trackArtist;
						if (hasYear)
							listeningTo = listeningTo + ", "
									+ trackYear;
					} else if (hasYear) {
						listeningTo = listeningTo + trackYear;
					}
					listeningTo = listeningTo + ")";
				}
				if (playing.isRemote()) {
					if (listeningTo.length() > 0)
						listeningTo = listeningTo + " ";
					listeningTo = listeningTo + playing.uri;
				}
			} else {
				// Title-less items fall back to the URI; an empty or null URI leaves listeningTo
				// empty.
				String url = playing.uri;
				if ((url != null) && (url.length() > 0))
					listeningTo = playing.uri;
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist with millis as the maximum age;
	 * onCreate passes 0 when track info was showing or pending and 86400000 (24 hours) otherwise,
	 * and onRestart passes 86400000. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long millis) {
		Intent i = new Intent(
				"com.mivorio.dev528355.app507036.Audio603829.PlaylistManager.action.LOAD", null,
				this, Audio603829_PlaylistManager.class);
		i.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
				"Audio603829_playlist.json");
		i.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS",
				millis);
		startService(i);
	}

	/**
	 * Final step of a track-info lookup, called by the lookup callbacks with the item and what was
	 * found. It clears the running task and item at once so the progress dialog's cancel handler
	 * and onSaveInstanceState no longer see a pending lookup, then does all UI work in a runnable
	 * on mainHandler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					// Drops the progress dialog (id 3) before the info dialog (id 2) is shown.
					removeDialog(3);
					String property = System
							.getProperty("line.separator");
					// A null result or the object returned by TrackInfo2.empty(), compared by
					// reference, means no stream details: only the item title is shown and the
					// stream section is emptied, which hides it in onPrepareDialog.
					if ((null == info)
							|| (info == TrackInfo2.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// With a song title, the dialog title becomes the item title, a blank line
						// and the song title, joined with the platform line separator.
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title
								+ property + property
								+ info.getSongTitle() : item.title;

						// Builds the stream section as separate lines: online or offline from a
						// non-zero status, then current and unique listeners, peak, maximum and
						// bitrate, each formatted by its string resource.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ property

								+ getString(
										R.string.metadata_current_listeners,
										Integer.valueOf(info.currentListeners),
										Integer.valueOf(info.uniqueListeners))
								+ property
								+ getString(
										R.string.metadata_peak_listeners,
										Integer.valueOf(info.peakListeners))
								+ property
								+ getString(
										R.string.metadata_max_listeners,
										Integer.valueOf(info.maxListeners))
								+ property
								+ getString(
										R.string.metadata_bitrate,
										Integer.valueOf(info.bitrate));
					}

					// Artist, album and year are cleared so those sections are hidden; only title,
					// stream details and description are filled for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog creates dialog 2 on first use and calls onPrepareDialog every
					// time, which copies these fields into the views.
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shuffle on keeps the current drawable and uses the accent tint; sequential and any other
	 * mode use the plain shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int tint = inactiveTint;
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				break;
			case SHUFFLE:
				tint = accentTint;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveTint,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist, then to the service's playlist, refreshes
	 * the indicator, stores the mode and shows the message if it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String message) {
		// Switching to SHUFFLE reshuffles the activity's list right away; switching to SEQUENTIAL
		// only changes the mode.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is reshuffled only when hasSameOrder says it does not already
				// match the activity list, so when both already share the just-shuffled order it
				// is not shuffled a second time.
				boolean ok = false;
				if (playlist != null) {
					ok = servicePlaylist.hasSameOrder(playlist);
				}
				if (!ok) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		// The enum name is stored under PLAYLIST_MODE; loadShuffleMode reads it back with valueOf,
		// so renaming a ShuffleMode constant would make old stored values throw
		// IllegalArgumentException.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Repeat-one uses its own icon; ALL_TRACKS and OFF use the plain repeat icon. Only OFF and
	 * unknown modes get the inactive tint; both repeating modes end up tinted with the accent.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int tint = inactiveTint;
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				tint = accentTint;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources()
						.getDrawable(
								R.drawable.ic_repeat_black_24dp));

				imageView
						.setColorFilter(ThemeUtils.resolveColor(
								this,
								R.attr.colorPrimary));

				tint = accentTint;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveTint,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Service first, then the activity's playlist, so both follow the new mode even when they are
	 * different objects; the choice is stored under REPEAT_MODE with the same valueOf rule as the
	 * shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * One listener serves both buttons, so callers tell OK from Cancel by the which argument;
	 * dismissing by back or an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this playlist, so playback of another playlist shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = (playing) && (isServicePlayingThisPlaylist());

		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null)
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
	}

	/**
	 * True for a non-null string that differs from lastBadHtml; when lastBadHtml is null, every
	 * non-null string counts as new. onPrepareDialog uses it to skip stream lookups for the URI
	 * stored there.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && (!html.equals(lastBadHtml));
	}

	/**
	 * Static and taking the activity so CacheSyncTask can call it from its background thread. True
	 * only when the cache service is bound, the name is non-empty and the file at the cache
	 * service's path exists on disk.
	 */
	private static boolean isCachedFile(Audio603829 activity, String fileName) {
		return (activity.audioCacheService != null) && (fileName != null)
				&& (fileName.length() > 0)
				&& (new File(activity.audioCacheService.getFilePath(fileName)).exists());
	}

	/**
	 * Second step of setting a track as ringtone, notification or alarm sound (types 1, 2, 3). The
	 * type doubles as the permission request code, so onRequestPermissionsResult can tell which
	 * sound to set; the track index waits in pendingTrackIndex until then. With the permission
	 * already granted it goes straight to setAsRingtone.
	 */
	private void requestStoragePermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		// Without the permission, the pending type and index stay set
		// until the dialog or the permission request resolves.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:{
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										return;
									}
									case DialogInterface.BUTTON_POSITIVE: {
										// Uses pendingRingtoneType as the request code because
										// this runs later, from the dialog; it still holds the
										// type stored on entry unless a cancel path reset it.
										ActivityCompat.requestPermissions(Audio603829.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
										return;
									}
									default:{
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										return;
									}
								}
							}
						}
						, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
			return;
		}
		int type;
		// Only 1, 2 and 3 map to RingtoneManager types; any other value sets nothing and just
		// clears the pending state.
		switch (ringtoneType) {
		case 1:
			type = RingtoneManager.TYPE_RINGTONE;
			setAsRingtone(trackIndex, type);
			break;
		case 2:
			type = RingtoneManager.TYPE_NOTIFICATION;
			setAsRingtone(trackIndex, type);
			break;
		case 3:
			type = RingtoneManager.TYPE_ALARM;
			setAsRingtone(trackIndex, type);
			break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// One Toast is reused, so a new message replaces the one on screen instead of queuing
			// behind it.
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
	 * First step when the system denies writing settings: explains why, and on OK opens the system
	 * screen for this package with request code 50. onActivityResult then picks up the stored type
	 * and index and continues with requestStoragePermission; cancel or dismiss clears them.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								return;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// The package URI is a literal and must match the app's package
								// name for the screen to open on this app.
								intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
								startActivityForResult(intent, 50);
								return;
							}
							default:{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								return;
							}
						}
					}
				}
				, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Looks the view up lazily and caches it; a layout without the view makes this a no-op.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = ((TextView) findViewById(R.id.time_total));
		}
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Computes accentTint and inactiveTint and paints the controls. A primary of -1 means take the
	 * text color of the toolbar theme; if that theme attribute is missing, accentTint keeps its
	 * current value. inactiveTint starts as accentTint and is replaced by the theme's secondary
	 * text color when the theme exists.
	 */
	private void applyThemeColors(int primary) {
		if (primary == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primary = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this,
						themeResId));
				accentTint = primary;
			}
		} else {
			accentTint = primary;
		}
		inactiveTint = accentTint;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this,
					themeResId), accentTint);
		}
		// Play, pause, prev, next and the three text views get the accent; the shuffle and repeat
		// indicators start inactive until updateShuffleIndicator and updateRepeatIndicator recolor
		// them.
		View control = (ImageView) findViewById(R.id.play);
		if (control != null) {
			((ImageView) control).setColorFilter(accentTint,
					PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView) findViewById(R.id.pause);
		if (control != null) {
			((ImageView) control).setColorFilter(accentTint,
					PorterDuff.Mode.SRC_IN);
		}
		control = (TextView) findViewById(R.id.track_title);
		if (control != null) {
			((TextView) control).setTextColor(accentTint);
		}
		control = (TextView) findViewById(R.id.time_current);
		if (control != null)
			((TextView) control).setTextColor(accentTint);
		control = (ImageView) findViewById(R.id.prev);
		if (control != null) {
			((ImageView) control).setColorFilter(accentTint,
					PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView) findViewById(R.id.next);
		if (control != null) {
			((ImageView) control).setColorFilter(accentTint,
					PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView) findViewById(R.id.indicator_shuffle);
		if (control != null) {
			((ImageView) control).setColorFilter(
					inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView) findViewById(R.id.indicator_repeat);
		if (control != null) {
			((ImageView) control).setColorFilter(inactiveTint,
					PorterDuff.Mode.SRC_IN);
		}
		control = (TextView) findViewById(R.id.time_total);
		if (control != null)
			((TextView) control).setTextColor(accentTint);
	}

	/**
	 * Final step of setting a sound: checks in order that external storage is mounted, a playlist
	 * exists, the index is valid, the item is not a live stream, and, for the ringtone type only,
	 * that the device has telephony. It then starts SetRingtoneService with the item, the playlist
	 * folder and the RingtoneManager type; each failing check ends in a long toast.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				// An invalid index leaves item null and leads to the could-not-get-item toast.
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					// Live streams can't be set. Only the ringtone type needs telephony;
					// notification and alarm sounds are allowed on any device.
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, new Object[] { describeRingtoneType(ringtoneType) }),
								Toast.LENGTH_LONG).show();

						return;
					} else if ((hasTelephony())
							|| (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
						// The playlist folder goes along with the item; onPrepareDialog uses the
						// same folder as prefix for asset names.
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
								ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();

						return;
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, new Object[] { describeRingtoneType(ringtoneType) }),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Starts playback of one track: marks it current, hands the activity's playlist to the
	 * service, resets retries, turns off auto-resume and sends the play action with TRACK_INDEX.
	 * Nothing happens when the adapter has no item at that index or the service reference is not
	 * set yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The item is looked up through the adapter, so an index outside its list stops here
		// before anything is sent to the service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra(
						"com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
						trackIndex);
				startService(intent);

				// Nulling the cached title view makes updateControls rewrite the title from the
				// service's now-playing text.
				trackTitleView = null;
				// When the connection is not marked bound, binding is started with the play Intent
				// and onServiceConnected updates the controls later; otherwise they are updated
				// now.
				if (!serviceBound) {
					bindRequested = true;
					// bindRequested keeps onStart from binding a second time while this bind is
					// pending.
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/**
	 * statusText is stored before the view lookup so the text survives in saved state even when no
	 * view exists.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = ((TextView) findViewById(R.id.track_title));
		}
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Turns a RingtoneManager type into its display name for toasts; any other value throws
	 * IllegalArgumentException, so callers pass only the three types.
	 */
	private String describeRingtoneType(int type) {
		int titleId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			titleId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			titleId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			titleId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(titleId);
	}

	/**
	 * Returns "audio_event", the lower-cased activity type with a suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the track resource arrays through the playlist manager: an empty
	 * playlist with name, automatic source, stored modes and owner class becomes the manager's
	 * current playlist, and the array ids tell the service what to add. SAVE_AFTER_EXPANDING makes
	 * the manager also write the JSON file, and PLAYLIST_EXPANDED later reaches
	 * PlaylistManagerReceiver, which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent i = new Intent(
				"com.mivorio.dev528355.app507036.Audio603829.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio603829_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio603829/playlist_18";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;

		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();

		// The intent carries only resource ids and the file name; the skeleton playlist itself
		// goes through this static setter before the service starts.
		Audio603829_PlaylistManager.setCurrentPlaylist(builder.build());

		i.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio603829_track_files);
		i.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio603829_track_titles);
		i.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio603829_track_descriptions);
		i.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio603829_track_types);
		i.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
				"Audio603829_playlist.json");
		i.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(i);
		startRefreshSpinner();
	}

	/**
	 * Puts the activity's playlist into the list, creating the adapter on first use with this
	 * activity as its three listeners, then restores the saved scroll position and handles a
	 * pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio603829));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null) {
			if (audioService != null) {
				// Auto-play starts the requested track only when the service is stopped, or paused
				// on a different playlist, so it never interrupts this playlist's own paused
				// track. The request is cleared either way, so it runs at most once; without a
				// bound service the flags stay set for onServiceConnected.
				if (autoPlayTrack >= 0) {
					boolean service_playlist = playlist.isSamePlaylist(audioService
							.getPlaylist());
					if ((audioService.isStopped())
							|| ((audioService.isPaused()) && (!service_playlist))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Same rule for a pending auto-play without an index, which starts track 0.
					boolean service_playlist = playlist.isSamePlaylist(audioService
							.getPlaylist());
					if ((audioService.isStopped())
							|| ((audioService.isPaused()) && (!service_playlist))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track if it plays the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// When the service's list already matches the activity's old list, the new list's
				// index is kept as is; otherwise the service must be on the same playlist as the
				// new one, or the service is left untouched.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it still points, in the new list, at the item being
					// played. Otherwise the item is searched for in the new list, first as an item
					// and then by URL. An index of -1 leaves the new list's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1)
							|| (!AudioItem.areSame(newPlaylist.getItem(index),
									audioService.getCurrentItem()))) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// Example: the service is at index 4 but the new list holds another item
					// there; indexOf finds the playing item at 6, so the new list is set to 6. If
					// neither search finds it, index stays -1, which is not valid, and the new
					// list keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Named preferences file for playback modes, separate from the per-activity file used for the
	 * scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev528355.app507036.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// loadRepeatMode returns OFF by default whenever preferences exist. The playlist and
		// service fallbacks are used only when getPrefs returns null.
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// loadShuffleMode returns SEQUENTIAL by default whenever preferences exist. The fallbacks
		// below apply only when getPrefs returns null.
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
			// name.
			return Playlist.RepeatMode.valueOf(modeName);
		}
		return null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(modeName);
		}
		return null;
	}

	private void restoreListPosition() {
		// getPreferences(0) is this activity's own preference file, separate from getPrefs.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		// Defaults to the first row when nothing was saved.
		int index = preferences.getInt("listIndex", 0);
		if (layoutManager != null)
			layoutManager.scrollToPosition(index);
	}

	/**
	 * Stores the first fully visible row, plus the playlist's player state and current index, in
	 * the activity's own preferences; called on pause and before a refresh so refreshList can
	 * scroll back.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		// -1 means no row is fully visible, as with an empty list; it is stored as 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState
							.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Guard used by most UI updates and by AudioServiceReceiver: true only when both exist and
	 * isSamePlaylist says the service holds this screen's playlist.
	 */
	private boolean isServicePlayingThisPlaylist() {
		return (audioService != null) && (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		boolean yes = true;
		// Before API 23 (M) apps need no special grant to write system settings, so the answer is
		// true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			yes = Settings.System.canWrite(this);
		}
		return yes;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService("phone");
		// A missing TelephonyManager counts as a phone.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED; read-only or absent storage fails
		// the check.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * The accentColor field receives the primary color and paints the music-controls background;
	 * the accentColor parameter goes on to applyThemeColors, where -1 selects the theme's text
	 * color. A primary of -1 leaves the background alone.
	 */
	@Override
	protected final void applyColors(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			this.accentColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (null != musicControls) {
				musicControls.setBackgroundColor(this.accentColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id is the track position, which onContextItemSelected reads back as the index. An
	 * invalid position adds nothing to the menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setAsRingtone.
			if ((showRingtoneMenu) && (hasTelephony())) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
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
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getString(R.string.Audio603829_activity_title);
		Analytics.logEvent("Audio", "Play",
				"Audio603829");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio603829_activity_title);
	}

	@Override
	protected final boolean checkAccess() {
		return sLicenseChecker.isAllowed(this,
				"none");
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
	 * Request code 50 is the return from the write-settings screen opened by
	 * requestWriteSettingsPermission. The permission is checked again; if granted with a pending
	 * type and index, the flow continues with the storage permission, otherwise the pending state
	 * is cleared. Every result also reaches the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
					requestStoragePermission(pendingRingtoneType,
							pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play, pause and stop go to the service as actions; prev and
	 * next move the service when it plays this playlist and otherwise only move the activity
	 * list's current index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
	 * to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());

				// Plays from the playlist's current index, or 0 when there is no playlist; the
				// service is given this playlist first, so play also switches it away from another
				// playlist.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

				intent.putExtra(
						"com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
						trackIndex);
				intent.putExtra(
						"com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getString(R.string.Audio603829_activity_title);
				Analytics.logEvent("Audio", "Play",
						"Audio603829");
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:
			// Without the service on this playlist, only the highlighted row moves and the list is
			// redrawn; no sound starts.
			if (isServicePlayingThisPlaylist())
				startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			break;
		case R.id.next:
			if (isServicePlayingThisPlaylist())
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			break;
		case R.id.indicator_shuffle:
			// Reads the stored mode, so the toggle follows preferences rather than the playlist
			// fields.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));

			else
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));

			break;
		case R.id.indicator_repeat:
			switch (getRepeatMode()) {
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
			}

			break;
		}
	}

	/**
	 * Dispatches context-menu actions by group id, with the item id as track index. Each handled
	 * group returns true even when a guard inside it does nothing; unknown groups and id -1 go to
	 * the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem playingItem = null;
		switch (item.getGroupId()) {
		case 1:
			if (!showRingtoneMenu)
				break;
			// Groups 1 to 3 need two grants: system write-settings first, then external storage,
			// after which setAsRingtone runs with the matching type.
			if (canWriteSettings()) {
				requestStoragePermission(1, id);
			} else
				requestWriteSettingsPermission(1, id);

			break;
		case 2:
			if (!showNotificationMenu)
				break;
			if (canWriteSettings()) {
				requestStoragePermission(2, id);
			} else
				requestWriteSettingsPermission(2, id);

			break;
		case 3:
			if (!showAlarmMenu)
				break;
			if (canWriteSettings()) {
				requestStoragePermission(3, id);
			} else
				requestWriteSettingsPermission(3, id);

			break;
		// Downloads the track into the cache and plays it when done: a PendingIntent to
		// AudioService's PLAY action carries the index, playlist id, manager prefix and title,
		// plus a second PendingIntent that reloads the saved playlist, and the cache service
		// receives it with the download request. Live streams and non-cacheable items are skipped.
		case 11:
			if (playlist != null) {
				playingItem = playlist.getItem(id);

				if ((playingItem != null) && (playingItem.isCacheable())
						&& (!playingItem.type.isLiveStream())) {
					// Each PendingIntent gets a fresh request code from IdGenerator, because
					// PendingIntents whose request code and Intent match, extras aside, are reused
					// and would keep the extras of an earlier track.
					int requestCode = IdGenerator.next();
					Playlist playlist = this.playlist;
					String title = playingItem.title;

					Intent playIntent = new Intent(
							"com.mivorio.dev528355.app507036.audio.action.PLAY",
							null, this,
							AudioService.class);

					playIntent.putExtra(
							"com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
							id);

					playIntent.putExtra(
							"com.mivorio.dev528355.app507036.extra.PLAYER_TYPE",
							0);

					if (playlist != null) {
						playIntent.putExtra(
								"com.mivorio.dev528355.app507036.extra.PLAYLIST_ID",
								playlist.id);
					}

					playIntent
							.putExtra(
									"com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
									Audio603829_PlaylistManager.getActionPrefix());

					if ((title != null) && (!title.isEmpty())) {
						playIntent.putExtra(
								"com.mivorio.dev528355.app507036.extra.TITLE",
								title);
					}
					Intent reloadIntent = Audio603829_PlaylistManager
							.createLoadIntent(this,
									"Audio603829_playlist.json");

					PendingIntent reloadChecker = PendingIntent
							.getService(
									this,
									IdGenerator
											.next(),
									reloadIntent, 0);

					playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", reloadChecker);

					PendingIntent autoplayIntent = PendingIntent
							.getService(this, requestCode,
									playIntent, 0);

					if (autoplayIntent != null) {
						// With the cache service bound the download is requested directly;
						// otherwise the same request is sent as a DOWNLOAD Intent, which also
						// starts the service.
						if (audioCacheService != null) {
							audioCacheService
									.download(playingItem.uri,
											false,
											true,
											autoplayIntent);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
									"com.mivorio.dev528355.app507036.extra.FROM_URI",
									playingItem.uri);

							intent.putExtra(
									"com.mivorio.dev528355.app507036.extra.AUTOPLAY",
									true);

							intent.putExtra(
									"com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT",
									autoplayIntent);

							startService(intent);
						}

						getEventName();
						getString(R.string.Audio603829_activity_title);
						Analytics.logEvent("Audio", "Play",
								"Audio603829");
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			break;
		// Download only, with AUTOPLAY false, under the same cacheable and not-live checks.
		case 12:
			if (playlist != null) {
				playingItem = playlist.getItem(id);

				if ((playingItem != null) && (playingItem.isCacheable())
						&& (!playingItem.type.isLiveStream())) {
					Intent intent;
					if (audioCacheService == null) {
						intent = new Intent(
								"com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);

						intent.putExtra(
								"com.mivorio.dev528355.app507036.extra.FROM_URI",
								playingItem.uri);

						intent.putExtra(
								"com.mivorio.dev528355.app507036.extra.AUTOPLAY",
								false);

						startService(intent);
					} else {
						audioCacheService
								.startDownload(playingItem.uri);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; without it the selection does nothing.
			if ((playlist != null) && (audioCacheService != null)) {
				playingItem = playlist.getItem(id);
				if (playingItem != null) {
					audioCacheService.cancelDownload(playingItem.uri);
				}

			}

			break;
		// Removes the cache entry, directly when bound or through a DELETE Intent otherwise.
		case 19:
			if (playlist != null) {
				playingItem = playlist.getItem(id);
				if (playingItem != null) {
					if (audioCacheService == null) {
						Intent intent = new Intent(
								"com.mivorio.dev528355.app507036.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);

						intent.putExtra(
								"com.mivorio.dev528355.app507036.extra.FROM_URI",
								playingItem.uri);

						startService(intent);
					} else {
						audioCacheService
								.deleteCacheEntry(playingItem.uri);
					}

				}
			}
			break;
		// Groups 14 and 15 both start the chosen track.
		case 14:
		case 15:
			playTrack(id);

			getEventName();
			getString(R.string.Audio603829_activity_title);
			Analytics.logEvent("Audio", "Play",
					"Audio603829");
			break;
		// Pause (16) and stop (17) apply only when the chosen row is the service's current track
		// on this playlist; otherwise the selection does nothing.
		case 16:
			if (audioService != null) {
				if ((playlist == null) || (!playlist.isSamePlaylist(audioService.getPlaylist()))
						|| (!playlist.isCurrentIndex(id))) {
					break;
				}
				audioService.retryCount = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}

			break;
		case 17:
			if (audioService != null) {
				if ((playlist == null) || (!playlist.isSamePlaylist(audioService.getPlaylist()))
						|| (!playlist.isCurrentIndex(id))) {
					break;
				}
				audioService.retryCount = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// Restarts from the beginning: for the current track the player seeks to 0, and when the
		// cache service is bound the stored position for the track's URI is reset to 0 and the
		// rows are redrawn.
		case 18:
			if ((audioService != null) && (playlist != null)) {
				boolean redrawList = false;
				if ((playlist.isSamePlaylist(audioService.getPlaylist()))
						&& (playlist.isCurrentIndex(id))) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setPosition(
								playlist.getUri(id), 0);
					}

					redrawList = true;
				} else if (audioCacheService != null) {
					audioCacheService.setPosition(
							playlist.getUri(id), 0);
					redrawList = true;
				}

				if (redrawList) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// Remembers the item and shows the progress dialog; onPrepareDialog(3) starts the actual
		// lookup.
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(3);

				}
			}
			break;

		case 4:
			if (showShareMenu) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						// The share text describes the chosen row, not what is playing.
						String listeningTo = buildListeningText(audioItem);
						if (listeningTo.length() == 0) {
							String title = TrackLabels.getLabel(
									this, currentIndex);
							listeningTo = getString(
									R.string.listening_to, new Object[] { title });
						}
						sendIntent = new Intent(
								"android.intent.action.SEND");
						sendIntent.setType("text/plain");
						sendIntent.putExtra("android.intent.extra.TEXT",
								listeningTo);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Sets up controls and list, restores saved track-info and refresh state, then decides how to
	 * get the playlist: with the playlist manager idle, an expandable playlist is loaded from its
	 * saved file and a plain one is built in place; with it busy, the running job's broadcast
	 * delivers the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager
				.getInstance(this);

		setActivityTitle(R.string.Audio603829_activity_title);

		// The controls stub is inflated with music_controls; if inflation returns nothing the stub
		// is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (null != stub) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID, so the inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (null == inflated) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are wired once here; all their clicks arrive in onClick.
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean queuePlaylistRefresh = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A restored open info dialog or pending lookup makes the saved playlist reload below
			// with a maximum age of 0.
			queuePlaylistRefresh = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));

			if (trackInfoItem != null) {
				queuePlaylistRefresh = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restores whether the spinner should start once the menu exists.
			refreshInProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The auto-play index is read only on a fresh start, so recreation after rotation does not
		// play the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle: expandable playlists are loaded, with max age 0 when track
		// info is involved and 24 hours otherwise; other playlists are built synchronously from
		// the four resource arrays.
		if (!Audio603829_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio603829_track_types, R.array.Audio603829_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAge = (showingTrackInfo)
						|| (queuePlaylistRefresh) ? 0L
						: 86400000L;

				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio603829/playlist_18";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio603829_track_files, R.array.Audio603829_track_titles, R.array.Audio603829_track_descriptions, R.array.Audio603829_track_types);

				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;

				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();

				tracksBuilder.ownerClass = getClass().getName();

				// The list is shown at once; onServiceConnected hands it to the service if the
				// service has no playlist.
				playlist = tracksBuilder.build();

				refreshList();
			}
		} else {
			// While the manager is busy no new request is made; a fresh start still decides
			// whether refresh is offered, and a running expansion restarts the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio603829_track_types, R.array.Audio603829_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio603829_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// "window" is Context.WINDOW_SERVICE; the rotation is kept in displayRotation.
		Display display = ((WindowManager) getSystemService("window"))
				.getDefaultDisplay();
		if (display != null) {
			int rotation = display.getRotation();
			displayRotation = rotation;
		}
		// -1 makes applyThemeColors take the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Creates the two managed dialogs: 2 shows track info in a custom view, 3 is the indeterminate
	 * progress dialog during a lookup. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			d = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Both OK and cancel clear the flag, so the dialog is not reopened
							// after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

			break;
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling interrupts the running task and removes dialog 3, so the next
					// lookup gets a newly built dialog; with no task running, cancel does nothing
					// more.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			d = pd;
			break;
		default:
			d = super.onCreateDialog(id);
		}
		return d;
	}

	/**
	 * The share action goes into the bar only when enabled. The refresh item is kept only when the
	 * playlist can be expanded, and a spin requested earlier starts now that the item exists.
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
			if (refreshInProgress)
				startRefreshSpinner();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll position is saved first, so refreshList can return to it after the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio603829_activity_title);
			Analytics.logEvent("Audio", "Refresh",
					"Audio603829");
			handled = true;
			break;
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.share:
			String listeningTo = "";
			// Shared text prefers what the service is playing: its now-playing text unless empty
			// or the placeholder, followed by the URI of a remote item. Without a prepared service
			// the playlist's current item is described instead.
			if ((audioService != null) && (audioService.isPrepared())) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0)
						&& (!title
								.equals(getString(R.string.no_track)))) {
					listeningTo = getString(R.string.listening_to, new Object[] { title });
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if ((playingItem != null) && (playingItem.isRemote())) {
					if (listeningTo.length() > 0) {
						listeningTo = listeningTo + " ";
					}
					listeningTo = listeningTo + playingItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				listeningTo = buildListeningText(playlist.getCurrentItem());
			}

			// Last fallback: the label from TrackLabels for currentIndex inside the listening_to
			// string.
			if (listeningTo.length() == 0) {
				String title = TrackLabels.getLabel(this, currentIndex);
				listeningTo = getString(R.string.listening_to, new Object[] { title });
			}
			Intent sendIntent = new Intent("android.intent.action.SEND");
			sendIntent.setType("text/plain");
			sendIntent.putExtra("android.intent.extra.TEXT", listeningTo);
			startActivity(sendIntent);

			handled = true;
			break;
		// The shuffle entries leave handled false, so the base class is also given the item.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
		}

		return (handled) || (super.onOptionsItemSelected(item));
	}

	/**
	 * Saves the scroll position on every pause and clears retainingInstance, which
	 * onRetainCustomNonConfigurationInstance sets during a configuration change.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For 3 it starts the lookup that fits the item:
	 * StreamInfoTask for live streams, AssetInfoTask with a file descriptor for assets,
	 * FileInfoTask for other files. For 2 it fills the info view from the trackInfo fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 3:
			if (trackInfoItem != null) {
				if (trackInfoItem.type.isLiveStream()) {
					// A URI equal to lastBadHtml skips the network lookup and shows the dialog
					// with empty stream info straight away.
					if (isNewHtml(trackInfoItem.uri)) {
						final AudioItem item = trackInfoItem;
						StreamInfoTask.ResultListener listener = new Audio603829StreamInfoListener(this, item);
						trackInfoItem = item;
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(trackInfoItem, TrackInfo2.empty());
					}

				} else {
					final AudioItem item = trackInfoItem;
					trackInfoItem = item;
					TrackInfoListener listener = new Audio603829FileTrackInfoListener(this, item);
					// Asset names are resolved under the playlist folder when one is set: folder
					// "tracks" and uri "a.mp3" open "tracks/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String assetFullName = item.uri;
							String folder = playlist != null ? playlist.folder : null;

							if ((folder != null) && (!"".equals(folder))) {
								assetFullName = folder + "/"
										+ assetFullName;
							}

							AssetFileDescriptor descriptor = getAssets()
									.openFd(assetFullName);
							task.execute(new AssetFileDescriptor[] { descriptor });
						} catch (IOException ex) {
							// If the asset cannot be opened the task never runs; the lookup state
							// is cleared and a fallback runnable is posted for the item.
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (mainHandler != null)
								mainHandler.post(new Audio603829FallbackTrackInfoRunnable(this, item));
						}
					} else {
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else if (mainHandler != null) {
				// Without an item to look up, a failure toast is posted instead.
				mainHandler.post(new Audio603829TrackInfoFailureToast(this));
			}

			break;
		// Each section (artist, album, year, stream, description) shows its heading, line and text
		// only when its string is non-empty; an empty artist hides all three artist views. An
		// empty title shows track_has_no_title.
		case 2:
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleTextView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView
							.setText((trackInfoTitle == null)
									|| (trackInfoTitle
											.length() <= 0) ? getString(R.string.track_has_no_title)
									: trackInfoTitle);
				}

				View headingView = trackInfoView
						.findViewById(R.id.artist_heading);
				View lineView = trackInfoView
						.findViewById(R.id.artist_line);
				TextView bodyView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null)
						&& (trackInfoArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (bodyView != null) {
						bodyView.setText(trackInfoArtist);
						bodyView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (bodyView != null) {
						bodyView.setVisibility(View.GONE);
					}

				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				bodyView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null)
						&& (trackInfoAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (bodyView != null) {
						bodyView.setText(trackInfoAlbum);
						bodyView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (bodyView != null) {
						bodyView.setVisibility(View.GONE);
					}

				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				bodyView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (bodyView != null) {
						bodyView.setText(trackInfoYear);
						bodyView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (bodyView != null) {
						bodyView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				bodyView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (bodyView != null) {
						bodyView.setText(trackInfoShoutcast);
						bodyView.setVisibility(View.VISIBLE);
					}

				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (bodyView != null) {
						bodyView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView
						.findViewById(R.id.description_heading);
				lineView = trackInfoView
						.findViewById(R.id.description_line);
				bodyView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (bodyView != null) {
						bodyView.setText(trackInfoDescription);
						bodyView.setVisibility(View.VISIBLE);

						// The scroll is restored in a posted runnable, after the description text
						// has been laid out, so the saved offset can be reached.
						final ScrollView sv = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						if (sv != null) {
							sv.post(new Runnable() {
								@Override
								public final void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}

					}

				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (bodyView != null)
						bodyView.setVisibility(View.GONE);
				}
			}
			break;
		}
	}

	/**
	 * Checks the submenu entry that matches the stored shuffle and repeat modes; any repeat mode
	 * other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int buttonId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				item = subMenu.findItem(buttonId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int buttonId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					buttonId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					buttonId = R.id.repeat_mode_all;
					break;
				}

				item = subMenu.findItem(buttonId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types sent by requestStoragePermission; the track comes
	 * from pendingTrackIndex. An empty grantResults, as when the request is interrupted, counts as
	 * refused. The pending state is cleared for every request code, including ones passed to the
	 * base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		int type;
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				type = RingtoneManager.TYPE_RINGTONE;
				setAsRingtone(pendingTrackIndex, type);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				type = RingtoneManager.TYPE_NOTIFICATION;
				setAsRingtone(pendingTrackIndex, type);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				type = RingtoneManager.TYPE_ALARM;
				setAsRingtone(pendingTrackIndex, type);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Coming back from stopped, an expandable playlist is refreshed by the manager's last status:
	 * EXPANDED expands again, SAVED reloads the file with a 24-hour maximum age, and other
	 * statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio603829_PlaylistManager
					.readStatus(this);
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

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys written here must match the ones onCreate reads. The scroll offset is read live from
	 * the dialog view only while the dialog is showing, and trackInfoItem is saved so a pending
	 * lookup survives recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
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
		outState.putString("TrackInfoDescription",
				trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the services and registers the three local receivers, then redraws the controls. The
	 * serviceBound and bindRequested pair keeps a second bind from starting while one is pending
	 * or active; onStop clears both after unbinding. Each receiver is created only while its field
	 * is null, so it is registered once per start.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// playerType is read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		if ((!serviceBound) && (!bindRequested)) {
			bindRequested = true;

			Intent intent = new Intent(
					"com.mivorio.dev528355.app507036.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(
					"com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start in which it is not already connected.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver,
						filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");

			filter.addCategory("android.intent.category.DEFAULT");

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev528355.app507036.Audio603829.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.mivorio.dev528355.app507036.Audio603829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

			filter.addAction("com.mivorio.dev528355.app507036.Audio603829.PlaylistManager.broadcast.PLAYLIST_SAVED");

			filter.addAction("com.mivorio.dev528355.app507036.Audio603829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.mivorio.dev528355.app507036.Audio603829.PlaylistManager.broadcast.ERROR");

			filter.addCategory("android.intent.category.DEFAULT");

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						filter);
			}
		}
		updateControls();
	}

	/**
	 * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
	 * expanding. Unbinding resets bindRequested so the next onStart binds again, and the cached
	 * title view and seek bar are dropped so they are looked up fresh.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if ((playlistExpandable)
				&& (!Audio603829_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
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

		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Rotation of the default display read at creation, -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, -1 for none; consumed by refreshList or
	 * onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True means a spinner was requested before the menu existed.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the refresh menu entry is offered; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * The activity's playlist; after onServiceConnected it can be the very object the service
	 * uses, so index changes made by the service show here.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int currentIndex = -1;
	/**
	 * -1 means no sound action is pending; set by the permission helpers and read when a result
	 * comes back.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Initial tint until applyThemeColors sets the theme colors.
	 */
	private int accentTint = -536870913;

	private int inactiveTint = -536870913;

	/**
	 * serviceBound is true once onServiceConnected has run; bindRequested is true from the bind
	 * call until onStop unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These flags gate the context-menu entries and the share action; onCreateItemContextMenu,
	 * onContextItemSelected and onCreateOptionsMenu check them.
	 */
	private boolean showRingtoneMenu = true;

	private boolean showNotificationMenu = true;

	private boolean showAlarmMenu = true;

	private boolean showShareMenu = true;

	private boolean showShareAction = true;

	/**
	 * Toggled on each blink tick.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Created with the constructing thread's looper, the main thread for an activity, so posted
	 * work runs on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * On connect the service reference is taken from the binder, the controls are updated and a
	 * paused playback of this playlist starts the blink. Then the playlists are reconciled, any
	 * pending auto-play runs, and the indicators show the stored modes.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component,
				IBinder service) {
			audioService = ((AudioService) ((ServiceBinder) service).serviceReference
					.get());
			serviceBound = true;
			updateControls();
			if ((audioService != null)
					&& (isServicePlayingThisPlaylist())
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {

				if (titleBlinker != null)
					titleBlinker.start();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A missing or empty service list gets this screen's playlist. If both are the
				// same playlist, the activity adopts the service's object, so both share one list
				// and its current index.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play here has no stopped-or-paused check, unlike refreshList.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is reset; audioService keeps its last reference.
		@Override
		public final void onServiceDisconnected(ComponentName component) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component,
				IBinder service) {
			// Sets cacheBound so onStop unbinds; until this runs, cache actions use Intents.
			audioCacheService = ((AudioCacheService) ((ServiceBinder) service).serviceReference
					.get());
			cacheBound = true;

			audioCacheService
					.selectFile("audio_cache.dat");
			audioCacheService
					.mergeCache("Audio603829_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			cacheBound = false;
			pendingLoader = null;
		}
	};
	// Blinks the elapsed time while playback is paused.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Visibility alternates on each tick; stopTitleBlink forces the view visible
				// again, so it does not stay hidden after playback resumes.
				int visibility = titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second while it plays, moving the bar and the elapsed-time label;
	 * the loop ends when the service or seek bar is gone or playback stops, and updateControls
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				String currentTimeString;
				// A -1 position shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					currentTimeString = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(position);
					currentTimeString = "0:00";
				}

				setCurrentTime(currentTimeString);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	protected RecyclerView recyclerView;
	/**
	 * Track-info fields: filled by showTrackInfo and the lookup callbacks, saved across
	 * recreation, and copied into the dialog by onPrepareDialog(2).
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item of a pending lookup; non-null also marks that dialog 3 is in progress, and it is saved
	 * so the lookup can run again after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task, cancelled by the progress dialog's cancel and by onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * volatile, so a value written on another thread is seen by the UI thread; a stream URI equal
	 * to it skips the stream lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the playlist comes from the playlist manager; decides loading versus building,
	 * saving in onStop, refreshing in onRestart, and the refresh menu entry.
	 */
	private boolean playlistExpandable;

	/**
	 * Background pass that reconciles cache records with the files on disk and the player's state,
	 * then redraws the list if anything changed.
	 */
	final class CacheSyncTask
			extends AsyncTask {
		/**
		 * Must be assigned before execute, as doInBackground reads the activity's fields directly
		 * from the worker thread.
		 */
		Audio603829 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if ((activity.playlist != null)
					&& (activity.audioCacheService != null)) {
				// Caching switched off counts like a missing file: records marked downloaded are
				// reset.
				boolean cacheNetwork = CacheSettings.isCacheEnabled();
				boolean cacheDuringPlayback = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean serviceHasPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item is compared, so no row
					// here counts as playing.
					AudioItem servicePlayingItem = serviceHasPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem
							.empty();
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean playingItem = item
									.isSameAs(servicePlayingItem);
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(url);
								// A record flagged downloaded whose file is missing, or with
								// caching off, loses the flag.
								if (cacheItem.downloaded) {
									if ((!cacheNetwork)
											|| (!Audio603829.isCachedFile(activity,
													cacheItem.fileName))) {
										activity.audioCacheService
												.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED state without the flag gets the flag if the
									// file exists and caching is on; otherwise the state falls
									// back to NONE.
									if ((cacheNetwork)
											&& (Audio603829.isCachedFile(activity,
													cacheItem.fileName))) {
										activity.audioCacheService
												.setDownloaded(url, true);
									} else {
										activity.audioCacheService
												.setStatus(url,
														CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// With auto-download on, queued items start downloading; rows
								// still marked PLAYING or STREAMING that are not the service's
								// current item are set to STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if ((cacheDuringPlayback)
										&& (cacheState == CacheItem.CacheState.QUEUED)) {
									if ((item.isCacheable())
											&& (!item.type.isLiveStream())) {
										activity.audioCacheService
												.startDownload(item.uri);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										&& ((!serviceHasPlaylist) || (!playingItem))) {
									activity.audioCacheService
											.setStatus(url,
													CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's record follows the player: STREAMING or PLAYING
							// while it plays, PAUSED when paused, unchanged otherwise.
							if ((serviceHasPlaylist) && (playingItem)) {
								CacheItem.CacheState cacheState = null;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService
											.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService
										.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								}

								if (cacheState != null) {
									activity.audioCacheService
											.setStatus(url, cacheState);

									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the downloaded-flag checks run.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(url);
								if (cacheItem.downloaded) {
									if ((cacheNetwork)
											&& (Audio603829.isCachedFile(activity,
													cacheItem.fileName)))
										continue;
									activity.audioCacheService
											.setDownloaded(url, false);
									changed = true;
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if ((cacheNetwork)
											&& (Audio603829.isCachedFile(activity,
													cacheItem.fileName))) {
										activity.audioCacheService
												.setDownloaded(url, true);
									} else {
										activity.audioCacheService
												.setStatus(url,
														CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return Boolean.valueOf(changed);
		}

		/**
		 * Redraws only when something changed, the task was not cancelled, and the list still
		 * exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean haveChange = (Boolean) result;
			if ((!isCancelled()) && (haveChange.booleanValue())
					&& (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService; it only reads and
	 * compares the action, so neither result changes this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.mivorio.dev528355.app507036.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED install the manager's current
	 * playlist with the stored modes, reconcile it with the service and refresh the screen;
	 * NOT_LOADED falls back to expanding from resources; ERROR stops the spinner for
	 * ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev528355.app507036.Audio603829.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the old
				// list: true when the service has no list or was playing the old one.
				boolean audioServicePlaying = (audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService
								.getPlaylist().isSamePlaylist(playlist)));

				// The stored modes are read first and override whatever the loaded file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist managerPlaylist = Audio603829_PlaylistManager
						.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded list back to the file; the expanded case skips this
					// because SAVE_AFTER_EXPANDING already had the manager save it.
					savePlaylist();

					// When the service had no list or played the old one, it is given the new list
					// here as well.
					if (audioServicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateControls();
					if ((audioService != null)
							&& (isServicePlayingThisPlaylist())
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {

						if (titleBlinker != null)
							titleBlinker.start();
					}
				}
			} else if ("com.mivorio.dev528355.app507036.Audio603829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev528355.app507036.Audio603829.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean audioServicePlaying = (audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService
								.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist managerPlaylist = Audio603829_PlaylistManager
						.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (audioServicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner stops even when the manager had no playlist.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev528355.app507036.Audio603829.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev528355.app507036.Audio603829.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// valueOf throws for a string that is not a PlaylistStatus name; a missing extra
				// skips the switch.
				String statusString = intent
						.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);

					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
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
	 * Mirrors player broadcasts onto the controls, ignoring all of them while the service is not
	 * playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServicePlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED"
					.equals(action)) {
				String state = intent
						.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");

				intent.getIntExtra(
						"com.mivorio.dev528355.app507036.extra.PLAYER_TYPE",
						0);

				// The STATE extra must hold a PlaybackState name; valueOf throws
				// NullPointerException when it is missing and IllegalArgumentException for an
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing already shows the pause button and resets the bar and elapsed time to
				// the start.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);

					stopTitleBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");

					break;
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);

					stopTitleBlink();

					break;
				case Paused:
					updatePlayPauseButtons(false);

					if (titleBlinker != null) {
						titleBlinker.start();
					}

					break;
				// Stopped re-finds the seek bar if onStop dropped it, resets it to the start and
				// blanks the title unless it still shows the placeholder.
				case Stopped:
					if (seekBar == null) {
						seekBar = ((SeekBar) findViewById(R.id.seekbar));
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);

					stopTitleBlink();

					if ((statusText != null)
							&& (!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				}
				// Every state change redraws the rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The position comes with the broadcast, defaulting to 0.
				if (seekBar != null) {
					int position = intent
							.getIntExtra(
									"com.mivorio.dev528355.app507036.extra.SEEK_POSITION",
									0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");

				// An empty text shows the placeholder; while the service is stopped a real text is
				// blanked unless the title already shows the placeholder.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((audioService != null)
						&& (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null)
						&& (!statusText.equals(getString(R.string.no_track)))) {
					text = "";
				}

				setTrackTitle(text);
			} else {
				// TRACK_CHANGED is accepted by the filter but changes nothing here; an error
				// replaces the title with its message.
				if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED"
						.equals(action)) {
					return;
				}
				if ("com.mivorio.dev528355.app507036.broadcast.ERROR"
						.equals(action)) {
					String error = intent
							.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");

					if (error != null)
						setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Called by the track-info callbacks (Audio603829FileTrackInfoListener,
	 * Audio603829FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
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
		removeDialog(2);
	}
}
