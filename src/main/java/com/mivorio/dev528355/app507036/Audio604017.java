/*
 * Hosts a player screen for one audio playlist: a RecyclerView lists the tracks and a control bar
 * offers play, pause, previous, next, shuffle, repeat and a seek bar. Playback runs in
 * AudioService and cache state lives in AudioCacheService; both are bound in onStart and unbound
 * in onStop, and their local broadcasts are received through receivers registered in the same two
 * methods. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio604017_PlaylistManager, which returns it through its static current-playlist slot and a
 * broadcast that PlaylistManagerReceiver turns into adapter, icon and service updates. Shuffle and
 * repeat modes persist in a named preferences file, and the list position persists in the
 * activity's own preferences. Track details flow through managed dialogs: the progress dialog
 * starts a lookup task, a listener reports back through showTrackInfo, and the details dialog
 * reads the trackInfo fields in onPrepareDialog.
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
 * Acts as its own click listener for the control bar and as both listener interfaces of
 * PlaylistAdapter, so taps on rows, row context menus and control buttons all arrive here and act
 * on the shared playlist and audioService fields.
 */
public class Audio604017 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Managed-dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
	 * switch on them, so each value must stay distinct from ids the superclass handles.
	 */
	private static final int DIALOG_TRACK_INFO = 0x02;
	private static final int DIALOG_GETTING_TRACK_INFO = 0x03;

	/**
	 * Named preferences file for the REPEAT_MODE and PLAYLIST_MODE keys; it is separate from the
	 * per-activity file that getPreferences returns, which holds the list position.
	 */
	private static final String PREFERENCES_FILENAME = "com.mivorio.dev528355.app507036.AudioActivity";

	private static boolean isFirstRun = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
	 * starts the spinner once refreshMenuItem is known, and the flag is kept across recreation
	 * under "StartProgressWhenActionReady".
	 */
	private boolean showProgressWhenReady;
	/**
	 * The running track-info lookup, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Item whose details the progress dialog is fetching; onPrepareDialog reads it to start the
	 * lookup, and it is saved as a Parcelable so a recreated activity can restart that lookup.
	 */
	AudioItem pendingTrackInfoItem;
	private View trackInfoView;
	/**
	 * Compared by isDifferentFromLast with a stream URL to decide whether a new stream lookup is
	 * needed; volatile because it may be read from callbacks outside the main thread. Saved and
	 * restored under the key "LastBad7Html".
	 */
	volatile String lastTrackInfoHtml;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item, so the refresh action appears only
	 * for playlists that the playlist manager can rebuild.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist comes through the playlist manager rather than straight from resource
	 * arrays; it decides whether onStop saves the playlist and whether onRestart reloads or
	 * re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the service and the playlist are available;
	 * onServiceConnected and updateList each clear it after one use, so it fires at most once.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set while the activity hands over a retained instance during a configuration change and
	 * cleared again in onPause.
	 */
	private boolean configurationRetained;
	/**
	 * True while the track-details dialog is meant to be on screen; the dialog's OK button and
	 * cancel both clear it, and onSaveInstanceState stores it together with the trackInfo fields
	 * below so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the details dialog; captured from the live view when state is
	 * saved and applied again by onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Passed to TrackLabels.getLabel to build share text when no track title is available.
	 */
	int trackIndex = -1;

	/**
	 * Shared by every instance; checkAccess asks it whether the screen may be shown.
	 */
	private static MivorioActivity.AccessPolicy adHelper = new MivorioActivity.AccessPolicy();

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; every use in this class
	 * checks it for null, since the service may not be connected yet.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Which sound the pending ringtone request is for: 1 ringtone, 2 notification, 3 alarm, the
	 * same numbers used as context-menu groups and permission request codes. -1 means no request
	 * is pending.
	 */
	private int ringtoneRequestCode =-1;
	/**
	 * Despite its name this holds the playlist index of the chosen track, not a RingtoneManager
	 * type; saveRingtoneWithPermission stores the index here and later passes it to setAsRingtone
	 * as the index argument.
	 */
	private int pendingRingtoneType = -1;
	
	/**
	 * Refreshed from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private String trackTitleText;
	private int backgroundColor;
	private Toast toast = null;
	/**
	 * Tint for the play, pause, previous and next buttons, the title and the time texts;
	 * applyThemeColor replaces this start value with a theme-derived or caller-given color.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their off state; applyThemeColor derives it
	 * from the theme when a toolbar theme is set and otherwise copies activeColor.
	 */
	private int indicatorColor = -536870913;
	/**
	 * serviceBound is true only after onServiceConnected, while serviceBindRequested also covers
	 * the wait between bindService and the callback, so onStart never binds twice while a
	 * connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches: the first four gate the matching row context-menu entries and their
	 * handlers, and shareMenuEnabled decides whether the share action stays in the options menu.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean contextShareAllowed = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Phase of the pause blink; blinkTask flips it on each tick to show or hide the current-time
	 * text.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * lookup callbacks run on the UI thread, where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is read
	 * only on a fresh start and cleared once playback has been started.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the AudioService from its binder and reconciles playlists: if the service already
	 * holds a non-empty playlist matching ours, the activity adopts the service's object so both
	 * share one current index; if the service has none, ours is handed over.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder sb = (ServiceBinder)binder;
			// The reference's get() result may be null, so every use of audioService below is
			// guarded.
			audioService = (AudioService)sb.serviceReference.get();
			serviceBound = true;
			
			// Redraws the seek bar, times and buttons now that service state can be read; before
			// the connection they show the idle state.
			refreshPlaybackUi();
			
			if (audioService != null) {
				// A paused track from our own playlist starts the blinking time display, the same
				// signal the Paused broadcast gives.
				if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)  {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}

			// Make sure the AudioService has the correct playlist, if available.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// A non-empty service playlist that does not match ours is left untouched, so
					// a service playing another screen's playlist keeps playing it.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						// Each hand-over resets the retry counter and turns auto-resume off, as
						// every other playlist hand-over in this class does.
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						
						// Make sure our playlist adapter is using the service playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				
				// An explicit track from the launch intent wins over pendingAutoPlay; both are
				// cleared so playback starts only once per launch.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			
			// Refresh the shuffle and repeat indicators.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService still points at the old service until
			// onDestroy, so code that checks only audioService keeps using it.
			serviceBound = false;
		}
	};
	
	private AudioCacheService cacheService;
	private TrackInfoLoader cacheObserver;
	private boolean cacheServiceBound;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder sb = (ServiceBinder)binder;
			// The cache service is told which cache file to use before another file's entries are
			// merged into it, so the merge has a target.
			cacheService = (AudioCacheService) sb.serviceReference.get();
			cacheServiceBound = true;
			
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCache("Audio604017_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Dropping the observer with the connection leaves no stale reference to the
			// disconnected service.
			cacheObserver = null;
		}
	};
	
	/**
	 * Cancelled and cleared in onStop so a sync pass does not outlive the bound cache service it
	 * reads.
	 */
	private CacheSyncTask cacheSyncTask;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Each tick toggles the current-time text between visible and invisible; it is started on
	 * pause and stopped by stopBlinking, which also forces the text visible again.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and current time once a second while the service is playing; it stops
	 * rescheduling itself as soon as playback stops or seekBar is null, and onStop nulls seekBar,
	 * which ends the loop.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}

			int seekPosition = audioService.getCurrentPosition();

			// A position of -1 means the service cannot report one, so the time shows 0:00.
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			}
			else {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekUpdater, 1000);
			}
		}
	};

	/**
	 * If the options menu is not built yet there is no item to expand, so the request is
	 * remembered in showProgressWhenReady and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			showProgressWhenReady = false;
		}
		else {
			showProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred request too, so a spinner stopped before the menu exists is not started
	 * when the menu appears.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		showProgressWhenReady = false;
	}

	/**
	 * Re-reads the seek bar each call because onStop nulls it; with the service playing our
	 * playlist it copies duration, position and title from the service, otherwise it resets bar,
	 * times, buttons and title to the idle state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null) {
			return;
		}

		boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

		if (audioService != null && playingCurrentPlaylist) {
			seekBar.setEnabled(true);

			if (audioService.isPrepared()) {
				int seekPosition;
				
				seekBar.setMax(audioService.getDuration());
				// The service's now-playing text replaces the title only when none is shown yet or
				// the no-track placeholder is showing, so a title set by a broadcast is not
				// overwritten.
				if (titleView == null || trackTitleText == null || trackTitleText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				seekPosition = audioService.getCurrentPosition();
				// Example: position 65000 and duration 180000 show TimeFormatter's text for each;
				// a position of -1 shows 0:00 for the current time while the total still comes
				// from the duration.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
					seekPosition = audioService.getDuration();
					setTotalTimeText(seekPosition != -1 ?
							TimeFormatter.format(seekPosition) :
							"0:00");
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					seekPosition = audioService.getDuration();
					setTotalTimeText(seekPosition != -1 ?
							TimeFormatter.format(seekPosition) :
							"0:00");
				}

				// Starts the once-a-second seekUpdater loop only while audio is actually playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
			else {
				// Unprepared media has no duration, so the bar is only zeroed.
				seekBar.setProgress(0);
			}

			// Seeks only on user drags, and only while the service plays our playlist; the time
			// text follows the thumb even when no seek happens.
			SeekBar.OnSeekBarChangeListener barChangeListener = new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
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
			};
			
			seekBar.setOnSeekBarChangeListener(barChangeListener);

			updatePlayPauseButtons(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			// Redraws all rows so no row keeps showing a playing or paused state from the service.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist goes to the manager through its static setter before the service starts,
	 * because the intent carries only the file name to save under.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.action.SAVE", null, this, Audio604017_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604017_playlist.json");
	
		Audio604017_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds the label used in share text: the title, then album, artist and year in brackets,
	 * comma-separated and skipping empty parts. Example: title "Song", no album, artist "Band",
	 * year "1999" gives "Song (Band, 1999)"; remote items also get a space and their URI. An item
	 * with no title falls back to its URI, and a null item gives "".
	 */
	private String getTitle(AudioItem item) {
		String title = "";
		
		if (item != null && item.title != null && item.title.length() > 0) {
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveYear = year != null && year.length() > 0;
			
			title = item.title;
			if (haveAlbum || haveArtist || haveYear) {
				title = title + " (";
				
				if (haveAlbum) {
					title = title + album;
					if (haveArtist) {
						title = title + ", " + artist;
					}
					if (haveYear) {
						title = title + ", " + year;
					}
				}
				else if (haveArtist) {
					title = title + artist;
					if (haveYear) {
						title = title + ", " + year;
					}
				}
				else if (haveYear) {
					title = title + year;
				}
				title = title + ")";
			}
			
			if (item.isRemote()) {
				if (title.length() > 0) {
					title = title + " ";
				}
				title = title + item.uri;
			}
		}
		else if (item != null && item.uri != null && item.uri.length() > 0) {
			title = item.uri;
		}
		
		return title;
	}
	
	/**
	 * Wraps the label in the listening_to format string; the result is never empty while that
	 * string has text of its own.
	 */
	private String describeTrack(AudioItem item) {
		String trackTitle = getTitle(item);
		return getString(R.string.listening_to, trackTitle);
	}
	
	/**
	 * Stopping the timer alone could leave the time text hidden mid-blink, so visibility is forced
	 * back on.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks the playlist manager to load the saved file, passing the maximum age in milliseconds;
	 * onCreate passes one day or 0, and onRestart passes one day. A PLAYLIST_NOT_LOADED reply
	 * makes PlaylistManagerReceiver expand the playlist instead.
	 */
	private void requestPlaylistLoad(long age) {
		Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.action.LOAD", null, this, Audio604017_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604017_playlist.json");
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(intent);
	}

	/**
	 * Static with an explicit activity so CacheSyncTask can call it from its background thread;
	 * null or empty paths and an unbound cache service count as unavailable, otherwise the cache
	 * service's file path must exist on disk.
	 */
	private static boolean isCacheAvailable(Audio604017 activity, String path) {
		return activity.cacheService != null && path != null && path.length() > 0 &&
				new File(activity.cacheService.getFilePath(path)).exists();
	}

	/**
	 * False for null input and for a value equal to lastTrackInfoHtml; true only for a non-null,
	 * different value.
	 */
	private boolean isDifferentFromLast(String metadata) {
		return metadata != null && !metadata.equals(lastTrackInfoHtml);
	}
	
	/**
	 * Entry point for lookup results, which may arrive off the main thread: the task and pending
	 * item are dropped at once, and the dialog work is posted to the handler. Stream statistics
	 * become a multi-line status block; artist, album and year are cleared because this path never
	 * fills them.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		metadataTask = null;
		pendingTrackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String text;
					
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					// TrackInfo2.empty() is compared by identity, so only that exact object, or
					// null, selects the plain-title branch.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String linefeed = System.getProperty("line.separator");
						String description = trackInfo.getSongTitle();
						
						// Example: item title "Radio One" and song title "Tune" give "Radio One",
						// two line separators, then "Tune"; an empty song title leaves just "Radio
						// One".
						if (description.length() > 0) {
							trackInfoTitle = item.title + linefeed + linefeed + description;
						}
						else {
							trackInfoTitle = item.title;
						}
						
						text = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								linefeed + getString(R.string.metadata_current_listeners,
										trackInfo.currentListeners, trackInfo.uniqueListeners) +
								linefeed + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
								linefeed + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
								linefeed + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						text = "";
					}
					
					trackInfoShoutcast = text;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					
					// A new result starts the dialog scrolled to the top, and showingTrackInfo
					// lets onPrepareDialog fill the fields.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isDifferentFromLast(item.uri);
				}
			});
		}
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, so the RecyclerView
	 * keeps its adapter; the saved scroll position is restored after either.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio604017));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Automatic playback
		if (playlist != null && audioService != null) {
			// Automatic playback never interrupts audio: it starts only when the service is
			// stopped, or paused on a different playlist, since && binds tighter than ||. Example:
			// service paused on this same playlist means no start, yet the request is still
			// cleared.
			if (autoPlayTrack >= 0) {
				boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay) {
				boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
					playTrackAt(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Looks the seek bar up again if onStop cleared it, so a Stopped broadcast can still zero it.
	 */
	private void clearSeekProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private SharedPreferences getPreferences7() {
		return getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
	}

	/**
	 * The fallbacks run only when loadRepeatMode returns null, which happens when no preferences
	 * object is available; a stored or default OFF value otherwise wins over the playlist's and
	 * service's own modes.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Missing keys give OFF; a stored string that is not a RepeatMode name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences preferences = getPreferences7();
		Playlist.RepeatMode mode = null;

		if (preferences != null) {
			String modeText = preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());

			mode = Playlist.RepeatMode.valueOf(modeText);
		}

		return mode;
	}

	/**
	 * Same pattern as loadRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences preferences = getPreferences7();
		Playlist.ShuffleMode mode = null;

		if (preferences != null) {
			String modeText = preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());

			mode = Playlist.ShuffleMode.valueOf(modeText);
		}

		return mode;
	}

	/**
	 * Uses the activity-private preferences, unlike the mode settings; a missing key scrolls to
	 * index 0.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's player state and current index; commit writes synchronously before the activity
	 * pauses.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putInt("listIndex", index);

				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * True only when both exist and the service's playlist matches ours; it gates every action
	 * that would otherwise steer the service while it plays another playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * The runtime write-settings grant exists only from Android M; earlier versions grant it at
	 * install, so true is returned there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * A missing TelephonyManager is treated as having phone service; only a device reporting
	 * PHONE_TYPE_NONE is refused.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm  = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		return tm == null ||
				tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Setting a sound needs external storage mounted; setAsRingtone checks this first.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Encodes the action in the group id and the playlist position in the item id, which
	 * onContextItemSelected decodes; invalid positions produce no menu, and the ringtone entry
	 * also needs phone service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		
		AudioItem item = playlist.getItem(position);
		
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (contextShareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Decodes the group id into an action and the item id into a playlist index; an item id of -1
	 * and unknown groups go to the superclass, every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
		case 13:
			// Group 13 cancels a running download of the row's URI through the bound cache
			// service.
			if (cacheService != null && playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		// Group 19 deletes the cache entry directly when the cache service is bound, or else
		// through a DELETE intent to the same service.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCacheEntry(audioItem.uri);
					}
					else {
						Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;

		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				
				// Group 12 downloads without auto-play; live streams and non-cacheable items are
				// skipped.
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.startDownload(audioItem.uri);
					}
					else {
						Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;

		// Group 11 downloads and then plays: a PendingIntent to AudioService's PLAY action carries
		// the index, player type, playlist id, manager prefix and title, plus a nested
		// PendingIntent that reloads the saved playlist file.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					int autoPlayId;
					PendingIntent autoplayIntent = null;
					Intent cacheIntent;
					
					// Create an auto-play PendingIntent
					autoPlayId = IdGenerator.next();

					String name = audioItem.title;
					cacheIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
					cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
					cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", playlist.id);
					}
					cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio604017_PlaylistManager.getActionPrefix());
					if (name != null && !name.isEmpty()) {
						cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", name);
					}
					
					Intent loadIntent = Audio604017_PlaylistManager.createLoadIntent(this, "Audio604017_playlist.json");
					PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
					cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
					
					autoplayIntent = PendingIntent.getService(this, autoPlayId, cacheIntent, 0);
					
					if (autoplayIntent != null) {
						// A bound cache service receives the download directly; otherwise the same
						// request travels in a DOWNLOAD intent with AUTOPLAY set to true.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, autoplayIntent);
						}
						else {
							cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(cacheIntent);
						}

						getEventName();
						getString(R.string.Audio604017_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio604017");
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 16:
			// Group 16 pauses only when the row is the service's current track in our playlist;
			// other rows are ignored.
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
			
		// Groups 14 and 15 both start the chosen row.
		case 14:
		case 15:
			playTrackAt(index);

			getEventName();
			getString(R.string.Audio604017_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio604017");
			break;
			
		case 17:
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
			
		// Group 18 marks a track to start from the beginning: the current track seeks to 0, and
		// the cached resume position is zeroed when the cache service is bound; the list redraws
		// only if something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean currentPlaylist = playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index);
				boolean didMark = false;
				
				if (currentPlaylist) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(index), 0);
					}
					didMark = true;
				}
				else if (cacheService != null) {
					cacheService.setPosition(playlist.getUri(index), 0);
					didMark = true;
				}
				if (didMark) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
		// Group 6 only records the item and shows the progress dialog; onPrepareDialog then starts
		// the lookup.
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				
				if (audioItem != null) {
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
			
		// Groups 2, 3 and 1 set the notification sound, alarm sound or ringtone; without
		// write-settings access the user is first sent to the system settings screen.
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					saveRingtoneWithPermission(2, index);
				}
				else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
			
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					saveRingtoneWithPermission(3, index);
				}
				else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;

		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					saveRingtoneWithPermission(1, index);
				}
				else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;

		// Group 4 shares a text description of the row; a missing playlist or item shows an error
		// toast instead.
		case 4:
			if (contextShareAllowed) {
				Intent shareIntent = null;
				int errorResId = -1;
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					
					if (audioItem != null) {
						String text = describeTrack(audioItem);
						
						if (text.length() == 0) {
							text = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
						}
	
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						errorResId = R.string.error_could_not_get_selected_item;
					}
				}
				else {
					errorResId = R.string.error_no_playlist;
				}
				if (errorResId != -1) {
					Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
				}
				else if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

	/**
	 * Negative positions are ignored; a tap on a row starts that track.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getString(R.string.Audio604017_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio604017");
	}

	/**
	 * A background of -1 keeps the stored color; the foreground value goes to applyThemeColor,
	 * where -1 means derive it from the theme.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor) {
		LinearLayout layout;

		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;

			layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.backgroundColor);
			}
		}

		applyThemeColor(foregroundColor);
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
		return getString(R.string.Audio604017_activity_title);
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
	 * Request 50 returns from the write-settings screen: if access was granted, the stored request
	 * code and track index resume the sound request, otherwise both are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// Returning from the write settings screen.
			if (canWriteSettings()) {
				if (ringtoneRequestCode != -1 && pendingRingtoneType != -1) {
					saveRingtoneWithPermission(ringtoneRequestCode, pendingRingtoneType);
				}
			}
			else {
				ringtoneRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play hands our playlist to the service and starts its current
	 * index, or 0 without a playlist; previous and next steer the service only while it plays our
	 * playlist, and otherwise just move the local current index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		int controlResId;
		
		if (v == null) {
			return;
		}

		controlResId = v.getId();
		
		if (controlResId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				
				getEventName();
				getString(R.string.Audio604017_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio604017");
			}
		}
		else if (controlResId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (controlResId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (controlResId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (controlResId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (controlResId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (controlResId == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();

			switch (mode) {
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
			}
		}
	}

	/**
	 * Builds the screen, restores saved state, and either builds the playlist at once from
	 * resource arrays or asks the playlist manager to load or expand it, unless the manager is
	 * already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio604017_activity_title);

		// Inflate the control bar layout
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(View.NO_ID);

			if (controlStub.inflate() == null) {
				controlStub.setVisibility(View.GONE);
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

		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// Get the RecyclerView used for the playlist
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Create a LinearLayoutManager for our RecyclerView
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;

		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			trackTitleText = savedInstanceState.getString("StatusText");
			if (trackTitleText != null) {
				setTrackTitle(trackTitleText);
			}

			showProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();

		// The auto-play request is read only on a fresh start, so recreation after rotation does
		// not replay it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// While the manager is still loading or expanding, no new request is sent; only a fresh
		// start recomputes whether the playlist is expandable, and the spinner shows only during
		// expansion.
		if (Audio604017_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
						R.array.Audio604017_track_types,
						R.array.Audio604017_track_files);
			}
			
			if (Audio604017_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		else {
			// We're not loading a saved playlist. Determine whether the activity
			// has a playlist template.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio604017_track_types,
					R.array.Audio604017_track_files);
			if (playlistExpandable) {
				// One day is 1000 × 60 × 60 × 24 = 86,400,000 ms; 0 is passed instead when a
				// track-details dialog is shown or being restored.
				long maxAge = (!showingTrackInfo && !restoringTrackInfo) ?
						1000 * 60 * 60 * 24 : 0L; // One day.
				needRefreshAction = true;
				requestPlaylistLoad(maxAge);
			}
			else {
				// Without a playlist template, the playlist is built at once from the four
				// resource arrays with the saved modes and shown without any service round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				
				expander.name = "Audio604017/playlist_83";
				expander = expander.addTracks(this,
						R.array.Audio604017_track_files,
						R.array.Audio604017_track_titles,
						R.array.Audio604017_track_descriptions,
						R.array.Audio604017_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();
				playlist = expander.build();
				updateList();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColor(-1);
	}

	/**
	 * The details view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
	 * reach it; OK and cancel both clear showingTrackInfo. Cancelling the progress dialog cancels
	 * the running lookup and removes the dialog so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					showingTrackInfo = false;
				}
			}).create();
			break;
			
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackInfoItem = null;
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
	 * The refresh item is kept for the spinner only when a refresh action is needed, otherwise it
	 * is removed; a spinner requested earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
	
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showProgressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return createOptionsMenu(inflater, menu);
	}
	
	/**
	 * Cancels the lookup and stops blinking so neither touches the activity after it is gone.
	 */
	@Override
	public void onDestroy()
	{
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		if (blinkTask != null) {
			blinkTask.stop();
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Repeat changes are handled only with a playlist; the shuffle items leave isHandled false, so
	 * the superclass also sees them. Refresh saves the scroll position before the playlist is
	 * rebuilt.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean isHandled = false;

		if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				isHandled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				isHandled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				isHandled = true;
			}
		}
		else if (itemId == R.id.refresh) {
			saveListPosition();
			expandPlaylist();
			
			getEventName();
			getString(R.string.Audio604017_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio604017");
			isHandled = true;
		}
		else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			isHandled = true;
		}
		else if (itemId == R.id.stop) {
			isHandled = true;
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (itemId == R.id.share) {
			// Share text prefers the service's now-playing text, skipping the no-track placeholder
			// and adding the URI for remote items; without a prepared service it describes the
			// playlist's current item, and as a last resort uses TrackLabels.
			isHandled = true;

			String trackTitle = "";
			
			if (audioService != null && audioService.isPrepared()) {
				String track = audioService.getNowPlayingText();
				if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
					trackTitle = getString(R.string.listening_to, track);
				}
				
				AudioItem nowPlayingItem = audioService.getCurrentItem();
				
				if (nowPlayingItem != null) {
					if (nowPlayingItem.isRemote()) {
						if (trackTitle.length() > 0) {
							trackTitle = trackTitle + " ";
						}
						trackTitle = trackTitle + nowPlayingItem.uri;
					}
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackTitle = describeTrack(playlist.getCurrentItem());
			}
			
			if (trackTitle.length() == 0) {
				trackTitle = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
			startActivity(shareIntent);
		}

		return (isHandled || super.onOptionsItemSelected(item));
	}

	/**
	 * Saving here keeps the scroll position even if the process is later killed without onStop.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		configurationRetained = false;
	}

	/**
	 * Fills the managed dialogs each time they are shown. For the details dialog, each of the
	 * artist, album, year, stream and description sections shows its heading, rule and text only
	 * when its value is non-empty, and hides all three otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView textView;
		
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title);
					
					textView.setText(title);
				}
				
				View heading;
				View line;
				
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// Scrolling is posted so it runs after the dialog has laid out the
						// description; scrolling earlier would be limited to the content measured
						// so far.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}});
						}
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
			break;
			
		// Starts the lookup for the pending item: live streams query stream statistics unless the
		// URL equals the last one, in which case empty info is shown at once; other items read
		// file metadata. Without a pending item a failure toast is posted.
		case DIALOG_GETTING_TRACK_INFO:
			if (pendingTrackInfoItem != null) {
				final AudioItem item = pendingTrackInfoItem;
				
				if (item.type.isLiveStream()) {
									
					String url = item.uri;
					final boolean isDifferentTrack = isDifferentFromLast(url);
					
					if (isDifferentTrack) {
						pendingTrackInfoItem = item;
						StreamInfoTask.ResultListener info = new Audio604017StreamInfoListener(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(info);
						metadataTask = streamTask;
						streamTask.execute(url);
					}
					else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else {
					pendingTrackInfoItem = item;
					
					TrackInfoListener fileInfo  = new Audio604017FileTrackInfoListener(this, item);
					
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(fileInfo);
						metadataTask = assetTask;
						try {
							String file = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							
							// Asset items are opened relative to the playlist folder when it has
							// one. Example: folder "music" and URI "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								file = folder + "/" + file;
							}
							AssetFileDescriptor afd = getAssets().openFd(file);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio604017FallbackTrackInfoRunnable(this, item));
							}
						}
					}
					else {
						FileInfoTask fileTask = new FileInfoTask(fileInfo);
						metadataTask = fileTask;
						fileTask.execute(item.uri);
					}
				}
			}
			else if (handler != null) {
				handler.post(new Audio604017TrackInfoFailureToast(this));
			}
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the current repeat and shuffle modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu sub = item.getSubMenu();

			if (sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;

				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				}

				item = sub.findItem(itemId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu sub = item.getSubMenu();
			boolean isShuffleOn = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
			int itemId = isShuffleOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off; 

			if (sub != null) {
				item = sub.findItem(itemId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Request codes 1, 2 and 3 map to ringtone, notification and alarm; pendingRingtoneType here
	 * carries the track index. Both pending fields are cleared afterwards, whether or not the
	 * permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		ringtoneRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Coming back from the background re-reads the manager's status: an EXPANDED playlist is
	 * expanded again, and a SAVED one is reloaded if under a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio604017_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(1000 * 60 * 60 * 24); // One day.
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
		 configurationRetained = true;
		 return super.onRetainCustomNonConfigurationInstance();
	 }

	/**
	 * The scroll offset is read from the live view only while the details dialog is showing;
	 * otherwise the last known value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastTrackInfoHtml);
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
		
		outState.putBoolean("StartProgressWhenActionReady", showProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", trackTitleText);
	 }

	/**
	 * Binds AudioService with a START intent and binds the cache service, registers the three
	 * local receivers once each, then draws the idle or playing state; onServiceConnected redraws
	 * once the service is available.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, then
	 * releases the sync task, both bindings and all receivers. Nulling the view references makes
	 * them be looked up again, and nulling seekBar also ends the seekUpdater loop.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio604017_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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
		
		titleView = null;
		seekBar = null;
		
		stopRefreshSpinner();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Looks the view up lazily because onStop does not keep these references valid across
	 * restarts.
	 */
	private void setCurrentTimeText(String text) {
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
	
	/**
	 * Stores the text even when the view is missing, so onSaveInstanceState can save it as
	 * "StatusText" and onCreate can show it again.
	 */
	private void setTrackTitle(String title) {
		trackTitleText = title;
		
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * With -1 the active color comes from the toolbar theme's text color when that theme attribute
	 * resolves, and otherwise the previous activeColor is kept. The indicator color is the theme's
	 * secondary text color, with activeColor passed in; without a theme it equals activeColor.
	 */
	private void applyThemeColor(int defaultColor) {
		if (defaultColor == -1) {
			final int colorId = R.attr.toolbar_theme;
			int toolbarId = ThemeUtils.resolveResourceId(this, colorId);

			if (toolbarId != 0) {
				defaultColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarId));
				activeColor = defaultColor;
			}
		}
		else {
			activeColor = defaultColor;
		}
		indicatorColor = activeColor;

		// Tweak the default colors based on the default theme, if any.
		final int colorId = R.attr.toolbar_theme;
		int toolbarId = ThemeUtils.resolveResourceId(this, colorId);

		if (toolbarId != 0) {
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarId), activeColor);
		}

		ImageView btn;

		btn = (ImageView) findViewById(R.id.play);
		if (btn != null) {
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		btn = (ImageView) findViewById(R.id.pause);
		if (btn != null) {
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);

		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}

		btn = (ImageView) findViewById(R.id.prev);
		if (btn != null) {
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		btn = (ImageView) findViewById(R.id.next);
		if (btn != null) {
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		btn = (ImageView) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		btn = (ImageView) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing our own playlist, play in
	 * every other case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean currentPlaylist = playing && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (currentPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (currentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Repeat ALL and ONE use the active tint with their own icons; OFF and any other mode use the
	 * plain repeat icon with the indicator tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);

		if (btn != null) {
			switch (mode) {
			case ALL_TRACKS:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btn.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon and persists it under
	 * REPEAT_MODE; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences preferences = getPreferences7();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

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
	 * SHUFFLE keeps the current drawable and only changes its tint to the active color; SEQUENTIAL
	 * restores the shuffle icon with the indicator tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (btn != null) {
			switch (mode) {
			case SHUFFLE:
				btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to both playlists and persists it under PLAYLIST_MODE. The service's
	 * playlist is shuffled only if its order differs from ours, so one that shares our order is
	 * not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			// Shuffle the playlist, if the playlist is in SHUFFLE mode.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		
		if (audioService != null) {
			servicePlaylist= audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			
			// Shuffle the service's playlist too, unless it contains this playlist.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences preferences = getPreferences7();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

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
	 * Reuses one Toast so quick repeated taps replace the text instead of queueing messages.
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
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;

		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}

		return getString(resId);
	}

	/**
	 * Checks storage, a valid index, a non-stream item and, for ringtones, phone service, then
	 * hands the item, playlist folder and type to SetRingtoneService; every failed check shows a
	 * toast instead.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (!isStorageMounted()) {
			String message;
			message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem ringtoneItem = null;
		
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				ringtoneItem = playlist.getItem(index);
			}
			if (ringtoneItem != null) {
				if (!ringtoneItem.type.isLiveStream()) {
					if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !hasPhoneService()) {
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					
					intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
					intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else {
					String message = getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the current index first, so even without a service the list shows the chosen row.
	 * Playback needs both an adapter item at the index and a service; if the binding is gone, the
	 * play intent is also used to bind again, and onServiceConnected then redraws.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
			startService(intent);

			// Forces setTrackTitle to look the title view up again.
			titleView = null;

			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * Builds an empty template playlist with the saved modes and hands it over through the static
	 * setter; the intent names the resource arrays and file, and asks the manager to save after
	 * expanding. The spinner stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio604017_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.name = "Audio604017/playlist_83";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio604017_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604017_track_files);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604017_track_titles);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604017_track_descriptions);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604017_track_types);
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604017_playlist.json");
		intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshSpinner();
	}
	
	// Hands the new playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			Playlist.sync();

			// A service playlist matching our old playlist skips the index repair; one matching
			// neither the old nor the new playlist belongs to other playback and is left alone.
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.matches(newPlaylist)) {
					return;
				}

				int index = servicePlaylist.getCurrentIndex();

				// The service's index is kept only while, in the new playlist, it points at the
				// item actually playing. If it does not, the item is looked up in the new playlist,
				// first by equality and then by URL, so a reloaded playlist made of new item
				// objects can still find the track. A result of -1 means not found, and the index
				// is then left unchanged below.
				if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else {
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}

			// Copies the service's playback state so the new list shows the playing or paused
			// track correctly.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}
	
	/**
	 * Records the request code and track index, then makes sure WRITE_EXTERNAL_STORAGE is granted,
	 * explaining first if the platform asks for a rationale. The request code doubles as the
	 * permission request code, so onRequestPermissionsResult knows which sound was meant; with the
	 * permission already held, the sound is set at once and the pending fields are cleared.
	 */
	private void saveRingtoneWithPermission(int requestCode, int index) {
		ringtoneRequestCode = requestCode;
		pendingRingtoneType = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							ringtoneRequestCode = -1;
							pendingRingtoneType = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio604017.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									ringtoneRequestCode);
							break;

						default:
							ringtoneRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						ringtoneRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			}
			else {
				// Request the permission. The result will be received in onRequestPermissionResult().
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			switch (requestCode) {
			case 1:
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;
			}

			ringtoneRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the user, then opens the system write-settings screen for the app's package with
	 * request code 50; onActivityResult resumes from there, and refusing or cancelling clears the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int type) {
		ringtoneRequestCode = requestCode;
		pendingRingtoneType = type;
		
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					ringtoneRequestCode = -1;
					pendingRingtoneType = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
					startActivityForResult(intent, 50);
					break;

				default:
					ringtoneRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ringtoneRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver  {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives playlist manager results. LOADED and EXPANDED adopt the manager's playlist, keep
	 * the user's modes, sync the service and redraw; isPlayingPlaylist is worked out before the
	 * swap and is true when the service has no playlist or one matching the old one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status;
			PlaylistStatus playlistStatus;

			if ("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlayingPlaylist = audioService == null ? false :
						audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(playlist);
				Playlist.RepeatMode repeatMode = Audio604017.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio604017.this.getShuffleMode();
				Playlist newPlaylist = Audio604017_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved again after the swap; the expanded case skips
					// this because the expand request already asked the manager to save.
					savePlaylistToFile();
					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)  {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so the template is expanded instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingPlaylist = audioService == null ? false :
						audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(playlist);
				Playlist.RepeatMode repeatMode = Audio604017.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio604017.this.getShuffleMode();
				Playlist newPlaylist = Audio604017_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev528355.app507036.Audio604017.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must hold a PlaylistStatus name, as valueOf throws otherwise;
				// only ERROR_EXPANDING stops the spinner.
				status = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
				if (status != null) {
					playlistStatus = PlaylistStatus.valueOf(status);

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
	
	/**
	 * Reacts to AudioService broadcasts only while the service plays our playlist, so events from
	 * other playback never change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String message;
			
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
				AudioService.PlaybackState state;
				// The STATE extra must hold a PlaybackState name; a missing or unknown value makes
				// valueOf throw.
				String stateText = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
				intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
				
				state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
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
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;

				// Stopped zeroes the progress and clears a real title to an empty string, leaving
				// the no-track placeholder as it is.
				case Stopped:
					clearSeekProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// Every state change redraws the rows so the playing indicator follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String songTitle = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");

				// An empty or missing text shows the no-track placeholder; a real text arriving
				// after playback stopped clears a shown track title instead of replacing it.
				if (songTitle != null && songTitle.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							(trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track)))) {
						songTitle = "";
					}
				}
				else {
					songTitle = getString(R.string.no_track);
				}
				setTrackTitle(songTitle);
			}
			else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
				message = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
	 * Reconciles the cache service's records for every playlist item with the files on disk and
	 * the live playback state, off the main thread; activity must be set before execute, since
	 * doInBackground reads it without a check. The loops test isCancelled each pass so onStop can
	 * end them early.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio604017 activity;
		
		@Override
		protected final Object doInBackground(Object[] values) {
			boolean needsUpdate = false;
			
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// Off our playlist, the current track is compared with AudioItem.empty(), so
					// no row counts as current.
					AudioItem servicePlayerItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					final int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String path = item.uri;
							boolean isCurrentTrack = item.isSameAs(servicePlayerItem);
							
							if (activity.cacheService.isTracked(path)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(path);
								
								// A record marked downloaded loses the mark when caching is off or
								// its file is gone; a DOWNLOADED record without the mark gets it
								// back if the file exists, and is reset to NONE otherwise.
								// Example: caching disabled and downloaded true gives
								// setDownloaded(path, false) and a list refresh.
								if (cacheItem.downloaded) {
									if (!(cachingEnabled && isCacheAvailable(activity, cacheItem.fileName))) {
										activity.cacheService.setDownloaded(path, false);
										needsUpdate = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && isCacheAvailable(activity, cacheItem.fileName)) {
										activity.cacheService.setDownloaded(path, true);
									}
									else {
										activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
									needsUpdate = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								
								// Queued items start downloading only with auto-download enabled;
								// a PLAYING or STREAMING record for a track that is not playing
								// now becomes STOPPED.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentTrack) {
										activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
										needsUpdate = true;
									}
								}
							}
							
							if (isCurrentPlaylist && isCurrentTrack) {
								CacheItem.CacheState state;
								
								// The current track gets STREAMING or PLAYING while playing and
								// PAUSED while paused; in any other state its record is left
								// unchanged.
								if (activity.audioService.isPlaying()) {
									state = activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}
								
								activity.cacheService.setStatus(path, state);
								needsUpdate = true;
							}
						}
					}
				}
				else {
					// Without a service only the file checks run, since no track can be current.
					final int size = activity.playlist.size();
					
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
				
						if (item != null) {
							String path = item.uri;
							
							if (activity.cacheService.isTracked(path)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(path);
								
								if (cacheItem.downloaded) {
									if (!(cachingEnabled && isCacheAvailable(activity, cacheItem.fileName))) {
										activity.cacheService.setDownloaded(path, false);
										needsUpdate = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && isCacheAvailable(activity, cacheItem.fileName)) {
										activity.cacheService.setDownloaded(path, true);
									}
									else {
										activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
									
									needsUpdate = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			
			return needsUpdate;
		}
		
		@Override
		protected final void onCancelled() {
		}

		/**
		 * The adapter is redrawn only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean update = (Boolean) result;
			
			if (!isCancelled() && update && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Called by the track-info callbacks (Audio604017FileTrackInfoListener,
	 * Audio604017FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
	 * dropped so cancelling has nothing left to stop.
	 */
	void resetTrackInfo() {
		metadataTask = null;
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
		removeDialog(DIALOG_TRACK_INFO);
	}
}
