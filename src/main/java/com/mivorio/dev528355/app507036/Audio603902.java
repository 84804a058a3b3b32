/*
 * Shows one audio playlist in a RecyclerView under a control bar, and drives playback by binding
 * to AudioService and sending it action intents. The playlist is either built at once from
 * resource arrays or loaded and expanded in the background by Audio603902_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. Playback changes reach the
 * screen through AudioServiceReceiver, the binding callback and a one-second progress loop, which
 * update the seek bar, times, title and play/pause buttons. Row context menus lead to ringtone
 * setting, sharing, track-info dialogs (ids 2 and 3) and cache downloads. onStart binds the
 * services and registers the receivers, and onStop undoes both, so all service work depends on the
 * activity being started.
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
 * Acts as click listener for the control-bar buttons and as the adapter's item-click and
 * context-menu listener, so one instance receives all user input for the list and the controls.
 */
public class Audio603902 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one policy object; checkAccess asks it
	 * with the fixed key "none".
	 */
	private static MivorioActivity.AccessPolicy accessPolicy = new MivorioActivity.AccessPolicy();

	private int controlsBackgroundColor;
	/**
	 * Default tint for the main controls until applyThemeColors derives one from the toolbar theme
	 * or from the colour passed to applyColors.
	 */
	private int accentColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * True from the moment onStart or playTrack calls bindService; together with serviceBound it
	 * stops onStart from binding a second time while a bind is still in flight.
	 */
	private boolean serviceBinding = false;

	private AudioService audioService;
	private boolean serviceBound = false;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private boolean playlistExpandable;
	/**
	 * onCreate sets this to false; when it is true, refreshAdapter and onServiceConnected play
	 * track 0 once both the playlist and the service are present.
	 */
	private boolean autoPlayPending;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Keeps the refresh action in the options menu; only expandable playlists set it, and it is
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that the refresh spinner was asked for before the menu item existed, so
	 * onCreateOptionsMenu can start it once the item is found.
	 */
	private boolean showRefreshProgress;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;

	private boolean shareMenuVisible = true;
	private boolean shareContextEnabled = true;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of
	 * onServiceConnected or refreshAdapter first has both a playlist and a bound service uses it
	 * and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean retainingInstance; // set to true in onRetainCustomNonConfigurationInstance()

	int trackIndex = -1;
	/**
	 * Sound request in progress: 1 ringtone, 2 notification, 3 alarm, -1 none. It lives across the
	 * write-settings screen and the permission dialog, and every outcome resets it and
	 * pendingTrackIndex to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	boolean showingTrackInfo;
	/**
	 * Item whose info is being looked up while progress dialog 3 is shown; onPrepareDialog reads
	 * it to choose the lookup, and it is saved in the instance state.
	 */
	AudioItem pendingItem;
	TrackInfoTask loadTask;
	/**
	 * Compared with a stream URI in hasNewHtml; it is saved and restored with the instance state.
	 */
	volatile String lastHtml;
	private Playlist playlist;
	private String statusText;
	private TrackInfoLoader trackInfoTask;

	private View trackInfoView;
	/**
	 * Replaced in onStart by the player type stored in PodcastPreferences.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	private Toast toast = null;

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	/**
	 * Non-null only after onCreateOptionsMenu has kept the refresh item; the spinner helpers fall
	 * back to showRefreshProgress while it is null.
	 */
	private MenuItem refreshMenuItem;
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	@Override
	protected final void applyColors(int backgroundColor, int theme) {
		// A backgroundColor of -1 keeps the current control-bar background; theme goes to
		// applyThemeColors, where -1 means take the accent from the toolbar theme.
		if (backgroundColor != -1) {
			this.controlsBackgroundColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(theme);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id of each entry names the action and the item id carries the row position;
		// onContextItemSelected decodes both. With no playlist or an invalid position the menu
		// stays empty.
		if (this.playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry appears only on devices that report a phone radio; notification,
		// alarm and share depend only on their flags.
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareContextEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			// Expanding the action view shows the refresh progress; when the menu is not built yet
			// the request is kept in showRefreshProgress and onCreateOptionsMenu starts the
			// spinner later.
			MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshProgress = false;
		} else {
			showRefreshProgress = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showRefreshProgress = false;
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
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored so no playback
		// starts for a row that is gone.
		if (position >= 0) {
			playTrack(position);
			getPrefsNameForAnalytics();
			getString(R.string.Audio603902_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio603902");
		}
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio603902_activity_title);
	}

	@Override
	protected final boolean checkAccess() {
		return accessPolicy.isAllowed(this, "none");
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request 50 is the system write-settings screen opened by
			// requestWriteSettingsPermission. If the grant came through and a sound request is
			// still pending, the flow continues with the storage permission step; otherwise the
			// pending request is dropped.
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands the activity's playlist to the service and asks it to play the current
			// index (0 when there is no playlist), with player type 0. Nothing happens until the
			// service is bound.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
					startService(intent);
					getPrefsNameForAnalytics();
					getString(R.string.Audio603902_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio603902");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is playing this playlist, the service moves the track;
				// otherwise only the local cursor moves and the list is redrawn so the highlighted
				// row follows.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
				// toggle shuffle
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// cycle through states
				Playlist.RepeatMode mode = getRepeatMode();
				// Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and
				// shows a toast naming the new mode.
				switch (mode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateItemContextMenu; -1 marks an entry that
		// did not come from a row, so it goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) return super.onContextItemSelected(item);
		Intent intent = null;
		AudioItem audioItem = null;
		// Groups without a case return the superclass result; every handled group returns true,
		// even when its checks let nothing happen.
		int group = item.getGroupId();
		switch (group) {
			case 1: // ringtone
				// Setting a sound takes up to three steps: write-settings access (API 23 and
				// later), then the storage permission, then setAsSound. The codes 1, 2 and 3 map
				// to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2: // notification sound
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4: // share
				if (shareContextEnabled) {
					String message;
					if (this.playlist != null) {
						AudioItem sharedItem = this.playlist.getItem(trackIndex);
						if (sharedItem != null) {
							message = this.describeTrack(sharedItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, TrackLabels.getLabel(this, this.trackIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							message = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					} else {
						message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6: // track info
				if (this.playlist != null) {
					AudioItem infoItem = this.playlist.getItem(trackIndex);
					if (infoItem != null) {
						pendingItem = infoItem;
						// Dialog 3 is the indeterminate progress dialog; onPrepareDialog sees
						// pendingItem and starts the matching info lookup.
						showDialog(3); // show dialog saying we're getting info....
					}
				}
				break;
			case 11: // play and download
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(trackIndex);
					// Only cacheable items that are not live streams qualify. The PLAY intent is
					// wrapped in a PendingIntent so the cache service can start playback once the
					// download ends; the playlist load intent lets the player reload this list
					// from its saved file.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.
						// PendingIntent matching ignores extras, so two intents with the same code
						// and component could otherwise be treated as one.
						int requestId = IdGenerator.next();
						Playlist p = playlist;
						String title = audioItem.title;
						intent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);

						intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
						if (p != null) {
							intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", p.id);
						}
						intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603902_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
						}
						Intent loadIntent = Audio603902_PlaylistManager.createLoadIntent(this, "Audio603902_playlist.json");
						intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY set starts the service and carries the play
							// PendingIntent.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getPrefsNameForAnalytics();
							getString(R.string.Audio603902_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio603902");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // download
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Download only: the same checks as above, with AUTOPLAY false and no play
						// intent.
						if (cacheService == null) {
							intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.startDownload(audioItem.uri);
						}
					}
				}
				break;
			case 13: // cancel download
				if (this.playlist != null) {
					// Cancelling needs a bound cache service; no intent fallback is sent when it
					// is unbound.
					if (cacheService != null) {
						audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case 14: // play item
			case 15:
				playTrack(trackIndex);
				getPrefsNameForAnalytics();
				getString(R.string.Audio603902_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio603902");
				break;
			case 16: // pause
				// Pause and stop act only when the service holds this playlist and the row is its
				// current track. The retry count is reset and auto-resume is turned off so
				// playback does not come back on its own.
				if (audioService != null && this.playlist != null) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (sameList && playlist.isCurrentIndex(trackIndex)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // stop
				if (audioService != null && this.playlist != null) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (sameList && playlist.isCurrentIndex(trackIndex)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: // reset
				// Reset rewinds the playing track to 0 and clears its stored cache position. For
				// any other row only the stored position is cleared, which needs the cache
				// service. The list is redrawn only when something changed.
				if (audioService != null && this.playlist != null) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean refresh = false;
					if (sameList && playlist.isCurrentIndex(trackIndex)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(this.playlist.getUri(trackIndex), 0);
						}
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setPosition(this.playlist.getUri(trackIndex), 0);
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
			case 19: // remove from cache
				if (this.playlist != null) {
					// Removing from the cache uses the bound service, or a DELETE intent to start
					// it when unbound.
					audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService == null) {
							intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteCacheEntry(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained before anything else, because onStart registers all receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio603902_activity_title);
		ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
		if (audioControls != null) {
			audioControls.setLayoutResource(R.layout.music_controls);
			// View.NO_ID, so the inflated view keeps the id from its own layout instead of
			// taking one from the stub.
			audioControls.setInflatedId(View.NO_ID);
			View inflateView = audioControls.inflate();
			// If the stub gives no view, it is hidden so no empty slot is left in the layout.
			if (inflateView == null) audioControls.setVisibility(View.GONE);
		}
		// The play and pause buttons may already be cached by updatePlayPauseButtons; each lookup
		// is null-checked so a layout without a control still works.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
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
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean needNow = false;
		// Restores the track-info dialog fields, the status line and the refresh flags. needNow is
		// true when the info dialog was open or a lookup was running, and it shortens the playlist
		// cache age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			needNow = showingTrackInfo || pendingItem != null;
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
			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so recreating the activity after
		// rotation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the playlist manager is already loading or expanding, no new load starts; its
		// result arrives through PlaylistManagerReceiver. The spinner resumes only for an
		// expansion.
		if (Audio603902_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio603902_track_types, R.array.Audio603902_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio603902_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio603902_track_types, R.array.Audio603902_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// validMs is the largest accepted age of the saved playlist: 0 while a dialog or
				// lookup is being restored, otherwise 24 × 60 × 60 × 1000 = 86,400,000 ms.
				int validMs = (showingTrackInfo || needNow) ? 0 : 24 * 60 * 60 * 1000; // 24 hours
				loadPlaylist(validMs);
			} else {
				// A playlist that is not expandable is built right here from the resource arrays,
				// with shuffle and repeat modes from the shared prefs. Since the service is not
				// bound yet, refreshAdapter only attaches the adapter, and auto-play waits for
				// onServiceConnected.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio603902/playlist_40";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio603902_track_files, R.array.Audio603902_track_titles, R.array.Audio603902_track_descriptions, R.array.Audio603902_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClass = getClass().getName();
				playlist = loaded.build();
				refreshAdapter();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Passing -1 makes applyThemeColors take the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 shows track info. The inflated view is kept in trackInfoView so
			// onPrepareDialog can fill it; both OK and cancel clear showingTrackInfo so the dialog
			// is not restored after recreation.
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			// Cancelling the progress dialog stops the running lookup and removes the dialog, so
			// the next showDialog(3) builds a new one and runs onPrepareDialog again. With no task
			// running, cancel only closes it.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is either pinned to the toolbar with its icon or taken out of the menu.
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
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
		// The refresh item is kept only when needRefreshAction is set; a spinner asked for earlier
		// is started now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// Cancels any running info lookup and stops the blink timer; unbinding and receiver
		// removal already happened in onStop.
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
		if (this.blinkHelper != null) {
			this.blinkHelper.stop();
		}
		this.pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
			// This item always answers with the "no current track" toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Refresh stores the scroll position first, then rebuilds the playlist from the
				// resource arrays through the playlist manager.
				saveListPosition();
				expandPlaylist();
				getPrefsNameForAnalytics();
				getString(R.string.Audio603902_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio603902");
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				// The share text prefers the service's now-playing text when it is prepared,
				// adding the URI of remote items; otherwise it describes the playlist's current
				// item. If both give nothing, a label from TrackLabels is used.
				String message = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += ai.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeTrack(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, TrackLabels.getLabel(this, this.trackIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			// The shuffle entries leave handled false, so the superclass also receives them after
			// the mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the first visible row and the playlist's state and current track, so
		// restoreListPosition can scroll back later.
		this.saveListPosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo* fields. Each optional section (heading, divider
		// and text) is shown only when its value is non-empty and hidden otherwise.
		if (id == 2 && showingTrackInfo && this.trackInfoView != null) {
			// set text on window
			final View view = trackInfoView;
			TextView textView;

			textView = (TextView) view.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty or missing title shows the "no title" text instead of a blank line.
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}
			View heading = view.findViewById(R.id.artist_heading);
			View line = view.findViewById(R.id.artist_line);
			textView = (TextView) view.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = view.findViewById(R.id.album_heading);
			line = view.findViewById(R.id.album_line);
			textView = (TextView) view.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = view.findViewById(R.id.year_heading);
			line = view.findViewById(R.id.year_line);
			textView = (TextView) view.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = view.findViewById(R.id.shoutcast_heading);
			line = view.findViewById(R.id.shoutcast_line);
			textView = (TextView) view.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = view.findViewById(R.id.description_heading);
			line = view.findViewById(R.id.description_line);
			textView = (TextView) view.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after layout, when the scroll range is
					// known; trackInfoScrollY comes from the saved state or is 0 for a new lookup.
					final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
					if (scrollView != null) {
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
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			return;
		} else if (id != 3) {
			return;
		}
		// Dialog 3 starts the lookup that fits the item: an asset gets an AssetInfoTask with its
		// file descriptor, another non-stream item a FileInfoTask on its URI, and a live stream a
		// StreamInfoTask only when its URI differs from lastHtml. Any other stream shows empty
		// info at once.
		if (this.pendingItem != null) {
			final AudioItem audioItem = pendingItem;
			if (!audioItem.type.isLiveStream()) {
				TrackInfoListener callback = new Audio603902TrackInfoCallback(this, audioItem);
				if (audioItem.isAsset()) {
					loadTask = new AssetInfoTask(callback);
					try {
						String filePath = audioItem.uri;
						// Asset paths are relative to the playlist folder; with folder "audio" and
						// URI "a.mp3" the file opened is "audio/a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							filePath = folder + '/' + filePath;
						}
						AssetFileDescriptor fd = getAssets().openFd(filePath);
						((AssetInfoTask) loadTask).execute(fd);
					} catch (IOException e) {
						e.printStackTrace();
						loadTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio603902ShowTrackInfoTask(this, audioItem));
						}
						return;
					}
				} else {
					FileInfoTask task = new FileInfoTask(callback);
					loadTask = task;
					task.execute(audioItem.uri);
				}
				return;
			} else if (hasNewHtml(this.pendingItem.uri)) {
				StreamInfoTask.ResultListener callback = new TrackResultCallback(this, audioItem);
				String url = audioItem.uri;
				StreamInfoTask task = new StreamInfoTask(callback);
				loadTask = task;
				task.execute(url);
				return;
			} else {
				showTrackInfo(audioItem, TrackInfo2.empty());
				return;
			}
		} else if (this.handler != null) {
			// Without a pending item, for example after a restore that did not save one, an error
			// task is posted instead.
			this.handler.post(new TrackInfoErrorTask(this));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio entries that match the current shuffle and repeat modes each time the
		// menu opens; repeat defaults to the "off" entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = shuffleMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
			case 2:
			case 3:
				// For codes 1–3 a grant applies the sound to pendingTrackIndex and a denial does
				// nothing; either way, and for every other code, the pending request is cleared at
				// the end.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					switch (requestCode) {
						case 1:
							setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
							break;
						case 2:
							setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
							break;
						case 3:
							setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
							break;
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable playlist the manager's stored status decides the action:
		// EXPANDED runs a new expansion, SAVED loads the saved file if it is at most 86,400,000 ms
		// old, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus playlistStatus = Audio603902_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000); // 24 hours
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
		// Marks that a configuration change is under way; onPause clears the flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is saved only when a lookup is running; the dialog's scroll offset is read
		// from its live scroll view so the restored dialog opens at the same place.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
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

		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read again on each start, so a change made while the activity was
		// stopped applies.
		streamMode = PodcastPreferences.getPlayerType(this);

		// Bind to Service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheServiceBound becomes true only in cacheConnection's callback.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and nulls the field, so each start registers one receiver of each kind.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Runs before the bind completes, so the controls first show the idle state;
		// onServiceConnected calls it again with the service.
		updatePlayerControls();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding, since
		// expandPlaylist asks it to save after expanding.
		if (playlistExpandable && !Audio603902_PlaylistManager.isSavingOrExpanding(this)) {
			saveDefaultPlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also clears serviceBinding so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so the next update looks them up again; a null seekBar also
		// ends the progress loop at its next tick.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
		return;
	}

	private void applyThemeColors(int color) {
		// With -1 the accent is the contrast colour of the toolbar theme colour, and stays
		// unchanged if the theme attribute does not resolve. The secondary tint is a muted mix of
		// the toolbar colour and the accent, or just the accent when no theme resolves.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.contrastColor(ThemeUtils.themeColor(this, toolbarTheme));
				this.accentColor = color;
			}
		} else {
			this.accentColor = color;
		}

		this.secondaryColor = this.accentColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			int backgroundColor = ThemeUtils.themeColor(this, theme);
			this.secondaryColor = ThemeUtils.getMutedColor(backgroundColor, this.accentColor);
		}

		// Play, pause, previous, next and the time labels take the accent; the shuffle and repeat
		// indicators take the secondary tint.
		ImageButton imageBtn = (ImageButton) findViewById(R.id.play);
		if (imageBtn != null) {
			imageBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageBtn = (ImageButton) findViewById(R.id.pause);
		if (imageBtn != null) {
			imageBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		imageBtn = (ImageButton) findViewById(R.id.prev);
		if (imageBtn != null) {
			imageBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageBtn = (ImageButton) findViewById(R.id.next);
		if (imageBtn != null) {
			imageBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageBtn != null) {
			imageBtn.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageBtn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageBtn != null) {
			imageBtn.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 settings access needs no runtime grant, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Records the request, then applies the sound at once if storage access is already granted.
	 * Otherwise it shows a rationale dialog or asks directly; the answer arrives in
	 * onRequestPermissionsResult under the same request code.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
											Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from the field when the button is
								// pressed, which still holds the value set at the top of this
								// method.
								ActivityCompat.requestPermissions(Audio603902.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), callback, cancelCallback);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks before opening the system write-settings screen for this package; the result returns to
	 * onActivityResult as request 50. Negative or cancel drop the pending request.
	 */
	private void requestWriteSettingsPermission(final int setAsSound, final int trackIndex) {
		pendingRequestCode = setAsSound;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.mivorio.dev528355.app507036"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), callback, cancelCallback);
	}

	private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener callback,
								   DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The same listener serves both buttons, and its which argument tells them apart.
		builder.setMessage(confirmMessage).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * One Toast is reused so fast toggles replace its text instead of queuing several toasts; null
	 * or empty text shows nothing.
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

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when the service is playing this activity's playlist; exactly one of
		// the two buttons is visible when both exist.
		isPlaying = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// toggles the current time display while playback is paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick flips the current-time label between visible and invisible; blinkOn
				// changes only while the label exists.
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private void stopBlinking() {
		// Stopping always leaves the time visible, so a pause that ends mid-blink does not leave
		// it hidden; nothing happens before the label is found.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayerControls() {
		// The seek bar is the gate: without it nothing here is updated. It is enabled only while
		// the service holds this playlist, and its maximum is the track duration.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title is shown or it reads
					// "no track", so an error message already set is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String timeText;
					// A position of -1 means the player has none, shown as "0:00"; the same holds
					// for the duration below.
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					position = audioService.getDuration();
					if (position != -1) {
						timeText = TimeFormatter.format(position);
					} else {
						timeText = "0:00";
					}
					setTotalTimeText(timeText);
					if (audioService.isPlaying()) {
						// The one-second progress loop starts only while audio is playing;
						// progressUpdater then schedules itself again.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every call. Only user drags seek, and only while
				// this playlist is playing; the time label follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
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
				this.updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter =  recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling once playback stops, the service is gone or onStop has nulled
			// seekBar.
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * The checks run in order: storage mounted, playlist present, index valid, item found, not a
	 * live stream, and a phone radio when a ringtone is asked for. Only then does
	 * SetRingtoneService get the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String typeName = soundTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							String message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							setRingtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					}
				} else {
					int msgId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
				}
			} else {
				int msgId = R.string.error_no_playlist;
				Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = soundTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		int messageId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				messageId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				messageId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(messageId);
	}

	private boolean hasPhoneService() {
		// Devices without a phone radio report PHONE_TYPE_NONE, which hides the ringtone option
		// and blocks setting one.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// assume phone service when no TelephonyManager is available
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setCurrentTimeText(String text) {
		// The label is looked up once and cached; onStop does not clear this cache.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, because it is saved with the state
		// and checked in updatePlayerControls.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Moves the cursor, then plays only if the adapter returns an item for the index and the
	 * service is bound. Clearing trackTitleView makes updatePlayerControls fetch the title from
	 * the service again; when the service is not bound, the play intent is also used to bind it.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
				startService(playIntent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerControls();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this playlist. The STATE
			// extra must be a PlaybackState constant name, because valueOf accepts nothing else.
			if (isCurrentPlaylistPlaying()) {
				if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
					intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// Preparing shows the new title, the pause button and zero progress;
						// Playing refreshes all controls; Paused starts the time blink; Stopped
						// resets progress and clears the title unless it already reads "no track".
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							updatePlayerControls();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHelper != null) {
								blinkHelper.start();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
					}

					// The list is redrawn after each state change so the rows show the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
					// Empty now-playing text becomes "no track"; while the service is stopped, a
					// real title is cleared instead of replaced.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						String noTrack = getString(R.string.no_track);
						nowPlaying = noTrack;
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// There is nothing to do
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

	/**
	 * The manager reads the playlist from its static current slot, so it has to be set before the
	 * SAVE intent starts.
	 */
	private void saveDefaultPlaylist() {
		Intent playlistIntent = new Intent("com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.action.SAVE", null, this, Audio603902_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603902_playlist.json");
		Audio603902_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored; -1, when no row is fully visible or the list
			// is empty, is stored as 0.
			int firstListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstListIndex == -1) {
				firstListIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstListIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		int firstListIndex;
		// Uses the per-activity preferences written by saveListPosition; with nothing stored it
		// scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			firstListIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstListIndex);
			}
		}
	}

	private void loadPlaylist(long maxAgeMs) {
		// The manager loads the saved file and answers with PLAYLIST_LOADED, or
		// PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
		Intent playlistIntent = new Intent("com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.action.LOAD", null, this, Audio603902_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603902_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(playlistIntent);
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			// The stored name defaults to SEQUENTIAL and must be a ShuffleMode constant; null is
			// returned only when there are no prefs.
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Order of sources: stored preference, then the playlist, then the service, then
		// SEQUENTIAL. The later ones are used only when loadShuffleMode gives null.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same order as getShuffleMode, ending with OFF.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private boolean isCurrentPlaylistPlaying() {
		// "Playing" here means the service holds the same playlist, whether or not audio is
		// sounding.
		boolean isPlaying = audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlaying;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// The local playlist is reshuffled on SHUFFLE. The service's copy is reshuffled only when
		// hasSameOrder reports a different order, so a list already shuffled above, such as the
		// shared object adopted in onServiceConnected, is not shuffled twice. The mode is then
		// stored for the next launch.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean same = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
				if (!same) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int state;
			// SEQUENTIAL restores the plain icon with the secondary tint; SHUFFLE keeps the
			// current icon and takes the accent.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					state = this.secondaryColor;
					break;
				case SHUFFLE:
					state = this.accentColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(state, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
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
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int state;
			// OFF shows the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in
			// the accent, and ALL_TRACKS the repeat icon in the accent.
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					state = this.secondaryColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					state = this.accentColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					state = this.accentColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(state, PorterDuff.Mode.SRC_IN);
		}
	}

	private void expandPlaylist() {
		// An empty playlist with this activity's name, modes and owner is put in the manager's
		// current slot; the manager fills it from the resource array ids, saves it to the JSON
		// file and answers with PLAYLIST_EXPANDED or an ERROR status.
		Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603902_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio603902/playlist_40";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Playlist newPlaylist = expander.build();
		Audio603902_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603902_track_files);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603902_track_titles);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603902_track_descriptions);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603902_track_types);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603902_playlist.json");
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void refreshAdapter() {
		if (recyclerView == null) return;
		// The adapter is created once and later only given the new playlist; the saved scroll
		// position is applied each time.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603902));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// Auto-play needs both a playlist and a service. It plays when the service is stopped,
			// or when it is paused on a different list (the && binds first). autoPlayTrack is
			// cleared even if nothing plays; the method returns early when no auto-play is due.
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	// hands a newly loaded playlist to the audio service, keeping its current track where possible
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// Nothing is reconciled when the service's list already matches the activity's
				// playlist, which callers have just set to newPlaylist. A service playing a
				// different playlist keeps it and is not given the new one.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index counts only if it points, in the new list, at the item the service
					// is playing. If not, that item is looked up in the new list, first as an item
					// and then by URL. Nothing playing gives -1, and the new list's own index is
					// then kept.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied in so the new list's rows show what the service is
				// doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private SharedPreferences getPrefs() {
		// A fixed file name, unlike getPreferences in saveListPosition, so the shuffle and repeat
		// modes are shared by every activity that uses this name.
		return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
	}

	private static String getPrefsNameForAnalytics() {
		return "Audio".toLowerCase() + "_" + "event";
	}

	private boolean cachedFileExists(String path) {
		// True only with a bound cache service, a non-empty path and an existing file at the path
		// the service maps it to.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	private String describeTrack(AudioItem item) {
		// With title "Song", artist "A" and year "1999" the text is "Song (A, 1999)"; remote items
		// add " " and their URI; an item without a title gives just its URI. The result is always
		// wrapped in the listening_to format.
		String msg = "";
		if (item != null) {
			String title = item.title;
			String url;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				msg = title;
				if (hasArtist || hasAlbum || hasYear) {
					msg += " (";
					if (hasArtist) {
						msg += artist;
						if (hasAlbum) {
							msg += ", " + album;
						}
						if (hasYear) {
							msg += ", " + year;
						}
					} else if (hasAlbum) {
						msg += album;
						if (hasYear) {
							msg += ", " + year;
						}
					} else if (hasYear) {
						msg += year;
					}
					msg += ")";
				}
				if (item.isRemote()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += item.uri;
				}
			} else if ((url = item.uri) != null && url.length() > 0) {
				msg = item.uri;
			}
		}
		return getString(R.string.listening_to, msg);
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// The lookup state is cleared at once; the dialog work is posted to the activity's
		// handler, which runs on the thread that created the activity.
		loadTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String infoString = "";
					// Compared by reference with TrackInfo2.empty(); a non-empty result adds the
					// song title under the item title and fills the stream section with status,
					// listener counts and bitrate, each on its own line.
					if (info != null && info != TrackInfo2.empty()) {
						String lineSep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						infoString = getString(info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						infoString += lineSep;
						infoString += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						infoString += lineSep;
						infoString += getString(R.string.metadata_peak_listeners, info.peakListeners);
						infoString += lineSep;
						infoString += getString(R.string.metadata_max_listeners, info.maxListeners);
						infoString += lineSep;
						infoString += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = infoString;
					// Artist, album and year are emptied so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasCurrent is taken before the playlist is replaced: true when the bound service
				// has no list or holds the old one, which decides below whether the service gets
				// the new list.
				boolean wasCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Audio603902.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio603902.this.getShuffleMode();
				Playlist p = Audio603902_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					// Modes come from the prefs, not from the loaded file, so the user's last
					// choice wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					saveDefaultPlaylist();
					if (wasCurrent) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerControls();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file: the list is rebuilt from the resource arrays instead.
				Audio603902.this.expandPlaylist();
			} else if ("com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as LOADED, without a save, since the manager saves after
				// expanding; the spinner stops even when no playlist came back.
				boolean wasCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Audio603902.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio603902.this.getShuffleMode();
				Playlist p = Audio603902_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (wasCurrent) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev528355.app507036.Audio603902.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING is
					// acted on, and it stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder binder) {
			// The service object is taken from the reference held by ServiceBinder; this callback
			// is what sets serviceBound.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlayerControls();
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// When the service already holds this same playlist, the activity adopts the
				// service's object so both share one cursor and order. A service with no list or
				// an empty one receives the activity's list; a different non-empty list is left
				// alone.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}

				// Auto-play waits for the bind, because playTrack does nothing without a service.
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

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// The cache file is selected first, then the per-activity cache file is merged into
			// it.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCache("Audio603902_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			trackInfoTask = null;
		}
	};

	/**
	 * Reconciles the cache service's records with this playlist off the main thread and returns
	 * whether anything changed; activity must be set before execute. onStop cancels it, and the
	 * loops check isCancelled on each item.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio603902 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// A downloaded flag survives only while deleteAfterPlaying is true and the cached
				// file exists; with it false, every downloaded flag is cleared.
				boolean deleteAfterPlaying = CacheSettings.isCacheEnabled();
				boolean downloadInSession = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem audioItem = null;
					if (isPlayingList) {
						audioItem = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another list, an empty item is the comparison
						// target, so no row counts as current.
						audioItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean currentTrack = item.isSameAs(audioItem);
							if (activity.cacheService.isTracked(url)) {
								// Track has been seen - make sure cache item state is valid
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A downloaded flag without its file is cleared; a DOWNLOADED
								// state without the flag either gets the flag back when the file
								// exists or falls to NONE.
								if (cacheItem.downloaded) {
									boolean exists = deleteAfterPlaying && activity.cachedFileExists(cacheItem.fileName);
									if (!exists) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = deleteAfterPlaying && activity.cachedFileExists(cacheItem.fileName);
										if (exists) {
											activity.cacheService.setDownloaded(url, true);
										} else {
											activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState tsState = cacheItem.state;
								// With auto-download on, queued cacheable non-stream items start
								// downloading; otherwise a stale PLAYING or STREAMING state on a
								// row that is not current becomes STOPPED.
								if (downloadInSession && tsState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.uri);
									}
								} else {
									if (tsState == CacheItem.CacheState.PLAYING || tsState == CacheItem.CacheState.STREAMING) {
										if (!isPlayingList || !currentTrack) {
											activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The current row's state mirrors the service: STREAMING or PLAYING
							// while audio runs, PAUSED while paused.
							if (isPlayingList && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the download flags are reconciled; playback
					// states are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isTracked(url)) {
								// Track has been seen - make sure cache item state is valid
								CacheItem ti = activity.cacheService.getCacheItem(url);
								if (ti.downloaded) {
									boolean exists = deleteAfterPlaying && activity.cachedFileExists(ti.fileName);
									if (!exists) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								} else {
									if (ti.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = deleteAfterPlaying && activity.cachedFileExists(ti.fileName);
										if (exists) {
											activity.cacheService.setDownloaded(url, true);
										} else {
											activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = (Boolean) result;
			// A cancelled task does not redraw; otherwise the list is redrawn only when records
			// changed.
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Called by the track-info callbacks once the lookup has ended: the finished task is
	 * dropped so cancelling has nothing left to stop.
	 */
	void resetTrackInfo() {
		loadTask = null;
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
