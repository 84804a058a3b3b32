/*
 * An activity that lists a playlist of audio tracks, drives playback through a bound AudioService,
 * and mirrors the service's local broadcasts in its play/pause buttons, seek bar, time labels and
 * title. The playlist is either built at once from resource arrays or, when expandable, loaded,
 * expanded and saved by Audio604140_PlaylistManager, which answers through broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers; onStop saves, unbinds and unregisters them, so service fields can be null at any
 * callback. Per-track context menu actions set ringtones after permission checks, share text, show
 * a track-info dialog, or manage cached downloads.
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

public class Audio604140 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	
	private static boolean firstRun=true;
	/**
	 * Lets the superclass refresh first, then loads an ad into the contentAdLayout container of
	 * this screen's layout.
	 */
	@Override
	public final void refreshAds() {
		super.refreshAds();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, layout);
	}
	
	private static AccessPolicy licenseChecker=new AccessPolicy();
	/**
	 * The answer comes straight from the static AccessPolicy, which is shared by every instance of
	 * this activity and always asked with the key "none".
	 */
	@Override
	protected final boolean checkAccess(){
		return licenseChecker.isAllowed(this,"none");
	}
	
	/**
	 * Holds the last background colour given to applyColors; it is written only when that colour
	 * is not -1.
	 */
	private int controlsColor;
	/**
	 * Starts at -1 and is assigned nowhere in this class; it is only passed to
	 * TrackLabels.getLabel to build the fallback share text.
	 */
	int currentIndex=-1;
	/**
	 * A value of -1 means "no colour given": with -1 as background the control strip keeps its
	 * current colour, and the icon colour is handed on to applyThemeColors, where -1 makes it
	 * resolve the colour from the toolbar theme instead.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int iconColor) {
		if(backgroundColor!=-1){
			controlsColor = backgroundColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if(controlLayout!=null) {
				controlLayout.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(iconColor);
	}

	/**
	 * Root of the track-info dialog (id 2); it is inflated in onCreateDialog, filled in
	 * onPrepareDialog, and read by onSaveInstanceState to capture the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The fields below hold the text of the track-info dialog and its scroll offset; they are
	 * saved and restored across recreation, and in onPrepareDialog a null or empty value hides the
	 * whole section it belongs to.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being looked up. While it is non-null onCreate counts a lookup as
	 * pending; it is cleared when a lookup ends, fails or is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info lookup; kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Compared with a stream URI in isNewBadHtml; when they are equal, dialog 3 skips the stream
	 * metadata request and shows empty stream info at once. It is restored from the saved state
	 * under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Both service references come from the binders in the two ServiceConnection objects below and
	 * stay null until a connection is made.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Gates for the context menu entries (ringtone, notification, alarm, share) and for the share
	 * action in the options menu; onCreateItemContextMenu and onContextItemSelected both test
	 * them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean optionsShareEnabled = true;

	/**
	 * The refresh menu item, whose expanded action view shows progress; null until the options
	 * menu is created, and kept null when needRefreshAction is false.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when startRefresh runs before the menu exists, so onCreateOptionsMenu can start the
	 * progress once refreshItem is found; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private Playlist playlist;
	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Background cache/status reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra and wins over
	 * playFirstTrack; both are consumed once the playlist and service are ready and then reset so
	 * the track plays once.
	 */
	private boolean playFirstTrack;
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder wraps a reference to the service; get() can return null, which is why
			// audioService is tested again below before use.
			Audio604140.this.audioService =
					(AudioService) ((ServiceBinder) service).serviceReference.get();
			Audio604140.this.serviceBound = true;

			// The playback UI is refreshed before the playlist hand-off, so a connect to a service
			// already playing this list shows its state at once.
			updatePlaybackUi();
			if (audioService != null) {
				// A paused service starts the blink timer, which makes the current-time label
				// flash.
				if (isPlayingThisPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist != null && currentPlaylist.size() != 0) {
						// When the service already holds this same list, the activity adopts the
						// service's instance so both sides share the current index and player
						// state; a service with no list or an empty one is given the activity's
						// list instead. A service holding a different non-empty list is left
						// alone.
						if (playlist.isSamePlaylist(currentPlaylist)) {
							playlist = currentPlaylist;
							audioService.retryCount = 0;
							audioService.setAutoResume(false);

							PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
							if(adapter != null) adapter.setPlaylist(currentPlaylist);
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
					}
					// Pending auto-play is honoured only after the hand-off above. Example:
					// launched with AutoPlayTrack 3, the first connect calls playTrack(3) and
					// clears both flags, so a later reconnect does not replay it.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playFirstTrack = false;
					} else if (playFirstTrack) {
						playTrack(0);
						playFirstTrack = false;
					}
				}
			}
			// The icons are refreshed now because getShuffleMode and getRepeatMode can fall back
			// to the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared here; audioService keeps its last reference until
			// onDestroy.
			Audio604140.this.serviceBound = false;
		}
	};

	/**
	 * serviceBinding marks a bind request in flight, so onStart does not issue a second
	 * bindService before onServiceConnected arrives; onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	 /**
	  * True only for the MEDIA_MOUNTED state; a read-only or missing card returns false, which
	  * blocks setAsRingtone.
	  */
	 private static boolean isExternalStorageMounted() {
		 return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	 }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// After the service is obtained, the shared cache file "audio_cache.dat" is selected
			// first and then "Audio604140_cache.dat" is merged into it; the merge relies on the
			// selection made just before it.
			Audio604140.this.cacheService =
					(AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Audio604140.this.cacheServiceBound = true;

			String cacheFileName = "audio_cache.dat";
			cacheService.selectFile(cacheFileName);
			String identifier = "Audio604140";
			String cacheDatFileName = identifier+"_cache.dat";

			cacheService.mergeCache(cacheDatFileName);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio604140.this.cacheServiceBound = false;
			Audio604140.this.bannerAd = null;
		}
	};

	private boolean cacheServiceBound = false;
	private boolean retainingInstance;
	private TrackInfoLoader bannerAd;
	
	/**
	 * Reconciles the cache records of every playlist track with the files on disk and, when the
	 * service is bound, with the current playback state. doInBackground returns a Boolean that is
	 * true if any record changed, and onPostExecute then redraws the track list. The loop checks
	 * isCancelled on each track so onStop's cancel(true) ends it early.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio604140 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null &&
					activity.cacheService != null){
				// With caching disabled (saveUrls false), every downloaded record fails the file
				// check below and is marked not downloaded.
				boolean saveUrls = CacheSettings.isCacheEnabled();
				boolean prefetch = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null){
					// The current track is compared only when the service plays this same list;
					// otherwise AudioItem.empty() stands in, so no track counts as current.
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Get the currently loaded track in the playback service.
					AudioItem currentTrack =
							(playingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Loop through all of the tracks in the playlist.
					int trackCount = activity.playlist.size();
					for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
						// Get a track to examine.
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							// Is this track in the cache?
							String sourceUrl = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentTrack);

							if (activity.cacheService.isTracked(sourceUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(sourceUrl);
								// Check that the cached file still exists.
								if (cacheItem.downloaded) {
									// A record stays downloaded only if caching is on, it names a
									// non-empty file, and that file exists. Example: a downloaded
									// record whose file was deleted yields false, so
									// setDownloaded(false) runs and the list is redrawn.
									boolean doneWithIt = ((saveUrls
											&& activity.cacheService != null
											&& cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) &&
											new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

									if (!doneWithIt) {
										activity.cacheService.setDownloaded(sourceUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean doneWithIt = ((saveUrls
											&& activity.cacheService != null
											&& cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) &&
											new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

									if (doneWithIt) {
										activity.cacheService.setDownloaded(sourceUrl, true);
									} else {
										activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Get the status of the cached track.
								CacheItem.CacheState trackStatus = cacheItem.state;
								// With auto-download on, a queued track is started here, unless it
								// is not cacheable or is a live stream.
								if (prefetch && (trackStatus == CacheItem.CacheState.QUEUED)) {
									// Track is queued to be downloaded.
									if (track.isCacheable() && !track.type
											.isLiveStream()) {
										activity.cacheService.startDownload(track.uri);
									}
								} else if (trackStatus == CacheItem.CacheState.PLAYING ||
										trackStatus == CacheItem.CacheState.STREAMING) {
									// Track is playing or currently streaming.
									if (!playingThisPlaylist || !isCurrentTrack) {
										activity.cacheService.setStatus(sourceUrl,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Update the status of the currently playing track.
							if (playingThisPlaylist && isCurrentTrack) {
								// Get the playing status of the media player service.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(sourceUrl,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(sourceUrl,
												CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(sourceUrl,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Loop through all of the tracks in the playlist.
					int trackCount = activity.playlist.size();
					for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
						// Get a track to examine.
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							// Is this track in the cache?
							String sourceUrl = track.uri;
							if (activity.cacheService.isTracked(sourceUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(sourceUrl);
								// Check that the cached file still exists.
								if (cacheItem.downloaded) {
									boolean doneWithIt = ((saveUrls
											&& activity.cacheService != null
											&& cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) &&
											new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

									if (!doneWithIt) {
										activity.cacheService.setDownloaded(sourceUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean doneWithIt = ((saveUrls
											&& activity.cacheService != null
											&& cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) &&
											new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

									if (doneWithIt) {
										activity.cacheService.setDownloaded(sourceUrl, true);
									} else {
										activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean returned by doInBackground is unboxed here; redrawing is skipped when
			// nothing changed or the task was cancelled.
			boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist, so
	 * another list's events never move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
				String stateName
						= intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
				int type = intent.getIntExtra(
						"com.mivorio.dev528355.app507036.extra.PLAYER_TYPE",
						0);
				// The extra must hold the exact name of a PlaybackState constant; valueOf throws
				// for any other text.
				AudioService.PlaybackState newlyChangedState = AudioService.PlaybackState.valueOf(stateName);
				switch (newlyChangedState) {
					// Paused keeps the play button visible and flashes the time; Playing and
					// Preparing show the pause button and stop the flashing.
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkTimer!=null) blinkTimer.start();
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// The seek bar is looked up again because onStop clears the cached reference.
					// A title other than the "no track" text is blanked, while the "no track" text
					// itself is kept.
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// After any state change the rows are redrawn so the playing row's marker follows
				// the service.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if(adapter!=null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) return;
				int newPosition = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
				seekBar.setProgress(newPosition);
				String formattedTime = TimeFormatter.format(newPosition);
				setCurrentTime(formattedTime);
			} else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to "no track". Non-empty text is blanked while the service
				// is stopped and a real title is shown, matching the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if ((audioService != null) &&
							(audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null && !statusText.equals(getString(R.string.no_track))))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
				final String reason = intent.
						getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
				// A null error message leaves the current title alone.
				if (reason != null)  setTrackTitle(reason);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
	
			if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist with the user's shuffle and
	 * repeat modes. LOADED also saves the list and refreshes the playback UI, while EXPANDED stops
	 * the refresh progress. NOT_LOADED starts an expansion instead, and an ERROR with status
	 * ERROR_EXPANDING only stops the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is computed before the field is replaced, so it compares the
				// service's list with the previous local list: true when the service has no list
				// or holds that same list.
				boolean updateService = ((audioService != null) && (
						(audioService.getPlaylist() == null) || audioService.getPlaylist()
								.isSamePlaylist(playlist)));
				// The modes are read before the swap, so any fallback to playlist.repeatMode or
				// shuffleMode uses the old list; the loaded list then takes them over.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio604140_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					if(audioService!=null && isPlayingThisPlaylist())
					{
						if(audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if(blinkTimer!=null) blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = ((audioService != null) && (
						(audioService.getPlaylist() == null) || audioService.getPlaylist()
								.isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio604140_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefresh();
			} else if ("com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra(
						"com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must name a PlaylistStatus constant; valueOf throws for any
					// other text.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands a newly loaded playlist to the playback service, keeping its current track selected.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Nothing happens when either side is missing. If the service already has a list that
		// neither matches the local one nor counts as the same list as the loaded one, the method
		// returns and the service keeps playing its own list. Otherwise the loaded list receives
		// the service's current index and state and is installed in the service.
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// Make sure the item is still in the new playlist.
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only if, in the new list, it points at the
					// item the service is playing. Otherwise the item is looked up in the new
					// list, first by value and then by URI, because expansion can produce new item
					// objects.
					if (currentTrackIndex == -1 || !AudioItem.areSame(loadedPlaylist
							.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = loadedPlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1) {
								// Find the item in the playlist using the URI.
								currentTrackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the loaded list's own
					// current index unchanged.
					if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
						loadedPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The service's playback state is copied so the new list reports whether its
				// current track is playing or paused.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is
	 * compared with the "no track" string to decide whether a title may be overwritten, and saved
	 * across recreation.
	 */
	private String statusText;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected LinearLayoutManager layoutManager;

	/**
	 * The time and title views are looked up lazily and cached; onStop clears titleView so it is
	 * found again after restart.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(
					R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(
					R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	private void setTrackTitle(String title){
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(
					R.id.track_title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}


	/**
	 * Set in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queuing another.
	 */
	private Toast toast = null;

	/**
	 * Builds the lower-case category followed by "_event", which gives "audio_event".
	 */
	private static final String getEventName() {
		final StringBuilder out = new StringBuilder();
		final String category = "Audio";
		if (category != null) {
			out.append(category.toLowerCase());
		}
		out.append("_event");
		return out.toString();
	}

	/**
	 * Null or empty messages are ignored.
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

	protected RecyclerView trackList;

	/**
	 * Both colours start at the same fixed value until applyThemeColors runs; accentColor paints
	 * active controls and inactiveColor paints the shuffle and repeat indicators.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * An icon colour of -1 is replaced by the text colour of the toolbar theme; if that theme
	 * attribute cannot be resolved, the previous accent stays. The inactive colour is the theme's
	 * secondary text colour, with the accent passed in as its fallback. The accent then goes to
	 * play, pause, previous, next, the title and both time labels, and the inactive colour to
	 * shuffle and repeat, which updateShuffleIcon and updateRepeatIcon later recolour by mode.
	 */
	private void applyThemeColors(int color) {
		if (color != -1) {
			accentColor = color;
		} else {
			int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resid != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resid));
				accentColor = color;
			}
		}

		inactiveColor = accentColor;
		int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resid != 0) {
			color = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resid), inactiveColor);
			inactiveColor = color;
		}

		// Update the image view colors.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected final String getActivityTitle() {
		String title = getString(R.string.Audio604140_activity_title);
		return title;
	}

	@Override
	protected final String getActivityType() {
		final String category = "Audio";
		return category;
	}

	/**
	 * The list of activity classes comes from the activity_000_classes string array resource.
	 */
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Polls the service once per second while it plays: each run copies the position to the seek
	 * bar and label, then posts itself again only if isPlaying is still true, so polling ends by
	 * itself on pause or stop. A position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) return;
			
			if (seekBar == null) return;
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				String formattedTime = TimeFormatter.format(position);
				setCurrentTime(formattedTime);
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Carry a ringtone request across the asynchronous permission steps. The type is the menu code
	 * (1 ringtone, 2 notification, 3 alarm), not a RingtoneManager constant, and -1 means nothing
	 * is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Write-settings access is only checked on API 23 and above; older versions always return
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean permission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permission = Settings.System.canWrite(this);
		}

		return permission;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only a phone type of PHONE_TYPE_NONE
	 * blocks ringtone setting.
	 */
	private boolean hasPhoneService() {
		// If there is no phone service, DO NOT allow ringtone to be set.
		TelephonyManager telephony =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean hasPhone =
				(telephony == null) ||
						(telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasPhone;
	}

	/**
	 * Asks before opening the system write-settings screen for this package with request code 50.
	 * The answer arrives in onActivityResult, while the negative button, other buttons and cancel
	 * all clear the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
			                    int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				clickListener,
				cancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
	                             Intent data) {
		// Request 50 comes from requestWriteSettingsPermission. If access is now granted and a
		// request is pending, it goes on to the storage-permission step; if access was refused,
		// the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks run in this order: storage mounted, a playlist present, a valid index with a track,
	 * not a live stream, and phone service when the type is a ringtone. Each failure shows a long
	 * toast and returns. On success SetRingtoneService receives the track, the playlist folder and
	 * the type. The type here is a RingtoneManager constant, since getSoundTypeName throws for
	 * anything else.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// If there is no phone service, DO NOT allow ringtone to be set.
					if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				} else {
					Toast.makeText(this, getString(R.string.error_could_not_get_selected_item),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The storage-permission request uses the pending type code (1, 2 or 3) as its request code,
	 * so onRequestPermissionsResult can tell which sound was wanted. When permission is already
	 * held, the code maps straight to a RingtoneManager type and the pending state is cleared.
	 * Example: menu group 2 ends in setAsRingtone(index, TYPE_NOTIFICATION).
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
					                    int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio604140.this,
										new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
								break;

							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						clickListener,
						cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingRingtoneType);
			}
		} else {
			// We already have permission to write to storage.
			switch (pendingRingtoneType) {
				case 1:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Request codes 1 to 3 map to ringtone, notification and alarm, and act only when the first
	 * result is granted. Any other code goes to the superclass. The pending state is cleared in
	 * every case, including denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode,
						permissions,
						grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id carries the list position, which onContextItemSelected reads back.
	 * The info entry is added only for a non-null track, and the ringtone entry also needs phone
	 * service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,
	                                      int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			final AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		int titleResId = R.string.Audio604140_activity_title;
		setActivityTitle(titleResId);
		// Load the music controls as a separate layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(
					R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(
					R.id.pause);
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

		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// True when the saved state had the track-info dialog showing or a lookup pending; it then
		// makes the playlist load use a max age of 0 instead of one day.
		boolean onResumeTasks = false;

		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("ShowingTrackInfo")) {
				onResumeTasks = true;
			}
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The restore keys must match those written in onSaveInstanceState, including
			// "LastBad7Html" and "StartProgressWhenActionReady".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) onResumeTasks = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText!=null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// Auto-play is read only on a fresh start, so recreation after rotation does not restart
		// the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstTrack = false;

		// When the playlist manager is not already working, an expandable list is loaded in the
		// background with a max age of 86400000 ms (one day), and a plain list is built at once
		// from the four resource arrays and shown. When the manager is busy, no new request is
		// sent: the expandable flag is recomputed only on a fresh start, and progress is shown if
		// an expansion is under way.
		if (!Audio604140_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio604140_track_types,
						R.array.Audio604140_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the playlist on a background thread.
				long maxAge = (showingTrackInfo || onResumeTasks)
						? 0 : 86400000;
				loadPlaylist(maxAge);
			} else {
				// This playlist is not expandable. Go ahead and process it.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.name = "Audio604140/playlist_133";
				expander = expander.addTracks(this,
						R.array.Audio604140_track_files,
						R.array.Audio604140_track_titles,
						R.array.Audio604140_track_descriptions,
						R.array.Audio604140_track_types);
				expander.source =
						Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				String activityName = getClass().getName();
				expander.ownerClass = activityName;
				playlist = expander.build();
				setupTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio604140_track_types,
						R.array.Audio604140_track_files);
				needRefreshAction = playlistExpandable;
			}
			boolean expanding = Audio604140_PlaylistManager.isExpanding(this);
			if (expanding) {
				startRefresh();
			}
		}

		// The hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout medRect = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, medRect);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();

		// -1 makes applyThemeColors take the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The service is started and bound with the START action, guarded by serviceBinding so a
		// slow bind is not repeated. Each receiver is registered only when its field is null, and
		// onStop nulls the fields after unregistering, so register and unregister stay paired.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startServiceIntent = new Intent(
					"com.mivorio.dev528355.app507036.audio.action.START",
					null,
					this,
					AudioService.class);
			startServiceIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE",
					0);
			bindService(startServiceIntent,
					audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
			filter.addAction(
					"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver!=null)
				localBroadcast.registerReceiver( audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
					"com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if( setRingtoneReceiver!=null) {
				localBroadcast.registerReceiver( setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver!=null) localBroadcast.registerReceiver(playlistManagerReceiver, filter);
		}

		// If the service is not connected yet this shows the no-track state; onServiceConnected
		// calls it again once the service arrives.
		updatePlaybackUi();
	}

	@Override
	protected void onUserLeaveHint(){
	}

	/**
	 * Saves the list scroll position together with the playlist's player state and current track
	 * to the activity's preferences.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;

	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding;
		// cancelling the sync task and unbinding follow. Views cached here are cleared so they are
		// looked up again after restart.
		if (playlistExpandable && !Audio604140_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver!=null)
		{
			localBroadcast.unregisterReceiver( audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver!=null)
		{
			localBroadcast.unregisterReceiver( setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver!=null)
		{
			localBroadcast.unregisterReceiver( playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefresh();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(trackInfoItem!=null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is shown; otherwise the key is
		// not written and onCreate reads the default 0.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an expandable list follows the manager's last status: EXPANDED starts a new
		// expansion, SAVED reloads the saved file with a one-day max age, and any other status
		// does nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio604140_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	
	/**
	 * Each tick applies the current blinkVisible value and then flips it. Example: with false, the
	 * first tick hides the time label and the next one shows it again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(

			new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Stops the flashing and leaves the time label visible; it does nothing until the label has
	 * been looked up.
	 */
	private void resetTitleBlink() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private int lastRotation = -1;

	/**
	 * True only with both a bound service and a local playlist that counts as the same list the
	 * service holds.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) return;

		playTrack(position);
		String category = "Audio";
		String eventName = getEventName();
		String label = getString(R.string.Audio604140_activity_title);
		String value = "Audio604140";
		Analytics.logEvent(category, "Play", value);
	}

	/**
	 * The local list's current index is set first, then the track is taken from the adapter, so a
	 * position the adapter cannot resolve stops here. With a service, the playlist is handed over
	 * and a play intent carrying the index is sent; if the service is not bound it is bound again,
	 * otherwise the UI is refreshed. Without a service nothing is sent.
	 */
	private void playTrack(int position) {
		Playlist currentList = playlist;
		if(currentList !=null) currentList.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem track = (adapter!=null)?adapter.getItem(position):null;
		if (track == null) return;
		if(audioService!=null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent startServiceIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			startServiceIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", position);
			startService(startServiceIntent);		titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// Indicate that we want to be able to communicate with the service.
				bindService(startServiceIntent,
						audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if(v == null) return;
		int id = v.getId();
		
		if(id == R.id.play)
		{
			// Play sends the local current index, or 0 when there is no playlist, together with
			// the whole playlist.
			if(audioService !=null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent startServiceIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				int currentTrackIndex = ((playlist!=null)?playlist.getCurrentIndex():0);
				startServiceIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", currentTrackIndex);
				startServiceIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
				startService(startServiceIntent);
				String category = "Audio";
				String eventName = getEventName();
				String label = getString(R.string.Audio604140_activity_title);
				String value = "Audio604140";
				Analytics.logEvent(category, "Play", value);
			}
		} else if(id == R.id.pause)
		{
			if(audioService !=null)
			{
				Intent startServiceIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				
				startService(startServiceIntent);
			}
		} else if(id == R.id.stop)
		{
			if(audioService !=null)
			{
				Intent startServiceIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				
				startService(startServiceIntent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this list, previous and next go to the service. Otherwise
			// only the local selection moves and the rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent startServiceIntent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
				startService(startServiceIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter taskAdapter = trackList.getAdapter();
					if (taskAdapter != null) taskAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent startServiceIntent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(startServiceIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter taskAdapter = trackList.getAdapter();
					if (taskAdapter != null) taskAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				}
			}
		}  else if (v.getId() == R.id.indicator_shuffle) {
			if ((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (v.getId() == R.id.indicator_repeat) {
			// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming the new
			// mode.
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

	/**
	 * True while the track-info dialog should be open; it is saved across recreation and cleared
	 * by the dialog's OK button or by cancel.
	 */
	boolean showingTrackInfo;

	/**
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			default:
				break;

			// Fills dialog 2 from the trackInfo fields. The title falls back to the "no title"
			// text, and each other section shows its heading, divider and text only when its value
			// is non-empty, otherwise all three are hidden.
			case 2:
				if ((showingTrackInfo) && (trackInfoView != null)) {
					TextView titleTextView;
					View artistHead;
					View artistLine;
					TextView artistTextView;
					View albumHead;
					View albumLine;
					TextView albumTextView;
					View yearHead;
					View yearLine;
					TextView yearTextView;
					View scHead;
					View scLine;
					TextView scTextView;
					View descHead;
					View descLine;
					TextView descTextView;

					titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(
									getString(R.string.track_has_no_title));
						}
					}

					artistHead = trackInfoView.findViewById(R.id.artist_heading);
					artistLine = trackInfoView.findViewById(R.id.artist_line);
					artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHead != null) artistHead.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHead != null) artistHead.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					albumHead = trackInfoView.findViewById(R.id.album_heading);
					albumLine = trackInfoView.findViewById(R.id.album_line);
					albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHead != null) {
							albumHead.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHead != null) {
							albumHead.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					yearHead = trackInfoView.findViewById(R.id.year_heading);
					yearLine = trackInfoView.findViewById(R.id.year_line);
					yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHead != null) yearHead.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHead != null) yearHead.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					scHead = trackInfoView.findViewById(R.id.shoutcast_heading);
					scLine = trackInfoView.findViewById(R.id.shoutcast_line);
					scTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (scHead != null) scHead.setVisibility(View.VISIBLE);
						if (scLine != null) scLine.setVisibility(View.VISIBLE);
						if (scTextView != null) {
							scTextView.setText(trackInfoShoutcast);
							scTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (scHead != null) scHead.setVisibility(View.GONE);
						if (scLine != null) scLine.setVisibility(View.GONE);
						if (scTextView != null) scTextView.setVisibility(View.GONE);
					}

					descHead = trackInfoView.findViewById(R.id.description_heading);
					descLine = trackInfoView.findViewById(R.id.description_line);
					descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descHead != null) descHead.setVisibility(View.VISIBLE);
						if (descLine != null) descLine.setVisibility(View.VISIBLE);
						if (descTextView != null) {
							descTextView.setText(trackInfoDescription);
							descTextView.setVisibility(View.VISIBLE);

							// The saved scroll offset is restored in a posted Runnable so it runs
							// after layout; it is applied only when a description is present.
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
						if (descHead != null) descHead.setVisibility(View.GONE);
						if (descLine != null) descLine.setVisibility(View.GONE);
						if (descTextView != null) {
							descTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Starts the lookup behind the progress dialog. Live streams query stream metadata
			// unless the URI equals lastBadHtml, in which case empty stream info is shown at once.
			// Assets are opened through the asset manager, and a failure clears the lookup and
			// posts a fallback runnable. Other files go to FileInfoTask by URI. With no item, a
			// failure toast is posted.
			case 3:
				if (trackInfoItem != null) {
					if (trackInfoItem.type.isLiveStream()) {
						// Try to get the stream metadata unless this stream failed before.
						if (isNewBadHtml(trackInfoItem.uri)) {
							final AudioItem track = trackInfoItem;
							StreamInfoTask.ResultListener l = new Audio604140StreamInfoListener(this, track);

							String streamUrl = trackInfoItem.uri;
							StreamInfoTask task = new StreamInfoTask(l);
							trackInfoLoader = task;
							task.execute(streamUrl);
						} else {
							showStreamInfo(trackInfoItem, TrackInfo2.empty());
						}
					} else {
						final AudioItem track = trackInfoItem;
						TrackInfoListener trackInfoListener = new Audio604140FileTrackInfoListener(this, track);
						if (track.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
							trackInfoLoader = assetTask;
							AssetFileDescriptor afd = null;
							try {
								String assetPath = track.uri;

								String folder =
										playlist != null ? playlist.folder : null;
								// The asset path is the track URI prefixed with the playlist
								// folder when one is set. For example, folder "music" and URI
								// "a.mp3" open "music/a.mp3".
								if ((folder != null) && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								afd = getAssets().openFd(assetPath);
								assetTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoLoader = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio604140FallbackTrackInfoRunnable(this, track));
								}
							}
						} else {
							FileInfoTask remoteTask = new FileInfoTask(trackInfoListener);
							trackInfoLoader = remoteTask;
							remoteTask.execute(track.uri);
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Audio604140TrackInfoFailureToast(this));
					}
				}
				break;
		}
	}

	/**
	 * A null URI counts as not new; otherwise it is new unless it equals lastBadHtml.
	 */
	private boolean isNewBadHtml(String html) {
		boolean result = ((html != null) && !html.equals(lastBadHtml));
		return result;
	}

	/**
	 * Clears the lookup state at once, then on the handler closes the progress dialog, fills the
	 * info fields and opens dialog 2. With metadata, the title is the track title, two line
	 * separators and the song title, for example "Radio", "", "Song" on three lines. The status
	 * line reads online when status is non-zero, followed by the listener and bitrate lines.
	 */
	void showStreamInfo(final AudioItem track,
	                                              final TrackInfo2 inFo) {
		trackInfoLoader = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio604140.this.removeDialog(3);
					String newTitle;
					String shoutcastText;
					// The empty marker is recognised by identity with TrackInfo2.empty(), not by
					// content.
					if (inFo != null && inFo != TrackInfo2.empty()) {
						String newLine = System.getProperty("line.separator");
						if (inFo.getSongTitle().length() > 0) {
							newTitle = track.title + newLine + newLine + inFo.getSongTitle();
						} else {
							newTitle = track.title;
						}
						StringBuilder content = new StringBuilder();
						int msgId;
						msgId = (inFo.status != 0) ?
								R.string.metadata_status_online : R.string.metadata_status_offline;
						content.append(getString(msgId));
						content.append(newLine);
						content.append(getString(R.string.metadata_current_listeners,
								inFo.currentListeners,
								inFo.uniqueListeners));
						content.append(newLine);
						content.append(getString(R.string.metadata_peak_listeners,
								inFo.peakListeners));
						content.append(newLine);
						content.append(getString(R.string.metadata_max_listeners,
								inFo.maxListeners));
						content.append(newLine);
						content.append(getString(R.string.metadata_bitrate,
								inFo.bitrate));
						shoutcastText = content.toString();
					} else {
						newTitle = track.title;
						shoutcastText = "";
					}
					trackInfoTitle = newTitle;
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastText;
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio604140.this.showDialog(2);
					isNewBadHtml(track.uri);
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
			// The shuffle cases leave handled false, so super.onOptionsItemSelected also runs for
			// them; the repeat cases count as handled only when a playlist exists.
			case R.id.stop:
				if (audioService != null) {
					Intent stopServiceIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopServiceIntent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
				// The text prefers the service's now-playing text when it is prepared, with the
				// URI appended for remote items. Otherwise it uses the local current item through
				// buildNowPlayingText, and as a last resort a label from TrackLabels.
				String nowPlayingText = "";
				Playlist mainPlaylist = playlist;
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText =
								getString(R.string.listening_to,
										trackTitle);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null) {
						if (track.isRemote()) {
							if (nowPlayingText.length() > 0) nowPlayingText +=" ";
							nowPlayingText += track.uri;
						}
					}
				} else if (mainPlaylist != null && mainPlaylist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(mainPlaylist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText =
							getString(R.string.listening_to,
									TrackLabels.getLabel(this, currentIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.refresh:
				// Saves the scroll position before expanding, since the redrawn list restores it
				// through setupTrackList.
				saveListPosition();
				expandPlaylist();

				String category = "Audio";
				String eventName = getEventName();
				String label = getString(R.string.Audio604140_activity_title);
				String value = "Audio604140";
				Analytics.logEvent(category, "Refresh", value);
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int checkedResId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						 R.id.shuffle_mode_on;
				item = subMenu.findItem(checkedResId);
				if (item != null) item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedResId = R.id.repeat_mode_off;

				switch (mode) {
					case OFF:
						checkedResId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						checkedResId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedResId = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(checkedResId);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds "title (artist, album, year)", listing only the parts that are present, with the URI
	 * appended for remote items. A track without a title uses its URI alone. Example: title
	 * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". The result always goes
	 * through the listening_to format, even when the item supplies nothing.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";

		if (audioItem != null) {
			final String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				// Build a song line from the track title and its details.
				String line = title;

				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = ((artist != null) && (artist.length() > 0));
				final boolean hasAlbum = ((album != null) && (album.length() > 0));
				final boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasArtist || hasAlbum || hasYear) {
					line += " (";

					if (hasArtist) {
						line += artist;
						if (hasAlbum) {
							line += ", " + album;
						}
						if (hasYear) {
							line += ", " + year;
						}
					} else if (hasAlbum) {
						line += album;
						if (hasYear) {
							line += ", " + year;
						}
					} else {
						if (hasYear) {
							line += year;
						}
					}
					line += ")";
				}

				nowPlayingText = line;
				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else {
				final String trackUri = audioItem.uri;
				if ((trackUri != null) && (trackUri.length() > 0)) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		String result = getString(R.string.listening_to,
				nowPlayingText);
		return result;
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// With no saved value the list scrolls to the top (index 0).
			int firstListIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstListIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first completely visible row is stored, and 0 is used when no row is fully
			// visible. commit writes synchronously before onPause returns.
			int firstListIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstListIndex == RecyclerView.NO_POSITION) firstListIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstListIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * A named preferences file, separate from getPreferences, that holds REPEAT_MODE and
	 * PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev528355.app507036.AudioActivity",
				Context.MODE_PRIVATE);
		return preferences;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Stored preferences come first. Because loadRepeatMode supplies OFF as a default whenever
		// preferences exist, the playlist and service fallbacks apply only if getPrefs returns
		// null; getShuffleMode works the same way with SEQUENTIAL.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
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
		Playlist.ShuffleMode mode = loadShuffleMode();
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

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// A stored name that is not a RepeatMode constant makes valueOf throw; loadShuffleMode
			// has the same rule.
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * The local list is reshuffled when SHUFFLE is chosen. The service's list is shuffled only
	 * when no local list exists or it is not reported to have the same order as the local one. The
	 * mode is then saved and the icon updated.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// If we have a playlist selected, apply the mode to it.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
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

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode,
	                           String message) {
		// The service receives repeat mode through its own setter, while the local list's field is
		// set directly.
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

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only recolours the button with the accent; every other mode resets the drawable and
	 * uses the inactive colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF uses the inactive colour, ONE_TRACK switches to the repeat-one drawable with the accent,
	 * and ALL_TRACKS ends with the accent, because the setColorFilter after the switch replaces
	 * the colorPrimary filter set inside that case.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView iv;
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int color;
			switch (mode) {
				case OFF:
					color = inactiveColor;
					iv.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					break;

				case ALL_TRACKS:
					iv.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					iv.setColorFilter(color);
					color = accentColor;
					break;

				case ONE_TRACK:
					iv.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				default:
					color = inactiveColor;
					iv.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Accepts only the three RingtoneManager type constants and throws IllegalArgumentException
	 * for any other value, such as the 1 to 3 menu codes.
	 */
	private String getSoundTypeName(int type) {
		int msgId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				msgId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				msgId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				msgId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(msgId);
	}

	/**
	 * Without a menu item yet, the start is deferred through startProgressWhenReady and picked up
	 * in onCreateOptionsMenu.
	 */
	private void startRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on every call. It is enabled only while the service plays
	 * this list. When the track is prepared, it takes the duration as its maximum and the current
	 * position, schedules the one-second updater if playing, and replaces the title only when no
	 * title or the "no track" text is shown. User drags seek the service only for this list.
	 * Otherwise the controls reset to the no-track state.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(
				R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingThisPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()){
					int totalTime = audioService.getDuration();
					seekBar.setMax(totalTime);
					if ((titleView == null) || (statusText == null) ||
							statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int lastPos = audioService.getCurrentPosition();
					int startPosition = 0;
					if (lastPos != -1) {
						startPosition = lastPos;
						String formattedTime = TimeFormatter.format(lastPos);
						seekBar.setProgress(startPosition);
						setCurrentTime(formattedTime);
					} else {
						seekBar.setProgress(startPosition);
						setCurrentTime("0:00");
					}

					totalTime = audioService.getDuration();
					if (totalTime != -1) {
						String formattedTime = TimeFormatter.format(totalTime);
						setTotalTime(formattedTime);
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}

				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
					                              int progress,
					                              boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								String formattedTime = TimeFormatter.format(progress);
								setCurrentTime(formattedTime);
							}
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
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();
				RecyclerView.Adapter taskAdapter = trackList.getAdapter();
				if (taskAdapter != null) taskAdapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while the service plays this list; exactly one of the two
		// buttons is visible at a time.
		boolean showPause = (playing && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(
					R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(
					R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void expandPlaylist() {
		// Builds a named playlist shell with the current modes, registers it as the manager's
		// current playlist, then sends the four resource array ids, the JSON file name and the
		// save-after-expanding flag. The progress starts here and stops when the EXPANDED or ERROR
		// broadcast arrives.
		Intent loadServiceIntent = new Intent(
				"com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio604140_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.name = "Audio604140/playlist_133";
		expander.source =
				Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		String activityName = getClass().getName();
		expander.ownerClass = activityName;
		Playlist newPlaylist = expander.build();
		Audio604140_PlaylistManager.setCurrentPlaylist(newPlaylist);
		loadServiceIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio604140_track_files);
		loadServiceIntent.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio604140_track_titles);
		loadServiceIntent.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio604140_track_descriptions);
		loadServiceIntent.putExtra(
				"com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio604140_track_types);
		loadServiceIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
				"Audio604140_playlist.json");
		loadServiceIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(loadServiceIntent);

		startRefresh();
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.action.SAVE",
				null,
				this,
				Audio604140_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
				"Audio604140_playlist.json");
		// The manager saves whatever is registered as its current playlist, so the field is handed
		// over before the service is started.
		Audio604140_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long millis) {
		Intent loadServiceIntent = new Intent(
				"com.mivorio.dev528355.app507036.Audio604140.PlaylistManager.action.LOAD",
				null,
				this,
				Audio604140_PlaylistManager.class);
		loadServiceIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
				"Audio604140_playlist.json");
		// millis is the maximum age of the saved file that the manager is asked to accept.
		loadServiceIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS",
				millis);

		startService(loadServiceIntent);
	}

	/**
	 * The adapter is created once and later only given the new playlist, and the scroll position
	 * is restored. Pending auto-play runs only when the service is stopped, or paused on a
	 * different list, so a list already playing or paused here is not interrupted; the request is
	 * cleared either way.
	 */
	private void setupTrackList() {
		if (trackList == null) {
			return;
		}

		if (trackList.getAdapter() == null) {
			int rowLayoutResId = R.layout.audio_list_row_audio604140;
			PlaylistAdapter adapter =
					new PlaylistAdapter(
							this,
							this,
							this, playlist,
							rowLayoutResId);
			trackList.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist == null) return;
		if (audioService == null) return;

		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			playFirstTrack = false;
		} else if (playFirstTrack) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
			playFirstTrack = false;
		}
}

	@Override
	public boolean onContextItemSelected(MenuItem selectedActionItem) {
		// The item id carries the list position set in onCreateItemContextMenu; -1 means the item
		// is not a track action and goes to the superclass.
		int position = selectedActionItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(selectedActionItem);
		}
		int groupId = selectedActionItem.getGroupId();
		
		if (groupId == 6) {
			// Track info.
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					trackInfoItem = track;
					showDialog(3);
				}
			}
		} else if (groupId == 1) {
			// Save as ringtone.
			if (ringtoneEnabled) {
				// Ringtone, notification and alarm first need write-settings access; without it,
				// the request is parked and the settings screen is offered, and otherwise the
				// storage-permission step runs.
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, position);
				} else {
					requestWriteSettingsPermission(1,
							position);
				}
			}
		} else if (groupId == 2) {
			// Save as notification sound.
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, position);
				} else {
					requestWriteSettingsPermission(2,
							position);
				}
			}
		} else if (groupId == 3) {
			// Save as alarm sound.
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, position);
				} else {
					requestWriteSettingsPermission(3,
							position);
				}
			}
		} else if (groupId == 4) {

			// Share the selected track with another app.
			if (shareEnabled) {
				Intent shareIntent = null;
				Playlist mainPlaylist = playlist;
				if (mainPlaylist == null) {
					Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				} else {
					AudioItem track = mainPlaylist.getItem(position);
					if (track != null) {
						String nowPlayingText = buildNowPlayingText(track);
						if (nowPlayingText.length() == 0) {
							nowPlayingText =
									getString(R.string.listening_to,
											TrackLabels.getLabel(this, currentIndex));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						Toast.makeText(this, getString(R.string.error_could_not_get_selected_item),
								Toast.LENGTH_LONG).show();
					}
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
		} else {

			Intent startServiceIntent;
			switch (groupId) {
				// Groups 14 and 15 play the track and log a Play event.
				case 14:
				case 15:
					playTrack(position);
					String category = "Audio";
					String eventName = getEventName();
					String label = getString(R.string.Audio604140_activity_title);
					String value = "Audio604140";
					Analytics.logEvent(category, "Play", value);
					break;
				// Download and then play: a PendingIntent for AudioService's PLAY action carries
				// the index, playlist id, manager prefix, title and a PendingIntent that reloads
				// the playlist. It goes to the bound cache service, or in a DOWNLOAD intent with
				// AUTOPLAY true. Each PendingIntent gets a fresh request code from IdGenerator,
				// since intents differing only in extras would otherwise match an existing
				// PendingIntent.
				case 11:
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							if (track.isCacheable()) {
								if (!track.type.isLiveStream()) {
									int reqCode = IdGenerator.next();
									Playlist currentList = playlist;
									String mediaTitle = track.title;
									startServiceIntent = new Intent(
											"com.mivorio.dev528355.app507036.audio.action.PLAY",
											null,
											Audio604140.this,
											AudioService.class);
									startServiceIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
											position);
									startServiceIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE",
											0);
									if (currentList != null) {
										startServiceIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID",
												currentList.id);
									}
									startServiceIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
											Audio604140_PlaylistManager.getActionPrefix());
									if ((mediaTitle != null) && !mediaTitle.isEmpty()) {
										startServiceIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE",
												mediaTitle);
									}
									Intent loadPlaylistIntent =
											Audio604140_PlaylistManager.createLoadIntent(
													this,
													"Audio604140_playlist.json");
									startServiceIntent.putExtra(
											"com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(
													this,
													IdGenerator.next(),
													loadPlaylistIntent,
													0));
									PendingIntent pendingIntent = PendingIntent.getService(
											Audio604140.this,
											reqCode,
											startServiceIntent,
											0);
									if (pendingIntent != null) {
										if (cacheService != null) {
											cacheService.download(track.uri,
													false,
													true,
													pendingIntent);
										} else {
											startServiceIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class);
											startServiceIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI",
													track.uri);
											startServiceIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY",
													true);
											startServiceIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT",
													pendingIntent);
											startService(startServiceIntent);
										}
										getEventName();
										getString(R.string.Audio604140_activity_title);
										Analytics.logEvent("Audio", "Play", "Audio604140");
									} else {
										Toast.makeText(Audio604140.this,
												R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break;
				// Group 12 downloads without autoplay, and only for cacheable tracks that are not
				// live streams.
				case 12:
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							if (track.isCacheable()) {
								if (!track.type.isLiveStream()) {
									if (cacheService != null) {
										cacheService.startDownload(track.uri);
									} else {
										startServiceIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										startServiceIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI",
												track.uri);
										startServiceIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY",
												false);
										startService(startServiceIntent);
									}
								}
							}
						}
					}
					break;

				// Group 19 deletes the cache entry through the bound service, or by a DELETE
				// intent when it is not bound.
				case 19:
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							if (cacheService != null) {
								cacheService.deleteCacheEntry(track.uri);
							} else {
								startServiceIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								startServiceIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI",
										track.uri);
								startService(startServiceIntent);
							}
						}
					}
					break;

				case 13:
					// Stop caching the track.
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					break;

				case 16:
					// Pause the track.
					boolean canPlay = false;
					// Pause and stop act only when the service plays this list and the position is
					// its current track; other rows are ignored.
					if (audioService != null) {
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
							canPlay = playlist.isCurrentIndex(position);
						}
					}
					if (canPlay) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						startServiceIntent = new Intent(
								audioService.getPauseAction(),
								null,
								Audio604140.this,
								audioService.getClass());
						startService(startServiceIntent);
					}
					break;
				case 17:
					// Stop playing track
					canPlay = false;
					if (audioService != null) {
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
							canPlay = playlist.isCurrentIndex(position);
						}
					}
					if (canPlay) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						startServiceIntent = new Intent(
								audioService.getStopAction(),
								null,
								Audio604140.this,
								audioService.getClass());
						startService(startServiceIntent);
					}
					break;

				case 18:
					// Reset the playback position.
					if (audioService != null && playlist != null) {
						canPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						boolean updateUi = false;
						if (canPlay) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								String url = playlist.getUri(position);
								cacheService.setPosition(url, 0);
							}
							updateUi = true;
						} else {
							if (cacheService != null) {
								String url = playlist.getUri(position);
								cacheService.setPosition(url, 0);
								updateUi = true;
							}
						}
						if (updateUi) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				default:
					return super.onContextItemSelected(selectedActionItem);
			}
		}
		
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu , menu);
		if(optionsShareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item !=null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}  else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefresh();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:

				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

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

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Try to stop the processing.
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							trackInfoItem = null;
							removeDialog(3);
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

	@Override
	public void onDestroy() {
		// The lookup is cancelled and the blink timer stopped before the superclass tears down,
		// and the service and item references are dropped.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Called by the track-info callbacks (Audio604140FileTrackInfoListener,
	 * Audio604140FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
	 * dropped so cancelling has nothing left to stop.
	 */
	static void resetTrackInfo(Audio604140 activity) {
		activity.trackInfoLoader = null;
	}

	/**
	 * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
	 */
	static void updateTrackLabels(Audio604140 activity) {
		activity.removeDialog(2);
	}

	/**
	 * The lookup's item is used up and a new dialog starts at the top.
	 */
	static void prepareTrackInfoDialog(Audio604140 activity) {
		activity.trackInfoItem = null;
		activity.trackInfoScrollY = 0;
	}
}
