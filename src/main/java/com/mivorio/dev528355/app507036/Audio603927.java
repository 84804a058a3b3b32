/*
 * Shows a track list and drives a bound playback service from it, mirroring the service's state in
 * play and pause buttons, a seek bar, time labels and a title. The playlist is built from resource
 * arrays, or, when they call for expansion, loaded or expanded by a playlist-manager service that
 * returns it through a static holder and a local broadcast. onStart binds the playback and cache
 * services and registers the receivers that install playlists and update the controls; onStop
 * undoes all of it. Row context menus lead to a track info dialog, ringtone setting behind
 * permission checks, sharing and cache actions; shuffle and repeat persist in shared preferences.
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

public class Audio603927 extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener
{
	private static boolean sAutoStart = true;
	/**
	 * Shared by every instance; checkAccess asks it with the key "none".
	 */
	private static MivorioActivity.AccessPolicy sAdGate = new MivorioActivity.AccessPolicy();

	/**
	 * Kept so saveListScroll can read the first fully visible row and restoreListScroll can scroll
	 * back to it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Text for the track info dialog: showTrackInfo fills these fields, onPrepareDialog copies
	 * them into the views, and onSaveInstanceState and onCreate carry them across recreation so
	 * the dialog is rebuilt with the same content. trackInfoScrollY is the description's scroll
	 * offset, reset to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. The context menu sets it before showing the progress
	 * dialog, onPrepareDialog reads it to start the lookup, and it is saved in the bundle so a
	 * recreated activity starts the lookup again; showTrackInfo and cancelling clear it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * True while the info dialog is open; cleared by its OK button and by cancelling. A restored
	 * true value makes onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * A stream URI equal to this value skips the network lookup and shows empty info instead (see
	 * isNewHtml). volatile makes a write from any thread visible to the UI thread that reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * Fallback index handed to TrackLabels.getLabel when a share text comes out empty; nothing in
	 * this class changes it from -1.
	 */
	int lastIndex = -1;
	/**
	 * True when Playlist.isExpandable says the resource arrays need expanding. It selects the
	 * playlist-manager path in onCreate and makes onStop save and onRestart reload the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks to start track 0 once both the service and the playlist are present; onServiceConnected
	 * and setupTrackList consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a bind is requested so onStart does not request a second one before the connection
	 * arrives; onStop clears it only after an actual unbind.
	 */
	private boolean bindPending = false;
	private boolean serviceBound = false;
	private AudioService audioService;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	private AudioCacheService cacheService;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	protected RecyclerView trackList;
	private Playlist playlist;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private String statusText;
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * ARGB tints that applyThemeColors replaces. iconTint colors the main controls; iconTintAlt
	 * colors the shuffle and repeat indicators when they are off.
	 */
	private int iconTint = 0xDFFFFFFF;
	private int iconTintAlt = 0xDFFFFFFF;
	private int musicControlsColor;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is read
	 * only on a fresh start and is consumed once the service and the playlist are both available.
	 */
	private int autoPlayTrack = -1;
	private View trackInfoView;
	/**
	 * Set when the refresh spinner is asked for before the options menu exists;
	 * onCreateOptionsMenu starts it then. Saved across recreation.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshItem;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Runs each time the playback service connects. It fills audioService, redraws the controls,
	 * and reconciles the two playlists: if the service already holds a non-empty list that is the
	 * same playlist, the activity adopts the service's object so both share one current index; if
	 * the service holds nothing, it receives this activity's list. Only after that can auto-play
	 * start, because playTrackAt needs the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			// A paused service makes the elapsed time flash straight away, as the Paused broadcast
			// would.
			if (audioService != null && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}

				// An explicit track from the intent wins over the generic start at 0. Both
				// requests are cleared so a later reconnection does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Refreshed here because getShuffleMode and getRepeatMode can fall back to the
			// service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service object is read from the binder's reference field before the flag is set
			// and the cache files are chosen.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// The shared cache file is selected first, then the file named after this activity is
			// merged in, once per connection.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCache("Audio603927_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheState is dropped together with the connection.
			cacheState = null;
		}
	};
	/**
	 * Each tick flips the elapsed-time label between visible and invisible, which makes it flash
	 * while playback is paused. titleVisible starts false, so the first tick hides the label and
	 * the second shows it. resetTitleBlink stops the timer and forces the label visible, but
	 * leaves titleVisible as it is.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override public final void run() {
			if (currentTimeView != null) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});
	/**
	 * Reposts itself every 1000 ms on the seek bar only while the service is playing, so the chain
	 * ends by itself on pause or stop, or when onStop has cleared seekBar. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public final void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * The sound type (context menu group id 1, 2 or 3) and the track waiting for a permission
	 * answer; -1 means nothing is waiting. Every outcome of the permission steps resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private TrackInfoLoader cacheState;
	private boolean shareItemEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean retainingInstance;
	private boolean titleVisible = false;
	/**
	 * Created with the activity on the main thread, so posted runnables run there; the track info
	 * path uses it to touch the dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Expands the refresh item's action view now if the menu exists; otherwise records the request
	 * in progressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean delaying = true;

		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			delaying = false;
		}
		progressWhenReady = delaying;
	}

	/**
	 * Also clears any pending request, so a menu created later shows no spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Brings the controls in line with the service. The seek bar is looked up on every call
	 * because onStop nulls it. Only when this activity's playlist is the one the service holds are
	 * the controls enabled and filled; otherwise everything goes back to the no-track state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService != null && isPlaylistActive()) {
			seekBar.setEnabled(true);

			boolean isValid = audioService.isPrepared();
			if (isValid) {
				// Max and progress use the service's own units, so the listener below can pass
				// progress straight to seekTo.
				seekBar.setMax(audioService.getDuration());

				// The title is only taken from the service when nothing better is shown: no view
				// yet, no text, or the no-track placeholder. An error message or a title from a
				// broadcast stays in place.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					String trackTitle = audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int totalTime = audioService.getDuration();
				// A duration of -1 is shown as 0:00, like the position above.
				setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

				// Starts the progress chain; progressUpdater keeps it going while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// Set again on each call. Only drags by the user seek, and only when the service plays
			// this playlist; the time label follows the drag in both cases.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlaylistActive()) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override public final void onStopTrackingTouch(SeekBar seekBar) {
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
			resetTitleBlink();

			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the playlist-manager service to write the playlist to Audio603927_playlist.json. The
	 * playlist goes through the static setCurrentPlaylist holder rather than the intent, and it is
	 * set before the request starts.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.action.SAVE", null, Audio603927.this, Audio603927_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603927_playlist.json");
		Audio603927_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void resetTitleBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the share text. For example, title "Song", artist "Rock" and year "L" give "Song
	 * (Rock, L)". When the item includes its URI in shares, a space and the URI follow. With no
	 * title, only the URI is used.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Without artist, album or year the bare title is kept, for example "Song".
				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					title = text + ")";
				}
				// A remote item adds its URI after a space, for example "Song (Rock) " followed by
				// the URI.
				if (item.isRemote()) {
					if (title.length() > 0) {
						text = title + " ";
					} else {
						text = title;
					}
					text += item.uri;
				} else {
					text = title;
				}
			} else {
				// With no title the URI alone is used; with neither, the text is empty but the
				// formatted listening_to string is still returned.
				String s = item.uri;
				if (s != null && s.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the playlist-manager service to load the saved playlist file if it is no older than
	 * millisecs. onCreate and onRestart pass 24 hours, that is 24 × 60 × 60 × 1000 = 86,400,000
	 * ms; onCreate passes 0 when a track info dialog is being restored.
	 */
	private void loadPlaylist(long millisecs) {
		Intent locatorIntent = new Intent("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.action.LOAD", null,
			Audio603927.this, Audio603927_PlaylistManager.class);
		locatorIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603927_playlist.json");
		locatorIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
		startService(locatorIntent);
	}

	/**
	 * Ends a track info lookup. The task and the pending item are cleared at once; the rest is
	 * posted to the handler, which removes the progress dialog, fills the dialog fields and shows
	 * the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override public final void run() {
					removeDialog(idTrackInfoProgress);
					String title;
					String artist;
					String album;
					String year;
					String shoutcast;
					String description;
					// Stream statistics are used only when info is neither null nor the shared
					// empty value. The stream's current song then goes under the item title after
					// a blank line, for example "Radio", two line separators, then "Song"; artist,
					// album and year stay empty so their rows are hidden.
					if ((info != null) && (info != TrackInfo2.empty())) {
						String sep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							title = item.title + sep + sep + info.getSongTitle();
						} else {
							title = item.title;
						}
						artist = "";
						album = "";
						year = "";

						// A non-zero status reads as online; the four statistics lines are joined
						// with line separators into one block for the dialog.
						String serverStatus = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners,
							info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners,
							info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate,
							info.bitrate);

						shoutcast = serverStatus + sep + currentListeners + sep + peakListeners + sep + maxListeners + sep + bitrate;
						description = item.description;
					} else {
						title = item.title;
						artist = "";
						album = "";
						year = "";
						shoutcast = "";
						description = item.description;
					}
					trackInfoTitle = title;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = description;
					// A new dialog always opens at the top of its scroll view.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// The dialog is filled in onPrepareDialog from the fields set above.
					showDialog(idTrackInfoDialog);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one listener that tells them apart by which; the cancel listener covers
	 * back and taps outside, which fire no button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		dialog.create().show();
	}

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
		return getString(R.string.Audio603927_activity_title);
	}

	/**
	 * Asks the shared access policy whether this activity may open, with the key "none".
	 */
	@Override
	protected final boolean checkAccess() {
		return sAdGate.isAllowed(this, "none");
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
	 * Shows exactly one of the two buttons. Playback counts only when the service plays this
	 * playlist, so another playlist playing still shows Play here. The buttons are looked up
	 * lazily and kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean activePlaying = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (activePlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (activePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Opaque white, 0xFFFFFFFF, means no primary color: the control bar then keeps its layout
	 * background, and only other values are stored in musicControlsColor. The accent color goes on
	 * to applyThemeColors either way.
	 */
	@Override
	protected final void applyColors(int primaryColor, int accentColor) {
		if (primaryColor != 0xFFFFFFFF) {
			musicControlsColor = primaryColor;
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(musicControlsColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * False for null and for the URI last recorded as bad, true for anything else.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * Before API 23 (M) there is no separate write-settings grant, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			? Settings.System.canWrite(this) : true;
	}

	/**
	 * Records the pending sound request and asks to open the system write-settings screen for this
	 * package. The answer comes back in onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST
	 * (50); declining or cancelling forgets the request.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
							startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * True when the phone type is anything but NONE, and also when no TelephonyManager is
	 * returned, so only a device that reports no phone counts as having none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Picks the tints and applies them to the controls. Opaque white again means none: the tint
	 * then comes from the toolbar theme's text color when that attribute resolves. iconTintAlt
	 * starts equal to iconTint and becomes the toolbar theme's secondary text color derived from
	 * it; only the shuffle and repeat indicators use it.
	 */
	private void applyThemeColors(int color) {
		if (color == 0xFFFFFFFF) {
			int tbIconTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (tbIconTheme != 0) {
				Context tbIconContext = ThemeUtils.createThemedContext(this, tbIconTheme);
				int tbDefaultColor = ThemeUtils.getTextColor(tbIconContext);
				iconTint = tbDefaultColor;
			}
		} else {
			iconTint = color;
		}
		iconTintAlt = iconTint;
		int tbIconTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (tbIconTheme != 0) {
			Context tbIconContext = ThemeUtils.createThemedContext(this, tbIconTheme);
			int tbAltColor = ThemeUtils.getSecondaryTextColor(tbIconContext, iconTint);
			iconTintAlt = tbAltColor;
		}
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		TextView tv;
		tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(iconTint);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(iconTint);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(iconTintAlt, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(iconTintAlt, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(iconTint);
		}
	}

	/**
	 * Second step of setting a sound, after write settings. Without the storage permission it asks
	 * for it, first through an explanation dialog when the platform says one should be shown; the
	 * request code is the menu group id so onRequestPermissionsResult knows the sound type. With
	 * the permission it sets the sound now and clears the pending request.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still holds the group id stored above, so it
								// serves as the request code here.
								ActivityCompat.requestPermissions(Audio603927.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Maps the group id to a RingtoneManager type; any other code does nothing but still
			// clears the pending request.
			switch (requestCode) {
			case idSetRingtone:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case idSetNotificationSound:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case idSetAlarmSound:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sounds are only set when external storage is mounted.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Label for the sound type used in the error toasts; only the three RingtoneManager types are
	 * accepted and others throw IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int descId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				descId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				descId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				descId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(descId);
	}

	/**
	 * Checks in order: storage mounted, a playlist, a valid index with an item, not a live stream,
	 * and for a ringtone a device with telephony. Each failure shows its own toast; if all pass,
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setAsSound(int index, int type) {
		String description;
		if (isStorageMounted()) {
			AudioItem item = null;
			Playlist p = playlist;
			if (p != null) {
				if (p.isValidIndex(index)) {
					item = p.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						description = getSoundTypeName(type);
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, description), Toast.LENGTH_LONG);
						toast.show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", p.folder);
						serviceIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			description = getSoundTypeName(type);
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, description), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Looks the label up once and keeps it; a missing label makes the call do nothing.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is stored even when the view is missing; refreshPlaybackUi and the broadcast
	 * handlers compare it with the no-track placeholder, and it survives recreation.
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

	// Returns whether the cached file for the given path exists on storage
	private boolean cacheFileExists(String path) {
		// False without the cache service or with a null or empty path; otherwise the service
		// turns the cache name into a path and that file must exist.
		return cacheService != null && path != null && path.length() > 0
			&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Each entry's item id is the row position and its group id is the action, which is how
	 * onContextItemSelected reads them back. An invalid position adds nothing; a missing item
	 * drops the header title and the info entry but keeps the sound and share entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		Playlist p = playlist;
		if (p != null) {
			if (p.isValidIndex(position)) {
				AudioItem item = p.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(idTrackInfo1, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry appears only on devices with telephony, matching the check in
				// setAsSound.
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(idSetRingtone, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(idSetNotificationSound, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(idSetAlarmSound, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareItemEnabled) {
					menu.add(idShareTrack, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Reads the row from the item id and the action from the group id; an id of -1 or an unknown
	 * group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			// On API 23 and later the write-settings grant comes first; setRingtoneWithPermission
			// then handles storage.
			case idSetRingtone:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(idSetRingtone, position);
					} else {
						requestWriteSettings(idSetRingtone, position);
					}
				}
				break;
			case idSetNotificationSound:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(idSetNotificationSound, position);
					} else {
						requestWriteSettings(idSetNotificationSound, position);
					}
				}
				break;
			case idSetAlarmSound:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(idSetAlarmSound, position);
					} else {
						requestWriteSettings(idSetAlarmSound, position);
					}
				}
				break;
			// Only the item is recorded here; showing the progress dialog triggers
			// onPrepareDialog, which starts the lookup.
			case idTrackInfo1:
				Playlist p1 = playlist;
				if (p1 != null) {
					AudioItem pli = p1.getItem(position);
					if (pli != null) {
						pendingTrackInfoItem = pli;
						showDialog(idTrackInfoProgress);
					}
				}
				break;
			case idShareTrack:
				if (shareItemEnabled) {
					Playlist p2 = playlist;
					if (p2 != null) {
						AudioItem pli = p2.getItem(position);
						if (pli != null) {
							String text = describeTrack(pli);
							// Falls back to the label for lastIndex if the share text is empty.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, TrackLabels.getLabel(this, lastIndex));
							}
							Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

							startActivity(sharingIntent);
						} else {
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			// Downloads only cacheable items that are not live streams. With the cache service
			// bound it is called directly; otherwise the service is started with the URI and
			// AUTOPLAY false.
			case idDownloadTrack:
				Playlist p3 = playlist;
				if (p3 != null) {
					AudioItem pli = p3.getItem(position);
					if (pli != null) {
						if (pli.isCacheable()) {
							if (!pli.type.isLiveStream()) {
								if (cacheService == null) {
									Intent serviceIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null,
										Audio603927.this.getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", pli.uri);
									serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
									startService(serviceIntent);
								} else {
									cacheService.startDownload(pli.uri);
								}
							}
						}
					}
				}
				break;
			case idCancelTrackDownload:
				Playlist p4 = playlist;
				if (p4 != null && cacheService != null) {
					AudioItem pli = p4.getItem(position);
					if (pli != null) {
						cacheService.cancelDownload(pli.uri);
					}
				}
				break;
			// Deletes the cache entry, through the bound service or, when unbound, through a
			// DELETE intent.
			case idAbandonTrack:
				Playlist p5 = playlist;
				if (p5 != null) {
					AudioItem pli = p5.getItem(position);
					if (pli != null) {
						if (cacheService == null) {
							Intent serviceIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null,
								Audio603927.this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", pli.uri);
							startService(serviceIntent);
						} else {
							cacheService.deleteCacheEntry(pli.uri);
						}
					}
				}
				break;
			// Streaming and retrying both just play the row again.
			case idStreamTrack:
			case idRetryTrack:
				playTrackAt(position);
				getEventName();
				getString(R.string.Audio603927_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio603927");
				break;
			// Plays a track through the cache: a PendingIntent for the audio service's PLAY
			// action, carrying the row, the playlist id, the manager's action prefix, the title
			// and a nested PendingIntent that reloads the playlist file, is handed to the cache
			// service to fire after the download.
			case idPlayTrack:
				Playlist p6 = playlist;
				if (p6 != null) {
					AudioItem pli = p6.getItem(position);
					if (pli != null) {
						if (pli.isCacheable()) {
							if (!pli.type.isLiveStream()) {
								// Each PendingIntent gets a new request code from IdGenerator,
								// since PendingIntents that differ only in extras count as the
								// same and would otherwise share one set of extras.
								int requestCode = IdGenerator.next();
								Playlist p = playlist;
								String title = pli.title;
								Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY",
									null, Audio603927.this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
								if (p != null) {
									playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", p.id);
								}

								playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
									Audio603927_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
								}

								Intent serviceIntent = Audio603927_PlaylistManager.createLoadIntent(
									Audio603927.this, "Audio603927_playlist.json");
								PendingIntent serviceIntent2 = PendingIntent.getService(Audio603927.this,
									IdGenerator.next(), serviceIntent, 0);
								playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
									serviceIntent2);

								PendingIntent pi = PendingIntent.getService(Audio603927.this,
									requestCode, playIntent, 0);
								if (pi != null) {
									if (cacheService != null) {
										cacheService.download(pli.uri, false, true, pi);
									} else {
										Intent serviceIntent3 = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null,
											Audio603927.this.getApplicationContext(), AudioCacheService.class);
										serviceIntent3.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", pli.uri);
										serviceIntent3.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
										serviceIntent3.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", pi);
										startService(serviceIntent3);
									}
									getEventName();
									getString(R.string.Audio603927_activity_title);
									Analytics.logEvent("Audio", "Play", "Audio603927");
								} else {
									Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
									toast.show();
								}
							}
						}
					}
				}
				break;
			// Pauses only when the row is the current track of the playlist the service holds;
			// other rows are ignored.
			case idPauseTrack:
				if (audioService != null) {
					Playlist p = playlist;
					if (p != null && p.isSamePlaylist(audioService.getPlaylist())) {
						if (p.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(),
								null, Audio603927.this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
			case idStopPlaying:
				if (audioService != null) {
					Playlist p = playlist;
					if (p != null && p.isSamePlaylist(audioService.getPlaylist())) {
						if (p.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(),
								null, Audio603927.this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
			// The saved position goes back to 0, and if the row is the service's current track,
			// playback also seeks to 0. Both paths need the audio service; the cache-only reset
			// also needs the cache service, and the list redraws only if something changed.
			case idResetProgress:
				if (audioService != null) {
					Playlist p = playlist;
					if (p != null) {
						boolean playlistMatch = false;
						if (p.isSamePlaylist(audioService.getPlaylist())) {
							if (p.isCurrentIndex(position)) {
								playlistMatch = true;
							}
						}
						boolean changed = false;
						if (playlistMatch) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPosition(p.getUri(position), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setPosition(p.getUri(position), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every handled group reports the item as consumed.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Called for row taps; negative positions are ignored.
	 */
	@Override	// ItemClickListener
	public final void onItemClick(int i) {
		if (i < 0) {
			return;
		}

		// Play the selected item
		playTrackAt(i);

		getEventName();
		getString(R.string.Audio603927_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio603927");
	}

	/**
	 * Marks the row current in this playlist, then, if the adapter has an item there and the
	 * service exists, gives the service the playlist and starts its PLAY action with the index.
	 * trackTitleView is dropped so the next title update looks the view up again. Without a
	 * connection the same intent is used to bind; otherwise the controls are refreshed.
	 */
	private void playTrackAt(int index) {
		Playlist p = playlist;
		if (p != null) {
			p.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem pli = (adapter != null) ? adapter.getItem(index) : null;
		if (pli != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, Audio603927.this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
				startService(serviceIntent);
				trackTitleView = null;

				if (!serviceBound) {
					bindPending = true;
					bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * After the write-settings screen the grant is checked again; a still-pending request then
	 * goes on to the storage step, and a refusal forgets it.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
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
	 * Handles the control bar. Play starts the current index, or 0 without a playlist. Previous
	 * and next go to the service when it plays this playlist; otherwise they only move this
	 * playlist's index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
						null, Audio603927.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getString(R.string.Audio603927_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio603927");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
						null, Audio603927.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
						null, Audio603927.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
						null, Audio603927.this, audioService.getClass());
					startService(intent);
				} else {
					Playlist p = playlist;
					if (p != null) {
						p.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(),
						null, Audio603927.this, audioService.getClass());
					startService(intent);
				} else {
					Playlist p = playlist;
					if (p != null) {
						p.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, announcing the new state in a
				// toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; each step shows its
				// toast.
				Playlist.RepeatMode r = getRepeatMode();
				switch (r) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					return;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					return;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Builds the controls, restores saved state, then takes the playlist one of two ways. When the
	 * manager is idle, an expandable playlist is loaded, and a plain one is built from the
	 * resource arrays and shown at once. When the manager is busy, the activity only prepares the
	 * refresh item and waits for the receiver. Theme tints are applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio603927_activity_title);

		// The control bar is a ViewStub swapped for the music_controls layout; if inflation yields
		// nothing it is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID, so the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View infl = stub.inflate();
			if (infl == null) {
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

		ImageButton ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		trackList = (RecyclerView)findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		trackList.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;
		// A dialog that was showing, or a lookup that was running, counts as getting track info,
		// which makes the playlist load below use a max age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Only on a fresh start, so recreation does not start the same track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is still loading or expanding for an earlier request, no new request
		// is started; the playlist receiver installs the result when its broadcast arrives.
		if (!Audio603927_PlaylistManager.isLoadingOrExpanding(Audio603927.this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio603927_track_types, R.array.Audio603927_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 24L * 60L * 60L * 1000L;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// A playlist that needs no expansion is built here with the saved shuffle and
				// repeat modes and shown straight away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio603927/playlist_51";
				Playlist.PlaylistExpander tracks = expander.addTracks(Audio603927.this, R.array.Audio603927_track_files,
					R.array.Audio603927_track_titles, R.array.Audio603927_track_descriptions,
					R.array.Audio603927_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClass = getClass().getName();
				playlist = tracks.build();
				setupTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio603927_track_types, R.array.Audio603927_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Restores the spinner for an expansion that is still running.
			if (Audio603927_PlaylistManager.isExpanding(Audio603927.this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(Audio603927.this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the display rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}

		// Opaque white asks applyThemeColors for the toolbar theme's default tint.
		applyThemeColors(0xFFFFFFFF);
	}

	/**
	 * Builds the managed dialogs. The info dialog's view is kept in trackInfoView so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		final Context stdContext = this;
		switch (id) {
			case idTrackInfoDialog:
				final LayoutInflater inflater = LayoutInflater.from(stdContext);
				trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(stdContext);
				dialog = builder.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int id) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case idTrackInfoProgress:
				final ProgressDialog pd = new ProgressDialog(stdContext);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling stops the running lookup and removes the dialog so the next request
				// builds a fresh one; with no task running, nothing more happens here.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(idTrackInfoProgress);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Share is kept as an always-visible action only when shareMenuEnabled. The refresh item is
	 * kept only when needRefreshAction is set, and a spinner asked for before the menu existed
	 * starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * A running lookup is cancelled and the blinking stopped before the service reference is
	 * dropped.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		if (blinker != null) {
			blinker.stop();
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The shuffle items, and a repeat choice without a playlist, report not consumed, so the
	 * superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean consumed = true;
		switch (itemId) {
		case R.id.goto_current_track:
			{
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
			}
			break;
		case R.id.refresh:
			{
				// Saves the scroll position first so setupTrackList can scroll back once the
				// expanded list arrives.
				saveListScroll();
				expandPlaylist();

				getEventName();
				getString(R.string.Audio603927_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio603927");
			}
			break;
		case R.id.share:
			{
				// With a prepared service the text is the now-playing title, unless it is the
				// no-track placeholder, followed by the URI for a remote item; otherwise it
				// describes this playlist's current item.
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, trackTitle);
						}
					}
					boolean isLive = false;
					AudioItem pli = audioService.getCurrentItem();
					if (pli != null) {
						isLive = pli.isRemote();
					}
					if (isLive) {
						if (text.length() > 0) {
							text += " ";
						}
						text += pli.uri;
					}
				} else if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						AudioItem pli = playlist.getCurrentItem();
						text = describeTrack(pli);
					}
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, TrackLabels.getLabel(this, lastIndex));
				}
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

				startActivity(sharingIntent);
			}
			break;
		case R.id.stop:
			{
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
						null, Audio603927.this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			consumed = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			consumed = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				consumed = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				consumed = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				consumed = false;
			}
			break;
		default:
			consumed = false;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Any code in the app opening the same preferences name reads the same stored shuffle and
	 * repeat choices.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored name, defaulting to OFF; an unknown stored name makes valueOf throw
	 * IllegalArgumentException. The result is null only when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPlayerPrefs();
		return prefs != null
			? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
			: null;
	}

	/**
	 * Applies the mode to the service and to this playlist, updates the icon, stores the name with
	 * a synchronous commit and shows reason when it is not empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String reason) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		Playlist p = playlist;
		if (p != null) {
			p.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (reason != null && reason.length() > 0) {
			showToast(reason);
		}
	}

	/**
	 * Reuses one Toast so quick repeated taps change the text of the same toast.
	 */
	private void showToast(String reason) {
		if (reason != null && reason.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(reason);
				toast.show();
			}
		}
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPlayerPrefs();
		return prefs != null
			? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null;
	}

	/**
	 * Shuffling this playlist reorders it. The service's playlist gets the mode too, and is
	 * shuffled only when its order differs from this one's; when both fields hold the same object,
	 * hasSameOrder is true and it is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String reason) {
		Playlist p = playlist;
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			boolean newPlaylist = true;
			if (p != null) {
				newPlaylist = !servicePlaylist.hasSameOrder(p);
			}
			if (mode == Playlist.ShuffleMode.SHUFFLE && newPlaylist) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (reason != null && reason.length() > 0) {
			showToast(reason);
		}
	}

	/**
	 * Shuffle on uses the main tint, off uses the alt tint and the plain shuffle drawable; the
	 * SHUFFLE case keeps whatever drawable is set.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			int tint;
			switch (shuffleMode) {
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = iconTintAlt;
					break;
				case SHUFFLE:
					tint = iconTint;
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(iconTintAlt, PorterDuff.Mode.SRC_IN);
					return;
			}
			ib.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain one and
	 * differ by tint: alt for OFF, main for the others.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int tint;
			switch (repeatMode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = iconTintAlt;
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = iconTint;
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(Audio603927.this, R.attr.colorPrimary));
					tint = iconTint;
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(iconTintAlt, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The stored preference decides first; playlist, service and SEQUENTIAL are only reached when
	 * no preferences object is returned, since the stored read already falls back to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Same order as getShuffleMode, with OFF as the final default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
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
	 * Scroll position and player state are saved each time the activity leaves the front.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListScroll();

		retainingInstance = false;
	}

	// Context menu group ids
	private static final int idSetRingtone = 1;
	/**
	 * Together with idSetRingtone, ids 1 to 3 double as permission request codes, which is how
	 * onRequestPermissionsResult knows the sound type.
	 */
	private static final int idSetNotificationSound = 2;
	private static final int idSetAlarmSound = 3;
	private static final int idShareTrack = 4;
	private static final int idTrackInfo1 = 6;
	private static final int idPlayTrack = 11;
	private static final int idDownloadTrack = 12;
	private static final int idCancelTrackDownload = 13;
	private static final int idStreamTrack = 14;
	private static final int idRetryTrack = 15;
	private static final int idPauseTrack = 16;
	private static final int idStopPlaying = 17;
	private static final int idResetProgress = 18;
	private static final int idAbandonTrack = 19;
	// Dialog ids
	private static final int idTrackInfoDialog = 2;
	/**
	 * Dialog ids share the values 2 and 3 with group ids but are used only with showDialog and
	 * removeDialog.
	 */
	private static final int idTrackInfoProgress = 3;
	/**
	 * Request code for the write-settings screen, handled in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * Preparing the progress dialog starts the lookup, so every showDialog for it, including one
	 * replayed after recreation, starts a lookup for pendingTrackInfoItem. Preparing the info
	 * dialog copies the stored fields into its views, hiding each empty section with its heading
	 * and divider.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case idTrackInfoProgress:
			final AudioItem infoItem = pendingTrackInfoItem;
			if (infoItem != null) {
				if (infoItem.type.isLiveStream()) {
					// A stream goes to the network unless its URI matches lastBadHtml, in which
					// case empty info is shown right away.
					if (isNewHtml(infoItem.uri)) {
						pendingTrackInfoItem = infoItem;
						StreamInfoTask.ResultListener listener =
							new Audio603927StreamInfoListener(this, infoItem);
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{infoItem.uri});
					} else {
						showTrackInfo(infoItem, TrackInfo2.empty());
					}
				} else {
					pendingTrackInfoItem = infoItem;
					TrackInfoListener listener =
						new Audio603927FileTrackInfoListener(this, infoItem);

					// Asset tracks are opened from the app's assets under the playlist folder;
					// other tracks are read by path. The listener created above receives the
					// result.
					if (infoItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String path = infoItem.uri;
							String audioFolder = (playlist != null) ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								// For example, folder "audio" and URI "a.mp3" give "audio/a.mp3";
								// an empty or null folder leaves the URI as it is.
								path = audioFolder + "/" + path;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio603927FallbackTrackInfoRunnable(this, infoItem));
							}
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{infoItem.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new Audio603927TrackInfoFailureToast(this));
			}
			break;
		case idTrackInfoDialog:
			if (showingTrackInfo) {
				View view = trackInfoView;
				if (view != null) {
					TextView tv = (TextView) view.findViewById(R.id.title_text);
					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							// An empty title shows the placeholder text rather than hiding the
							// row.
							tv.setText(getString(R.string.track_has_no_title));
						}
					}
					View heading = view.findViewById(R.id.artist_heading);
					View line = view.findViewById(R.id.artist_line);
					tv = (TextView) view.findViewById(R.id.artist_text);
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
					heading = view.findViewById(R.id.album_heading);
					line = view.findViewById(R.id.album_line);
					tv = (TextView) view.findViewById(R.id.album_text);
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
					heading = view.findViewById(R.id.year_heading);
					line = view.findViewById(R.id.year_line);
					tv = (TextView) view.findViewById(R.id.year_text);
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
					heading = view.findViewById(R.id.shoutcast_heading);
					line = view.findViewById(R.id.shoutcast_line);
					tv = (TextView) view.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
					heading = view.findViewById(R.id.description_heading);
					line = view.findViewById(R.id.description_line);
					tv = (TextView) view.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the text is laid out; before
								// that the view has no height to scroll within.
								scrollView.post(new Runnable() {
									@Override public final void run() {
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
			}
			break;
		}
	}

	/**
	 * Checks the radio item for the current shuffle and repeat modes each time the menu opens; any
	 * repeat mode besides ONE_TRACK and ALL_TRACKS checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types from setRingtoneWithPermission; a grant sets the
	 * sound for pendingTrackIndex, a refusal does nothing. The pending request is cleared after
	 * every answer, unknown codes included.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case idSetRingtone:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case idSetNotificationSound:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case idSetAlarmSound:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On returning, an expandable playlist is refreshed from the manager's last status: EXPANDED
	 * expands again, SAVED loads the file with the 24-hour limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Audio603927_PlaylistManager.readStatus(Audio603927.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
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
		// Set on a configuration change and cleared in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores what onCreate restores. The scroll offset is read from the live dialog view only
	 * while it is showing; otherwise no offset is stored and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with its START action unless bound or binding, binds the cache
	 * service unless bound, and registers the three local receivers, each only while its field is
	 * null. The UI is then refreshed with whatever service reference is still held.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, Audio603927.this, AudioService.class);
			intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Register the broadcast receiver for audio state changes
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
			// Register the broadcast receiver for ringtone setting events
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			// Register the broadcast receiver for playlist manager events
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart in reverse: saves the playlist, cancels the cache task, unbinds both
	 * services, unregisters the receivers and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding.
		if (playlistExpandable) {
			if (!Audio603927_PlaylistManager.isSavingOrExpanding(Audio603927.this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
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

		// Views are dropped so they are looked up again after a restart, and the spinner is
		// stopped.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Scrolls back to the row saved under "listIndex" in this activity's own preferences, or to
	 * row 0.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int last = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(last);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
	 * playlist's player state and current index, with a synchronous commit.
	 */
	private void saveListScroll() {
		if (layoutManager != null) {
			int last = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (last == -1) {
				last = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", last);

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
	 * True only when both exist and the service holds the same playlist as this activity; most
	 * controls act on the service only then.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to build the playlist from the four resource arrays and save it afterwards.
	 * A template with the name, source, modes and owner class goes through the static holder
	 * first; the result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio603927_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio603927/playlist_51";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio603927_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603927_track_files);
		serviceIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603927_track_titles);
		serviceIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603927_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603927_track_types);
		serviceIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603927_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		startRefreshAnimation();
	}

	/**
	 * Background pass that brings the cache entries of every track in line with the files on disk
	 * and with playback. activity must be set before execute. The Boolean result tells
	 * onPostExecute whether to redraw the list, and the loop stops early when cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio603927 activity;

		@Override protected final Object doInBackground(Object[] objects) {
			boolean wasUpdated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean canAutoCache = CacheSettings.isCacheEnabled();
				boolean canQueueDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() takes the place
					// of its item in the comparisons below.
					AudioItem currentTrack = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int last = activity.playlist.size();
					for (int i = 0; i < last && !isCancelled(); i++) {
						AudioItem pli = activity.playlist.getItem(i);
						if (pli != null) {
							String key = pli.uri;
							boolean isCurrent = pli.isSameAs(currentTrack);
							if (activity.cacheService.isTracked(key)) {
								CacheItem item = activity.cacheService.getCacheItem(key);

								// A downloaded flag is cleared when caching is off or the file is
								// gone. An entry in the DOWNLOADED state without the flag is
								// marked downloaded again if caching is on and the file exists,
								// and reset to NONE otherwise.
								if (item.downloaded) {
									if (!canAutoCache || !activity.cacheFileExists(item.fileName)) {
										activity.cacheService.setDownloaded(key, false);
										wasUpdated = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (canAutoCache && activity.cacheFileExists(item.fileName)) {
										activity.cacheService.setDownloaded(key, true);
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									wasUpdated = true;
								}
								CacheItem.CacheState state = item.state;
								// A QUEUED entry starts downloading only when auto-download is on
								// and the item is cacheable and not live. A PLAYING or STREAMING
								// entry that is not the service's current track is set to STOPPED.
								if (canQueueDownload && state == CacheItem.CacheState.QUEUED) {
									if (pli.isCacheable()) {
										if (!pli.type.isLiveStream()) {
											activity.cacheService.startDownload(pli.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isActive || !isCurrent) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										wasUpdated = true;
									}
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isActive && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
										wasUpdated = true;
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
										wasUpdated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									wasUpdated = true;
								}
							}
						}
					}
				} else {
					// Without the service, only the download flags and states are reconciled.
					int last = activity.playlist.size();
					for (int i = 0; i < last && !isCancelled(); i++) {
						AudioItem pli = activity.playlist.getItem(i);
						if (pli != null) {
							String key = pli.uri;
							if (activity.cacheService.isTracked(key)) {
								CacheItem item = activity.cacheService.getCacheItem(key);
								if (item.downloaded) {
									if (!canAutoCache || !activity.cacheFileExists(item.fileName)) {
										activity.cacheService.setDownloaded(key, false);
										wasUpdated = true;
									}
								} else {
									if (item.state == CacheItem.CacheState.DOWNLOADED) {
										if (canAutoCache && activity.cacheFileExists(item.fileName)) {
											activity.cacheService.setDownloaded(key, true);
										} else {
											activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
										}
										wasUpdated = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return wasUpdated;
		}

		/**
		 * A cancelled task changes nothing; otherwise the list is redrawn only when an entry
		 * changed.
		 */
		@Override protected final void onPostExecute(Object result) {
			if (!isCancelled()) {
				boolean wasUpdated = (Boolean)result;
				if (wasUpdated && activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override protected final void onCancelled() {}
	}

	/**
	 * Answers the playlist manager. LOADED and EXPANDED install the manager's playlist with the
	 * current modes, sync it into the service and rebuild the list; LOADED also saves it and
	 * refreshes the controls, EXPANDED stops the spinner. NOT_LOADED starts an expansion. ERROR
	 * stops the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean doSync;
			String action = intent.getAction();
			if ("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced, so it asks whether the service held
				// nothing or held the old playlist.
				doSync = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio603927_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupTrackList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();
					if (doSync) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				doSync = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio603927_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupTrackList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (doSync) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev528355.app507036.Audio603927.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for a name PlaylistStatus does not
					// define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
	 * Attaches the playlist to the list, creating the adapter the first time and swapping the
	 * playlist afterwards, then scrolls back to the saved row. If the service is present it
	 * handles a waiting auto-play request.
	 */
	private void setupTrackList() {
		if (trackList == null) {
			return;
		}

		if (trackList.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603927);
			trackList.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean activeMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				// Parsed as isStopped() || (isPaused() && !activeMatches): play starts when the
				// service is stopped, or paused on another playlist; a service playing anything,
				// or paused on this playlist, is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !activeMatches) {
					playTrackAt(autoPlayTrack);
				}
				// The explicit index is cleared even when nothing was played.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean activeMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !activeMatches) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Hands p to the service. When the service already holds a different copy of the same
	 * playlist, p first takes over the service's current track and player state; when it holds
	 * another playlist, the method returns and the service keeps its own.
	 */
	private void syncServicePlaylist(Playlist p) {
		if (audioService != null && p != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.sync();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(p)) {
						return;
					}
					// The service's own index is trusted only when it still points, in p, at the item the
					// service reports as current. Otherwise the item is looked up in p, first by
					// identity, then by URI, since a reloaded list may hold new AudioItem objects
					// for the same tracks.
					int activeIndex = servicePlaylist.getCurrentIndex();
					if (activeIndex == -1 || !AudioItem.areSame(p.getItem(activeIndex), audioService.getCurrentItem())) {
						AudioItem active = audioService.getCurrentItem();
						if (active != null) {
							// Try to find the track by item first, then by URI
							activeIndex = p.indexOf(active);
							if (activeIndex == -1) {
								activeIndex = p.indexOfUri(active.uri);
							}
						} else {
							activeIndex = -1;
						}
					}
					if (p.isValidIndex(activeIndex)) {
						p.setCurrentIndex(activeIndex);
					}
				}

				// The player state is copied whenever the service held a playlist that was not
				// rejected above.
				p.playerState = audioService.getState();
			}

			audioService.setPlaylist(p);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Listens for the ringtone service's success and error broadcasts; neither is acted on.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Mirrors the playback service's broadcasts in the controls, ignoring all of them while the
	 * service holds a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistActive()) {
				return;
			}

			if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
				intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					updatePlayPauseButtons(true);
					resetTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// After a stop the title is blanked unless it already shows the placeholder.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					resetTitleBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// A full refresh also restarts the once-a-second progress updates.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					resetTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the list so the row indicators follow.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
			} else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder; a non-empty one is blanked while the
				// service is stopped and the title is not the placeholder.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Called by the track-info callbacks once the lookup has ended: the finished task is
	 * dropped so cancelling has nothing left to stop.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
	}

	/**
	 * The lookup's item is used up and a new dialog starts at the top.
	 */
	void prepareTrackInfoDialog() {
		pendingTrackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
	 */
	void updateTrackLabels() {
		removeDialog(idTrackInfoDialog);
	}
}
