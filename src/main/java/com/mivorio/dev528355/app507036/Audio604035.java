/*
 * Runs a playlist screen for audio tracks that drives a separately bound playback service and
 * cache service, with a seek bar, play and pause, previous and next, shuffle and repeat controls
 * above a RecyclerView list. onCreate either builds the playlist straight from resource arrays or
 * asks Audio604035_PlaylistManager to load or expand it. The manager's answer comes back as a
 * local broadcast to PlaylistManagerReceiver, which installs the list in the adapter and, when the
 * service is playing the same list, in the service too. onStart binds both services and registers
 * three receivers, and onStop undoes all of it, so most handlers check audioService, cacheService
 * and the cached views for null. Shuffle and repeat choices live in shared preferences that take
 * precedence over the playlist's own modes, and long-pressing a row opens a context menu whose
 * group ids pick an action such as setting a sound, sharing, showing track info or a cache or
 * playback command.
 */
package com.mivorio.dev528355.app507036;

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

public class Audio604035 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean firstRun = true;
	/**
	 * Shared by every instance of this screen; checkAccess passes it this activity and the key
	 * "none".
	 */
	private static AccessPolicy helper = new AccessPolicy();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int backgroundColor;
	private String trackTitle;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * serviceBinding is raised as soon as a bind is requested and serviceBound only once
	 * onServiceConnected runs; onStart checks both so a second bind is not sent while one is in
	 * flight, and onStop clears both after unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean configChanging;
	/**
	 * Item whose details the progress dialog (id 3) is fetching. It is saved in the instance
	 * state, so a recreated activity knows a lookup was under way and onCreate then asks for a
	 * fresh playlist.
	 */
	AudioItem pendingItem;
	/**
	 * True while the info dialog (id 2) should be on screen; its OK and cancel handlers clear it,
	 * and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The info dialog's field texts, filled by populateTrackInfo and carried across recreation by
	 * onSaveInstanceState and onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The lookup currently running, if any; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo and resetTrackInfo when it ends.
	 */
	TrackInfoTask infoTask;
	private TrackInfoLoader pendingTask;
	/**
	 * needRefresh decides whether the options menu keeps its refresh item; refreshing records that
	 * a spinner was asked for before the menu existed, so onCreateOptionsMenu starts it later.
	 */
	private boolean needRefresh;
	private boolean refreshing;
	private boolean playlistExpandable;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	private CacheSyncTask cacheTask;
	/**
	 * A track index taken from the launching intent, -1 for none. It is consumed once, by
	 * whichever of onServiceConnected and refreshList first finds both a playlist and the service.
	 */
	private int autoPlayTrack;
	private boolean autoPlayPending;
	private int iconColor;
	private int accentColor;
	int currentIndex = -1;
	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
	 * answer; -1 in both means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private Toast toast;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareItemEnabled;
	private MenuItem refreshItem;
	private boolean shareMenuShown;
	private PlayerType playerType;
	private boolean blinkOn;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread where views may be changed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Sets defaults before onCreate: all context menu options enabled, the stream player type, and
	 * the two runnables that animate the time text while paused or playing.
	 */
	public Audio604035() {
		super();
		this.toast = null;
		// Both colours are replaced in applyThemeColors at the end of onCreate: accentColor every
		// time, iconColor whenever a colour is passed or the toolbar theme resolves.
		this.iconColor = -536870913;
		this.accentColor = -536870913;
		this.serviceBound = false;
		this.serviceBinding = false;
		this.ringtoneEnabled = true;
		this.notificationEnabled = true;
		this.alarmEnabled = true;
		this.shareItemEnabled = true;
		this.shareMenuShown = true;
		this.playerType = PlayerType.STREAM;
		this.blinkOn = false;
		// Toggles the current time between VISIBLE and INVISIBLE on each tick. INVISIBLE
		// keeps its layout space, so the controls do not shift while paused.
		this.blinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(Audio604035.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
					Audio604035.this.blinkOn = !Audio604035.this.blinkOn;
				}
			}
		});
		// Polls the service once a second while it plays: it copies the position into the seek bar
		// and the current-time text, then reposts itself on the seek bar only if the service is
		// still playing, so the loop ends on its own at pause or stop. A position of -1 shows as
		// 0:00; any other, such as 65000, is formatted by TimeFormatter, and the next run follows
		// 1000 ms later.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (Audio604035.this.audioService != null && seekBar != null) {
					int seekPosition = Audio604035.this.audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						String currentTime = TimeFormatter.format(seekPosition);
						updateCurrentTime(currentTime);
					} else {
						seekBar.setProgress(seekPosition);
						updateCurrentTime("0:00");
					}
					if (Audio604035.this.audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		};
		this.autoPlayTrack = -1;
		this.rotation = -1;
	}

	/**
	 * Read by isNewHtml and carried through saved instance state; volatile makes a write from any
	 * thread visible to the next read here.
	 */
	volatile String lastHtml;

	/**
	 * Expands the refresh item's action view as a progress indicator; refreshing is cleared
	 * because the request has now been served.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshing = false;
		} else {
			// The menu is not ready yet; start the spinner once it is created.
			refreshing = true;
		}
	}

	/**
	 * Clears refreshing even without a menu item, so a later onCreateOptionsMenu does not restart
	 * a spinner that is no longer wanted.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshing = false;
	}

	private int rotation;
	private BlinkTimer blinker;
	private Runnable progressUpdater;

	/**
	 * Handles the playlist manager's local broadcasts: a loaded or expanded playlist replaces the
	 * current one, a failed load starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service gets the new list only if
				// it has none or was playing the one being replaced, so a different list it is
				// playing is left alone.
				boolean playCurrent = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// The modes are read before the swap, from preferences or else the old playlist,
				// and copied onto the loaded list so a reload does not reset the user's shuffle
				// and repeat choices.
				Playlist.RepeatMode savedMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffle = getShuffleMode();
				Playlist loaded = Audio604035_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = savedMode;
					playlist.shuffleMode = savedShuffle;
					updatePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// savePlaylist also makes this list the manager's current playlist before the
					// SAVE request starts.
					savePlaylist();
					if (playCurrent) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateControls();
					// A newly loaded screen has no blink running, so it is started when the
					// service sits paused on this list.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}

			} else if ("com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No usable saved playlist exists, so it is built afresh through an expansion,
				// which also shows the refresh spinner until PLAYLIST_EXPANDED or an error
				// arrives.
				expandPlaylist();

			} else if ("com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playCurrent = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode savedMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffle = getShuffleMode();
				Playlist loaded = Audio604035_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = savedMode;
					playlist.shuffleMode = savedShuffle;
					updatePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// Unlike the loaded branch there is no savePlaylist here: the expand request
					// in expandPlaylist already asked the manager to save after expanding.
					if (playCurrent) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Runs even when the manager has no playlist, so the spinner never stays on after
				// an expansion reply.
				stopRefreshSpinner();

			} else if (!"com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// constant, so the STATUS extra must carry an exact constant name; only
					// ERROR_EXPANDING changes anything here.
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ringtone results need no update of this screen.
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
				String states = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
				intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws for a missing or unknown name, so the STATE extra must be
				// present and name one of the service's playback states.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(states);
				switch (state) {
					// While a track prepares its duration is not known yet, so the pause button
					// shows and the position reads 0:00.
					case Preparing:
						if (audioService != null) {
							String trackTitle = audioService.getNowPlayingText();
							setTrackTitle(trackTitle);
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						updateCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						// The title is blanked on stop unless it is null or already the no-track
						// label, so a stopped player leaves no stale track name.
						if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				// Each row's look depends on playback state, so the whole list is redrawn after
				// any state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String currentTime = TimeFormatter.format(seekPosition);
					updateCurrentTime(currentTime);
				}
			} else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track label. While the service is stopped, any
				// other text is replaced by an empty title, unless the current title is null or
				// already the no-track label, matching the Stopped case above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && trackTitle != null
                        && !trackTitle.equals(getString(R.string.no_track))) {
					text = "";
                }
                setTrackTitle(text);
			} else if (!"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
				// The error message takes the title's place; TRACK_CHANGED, though registered in
				// onStart, passes through with no action in this receiver.
				String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// Takes the service object from the binder's serviceReference, then brings the
			// controls, blink state and mode indicators up to date.
			Audio604035.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			Audio604035.this.serviceBound = true;
			Audio604035.this.updateControls();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			// Reconciles the two lists. If the service holds a non-empty copy of the same
			// playlist, this screen adopts the service's object so both share one current index;
			// if the service's list is null or empty, it is given this screen's list. A different
			// non-empty list in the service keeps playing.
			if (Audio604035.this.playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (Audio604035.this.playlist.isSamePlaylist(audioPlaylist)) {
						// The service already plays this list; adopt its copy.
						Audio604035.this.playlist = audioPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(Audio604035.this.playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				// A launch-time track wins over the general auto-play flag, and both are cleared
				// once used so reconnecting does not play again.
				if (autoPlayTrack >= 0) {
					Audio604035.this.playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the bound flag is cleared here; audioService keeps its reference until
			// onDestroy sets it to null.
			Audio604035.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			Audio604035.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			Audio604035.this.cacheBound = true;
			// Selects the service's cache file and merges this screen's own cache file into it as
			// soon as the binding completes.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCache("Audio604035_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			Audio604035.this.cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Background pass that brings each playlist item's cache record into line with the files on
	 * disk and with what the service is playing. It returns true when any record changed, and
	 * onPostExecute then redraws the list. The activity field must be set before execute, since
	 * every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio604035 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// The Boolean result is unboxed, and a cancelled task skips the redraw.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			// Nothing happens without both a playlist and a bound cache service; modified then
			// stays false.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean queueingEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem;
					// When the service is on another list an empty item is used, so no row here
					// matches the playing one.
					if (playingCurrent) {
						playingItem = activity.audioService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int ii = 0; ii < count && !isCancelled(); ++ii) {
						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String key = item.uri;
							boolean isPlaying = item.isSameAs(playingItem);
							if (activity.cacheService.isTracked(key)) {
								CacheItem cacheData = activity.cacheService.getCacheItem(key);
								// A record marked downloaded loses the mark when caching is off or
								// its file is gone. A record in the DOWNLOADED state without the
								// mark gains it if the file exists and otherwise drops to NONE.
								// Example: caching disabled and downloaded true gives
								// setDownloaded(key, false) and modified true.
								if (cacheData.downloaded) {
									if (!(cachingEnabled && activity.cachedFileExists(cacheData.fileName))) {
										activity.cacheService.setDownloaded(key, false);
										modified = true;
									}
								} else if (cacheData.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.cachedFileExists(cacheData.fileName)) {
										activity.cacheService.setDownloaded(key, true);
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState status = cacheData.state;
								// Queued items start downloading only with auto-download on, and
								// only if cacheable and not live; a record still PLAYING or
								// STREAMING that is not the item actually playing is set to
								// STOPPED.
								if (queueingEnabled && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playingCurrent || !isPlaying)) {
									activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The playing item's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused; in any other state continue
							// leaves the record and the modified flag untouched.
							if (playingCurrent && isPlaying) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.cacheService.setStatus(key, state);
								modified = true;
							}
						}
					}
				} else {
					// Without the audio service only the downloaded marks are reconciled, by the
					// same rules as above; playback states are left as they are.
					int count = activity.playlist.size();
					for (int ii = 0; ii < count && !isCancelled(); ++ii) {
						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String key = item.uri;
							if (activity.cacheService.isTracked(key)) {
								CacheItem cacheData = activity.cacheService.getCacheItem(key);
								if (cacheData.downloaded) {
									if (cachingEnabled && activity.cachedFileExists(cacheData.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(key, false);
								} else {
									if (cacheData.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.cachedFileExists(cacheData.fileName)) {
										activity.cacheService.setDownloaded(key, true);
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheSvc = activity.cacheService;
			}
			return modified;
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * False for a missing service or a null or empty name, so callers can pass a record's fileName
	 * unchecked; otherwise the name is resolved through the cache service and the file's existence
	 * checked.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Rebuilds the control bar from the service. With the service on this playlist it enables
	 * seeking, sets the maximum to the duration, shows position and duration, restarts the
	 * progress poll if playing and installs the seek listener; otherwise it resets everything to
	 * 0:00 and the no-track title. The seek bar is looked up on every call because onStop drops
	 * the cached reference.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is copied only when no real title is shown yet, so a
					// title already set by a broadcast is not overwritten.
					if (titleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						String currentTime = TimeFormatter.format(seekPosition);
						updateCurrentTime(currentTime);
					} else {
						seekBar.setProgress(0);
						updateCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					String durationText = "0:00";
					// A duration of -1 means none is known, shown as 0:00; any other value is
					// formatted like the position.
					if (duration != -1) {
						durationText = TimeFormatter.format(duration);
					}
					updateTotalTime(durationText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Seeks only when the user moved the thumb and the service is on this list; with
				// the service bound, the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String currentTime = TimeFormatter.format(progress);
							updateCurrentTime(currentTime);
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				updateCurrentTime("0:00");
				updateTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Gives the manager this list through setCurrentPlaylist, then starts a SAVE action naming the
	 * same JSON file that loadPlaylist and expandPlaylist use.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.action.SAVE", null, this, Audio604035_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604035_playlist.json");
		Audio604035_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Leaves the time visible. A blink stopped during its hidden phase would
	 * otherwise leave the time blank.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void resetProgress() {
		// Looks the seek bar up again if onStop cleared it, since broadcasts can call this before
		// updateControls has run.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		updateCurrentTime("0:00");
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Fills the track info dialog fields from the item and optional stream metadata.
	private void populateTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		// Stream metadata is used only when info is non-null and is not the very object
		// TrackInfo2.empty() returns, a reference comparison. The title then gains the current
		// song after a blank line: item "Radio" with song "Tune" gives "Radio", two line
		// separators, then "Tune"; an empty song title leaves just "Radio".
		if (info != null && info != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + separator + separator + info.getSongTitle() : item.title;
			// The stream text stacks online or offline status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate, one per line.
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared here, so onPrepareDialog hides their rows for
		// every item this method fills.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a lookup finishes. Clearing infoTask and pendingItem first leaves the progress
	 * dialog's cancel handler nothing to stop. The dialog work is posted to the handler, so it
	 * runs on the main thread: the progress dialog (id 3) is removed, the fields filled, the
	 * scroll reset to the top and the info dialog (id 2) shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio604035.this.removeDialog(3);
					populateTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio604035.this.showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null address that differs from lastHtml; onPrepareDialog uses it to choose
	 * between starting a stream lookup and showing the info dialog without metadata.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; a cancel by
	 * back key or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service is on this playlist, so while another list plays, this screen shows the play button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The pending values are stored first because a permission answer arrives later in
	 * onRequestPermissionsResult. pendingType doubles as the request code there (1 to 3).
	 */
	private void applyWithStoragePermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		// With the permission already granted the sound is set at once and the pending values
		// cleared; otherwise the request goes to the system and this call ends with the values
		// still stored.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears only when the system reports the user declined before;
			// otherwise the permission request is sent straight away.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
			        public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// The positive button asks for the permission. Negative,
							// other buttons and cancel drop the pending request.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio604035.this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
			}
		} else {
			// Maps the menu group to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
			// Any other type sets nothing, but the pending values are cleared either way.
			switch (type) {
				case 1:
					Audio604035.this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					Audio604035.this.setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Sends the user to the system screen that grants this package the right to modify system
	 * settings. The answer returns to onActivityResult under request code 50, which then continues
	 * with the storage check.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.mivorio.dev528355.app507036"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 the permission is granted at install time, so true is returned; from then on
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * True when the device reports a phone type other than none, and also when no TelephonyManager
	 * is available; it gates the ringtone option in the context menu and in setAsSound.
	 */
	private boolean isCellular() {
		boolean retVal = true;
		TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
		if (manager != null) {
			int type = manager.getPhoneType();
			retVal = (type != TelephonyManager.PHONE_TYPE_NONE);
		}
		return retVal;
	}

	/**
	 * Selects trackIndex in the playlist, then, if the adapter has that row and the service object
	 * exists, hands the service the list and starts it with a play intent carrying the index. With
	 * no service object nothing is started.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)Audio604035.this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropped so the next setTrackTitle looks the title view up again.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// Binding with the play intent covers the case where
				// onStart's bind has not completed.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * A background of -1 leaves the control bar's colour as it is; the icon colour is passed on
	 * unchanged, and there -1 means take it from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int iconColor) {
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.backgroundColor);
			}
		}
		this.applyThemeColors(iconColor);
	}

	/**
	 * Resolves iconColor from color, or from the toolbar theme's text colour when color is -1, and
	 * accentColor as the theme's secondary text colour derived from iconColor, or iconColor itself
	 * without a theme. It then tints buttons and time texts with iconColor and the shuffle and
	 * repeat indicators with accentColor.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}
		accentColor = iconColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), iconColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			// SRC_IN keeps each icon's shape and replaces its colour with the given one.
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(iconColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(iconColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(iconColor);
		}
	}

	/**
	 * The text is stored even when the view is missing, because other methods compare trackTitle
	 * with the no-track label and onSaveInstanceState saves it.
	 */
	private void setTrackTitle(String title) {
		this.trackTitle = title;
		if (this.titleView == null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	private void updateTotalTime(String totalTime) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(totalTime);
		}
	}

	private void updateCurrentTime(String currentTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentTime);
		}
	}

	// Hands the new playlist to the service, keeping the track that is currently playing selected.
	private void updatePlaylist(Playlist target) {
		if (audioService != null && target != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.sync();
				// When the service's list already matches the current one its index is kept; when
				// the service plays a different playlist altogether, the method returns without
				// touching the service.
				if (!audioPlaylist.matches(this.playlist)) {
					if (!audioPlaylist.isSamePlaylist(target)) {
						return;
					}
					int trackIndex = audioPlaylist.getCurrentIndex();
					// When the service's index is missing or points, in the target, at another
					// item, the playing item is looked up in the target, first by equality and then
					// by path. The index is set only if it is valid there.
					if (trackIndex == -1 || !AudioItem.areSame(target.getItem(trackIndex), audioService.getCurrentItem())) {
						// Example: the service is at index 4, but the reloaded target has a row
						// inserted before the playing one. Target item 4 differs, so indexOf finds
						// the playing item at 5 and the target's index becomes 5.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = target.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = target.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (target.isValidIndex(trackIndex)) {
						target.setCurrentIndex(trackIndex);
					}
				}
				// The target takes over the service's playback state, which saveListState later
				// writes to preferences.
				target.playerState = audioService.getState();
			}
			audioService.setPlaylist(target);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its list, then scrolls back to the
	 * saved row. With a playlist and a service, pending auto-play is honoured only if the service
	 * is stopped, or paused on another list, so playback already under way is not replaced.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604035));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
					playTrack(autoPlayTrack);
				}
				// Cleared even when playback was not started, so the launch request applies once.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					// Returning here keeps autoPlayPending unchanged, since there was nothing to
					// consume.
					return;
				}
				boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Builds the share text: the title and, in brackets, the non-empty ones of artist, album and
	 * year joined by commas, plus the address for remote items, all passed through the
	 * listening_to string. Example: title "Song", album "Live", year "1999", no artist gives "Song
	 * (Live, 1999)". A titled item without those fields gets no brackets, an untitled item falls
	 * back to its uri, and a null item to an empty string.
	 */
	private String trackDescription(AudioItem item) {
		String description = "";
		if (item != null) {
			description = item.title;
			if (description != null && description.length() > 0) {
				String composer = item.artist;
				String performer = item.album;
				String recordingDate = item.year;
				boolean hasComposer = (composer != null && composer.length() > 0);
				boolean hasPerformer = (performer != null && performer.length() > 0);
				boolean hasRecordingDate = (recordingDate != null && recordingDate.length() > 0);
				if (hasComposer || hasPerformer || hasRecordingDate) {
					description = description + " (";
					if (hasComposer) {
						description += composer;
						if (hasPerformer) {
							description += ", ";
							description += performer;
						}
						if (hasRecordingDate) {
							description += ", ";
							description += recordingDate;
						}
					} else if (hasPerformer) {
						description += performer;
						if (hasRecordingDate) {
							description += ", ";
							description += recordingDate;
						}
					} else if (hasRecordingDate) {
						description += recordingDate;
					}
					description += ")";
				}
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				description = item.uri;
				if (description == null || description.length() <= 0) {
					description = "";
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Gives the manager a playlist built from this screen's name, modes and owner class but no
	 * tracks, then starts EXPAND with the resource arrays that describe the tracks and a request
	 * to save afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio604035_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same name as the list onCreate builds from the arrays.
		expander.name = "Audio604035/playlist_88";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClass = this.getClass().getName();
		Playlist playlist = expander.build();
		Audio604035_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604035_track_files);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604035_track_titles);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604035_track_descriptions);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604035_track_types);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604035_playlist.json");
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the activity's own
	 * getPreferences file holds the list position instead.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity",  Context.MODE_PRIVATE);
	}

	/**
	 * OFF when nothing was saved; valueOf throws if the stored text is not a constant name.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * Preferences win: the fallbacks below apply only when loadShufflePref returns null, which
	 * happens only if getPrefs yields null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = this.loadShufflePref();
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

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = this.loadRepeatPref();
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
	 * Scrolls to the first fully visible row saved by saveListState, or to row 0 when none was
	 * saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Records the first fully visible row, 0 when none is fully visible, since the layout manager
	 * then reports -1, plus the playlist's player state and current track.
	 */
	private void saveListState() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause or the
					// refresh continues.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The common test behind most handlers: true only when the service object exists and holds the
	 * same playlist as this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * OFF shows the plain repeat icon in the accent colour, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in iconColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int colorAttr = -1;
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorAttr = accentColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorAttr = iconColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorAttr = iconColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(colorAttr, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service, the playlist, the indicator and the preferences, in that
	 * order, and toasts only for a non-empty text; the options menu passes null to stay silent.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE keeps whatever icon is shown and only recolours it with iconColor; SEQUENTIAL resets
	 * the icon and uses the accent colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int colorAttr = -1;
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorAttr = accentColor;
					break;
				case SHUFFLE:
					colorAttr = iconColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(colorAttr, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Turning shuffle on reshuffles this screen's list and, unless its order already matches, the
	 * service's list; turning it off only sets the mode, leaving the current order as it is.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service holds this very object, the first shuffle has already reordered
				// it, hasSameOrder holds, and it is not shuffled a second time.
				boolean samePlaylist = playlist != null && audioPlaylist.hasSameOrder(playlist);
				if (!samePlaylist) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Throws IllegalArgumentException for any type but the three RingtoneManager types, so callers
	 * must pass one of them.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	private static boolean isStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
	 * live stream, then a phone-capable device when a ringtone is asked for. Each failure shows a
	 * long toast, and on success SetRingtoneService receives the item, the playlist folder and the
	 * type.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				boolean itemValid = playlist.isValidIndex(trackIndex);
				AudioItem item = null;
				if (itemValid) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Context context = this;
						String itemType = getSoundTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, itemType);
						Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
						toast.show();
					} else if (isCellular() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Context context = this;
						int messageId = R.string.unable_to_set_ringtone_on_wifi;
						Toast toast = Toast.makeText(context, messageId, Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					Context context = this;
					int messageId = R.string.error_could_not_get_selected_item;
					Toast toast = Toast.makeText(context, messageId, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Context context = this;
				int messageId = R.string.error_no_playlist;
				Toast toast = Toast.makeText(context, messageId, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Context context = this;
			String itemType = getSoundTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, itemType);
			Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing timeout as the maximum age in
	 * milliseconds; the answer reaches PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long timeout) {
		Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.action.LOAD", null,
                this, Audio604035_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                "Audio604035_playlist.json");
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
		startService(intent);
	}

	/**
	 * Builds the long-press menu for one row. Each item's id is the row position and its group id
	 * names the action that onContextItemSelected reads back: 6 info, 1 ringtone (phones only), 2
	 * notification, 3 alarm, 4 share. An invalid position or missing playlist gives an empty menu.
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
			if (ringtoneEnabled && isCellular()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareItemEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Negative positions are ignored; any other plays that row and logs a Play event.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		analyticsEventName();
		this.getString(R.string.Audio604035_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio604035");
	}

	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Audio604035_activity_title);
	}

	@Override
	protected final boolean checkAccess() {
		return helper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);
	}

	/**
	 * Request code 50 is the return from the write-settings screen: with the permission now
	 * granted the stored request moves on to the storage step, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					applyWithStoragePermission(pendingType, pendingIndex);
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
	 * Routes the control bar's buttons. Play hands the service this screen's list and starts the
	 * list's current index, 0 without a list. Previous and next go to the service when it plays
	 * this list; otherwise they only move the list's selection and redraw it.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					analyticsEventName();
					this.getString(R.string.Audio604035_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio604035");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					this.startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					this.startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF, each change announced by a toast.
				Playlist.ShuffleMode shuffle = this.getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = this.getRepeatMode();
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
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id carries the row index and the group id the action. Groups 1 to 3 first need the
	 * write-settings permission, then storage; 4 shares, 6 opens info, 11 downloads then plays, 12
	 * downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19
	 * deletes the cached copy. Other groups and id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled = true;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			AudioItem audioItem = null;
			Intent intent = null;
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							applyWithStoragePermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							applyWithStoragePermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							applyWithStoragePermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4:
					if (shareItemEnabled) {
						// errorMessage stays 0 exactly when the send intent is built, so either
						// sharing starts or one error toast shows.
						int errorMessage = 0;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null) {
								String shareText = this.trackDescription(selectedItem);
								if (shareText.length() == 0) {
									int currentIndex = this.currentIndex;
									String trackLabel = TrackLabels.getLabel(this, currentIndex);
									shareText = this.getString(R.string.listening_to, trackLabel);
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", shareText);
							} else {
								errorMessage = R.string.error_could_not_get_selected_item;
							}
						} else {
							errorMessage = R.string.error_no_playlist;
						}
						if (intent != null) {
							startActivity(intent);
						} else if (errorMessage != 0) {
							Context context = this;
							// Toast duration 1 is Toast.LENGTH_LONG.
							int duration = 1;
							Toast toast = Toast.makeText(context, errorMessage, duration);
							toast.show();
						}
					}
					break;
				case 6:
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							this.pendingItem = audioItem;
							// onPrepareDialog for id 3 reads pendingItem and starts the lookup.
							this.showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable()) {
							if (!audioItem.type.isLiveStream()) {
								// Builds a play intent for the service with the row, playlist id,
								// manager prefix, title and a pending load intent, wraps it in a
								// PendingIntent and hands it to the cache download to fire. Each
								// PendingIntent takes a fresh request code from IdGenerator,
								// because intents differing only in extras would otherwise match
								// and reuse an earlier one.
								int requestCode = IdGenerator.next();
								Playlist targetPlaylist = playlist;
								String itemTitle = audioItem.title;
								intent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this,
                                        AudioService.class);
								intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
								if (targetPlaylist != null) {
									intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", targetPlaylist.id);
								}
								intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio604035_PlaylistManager.getActionPrefix());
								if (itemTitle != null && !itemTitle.isEmpty()) {
									intent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", itemTitle);
								}
								Intent loadPlaylistIntent = Audio604035_PlaylistManager.createLoadIntent(this, "Audio604035_playlist.json");
								intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
								PendingIntent bestIntent = PendingIntent.getService(this, requestCode, intent, 0);
								if (bestIntent != null) {
									if (cacheService != null) {
										cacheService.download(audioItem.uri, false, true, bestIntent);
									} else {
										Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null,
												this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", bestIntent);
										this.startService(downloadIntent);
									}
									analyticsEventName();
									this.getString(R.string.Audio604035_activity_title);
									Analytics.logEvent("Audio", "Play", "Audio604035");
								} else {
									Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
									toast.show();
								}
							}
						}
					}
					break;
				case 14:
				case 15:
					playTrack(trackIndex);
					analyticsEventName();
					this.getString(R.string.Audio604035_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio604035");
					break;
				case 16:
					if (audioService != null && playlist != null) {
						// Pause, stop and rewind act on the service only when the row is the
						// current track of the list it plays; for any other row pause and stop do
						// nothing.
						boolean playRequestedTrack = (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex));
						if (playRequestedTrack) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(audioIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean stopRequestedTrack = (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex));
						if (stopRequestedTrack) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(audioIntent);
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean resetRequestedTrack = (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex));
						boolean needUpdate = false;
						if (resetRequestedTrack) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPosition(playlist.getUri(trackIndex), 0);
							}
							needUpdate = true;
						} else if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(trackIndex), 0);
							needUpdate = true;
						}
						if (needUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 12:
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService == null) {
								Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
							} else {
								cacheService.startDownload(audioItem.uri);
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (cacheService == null) {
								Intent deleteIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null,
										this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
								this.startService(deleteIntent);
							} else {
								cacheService.deleteCacheEntry(audioItem.uri);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Wires the controls, restores dialog and title state, then gets the playlist: an expandable
	 * list is loaded through the manager, a fixed list is built directly from the four resource
	 * arrays, and when the manager is already busy only the refresh state is set up.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setActivityTitle(R.string.Audio604035_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID, so the inflated root keeps the id from its own layout. applyColors
			// looks it up by that id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// autoPlay becomes true when the info dialog was showing or a lookup was pending, and then
		// forces a fresh load below.
		boolean autoPlay = false;
		if (savedInstanceState != null) {
			autoPlay = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = autoPlay;
			this.lastHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				autoPlay = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.trackTitle = savedInstanceState.getString("StatusText");
			if (this.trackTitle != null) {
				this.setTrackTitle(this.trackTitle);
			}
			this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = this.getIntent();
		// The launch track is read only on a fresh start, so recreation does not play it again.
		if (intent != null && savedInstanceState == null) {
			int trackNumber = intent.getIntExtra("AutoPlayTrack", -1);
			this.autoPlayTrack = trackNumber;
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		if (!Audio604035_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio604035_track_types, R.array.Audio604035_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				boolean hasActivity = (showingTrackInfo || autoPlay);
				// With info work to resume the saved list must be fresh (age 0); otherwise a list
				// up to a day old, 86,400,000 ms, is accepted.
				long maxAge = (hasActivity ? 0L : 86400000L);
				this.loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio604035/playlist_88";
				expander = expander.addTracks(this, R.array.Audio604035_track_files,
						R.array.Audio604035_track_titles,
						R.array.Audio604035_track_descriptions,
						R.array.Audio604035_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.ownerClass = this.getClass().getName();
				playlist = expander.build();
				this.refreshList();
			}
		} else {
			// On recreation these values came from the saved state, so they are recomputed only on
			// a fresh start.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio604035_track_types, R.array.Audio604035_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			if (Audio604035_PlaylistManager.isExpanding(this)) {
				this.startRefreshSpinner();
			}
		}
		// STREAM_MUSIC, so the volume keys adjust playback volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Kept as -1 when the window manager reports no default display.
			this.rotation = display.getRotation();
		}
		this.applyThemeColors(-1);
	}

	/**
	 * Id 2 is the info dialog, whose OK and cancel both clear showingTrackInfo; id 3 is the
	 * indeterminate progress dialog shown during a lookup, whose cancel stops the task. The info
	 * view is kept so onPrepareDialog and onSaveInstanceState can reach its fields.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Does nothing once infoTask is null, which is the case after the lookup
						// has ended.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							Audio604035.this.removeDialog(3);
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
	 * Dialog 3 starts the lookup for pendingItem each time it is shown: a stream lookup for a new
	 * live address, an asset lookup for a packaged file, or a file lookup otherwise. Dialog 2
	 * copies the stored texts into the info view, showing heading, line and text for each
	 * non-empty field and hiding all three otherwise.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 3:
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream whose address equals lastHtml gets the info dialog
						// straight away, without stream metadata.
						String html = item.uri;
						if (isNewHtml(html)) {
							pendingItem = item;
							StreamInfoTask.ResultListener readyCallback = new Audio604035StreamInfoListener(this, item);
							StreamInfoTask streamTask = new StreamInfoTask(readyCallback);
							infoTask = streamTask;
							streamTask.execute(new String[]{html});
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoListener readyCallback = new Audio604035FileTrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(readyCallback);
							infoTask = assetTask;
							try {
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								// openFd throws IOException for a missing asset or one stored
								// compressed; the playlist folder is prefixed when set, e.g.
								// folder "music" and file "a.mp3" give "music/a.mp3".
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException ioe) {
								ioe.printStackTrace();
								// Clearing infoTask first leaves the progress dialog's cancel
								// handler nothing to stop.
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio604035FallbackTrackInfoRunnable(this, item));
								}
							}
						} else {
							FileInfoTask fileTask = new FileInfoTask(readyCallback);
							infoTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				} else if (handler != null) {
					handler.post(new Audio604035TrackInfoFailureToast(this));
				}
			break;
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// A missing or empty title shows the track_has_no_title text instead.
						String title = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						}
						textView.setText(title);
					}
					int visibility = View.GONE;
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (artistText != null) {
							artistText.setVisibility(visibility);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (albumText != null) {
							albumText.setVisibility(visibility);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (yearText != null) {
							yearText.setVisibility(visibility);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(visibility);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// Restore the scroll position once the dialog has been laid out.
								scroll.post(new Runnable() {
									@Override
									public final void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(visibility);
						}
					}
				}
			break;
		}
	}

	/**
	 * The refresh item stays only when needRefresh is set; its reference is kept for the spinner
	 * methods, and a spinner asked for earlier is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuShown) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshing) {
				this.startRefreshSpinner();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels a running lookup and stops the blink, so neither keeps working after the activity
	 * ends.
	 */
	@Override
	public void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle items return false after applying the mode, and repeat items do so when there is no
	 * playlist, so the superclass also sees them; the last line passes every unhandled item on.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			// Prefers the service's now-playing text plus the address of a remote item; without a
			// prepared service it describes the playlist's current item, and as a last resort
			// labels currentIndex through TrackLabels.
			case R.id.share: {
				String trackTitle = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						trackTitle = this.getString(R.string.listening_to, title);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote()) {
						if (trackTitle.length() > 0) {
							trackTitle += " ";
						}
						trackTitle += playingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem selectedItem = playlist.getCurrentItem();
					trackTitle = this.trackDescription(selectedItem);
				}
				if (trackTitle.length() == 0) {
					int currentIndex = this.currentIndex;
					String subject = TrackLabels.getLabel(this, currentIndex);
					trackTitle = this.getString(R.string.listening_to, subject);
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", trackTitle);
				this.startActivity(intent);
				break;
			}
			case R.id.refresh:
				// The list position is saved before expanding so refreshList can scroll back to it
				// afterwards.
				this.saveListState();
				this.expandPlaylist();
				analyticsEventName();
				this.getString(R.string.Audio604035_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio604035");
				break;
			case R.id.goto_current_track: {
				Context context = this;
				int messageId = R.string.no_current_track;
				Toast toast = Toast.makeText(context, messageId, Toast.LENGTH_LONG);
				toast.show();
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.saveListState();
		this.configChanging = false;
	}

	/**
	 * Ticks the submenu entries that match the current shuffle and repeat modes; any repeat mode
	 * other than ONE_TRACK and ALL_TRACKS ticks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu shuffleMenu = menuItem.getSubMenu();
			if (shuffleMenu != null) {
				menuItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu repeatMenu = menuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = repeatMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the storage requests from applyWithStoragePermission; on a grant the stored
	 * row is set as that sound. An empty grantResults, as from an interrupted request, counts as
	 * denied, and the pending values are cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch( requestCode)
		{
		case 1:
		case 2:
		case 3:
			boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (granted) {
				switch( requestCode) {
				case 1:
					this.setAsSound( this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setAsSound( this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setAsSound( this.pendingIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingType= -1;
		this.pendingIndex= -1;
	}

	/**
	 * Back on an expandable list, it is expanded again when the manager last recorded EXPANDED, or
	 * reloaded if up to a day old when it recorded SAVED; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio604035_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being kept through a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info dialog texts, scroll offset, pending lookup item, spinner and refresh flags
	 * and the title under the keys onCreate reads back. The scroll offset is read from the live
	 * view only while the dialog shows.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scroll = this.trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				this.trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshing);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.trackTitle);
	}

	/**
	 * Binds the audio service with a START intent unless bound or binding, binds the cache
	 * service, registers the three receivers once each, a non-null field marking a registration,
	 * and refreshes the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, android.content.Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev528355.app507036.Audio604035.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateControls();
	}

	/**
	 * Reverses onStart: saves an expandable list unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds both services, unregisters the receivers and
	 * drops the cached title view and seek bar so they are looked up again, then stops the
	 * spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
        if (this.playlistExpandable && !Audio604035_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (this.serviceBound) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (cacheBound) {
			this.unbindService(cacheConnection);
			cacheBound = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(playlistReceiver);
			this.playlistReceiver = null;
		}
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Called by the track-info callbacks (Audio604035FileTrackInfoListener,
	 * Audio604035FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
	 * dropped so cancelling has nothing left to stop.
	 */
	void resetTrackInfo() {
		infoTask = null;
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
