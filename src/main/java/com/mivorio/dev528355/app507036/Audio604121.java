/*
 * Runs a music-player screen that lists one playlist and steers a bound AudioService: commands go
 * out as service intents, while state is read from the service directly and from its local
 * broadcasts. The playlist is either built from resource arrays or loaded, expanded and saved by
 * Audio604121_PlaylistManager, whose answers arrive as broadcasts. Most UI updates apply only
 * while the service plays this screen's playlist, as checked by isPlayingThisPlaylist. onStart
 * binds the services and registers the receivers, and onStop releases them. Shuffle and repeat
 * modes persist in preferences, and long-press actions add track info, ringtone setting behind
 * permission requests, sharing and cache downloads.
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
 * Implements the adapter's item-click and context-menu callbacks. onCreateItemContextMenu puts the
 * track index in each menu item's id and the action in its group id, and onContextItemSelected
 * decodes both.
 */
public class Audio604121 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Passed to TrackLabels.getLabel when a share text falls back to a track label. This class
	 * only reads it and never assigns it.
	 */
	int lastTrackIndex = -1;

	/**
	 * Dialog ids for showDialog. Showing DIALOG_TRACK_INFO_PROGRESS starts a lookup in
	 * onPrepareDialog, and the result is then shown with DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Static, so every instance shares it. checkAccess returns its isAllowed answer for this
	 * activity.
	 */
	private static MivorioActivity.AccessPolicy promoHelper = new MivorioActivity.AccessPolicy();

	/**
	 * Holds the last text passed to setTrackTitle, and is kept even when the title view is
	 * missing. The receivers compare it with the no_track string. It is saved and restored across
	 * recreation under "StatusText".
	 */
	private String statusText;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar progressBar;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The receivers are created and registered in onStart and set back to null in onStop, so a
	 * non-null value means the receiver is registered.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy. It can still be non-null after
	 * onStop has unbound the service, so callers test it for null rather than relying on binding
	 * state.
	 */
	private AudioService audioService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	protected RecyclerView trackList;
	protected LinearLayoutManager listLayout;
	/**
	 * The screen's playlist. Playlist manager broadcasts replace it, and onServiceConnected
	 * replaces it with the service's instance when both hold the same playlist.
	 */
	private Playlist playlist;
	private AudioCacheService cacheService = null;
	/**
	 * onStop cancels the task and drops it. Its activity field must be set before the task
	 * executes, because doInBackground reads everything through that field.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Holds the pending request code (1 to 3) while a write-settings or storage permission round
	 * trip is open. -1 means no request is pending.
	 */
	private int pendingPermRequest = -1;
	/**
	 * Request codes 1 to 3 choose the ringtone, notification or alarm type in the permission
	 * callbacks. Code 50 marks the return from the write-settings screen in onActivityResult.
	 */
	private static final int REQ_STORAGE_RINGTONE = 1;
	private static final int REQ_STORAGE_NOTIFICATION = 2;
	private static final int REQ_STORAGE_ALARM = 3;
	private static final int REQ_WRITE_SETTINGS = 50;
	/**
	 * Holds the track index for the pending request, even though the name says type. The callbacks
	 * in this class set it back to -1 when the round trip ends.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Read from PodcastPreferences in onStart. The service intents built here still put 0 as
	 * PLAYER_TYPE.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and reused for later messages.
	 */
	private Toast statusToast = null;
	/**
	 * Tint for the buttons, title and time labels. It starts at this fixed value until
	 * applyThemeColors replaces it, and that method also derives secondaryColor from it.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Background of the music_controls area. applyColors sets it only when its cBack argument is
	 * not -1.
	 */
	private int barColor;

	/**
	 * Inflated by onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Set by showTrackInfo and cleared by the dialog's OK and cancel handlers. While it is true,
	 * onPrepareDialog fills the dialog and onSaveInstanceState stores the scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * The track whose details are being fetched. It is saved as a parcelable, and a restored value
	 * makes onCreate pass a max age of 0 when it loads the playlist file.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running lookup. The progress dialog's cancel handler and onDestroy cancel it, and
	 * showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask infoTask;
	private TrackInfoLoader infoLoader;
	/**
	 * Compared with a live stream's URI by isNewBadHtml. A stream whose URI equals this value
	 * skips the network lookup. It is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the info dialog. onPrepareDialog restores it after layout, and
	 * showTrackInfo and prepareTrackInfoDialog reset it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The info fields are filled by fillTrackInfo and shown by onPrepareDialog, where a null or
	 * empty field hides its whole section. onSaveInstanceState saves all of them.
	 */
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;

	/**
	 * Either the pending flag or the pending track is consumed by whichever of onServiceConnected
	 * and refreshTrackList first sees both a playlist and a service. autoPlayTrack comes from the
	 * "AutoPlayTrack" extra, and -1 means none.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * True when the resource arrays mark the playlist as expandable. The playlist then comes from
	 * the saved file or from manager expansion, and onStop writes it back.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner should run while the menu item does not exist yet.
	 * onCreateOptionsMenu starts the spinner when the menu is built.
	 */
	private boolean refreshSpinning;
	/**
	 * Keeps the refresh item in the options menu. onCreateOptionsMenu removes the item when this
	 * is false.
	 */
	private boolean refreshNeeded;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	/**
	 * Covers the gap between bindService and onServiceConnected, when serviceBound is still false.
	 * It stops onStart from binding a second time.
	 */
	private boolean bindRequested = false;
	/**
	 * The context-menu and share-action switches. All start true and nothing in this class changes
	 * them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * The phase of the blinking current-time label. The blinker flips it on every run.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * A Handler created with the activity, so posts run on that thread's looper. The track-info
	 * results use it to touch dialogs.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * The display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	private static boolean firstLaunch = true;

	/**
	 * Binding callbacks for AudioService. Connecting adopts or hands over the playlist and
	 * consumes any pending auto-play, while disconnecting only clears serviceBound.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
			// The service instance comes from the binder's serviceReference. The result is
			// null-checked below before it is used.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused session of this playlist shows the blinking time as soon as the binding
			// completes.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				final Playlist audioPlaylist = audioService.getPlaylist();
				// An empty service takes this screen's playlist. When the service already holds
				// the same playlist, the screen switches to the service's instance so both work on
				// one object, and the adapter shows it. A different playlist in the service is
				// left untouched.
				if ((null == audioPlaylist) || (audioPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
					if (null != adapter) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				// A requested track, or track 0 for a pending auto-play, starts as soon as the
				// service is bound, whatever the service was doing. refreshTrackList applies
				// stricter conditions.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Binding callbacks for AudioCacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Each connection calls selectFile and then mergeCache with these fixed names before
			// the service is used for anything else.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCache("Audio604121_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			// infoLoader is dropped together with the cache binding.
			infoLoader = null;
		}
	};

	/**
	 * Each run flips the current-time view between visible and invisible. startBlinking runs it
	 * while playback is paused, and stopBlinking ends it with the view left visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Updates the bar and the time label from the service once. It then re-posts itself on the
	 * seek bar every 1000 ms only while the service reports playing, so a pause or stop ends the
	 * loop.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public final void run() {
			if ((audioService != null) && (progressBar != null)) {
				final int progress = audioService.getCurrentPosition();
				// A position of -1 means there is no position, so the label shows 0:00.
				if (progress != -1) {
					progressBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					progressBar.setProgress(progress);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					progressBar.postDelayed(progressTicker, 1000);
				}
			}
		}
	};

	@SuppressWarnings("WeakerAccess")
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Turns player broadcasts into title, button, blink and seek-bar updates. It is registered in
	 * onStart for five actions.
	 */
	@SuppressWarnings("WeakerAccess")
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Every player broadcast is ignored while the service plays another playlist, so this
			// screen does not show that playback.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
				intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name, because a missing or
				// unknown value makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped:
						resetProgressDisplay();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop blanks the title unless it already shows the no_track text.
						if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows the pause button and zeroes the bar and time before any
					// position exists.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (null != progressBar) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Redraws the rows after each state change so per-track markers follow the player.
				final RecyclerView.Adapter adapter = trackList.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
				if ((null != progressBar)) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
				// While the player is stopped, a non-empty title is blanked unless no_track is
				// shown, the same rule as the Stopped case. An empty or missing title shows
				// no_track.
				if ((null != title) && (title.length() != 0)) {
					if ((null != audioService) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
					setTrackTitle(title);
				} else {
					setTrackTitle(getString(R.string.no_track));
				}
			} else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing.
			} else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
				if (null != message) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * Registered in onStart for the ringtone service's success and error actions. Neither action
	 * changes anything here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No need to do anything.
			} else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action)) {
				// No need to do anything.
			}
		}
	}

	/**
	 * Applies the playlist manager's results: it loads or expands the playlist, falls back to
	 * expansion, and stops the spinner on an expansion error.
	 */
	@SuppressWarnings("WeakerAccess")
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev528355.app507036.Audio604121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// autoplay is decided before the playlist is replaced. It becomes true only when a
				// service exists and holds no playlist or the same playlist as this screen, so the
				// audioService calls guarded by it never run on null.
				boolean autoplay = false;
				if (null != audioService) {
					final Playlist audioPlaylist = audioService.getPlaylist();
					if ((null == audioPlaylist) || audioPlaylist.isSamePlaylist(playlist)) {
						autoplay = true;
					}
				}
				// The modes are read before the swap, so the stored modes, or the old list's
				// modes, carry over to the loaded list.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newList = Audio604121_PlaylistManager.getCurrentPlaylist();
				if (null != newList) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIcons();
					// A loaded list is written back to the file at once. The expanded case below
					// skips this step because expandPlaylist asks the manager to save after
					// expanding.
					savePlaylistFile();
					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					// After a load, a paused session of this playlist shows the blinking time
					// again.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev528355.app507036.Audio604121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file was found, so the playlist is expanded from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev528355.app507036.Audio604121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoplay = false;
				if (null != audioService) {
					final Playlist audioPlaylist = audioService.getPlaylist();
					if ((null == audioPlaylist) || audioPlaylist.isSamePlaylist(playlist)) {
						autoplay = true;
					}
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newList = Audio604121_PlaylistManager.getCurrentPlaylist();
				if (null != newList) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIcons();
					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev528355.app507036.Audio604121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev528355.app507036.Audio604121.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusStr = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
				if (null != statusStr) {
					// valueOf throws if STATUS holds a name outside PlaylistStatus. Only
					// ERROR_EXPANDING ends the refresh spinner.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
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

	/**
	 * Reconciles the cache service's record for each playlist track with the files on disk and
	 * with the player's state, off the main thread. The list is then redrawn if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio604121 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(final Object[] arg) {
			// Becomes true when any record changes. onPostExecute redraws the list only in that
			// case.
			boolean didStuff = false;
			if ((null != activity.playlist) && (null != activity.cacheService)) {
				final boolean autoCache = CacheSettings.isCacheEnabled();
				final boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
				if (null != activity.audioService) {
					// Player states are written only when the service plays this same playlist.
					// Otherwise currentItem is AudioItem.empty(), which serves as the comparison
					// target.
					final boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentItem = playingThisPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						// Checked for every track, so a cancel from onStop ends the walk early.
						// For a cancelled task, AsyncTask calls onCancelled instead of
						// onPostExecute, so no redraw follows.
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							final String fileUrl = item.uri;
							final boolean thisIsCurrentTrack = item.isSameAs(currentItem);
							if (activity.cacheService.isTracked(fileUrl)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(fileUrl);
								// A record flagged as downloaded is kept only while caching is
								// enabled and its file exists. Otherwise the flag is cleared.
								// Example: with caching turned off and the file still present,
								// keep is false, so setDownloaded(url, false) is called.
								if (cacheItem.downloaded) {
									final boolean keep = autoCache && activity.isCachedFilePresent(cacheItem.fileName);
									if (!keep) {
										activity.cacheService.setDownloaded(fileUrl, false);
										didStuff = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean keep = autoCache && activity.isCachedFilePresent(cacheItem.fileName);
									if (keep) {
										activity.cacheService.setDownloaded(fileUrl, true);
									} else {
										activity.cacheService.setStatus(fileUrl,
												CacheItem.CacheState.NONE);
									}
									didStuff = true;
								}
								// Read from the record fetched before the updates above.
								final CacheItem.CacheState status = cacheItem.state;
								// Queued items start downloading only when auto-download is
								// enabled and the item is cacheable and not a live stream.
								if (queueDownloads && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService.startDownload(item.uri);
										}
									}
								} else if (status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) {
									if (!playingThisPlaylist || !thisIsCurrentTrack) {
										// Only the current track of the playing playlist may be marked as playing.
										activity.cacheService.setStatus(fileUrl, CacheItem.CacheState.STOPPED);
										didStuff = true;
									}
								}
							}
							// The current track of the playing playlist gets STREAMING, PLAYING or
							// PAUSED from the service's live state. Example: if the service
							// streams track 2, track 2 becomes STREAMING, and a PLAYING mark on
							// track 5 was already turned to STOPPED above.
							if (playingThisPlaylist) {
								if (thisIsCurrentTrack) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setStatus(fileUrl,
													CacheItem.CacheState.STREAMING);
										} else {
											activity.cacheService.setStatus(fileUrl,
													CacheItem.CacheState.PLAYING);
										}
										didStuff = true;
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(fileUrl,
												CacheItem.CacheState.PAUSED);
										didStuff = true;
									}
								}
							}
						}
					}
				} else {
					// Can't query audioService, so just check cache.
					final int trackCount = activity.playlist.size();
					// Uses the same file checks as the branch above, without the queue and
					// playback-state steps.
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							final String fileUrl = item.uri;
							if (activity.cacheService.isTracked(fileUrl)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(fileUrl);
								if (cacheItem.downloaded) {
									final boolean keep = autoCache && activity.isCachedFilePresent(cacheItem.fileName);
									if (!keep) {
										activity.cacheService.setDownloaded(fileUrl, false);
										didStuff = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean keep = autoCache && activity.isCachedFilePresent(cacheItem.fileName);
									if (keep) {
										activity.cacheService.setDownloaded(fileUrl, true);
									} else {
										activity.cacheService.setStatus(fileUrl, CacheItem.CacheState.NONE);
									}
									didStuff = true;
								}
							}
						}
					}
				}
			}
			return didStuff;
		}

		@Override
		protected final void onPostExecute(final Object success) {
			// The result is the Boolean from doInBackground, and the list is redrawn only when it
			// is true.
			if (!isCancelled() && ((Boolean) success)) {
				if (null != activity.trackList) {
					final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Collapsing the refresh item's action view ends the spinner. refreshSpinning is cleared even
	 * without a menu, so a later onCreateOptionsMenu does not start the spinner again.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Starts the spinner when the menu item exists. Otherwise it only records refreshSpinning, and
	 * onCreateOptionsMenu starts the spinner once the menu is built. It only expands the action
	 * view and never collapses it.
	 */
	private void toggleRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. It shows live values
	 * only while the service plays this playlist, and otherwise resets and disables the controls.
	 */
	private void updatePlaybackUi() {
		// The seek bar is looked up again on every call because onStop sets progressBar to null.
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar == null) {
			return;
		}
		if ((audioService != null) && isPlayingThisPlaylist()) {
			progressBar.setEnabled(true);
			// Before the player is prepared, the duration and position are not read and the bar
			// stays at 0.
			if (audioService.isPrepared()) {
				progressBar.setMax(audioService.getDuration());
				// The title is replaced only when nothing useful is shown, so an error message set
				// by a broadcast stays visible.
				if ((trackTitleView == null) || (statusText == null)
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int progress = audioService.getCurrentPosition();
				// A position of -1 means there is no position, so the bar goes to 0 and the label
				// shows 0:00.
				if (progress != -1) {
					progressBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					progressBar.setProgress(0);
					setCurrentTime("0:00");
				}
				final int duration = audioService.getDuration();
				setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
				// Starts the one-second ticker, which keeps re-posting itself while the service
				// plays.
				if (audioService.isPlaying()) {
					progressBar.postDelayed(progressTicker, 1000);
				}
			} else {
				progressBar.setProgress(0);
			}
			// A new listener is installed on every call. Only user drags seek, and only while this
			// playlist plays, but the time label follows any user drag.
			progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress,
											  final boolean fromUser) {
					if (fromUser && (audioService != null)) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			progressBar.setEnabled(false);
			progressBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			final RecyclerView.Adapter adapter = trackList.getAdapter();
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Zeroes the bar and the time. The seek bar is looked up first if onStop had dropped it.
	 */
	private void resetProgressDisplay() {
		if (null == progressBar) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (null != progressBar) {
			progressBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Both icons follow getShuffleMode and getRepeatMode, which prefer the stored preferences over
	 * the playlist's own fields.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Asks the manager to write the playlist to Audio604121_playlist.json. setCurrentPlaylist runs
	 * before startService, so this list is in place when the service handles SAVE.
	 */
	private void savePlaylistFile() {
		final Intent intent = new Intent(
				"com.mivorio.dev528355.app507036.Audio604121.PlaylistManager.action.SAVE", null,
				Audio604121.this, Audio604121_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
				"Audio604121_playlist.json");
		Audio604121_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a new playlist to the service while keeping playback continuous. If the service holds
	 * a list that neither matches the playlist field nor is the same playlist as newPlayList, the
	 * method returns and leaves the service alone. Otherwise the new list takes the service's
	 * state and remapped index, and the service gets it with retryCount reset. Callers set the
	 * playlist field to newPlayList before calling.
	 */
	private void syncServicePlaylist(final Playlist newPlayList) {
		if ((null != audioService) && (null != newPlayList)) {
			final Playlist oldPlaylist = audioService.getPlaylist();
			if (null != oldPlaylist) {
				Playlist.sync();
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlayList)) {
						return;
					}
					// The old current index is kept only while it points, in the new list, at the
					// item the service is playing. Otherwise the playing item is looked up in the new list,
					// first by item and then by URL. Example: the playing track sat at index 2 and
					// is at index 4 after a reload, so index 4 is set. If no match is found, the
					// index stays -1, isValidIndex rejects it and the new list keeps its own
					// index.
					int newCurrentIndex = oldPlaylist.getCurrentIndex();
					if ((-1 == newCurrentIndex)
							|| !AudioItem.areSame(newPlayList.getItem(newCurrentIndex), audioService.getCurrentItem())) {
						final AudioItem playingItem = audioService.getCurrentItem();
						if (null != playingItem) {
							newCurrentIndex = newPlayList.indexOf(playingItem);
							if (newCurrentIndex == -1) {
								newCurrentIndex = newPlayList.indexOfUri(playingItem.uri);
							}
						} else {
							newCurrentIndex = -1;
						}
					}
					if (newPlayList.isValidIndex(newCurrentIndex)) {
						newPlayList.setCurrentIndex(newCurrentIndex);
					}
				}
				// This step runs even when the lists match, so the new list always takes the
				// service's current playback state.
				newPlayList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlayList);
			audioService.retryCount = 0;
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent color. SEQUENTIAL, and any
	 * other value, shows the shuffle drawable in the secondary color, and the default case returns
	 * early.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			final int color;
			switch (shuffleMode) {
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and the service's playlist, updates the icon,
	 * stores the mode and shows the message if it is non-empty. Menu paths pass null, so only the
	 * shuffle button shows a toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (null != playlist) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (null != audioService) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (null != audioPlaylist) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When hasSameOrder reports both lists in the same order, the service's list keeps
				// the order that the screen's shuffle produced. With no screen playlist, the
				// service's list is always shuffled.
				boolean shuffle = false;
				if (null != playlist) {
					shuffle = !audioPlaylist.hasSameOrder(playlist);
				} else {
					shuffle = true;
				}
				if (shuffle) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		final SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (null != prefsEdit) {
				// Stored under PLAYLIST_MODE. loadShuffleMode reads it back, and getShuffleMode
				// prefers it over the playlist's own field.
				prefsEdit.putString("PLAYLIST_MODE", mode.name());
				prefsEdit.commit();
			}
		}
		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * True for a non-null string that differs from lastBadHtml. onPrepareDialog passes a live
	 * stream's URI, so a URI equal to lastBadHtml skips the lookup. Example: with lastBadHtml
	 * "u1", the URI "u1" gives false and "u2" gives true.
	 */
	private boolean isNewBadHtml(final String htmlText) {
		return (null != htmlText) && !htmlText.equals(lastBadHtml);
	}

	/**
	 * Needs a bound cache service and a non-empty name. The path comes from
	 * cacheService.getFilePath and is checked with File.exists.
	 */
	private boolean isCachedFilePresent(final String fileName) {
		return (null != cacheService) && (null != fileName) && (fileName.length() > 0)
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The stored preference wins. loadShuffleMode gives SEQUENTIAL for a missing key and null only
	 * when getPrefs returns null. Only then are the playlist's mode, the service's mode and
	 * finally SEQUENTIAL tried, in that order.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.shuffleMode;
			} else if (null != audioService) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * OFF shows the repeat drawable in the secondary color, ALL_TRACKS the same drawable in the
	 * accent color, and ONE_TRACK the repeat-one drawable in the accent color. Any other value
	 * takes OFF's look and returns early.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView imgView = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != imgView) {
			final int color;
			switch (repeatMode) {
				default:
					imgView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				case OFF:
					imgView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ALL_TRACKS:
					imgView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imgView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				case ONE_TRACK:
					imgView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
			}
			imgView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and to this playlist, updates the icon and stores the mode
	 * under REPEAT_MODE. The toast appears only for a non-empty message.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (null != playlist) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		final SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (null != prefsEdit) {
				prefsEdit.putString("REPEAT_MODE", repeatMode.name());
				prefsEdit.commit();
			}
		}
		if (null != toastMsg && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * The stored REPEAT_MODE wins and defaults to OFF. The playlist's mode, the service's mode and
	 * OFF are fallbacks used only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (null == mode) {
			if (null != playlist) {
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
	 * Both buttons report to confirmListener, which tells them apart by which: BUTTON_POSITIVE is
	 * OK and anything else means no. Back or an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener confirmListener,
								   final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Of the two buttons found, pause is visible only when isPlaying is true and the service plays
	 * this playlist; otherwise play is visible. Example: isPlaying true for another screen's
	 * playlist still shows play.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean reallyIsPlaying = (isPlaying && isPlayingThisPlaylist());
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			if (reallyIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (reallyIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected final boolean checkAccess() {
		return promoHelper.isAllowed(this, "none");
	}

	/**
	 * Only MEDIA_MOUNTED counts, so a read-only mount returns false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * From API 23 the system write-settings grant is checked. Earlier versions have no such
	 * runtime grant, so the method returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Records the request code and track index, then asks the user to open the system
	 * write-settings screen. onActivityResult for REQ_WRITE_SETTINGS picks up the pending values
	 * and continues with requestStoragePermission. Declining or cancelling clears them.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int type) {
		pendingPermRequest = requestCode;
		pendingRingtoneType = type;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the write-settings page for this fixed
								// package name.
								intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
								startActivityForResult(intent, REQ_WRITE_SETTINGS);
								break;
							default:
								pendingPermRequest = -1;
								pendingRingtoneType = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						pendingPermRequest = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * The type parameter carries the track index passed by onContextItemSelected. If storage
	 * access is already granted, the sound is set at once and the pending values are cleared.
	 * Otherwise the system request, preceded by a rationale dialog when the platform asks for one,
	 * ends in onRequestPermissionsResult under the same code. Example: code 2 for track 5 with
	 * permission granted calls setAsRingtoneOrSound(5, TYPE_NOTIFICATION).
	 */
	private void requestStoragePermission(final int requestCode, final int type) {
		pendingPermRequest = requestCode;
		pendingRingtoneType = type;
		final int permissionCheck = ContextCompat.checkSelfPermission(Audio604121.this,
				"android.permission.WRITE_EXTERNAL_STORAGE");
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio604121.this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio604121.this,
												new String[]{
														"android.permission.WRITE_EXTERNAL_STORAGE"
												}, pendingPermRequest);
										break;
									default:
										pendingPermRequest = -1;
										pendingRingtoneType = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialogInterface) {
								pendingPermRequest = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audio604121.this,
						new String[]{
								"android.permission.WRITE_EXTERNAL_STORAGE"
						}, requestCode);
			}
		} else {
			switch (requestCode) {
				case REQ_STORAGE_RINGTONE:
					setAsRingtoneOrSound(type, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQ_STORAGE_NOTIFICATION:
					setAsRingtoneOrSound(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQ_STORAGE_ALARM:
					setAsRingtoneOrSound(type, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Returns true when no TelephonyManager is available or the phone type is anything other than
	 * PHONE_TYPE_NONE. The context menu offers the ringtone item only when it is true, and
	 * setAsRingtoneOrSound refuses TYPE_RINGTONE when it is false.
	 */
	private boolean hasNoTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (null == telephonyManager) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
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
		return getString(R.string.Audio604121_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reloads the ad into contentAdLayout after the base class has refreshed.
	 */
	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A cBack of -1 keeps the current bar color. cAccent is passed on, and there -1 means the
	 * accent is taken from the toolbar theme's text color.
	 */
	@Override
	protected final void applyColors(final int cBack, final int cAccent) {
		if (cBack != -1) {
			barColor = cBack;
			final LinearLayout controlsArea = (LinearLayout) findViewById(R.id.music_controls);
			if (null != controlsArea) {
				controlsArea.setBackgroundColor(barColor);
			}
		}
		applyThemeColors(cAccent);
	}

	/**
	 * Picks the accent: either the given color, or for -1 the toolbar theme's text color when that
	 * theme attribute resolves. secondaryColor is derived from the toolbar theme and the accent,
	 * and each control view that exists is then tinted. With -1 and no toolbar theme, the previous
	 * accentColor is kept.
	 */
	private void applyThemeColors(final int newAccentColor) {
		if (newAccentColor == -1) {
			final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		} else {
			accentColor = newAccentColor;
		}
		secondaryColor = accentColor;
		final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId),
					accentColor);
		}
		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		final TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(accentColor);
		}
		final ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(accentColor);
		}
	}

	/**
	 * Builds the controls, wires the click handlers and restores dialog and title state. It then
	 * decides how the playlist arrives: directly from resource arrays, or through the playlist
	 * manager when the arrays mark it as expandable. Service binding waits for onStart.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio604121_activity_title);
		// The controls layout is inflated into the music_controls stub. NO_ID as the inflated id
		// leaves the inflated root with its own id, and a null result hides the stub.
		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (null != controlsStub) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			final View stubInflated = controlsStub.inflate();
			if (null == stubInflated) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (null != prevButton) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (null != nextButton) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != shuffleButton) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != repeatButton) {
			repeatButton.setOnClickListener(this);
		}

		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		listLayout = new LinearLayoutManager(this);
		trackList.setLayoutManager(listLayout);

		boolean wentOnline = false;
		// Restores what onSaveInstanceState wrote, so the keys here must match the keys used
		// there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending info lookup sets wentOnline, which later sets the playlist file's
			// max age to 0.
			if (pendingInfoItem != null) {
				wentOnline = true;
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
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreation, for example after
		// rotation, does not start the track again.
		if (null != intent && null == savedInstanceState) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is neither loading nor expanding, the playlist is started here.
		// Otherwise only the flags and the spinner are set, and the playlist waits for a manager
		// broadcast.
		if (!Audio604121_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio604121_track_types,
					R.array.Audio604121_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge = 0;
				// Normally a saved file up to one day old is accepted: 1000*60*60*24 = 86,400,000
				// ms. With the info dialog showing or a lookup pending, 0 is passed instead.
				if (!showingTrackInfo && !wentOnline) {
					maxAge = 1000 * 60 * 60 * 24;
				}
				loadPlaylistFile(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the current modes and is shown at once.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio604121/playlist_129";
				final Playlist.PlaylistExpander loaded = expander.addTracks(this,
						R.array.Audio604121_track_files, R.array.Audio604121_track_titles,
						R.array.Audio604121_track_descriptions, R.array.Audio604121_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClass = getClass().getName();
				playlist = loaded.build();
				refreshTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio604121_track_types,
						R.array.Audio604121_track_files);
				// Expandability is recomputed only on a fresh start. A restored instance keeps its
				// saved flags.
				refreshNeeded = playlistExpandable;
			}
			if (Audio604121_PlaylistManager.isExpanding(this)) {
				toggleRefreshSpinner();
			}
		}
		// The hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			lastRotation = display.getRotation();
		}
		// -1 takes the accent color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds the audio and cache services and registers the three local receivers, and onStop
	 * undoes each step. The flag and null checks stop a repeated onStart from binding or
	 * registering twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent svcIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null,
					Audio604121.this, AudioService.class);
			svcIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
			bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (null != audioReceiver) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev528355.app507036.Audio604121.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev528355.app507036.Audio604121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev528355.app507036.Audio604121.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev528355.app507036.Audio604121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev528355.app507036.Audio604121.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// Refreshes the controls now. If the service is not bound yet, onServiceConnected
		// refreshes them again.
		updatePlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is written back unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio604121_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also resets bindRequested, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (null != audioReceiver) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (null != ringtoneReceiver) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (null != playlistReceiver) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so their next use looks them up again.
		trackTitleView = null;
		progressBar = null;
		stopRefreshSpinner();
	}

	/**
	 * For an expandable playlist, the ads are reset and the manager's stored status decides the
	 * next step. EXPANDED triggers a new expansion, SAVED reloads the file with a one-day limit,
	 * and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			final PlaylistStatus status = Audio604121_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(1000 * 60 * 60 * 24);
			}
		}
	}

	/**
	 * Cancels the info lookup and the blinker before the base class tears down. The service
	 * reference is dropped here, while the binding itself is released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		if (blinker != null) {
			blinker.stop();
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Returns the lowercased type plus "_event", which is "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to expand the playlist from the four resource arrays and save it to
	 * Audio604121_playlist.json. An empty playlist with this screen's name, source, modes and
	 * owner class is set as the manager's current playlist first. The outcome comes back as a
	 * PLAYLIST_EXPANDED or ERROR broadcast, and PlaylistManagerReceiver then stops the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604121.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio604121_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio604121/playlist_129";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio604121_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio604121_track_files);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio604121_track_titles);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio604121_track_descriptions);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio604121_track_types);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
				"Audio604121_playlist.json");
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		toggleRefreshSpinner();
	}

	@Override
	public void onClick(final View view) {
		if (null != view) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (null != audioService) {
					// Play always hands this screen's playlist to the service first, taking over
					// from any other playlist. It starts at the playlist's current index, or 0
					// when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					final Intent svcIntent = new Intent(audioService.getPlayAction(), null,
							Audio604121.this, audioService.getClass());
					svcIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", (null != playlist) ? playlist
							.getCurrentIndex() : 0);
					svcIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
					startService(svcIntent);
					getAnalyticsEvent();
					getString(R.string.Audio604121_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio604121");
				}
			} else if (id == R.id.pause) {
				if (null != audioService) {
					final Intent svcIntent = new Intent(audioService.getPauseAction(), null, Audio604121.this,
							audioService.getClass());
					startService(svcIntent);
				}
			} else if (id == R.id.stop) {
				if (null != audioService) {
					final Intent svcIntent = new Intent(audioService.getStopAction(), null, Audio604121.this,
							audioService.getClass());
					startService(svcIntent);
				}
			} else if (id == R.id.prev) {
				// While another playlist plays, or nothing plays, previous and next only move this
				// list's cursor and redraw the list, leaving playback alone.
				if (isPlayingThisPlaylist()) {
					final Intent svcIntent = new Intent(audioService.getPreviousAction(), null, Audio604121.this,
							audioService.getClass());
					startService(svcIntent);
				} else if (null != playlist) {
					playlist.previous();
					final RecyclerView.Adapter adapter = trackList.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent svcIntent = new Intent(audioService.getNextAction(), null, Audio604121.this,
							audioService.getClass());
					startService(svcIntent);
				} else if (null != playlist) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = trackList.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode mode = getShuffleMode();
				// SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
				// step.
				switch (mode) {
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
	 * The item id is the track index and the group id is the action. onCreateItemContextMenu sets
	 * up groups 1 to 4 and 6, and groups 11 to 19 are also handled here. Id -1 and unknown groups
	 * go to the base class. Every handled group returns true, even when its guards let nothing
	 * happen.
	 */
	@SuppressWarnings("UnnecessaryBoxing")
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// The item is remembered, and the progress dialog's onPrepareDialog starts the lookup
			// for it.
			case 6:
				if (null != playlist) {
					final AudioItem listItem = playlist.getItem(index);
					if (listItem != null) {
						pendingInfoItem = listItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			// Ringtone, notification and alarm all need write-settings access from API 23 before
			// the storage permission. Both routes end in setAsRingtoneOrSound with the same index.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQ_STORAGE_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(REQ_STORAGE_RINGTONE, index);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQ_STORAGE_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(REQ_STORAGE_NOTIFICATION, index);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQ_STORAGE_ALARM, index);
					} else {
						requestWriteSettingsPermission(REQ_STORAGE_ALARM, index);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (null != playlist) {
						final AudioItem item2 = playlist.getItem(index);
						if (null != item2) {
							String shareStr = describeTrack(item2);
							if (shareStr.length() == 0) {
								final String title = TrackLabels.getLabel(this, lastTrackIndex);
								shareStr = this.getString(R.string.listening_to, title);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareStr);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (null != shareIntent) {
						startActivity(shareIntent);
					}
				}
				break;
			// Download, then play. A PLAY intent for this track and a LOAD intent for the saved
			// playlist are wrapped in PendingIntents and given to the cache service, bound or not,
			// to fire after the download. Each PendingIntent gets its own IdGenerator request
			// code, so PendingIntents for different tracks stay distinct. Live streams and
			// uncacheable items are skipped.
			case 11:
				if (null != playlist) {
					final AudioItem item2 = playlist.getItem(index);
					if ((null != item2) && item2.isCacheable()) {
						if (!item2.type.isLiveStream()) {
							final int jobID = IdGenerator.next();
							final Playlist jobList = playlist;
							final String jobTitle = item2.title;
							final Intent jobIntent = new Intent(
									"com.mivorio.dev528355.app507036.audio.action.PLAY", null,
									Audio604121.this, AudioService.class);
							jobIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
							jobIntent
									.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE",
											0);
							if (null != jobList) {
								jobIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID",
										jobList.id);
							}
							jobIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
									Audio604121_PlaylistManager.getActionPrefix());
							if ((null != jobTitle) && !jobTitle.isEmpty()) {
								jobIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", jobTitle);
							}
							final Intent jobIntent2 =
									Audio604121_PlaylistManager.createLoadIntent(this, "Audio604121_playlist.json");
							final PendingIntent jobIntClient = PendingIntent.getService(this,
									IdGenerator.next(), jobIntent2, 0);
							jobIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
									jobIntClient);
							final PendingIntent jobIntAction = PendingIntent.getService(this,
									jobID, jobIntent, 0);
							if (null != jobIntAction) {
								if (null != cacheService) {
									cacheService.download(item2.uri, false, true, jobIntAction);
								} else {
									// The cache service is not bound yet, so ask it through an intent.
									final Intent downloadIntent =
											new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI",
											item2.uri);
									downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT",
											jobIntAction);
									startService(downloadIntent);
								}
								getAnalyticsEvent();
								getString(R.string.Audio604121_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio604121");
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Download only, with AUTOPLAY false. Live streams and uncacheable items are skipped.
			case 12:
				if (null != playlist) {
					final AudioItem item2 = playlist.getItem(index);
					if ((item2 != null) && item2.isCacheable()) {
						if (!item2.type.isLiveStream()) {
							final Intent jobIntent;
							if (null != cacheService) {
								cacheService.startDownload(item2.uri);
							} else {
								// The cache service is not bound yet, so ask it through an intent.
								jobIntent = new Intent(
										"com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								jobIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI",
										item2.uri);
								jobIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
								startService(jobIntent);
							}
						}
					}
				}
				break;
			// The cache entry is deleted only while the cache service is bound. Group 19 also
			// covers the unbound case by sending an intent.
			case 13:
				if ((null != playlist) && (null != cacheService)) {
					final AudioItem item2 = playlist.getItem(index);
					if (null != item2) {
						cacheService.deleteCacheEntry(item2.uri);
					}
				}
				break;
			// Both groups play the chosen track.
			case 14:
			case 15:
				playTrackAt(index);
				getAnalyticsEvent();
				getString(R.string.Audio604121_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio604121");
				break;
			// Pause, and stop in group 17, act only on the current track of the playing playlist.
			// Retries and auto-resume are switched off first.
			case 16:
				if (null != audioService) {
					if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						final Intent svcIntent = new Intent(audioService.getPauseAction(), null, Audio604121.this,
								audioService.getClass());
						startService(svcIntent);
					}
				}
				break;
			case 17:
				if (null != audioService) {
					if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						final Intent svcIntent = new Intent(audioService.getStopAction(), null, Audio604121.this,
								audioService.getClass());
						startService(svcIntent);
					}
				}
				break;
			// Rewind. The current track of the playing playlist also seeks to 0. For any track,
			// the stored cache position is reset to 0 when the cache service is bound, and the
			// list is redrawn.
			case 18:
				if ((null != audioService) && (null != playlist)) {
					boolean refreshDisplay = false;
					if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (null != cacheService) {
							cacheService.setPosition(playlist.getUri(index), 0);
						}
						refreshDisplay = true;
					}
					if (!refreshDisplay) {
						if (null != cacheService) {
							cacheService.setPosition(playlist.getUri(index), 0);
							refreshDisplay = true;
						}
					}
					if (refreshDisplay) {
						final RecyclerView.Adapter adapter = trackList.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (null != playlist) {
					final AudioItem item2 = playlist.getItem(index);
					if (null != item2) {
						final Intent jobIntent;
						if (null != cacheService) {
							cacheService.deleteCacheEntry(item2.uri);
						} else {
							// The cache service is not bound yet, so ask it through an intent.
							jobIntent = new Intent(
									"com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							jobIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI",
									item2.uri);
							startService(jobIntent);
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
	 * Gives OFF when no value is stored. A stored name that is not a RepeatMode constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	/**
	 * Gives SEQUENTIAL when no value is stored. An unknown stored name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * Pairs with the restore block in onCreate. The scroll offset is written only while the info
	 * dialog shows, so at other times onCreate reads its default of 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outstate) {
		super.onSaveInstanceState(outstate);
		if (pendingInfoItem != null) {
			outstate.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outstate.putString("LastBad7Html", lastBadHtml);
		outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (null != trackInfoView)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
				trackInfoScrollY = scrollView.getScrollY();
				outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outstate.putString("TrackInfoTitle", trackInfoTitle);
		outstate.putString("TrackInfoAlbum", trackInfoAlbum);
		outstate.putString("TrackInfoArtist", trackInfoArtist);
		outstate.putString("TrackInfoYear", trackInfoYear);
		outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outstate.putString("TrackInfoDescription", trackInfoDescription);
		outstate.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outstate.putBoolean("NeedRefreshAction", refreshNeeded);
		outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outstate.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the instance is being retained across a configuration change. onPause sets the
	 * flag back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * statusText is recorded even when the title view is missing, so later comparisons with
	 * no_track still see the intended text.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Does nothing until the current-time view has been looked up. Otherwise it stops the blinker
	 * and forces the time visible, so a stop between ticks never leaves the time hidden.
	 */
	private void stopBlinking() {
		if ((null != blinker) && (null != currentTimeView)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Moves this playlist to the index. When the adapter has an item there and the service exists,
	 * it gives the service this playlist and sends a play intent for that index. If the service is
	 * not bound, the same intent is used to bind, and onServiceConnected then refreshes the
	 * controls.
	 */
	private void playTrackAt(final int index) {
		if (null != playlist) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		final AudioItem item = (null != adapter) ? adapter.getItem(index) : null;
		if ((null != item) && (null != audioService)) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			final Intent svcIntent = new Intent(audioService.getPlayAction(), null, Audio604121.this,
					audioService.getClass());
			svcIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
			startService(svcIntent);
			// Cleared so that setTrackTitle looks the view up again.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, Audio604121.this, Audio604121.this,
					playlist, R.layout.audio_list_row_audio604121));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if ((null != playlist) && (null != audioService)) {
			// A requested track or a pending auto-play starts only when the service is stopped, or
			// paused on another playlist. Example: AutoPlayTrack 3 while the service is paused on
			// this playlist plays nothing, yet autoPlayTrack is still reset to -1.
			if (autoPlayTrack >= 0) {
				boolean autoPlay = false;
				final Playlist audioPlaylist = audioService.getPlaylist();
				final boolean sameChannel = playlist.isSamePlaylist(audioPlaylist);
				if (audioService.isStopped()) {
					autoPlay = true;
				} else if (audioService.isPaused() && !sameChannel) {
					autoPlay = true;
				}
				if (autoPlay) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean autoPlay = false;
				final Playlist audioPlaylist = audioService.getPlaylist();
				final boolean sameChannel = playlist.isSamePlaylist(audioPlaylist);
				if (audioService.isStopped()) {
					autoPlay = true;
				} else if (audioService.isPaused() && !sameChannel) {
					autoPlay = true;
				}
				if (autoPlay) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * App-wide preferences under a fixed name. They hold PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev528355.app507036.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The view is looked up lazily and cached. A missing view makes the call a no-op.
	 */
	private void setCurrentTime(final String time) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(final String time) {
		if (null == totalTimeView) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Scrolls to the first fully visible row that saveListPosition stored in this activity's own
	 * preferences, or to row 0 when none was stored.
	 */
	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (null != prefs) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (null != listLayout) {
				listLayout.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * A result of -1, meaning no row is fully visible, is stored as 0. The playlist's player state
	 * and current index are stored alongside, under playerState and currentTrack.
	 */
	private void saveListPosition() {
		if (null != listLayout) {
			int index = listLayout.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (null != prefs) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putInt("listIndex", index);
					if (null != playlist) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False without a service or a playlist. Otherwise isSamePlaylist decides whether the
	 * service's list is this screen's list.
	 */
	private boolean isPlayingThisPlaylist() {
		if ((audioService == null) || (playlist == null)) {
			return false;
		}
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		Dialog newDialog = null;
		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				newDialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			// Cancelling while a lookup runs cancels the lookup and removes the dialog. The next
			// showDialog then creates a new dialog, and onPrepareDialog starts a fresh lookup.
			case DIALOG_TRACK_INFO_PROGRESS:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				newDialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (null != infoTask) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			default:
				newDialog = super.onCreateDialog(dialogId);
				break;
		}
		return newDialog;
	}

	/**
	 * For DIALOG_TRACK_INFO, each optional section (artist, album, year, stream status and
	 * description) shows its heading, divider and text only when its string is non-empty. For
	 * DIALOG_TRACK_INFO_PROGRESS, it starts the lookup for pendingInfoItem with a stream, asset or
	 * file task.
	 */
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (null != trackInfoView)) {
				final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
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
				final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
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
				final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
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
				final TextView shoutcastTextView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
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
				final View descriptionHeadingView = trackInfoView
						.findViewById(R.id.description_heading);
				final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (null != scrollView) {
							// Posted so the scroll happens after the dialog's layout, when the
							// saved offset can be reached.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
		} else if (dialogId == DIALOG_TRACK_INFO_PROGRESS) {
			if (null != pendingInfoItem) {
				final AudioItem item = pendingInfoItem;
				// Live streams query the stream unless their URI equals lastBadHtml. In that case
				// empty info is shown at once.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingInfoItem = item;
						final StreamInfoTask.ResultListener loader = new Audio604121StreamInfoListener(this, item);
						final StreamInfoTask task = new StreamInfoTask(loader);
						infoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingInfoItem = item;
					final TrackInfoListener loader = new Audio604121FileTrackInfoListener(this, item);
					// Assets are opened by file descriptor from the app's assets, prefixed with
					// the playlist folder when one is set. An asset that cannot be opened posts
					// Audio604121FallbackTrackInfoRunnable instead.
					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(loader);
						infoTask = task;
						try {
							String assetPath = item.uri;
							final String assetFolder = playlist != null ? playlist.folder : null;
							if ((null != assetFolder) && !"".equals(assetFolder)) {
								// The item path is relative to the playlist's asset folder.
								assetPath = assetFolder + "/" + assetPath;
							}
							task.execute(getAssets().openFd(assetPath));
						} catch (final IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio604121FallbackTrackInfoRunnable(this, item));
							}
						}
					} else {
						final FileInfoTask task = new FileInfoTask(loader);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no item to look up, a failure toast is posted instead.
				if (mainHandler != null) {
					mainHandler.post(new Audio604121TrackInfoFailureToast(this));
				}
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)", keeping only the parts that are present, appends the
	 * URI for remote tracks and wraps the result in the listening_to string. Example: title
	 * "Song", artist "A", no album and year "1999" give "Song (A, 1999)".
	 */
	private String describeTrack(final AudioItem trackItem) {
		String title = "";
		if (null != trackItem) {
			title = trackItem.title;
			if ((null != title) && (title.length() > 0)) {
				final String artist = trackItem.artist;
				final String album = trackItem.album;
				final String year = trackItem.year;
				boolean haveArtist = false;
				if ((null != artist) && (artist.length() > 0)) {
					haveArtist = true;
				}
				boolean haveAlbum = false;
				if ((null != album) && (album.length() > 0)) {
					haveAlbum = true;
				}
				boolean haveYear = false;
				if ((null != year) && (year.length() > 0)) {
					haveYear = true;
				}
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else {
						if (haveYear) {
							title += year;
						}
					}
					title += ")";
				}
				// Remote tracks also get their URI appended after a space.
				if (trackItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += trackItem.uri;
				}
			} else {
				// Without a title, the URI stands in, or an empty string when the URI is null.
				title = trackItem.uri;
				if (null == title) {
					title = "";
				}
			}
		}
		title = getString(R.string.listening_to, title);
		return title;
	}

	/**
	 * With real stream info, the title gets the stream's song title after two line separators, and
	 * trackInfoShoutcast gets five lines: online or offline, current and unique listeners, peak,
	 * maximum and bitrate. Otherwise only the item's title is used and the stream section is
	 * emptied. Artist, album and year are always emptied.
	 */
	private void fillTrackInfo(final AudioItem item, final TrackInfo2 status) {
		if ((null != status) && (status != TrackInfo2.empty())) {
			final String crLf = System.getProperty("line.separator");
			if (status.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + crLf + crLf + status.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			final StringBuilder sb = new StringBuilder();
			sb.append(getString((status.status != 0) ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(crLf);
			sb.append(getString(R.string.metadata_current_listeners,
					status.currentListeners, status.uniqueListeners))
					.append(crLf);
			sb.append(getString(R.string.metadata_peak_listeners, status.peakListeners))
					.append(crLf);
			sb.append(getString(R.string.metadata_max_listeners, status.maxListeners))
					.append(crLf);
			sb.append(getString(R.string.metadata_bitrate, status.bitrate));
			trackInfoShoutcast = sb.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called by the lookup listeners. The dialog work is posted to mainHandler, so it runs on the
	 * activity's thread. The progress dialog is removed before the info dialog opens with its
	 * scroll reset to 0.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 status) {
		infoTask = null;
		pendingInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					fillTrackInfo(item, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Back from the write-settings screen: the pending storage request continues only if the grant
	 * was given and both pending values are still set. Otherwise the pending values are cleared.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		switch (requestCode) {
			case REQ_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if ((pendingPermRequest != -1) && (pendingRingtoneType != -1)) {
						requestStoragePermission(pendingPermRequest, pendingRingtoneType);
					}
				} else {
					pendingPermRequest = -1;
					pendingRingtoneType = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * An empty grantResults array, as happens when the request is interrupted, sets nothing. The
	 * pending values are cleared afterwards in every branch, including the default one.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
										   final int[] grantResults) {
		switch (requestCode) {
			case REQ_STORAGE_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQ_STORAGE_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQ_STORAGE_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not a live stream. For ringtones it also requires hasNoTelephony to be true.
	 * Each failed check shows its own toast. SetRingtoneService then receives the item, the
	 * playlist folder and the type.
	 */
	private void setAsRingtoneOrSound(final int index, final int type) {
		if (isExternalStorageMounted()) {
			if (null != playlist) {
				final AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index)
						: null;
				if (null != item) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								Audio604121.this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasNoTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(Audio604121.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(Audio604121.this,
							SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(intent);
				} else {
					Toast.makeText(Audio604121.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio604121.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					Audio604121.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
		int typeStringId;
		switch (type) {
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_RINGTONE:
				typeStringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeStringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeStringId = R.string.alarm_sound;
				break;
		}
		return getString(typeStringId);
	}

	/**
	 * Empty messages are ignored. One Toast object is reused, and its text is replaced before each
	 * show.
	 */
	private void showToast(final String message) {
		if ((null != message) && (message.length() > 0)) {
			if (null == statusToast) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != statusToast) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Saves the list position every time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * The share item is shown as an always-visible action, or removed when sharing is off. The
	 * refresh item stays only when refreshNeeded is true, and a spinner requested earlier through
	 * refreshSpinning starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				toggleRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first so the rebuilt list can scroll back to it.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getString(R.string.Audio604121_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio604121");
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				String shareStr = "";
				// Sharing prefers the service's now-playing text, with the URI added for remote
				// items. Without a prepared service, the playlist's current track is described
				// instead. If both give nothing, a track label is used.
				if ((null != audioService) && audioService.isPrepared()) {
					final String nowPlaying = audioService.getNowPlayingText();
					if ((null != nowPlaying) && (nowPlaying.length() > 0)
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						shareStr = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if ((null != currentItem) && currentItem.isRemote()) {
						if (shareStr.length() > 0) {
							shareStr = shareStr + " ";
						}
						shareStr = shareStr + currentItem.uri;
					}
				} else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
					shareStr = describeTrack(playlist.getCurrentItem());
				}
				final String shareText = (shareStr.length() == 0)
						? getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex))
						: shareStr;
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// handled stays false, so the base class also receives the item after the mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(), null, Audio604121.this,
							audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entry that matches the current shuffle and repeat modes. SEQUENTIAL maps
	 * to shuffle_mode_off, and any repeat mode other than ONE_TRACK or ALL_TRACKS maps to
	 * repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				final MenuItem checkedItem = subMenu.findItem(
						(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
								? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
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
				final MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Adds the per-track actions only for a valid index. The index goes in the item id and the
	 * action in the group id: 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share. Info
	 * appears only when the item exists, and ringtone only when hasNoTelephony is true.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		if ((null != playlist) && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				if (hasNoTelephony()) {
					menu.add(1, index, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative positions are ignored. Any other position plays that track and logs a play event.
	 */
	@Override
	public final void onItemClick(final int pos) {
		if (pos < 0) {
			return;
		}
		playTrackAt(pos);
		getAnalyticsEvent();
		getString(R.string.Audio604121_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio604121");
	}

	/**
	 * Asks the manager to load Audio604121_playlist.json if it is no older than maxTimeElapsed.
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers, and the
	 * second one leads to an expansion.
	 */
	private void loadPlaylistFile(final long maxTimeElapsed) {
		final Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604121.PlaylistManager.action.LOAD", null,
				Audio604121.this, Audio604121_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
				"Audio604121_playlist.json");
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxTimeElapsed);
		startService(intent);
	}

	/**
	 * Called by the track-info callbacks (Audio604121FileTrackInfoListener,
	 * Audio604121FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
	 * dropped so cancelling has nothing left to stop.
	 */
	void resetTrackInfo() {
		infoTask = null;
	}

	/**
	 * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
	 */
	void updateTrackLabels() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * The lookup's item is used up and a new dialog starts at the top.
	 */
	void prepareTrackInfoDialog() {
		pendingInfoItem = null;
		trackInfoScrollY = 0;
	}
}
